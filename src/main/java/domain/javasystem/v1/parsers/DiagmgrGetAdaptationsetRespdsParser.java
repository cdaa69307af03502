package domain.javasystem.v1.parsers;

public class DiagmgrGetAdaptationsetRespdsParser extends domain.vehicle.codec.ModelParser {
}
