package domain.javasystem.v1.serializers;

public class DiagmgrJavaGetCodingRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
