package domain.javasystem.v1.parsers;

public class DiagmgrJavaGetCodingRespdsParser extends domain.vehicle.codec.ModelParser {
}
