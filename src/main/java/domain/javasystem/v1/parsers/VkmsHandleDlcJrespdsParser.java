package domain.javasystem.v1.parsers;

public class VkmsHandleDlcJrespdsParser extends domain.vehicle.codec.ModelParser {
}
