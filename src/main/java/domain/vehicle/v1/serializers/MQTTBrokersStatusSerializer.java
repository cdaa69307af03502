package domain.vehicle.v1.serializers;

public class MQTTBrokersStatusSerializer extends domain.vehicle.codec.ModelSerializer {
}
