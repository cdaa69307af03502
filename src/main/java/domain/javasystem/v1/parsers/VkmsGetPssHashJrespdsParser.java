package domain.javasystem.v1.parsers;

public class VkmsGetPssHashJrespdsParser extends domain.vehicle.codec.ModelParser {
}
