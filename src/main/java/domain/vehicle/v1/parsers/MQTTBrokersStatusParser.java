package domain.vehicle.v1.parsers;

public class MQTTBrokersStatusParser extends domain.vehicle.codec.ModelParser {
}
