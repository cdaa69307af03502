package domain.javasystem.v1.serializers;

public class CaimanSetMqttForwardingRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
