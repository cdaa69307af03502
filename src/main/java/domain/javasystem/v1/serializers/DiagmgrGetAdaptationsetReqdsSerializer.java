package domain.javasystem.v1.serializers;

public class DiagmgrGetAdaptationsetReqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
