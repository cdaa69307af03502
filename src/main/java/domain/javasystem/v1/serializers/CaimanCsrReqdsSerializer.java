package domain.javasystem.v1.serializers;

public class CaimanCsrReqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
