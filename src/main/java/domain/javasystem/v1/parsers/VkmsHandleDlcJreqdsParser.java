package domain.javasystem.v1.parsers;

public class VkmsHandleDlcJreqdsParser extends domain.vehicle.codec.ModelParser {
}
