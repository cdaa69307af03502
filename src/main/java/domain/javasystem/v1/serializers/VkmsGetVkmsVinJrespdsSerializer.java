package domain.javasystem.v1.serializers;

public class VkmsGetVkmsVinJrespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
