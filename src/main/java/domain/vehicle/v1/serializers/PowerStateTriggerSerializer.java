package domain.vehicle.v1.serializers;

public class PowerStateTriggerSerializer extends domain.vehicle.codec.ModelSerializer {
}
