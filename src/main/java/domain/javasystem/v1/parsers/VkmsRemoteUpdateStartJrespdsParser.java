package domain.javasystem.v1.parsers;

public class VkmsRemoteUpdateStartJrespdsParser extends domain.vehicle.codec.ModelParser {
}
