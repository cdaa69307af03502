package domain.javasystem.v1.serializers;

public class EcallEmergencyNumbersInddsSerializer extends domain.vehicle.codec.ModelSerializer {
}
