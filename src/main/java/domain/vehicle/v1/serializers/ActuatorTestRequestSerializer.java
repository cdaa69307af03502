package domain.vehicle.v1.serializers;

public class ActuatorTestRequestSerializer extends domain.vehicle.codec.ModelSerializer {
}
