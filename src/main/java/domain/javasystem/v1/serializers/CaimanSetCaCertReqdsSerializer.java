package domain.javasystem.v1.serializers;

public class CaimanSetCaCertReqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
