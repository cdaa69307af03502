package domain.javasystem.v1.serializers;

public class DiagmgrGetAdaptationsetRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
