package domain.javasystem.v1.parsers;

public class VkmsGetFazitIdJrespdsParser extends domain.vehicle.codec.ModelParser {
}
