package domain.javasystem.v1.parsers;

public class DiagmgrJavaControlMonitorPathInddsParser extends domain.vehicle.codec.ModelParser {
}
