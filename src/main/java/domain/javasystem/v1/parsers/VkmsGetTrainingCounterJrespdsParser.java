package domain.javasystem.v1.parsers;

public class VkmsGetTrainingCounterJrespdsParser extends domain.vehicle.codec.ModelParser {
}
