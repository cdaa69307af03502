package domain.javasystem.v1.serializers;

public class DiagmgrJavaRoutineReqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
