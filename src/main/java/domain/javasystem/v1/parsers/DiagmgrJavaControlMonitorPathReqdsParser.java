package domain.javasystem.v1.parsers;

public class DiagmgrJavaControlMonitorPathReqdsParser extends domain.vehicle.codec.ModelParser {
}
