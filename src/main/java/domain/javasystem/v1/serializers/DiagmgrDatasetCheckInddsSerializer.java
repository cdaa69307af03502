package domain.javasystem.v1.serializers;

public class DiagmgrDatasetCheckInddsSerializer extends domain.vehicle.codec.ModelSerializer {
}
