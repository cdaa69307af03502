package domain.javasystem.v1.serializers;

public class DiagmgrJavaControlMonitorPathInddsSerializer extends domain.vehicle.codec.ModelSerializer {
}
