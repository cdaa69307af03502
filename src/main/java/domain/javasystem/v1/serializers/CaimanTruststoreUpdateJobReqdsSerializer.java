package domain.javasystem.v1.serializers;

public class CaimanTruststoreUpdateJobReqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
