package domain.javasystem.v1.serializers;

public class DiagmgrJavaControlMonitorPathRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
