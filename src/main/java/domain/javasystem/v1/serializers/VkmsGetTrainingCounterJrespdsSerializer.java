package domain.javasystem.v1.serializers;

public class VkmsGetTrainingCounterJrespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
