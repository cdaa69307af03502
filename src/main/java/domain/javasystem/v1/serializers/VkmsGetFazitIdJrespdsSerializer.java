package domain.javasystem.v1.serializers;

public class VkmsGetFazitIdJrespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
