package domain.javasystem.v1.parsers;

public class DiagmgrSetEventdsParser extends domain.vehicle.codec.ModelParser {
}
