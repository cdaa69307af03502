package domain.vehicle.v1.serializers;

public class DiagnosticsResponseSerializer extends domain.vehicle.codec.ModelSerializer {
}
