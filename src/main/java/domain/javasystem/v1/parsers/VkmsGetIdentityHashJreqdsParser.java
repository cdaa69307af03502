package domain.javasystem.v1.parsers;

public class VkmsGetIdentityHashJreqdsParser extends domain.vehicle.codec.ModelParser {
}
