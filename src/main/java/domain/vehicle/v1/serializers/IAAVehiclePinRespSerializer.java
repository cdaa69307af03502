package domain.vehicle.v1.serializers;

public class IAAVehiclePinRespSerializer extends domain.vehicle.codec.ModelSerializer {
}
