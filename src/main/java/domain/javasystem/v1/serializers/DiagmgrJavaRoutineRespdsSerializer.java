package domain.javasystem.v1.serializers;

public class DiagmgrJavaRoutineRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
