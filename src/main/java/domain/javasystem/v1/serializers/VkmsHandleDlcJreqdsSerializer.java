package domain.javasystem.v1.serializers;

public class VkmsHandleDlcJreqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
