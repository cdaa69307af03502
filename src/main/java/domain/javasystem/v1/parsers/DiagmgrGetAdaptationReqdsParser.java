package domain.javasystem.v1.parsers;

public class DiagmgrGetAdaptationReqdsParser extends domain.vehicle.codec.ModelParser {
}
