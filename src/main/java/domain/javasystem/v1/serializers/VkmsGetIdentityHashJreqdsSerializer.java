package domain.javasystem.v1.serializers;

public class VkmsGetIdentityHashJreqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
