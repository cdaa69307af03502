package domain.javasystem.v1.parsers;

public class DiagmgrJavaControlMonitorPathRespdsParser extends domain.vehicle.codec.ModelParser {
}
