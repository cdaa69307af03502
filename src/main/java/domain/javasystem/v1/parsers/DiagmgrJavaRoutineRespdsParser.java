package domain.javasystem.v1.parsers;

public class DiagmgrJavaRoutineRespdsParser extends domain.vehicle.codec.ModelParser {
}
