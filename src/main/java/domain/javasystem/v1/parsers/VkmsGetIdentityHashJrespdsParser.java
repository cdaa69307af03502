package domain.javasystem.v1.parsers;

public class VkmsGetIdentityHashJrespdsParser extends domain.vehicle.codec.ModelParser {
}
