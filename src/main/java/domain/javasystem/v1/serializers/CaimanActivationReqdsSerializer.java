package domain.javasystem.v1.serializers;

public class CaimanActivationReqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
