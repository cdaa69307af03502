package domain.javasystem.v1.parsers;

public class PowermanGetState2RespdsParser extends domain.vehicle.codec.ModelParser {
}
