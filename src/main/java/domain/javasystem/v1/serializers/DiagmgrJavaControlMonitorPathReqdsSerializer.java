package domain.javasystem.v1.serializers;

public class DiagmgrJavaControlMonitorPathReqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
