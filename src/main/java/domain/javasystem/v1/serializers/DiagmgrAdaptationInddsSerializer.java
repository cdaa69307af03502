package domain.javasystem.v1.serializers;

public class DiagmgrAdaptationInddsSerializer extends domain.vehicle.codec.ModelSerializer {
}
