package domain.javasystem.v1.serializers;

public class DiagmgrGetDatasetRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
