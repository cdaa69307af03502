package domain.javasystem.v1.parsers;

public class DiagmgrJavaRoutineReqdsParser extends domain.vehicle.codec.ModelParser {
}
