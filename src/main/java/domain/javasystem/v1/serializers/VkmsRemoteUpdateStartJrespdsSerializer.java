package domain.javasystem.v1.serializers;

public class VkmsRemoteUpdateStartJrespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
