package domain.javasystem.v1.serializers;

public class DiagmgrGetDatasetVersionReqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
