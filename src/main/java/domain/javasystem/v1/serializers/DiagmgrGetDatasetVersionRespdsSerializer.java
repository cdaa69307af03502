package domain.javasystem.v1.serializers;

public class DiagmgrGetDatasetVersionRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
