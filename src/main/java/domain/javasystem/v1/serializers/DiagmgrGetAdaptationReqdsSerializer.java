package domain.javasystem.v1.serializers;

public class DiagmgrGetAdaptationReqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
