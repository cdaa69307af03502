package domain.javasystem.v1.serializers;

public class VkmsHandleDlcJrespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
