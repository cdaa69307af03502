package domain.javasystem.v1.serializers;

public class VkmsGetIdentityHashJrespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
