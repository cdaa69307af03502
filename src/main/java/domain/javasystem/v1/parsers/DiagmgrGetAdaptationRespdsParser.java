package domain.javasystem.v1.parsers;

public class DiagmgrGetAdaptationRespdsParser extends domain.vehicle.codec.ModelParser {
}
