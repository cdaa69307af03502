package domain.vehicle.v1.serializers;

public class VehiclePinSerializer extends domain.vehicle.codec.ModelSerializer {
}
