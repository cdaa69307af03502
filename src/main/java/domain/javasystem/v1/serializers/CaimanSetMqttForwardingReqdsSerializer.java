package domain.javasystem.v1.serializers;

public class CaimanSetMqttForwardingReqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
