package domain.vehicle.v1.parsers;

public class PowerStateTriggerParser extends domain.vehicle.codec.ModelParser {
}
