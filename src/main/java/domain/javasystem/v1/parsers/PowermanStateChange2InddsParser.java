package domain.javasystem.v1.parsers;

public class PowermanStateChange2InddsParser extends domain.vehicle.codec.ModelParser {
}
