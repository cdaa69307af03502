package domain.javasystem.v1.serializers;

public class VkmsGetPssHashJrespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
