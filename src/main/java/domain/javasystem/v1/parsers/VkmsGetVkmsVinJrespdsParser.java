package domain.javasystem.v1.parsers;

public class VkmsGetVkmsVinJrespdsParser extends domain.vehicle.codec.ModelParser {
}
