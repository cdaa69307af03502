package domain.javasystem.v1.parsers;

public class DiagmgrAdaptationInddsParser extends domain.vehicle.codec.ModelParser {
}
