package domain.javasystem.v1.serializers;

public class DiagmgrGetAdaptationRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
