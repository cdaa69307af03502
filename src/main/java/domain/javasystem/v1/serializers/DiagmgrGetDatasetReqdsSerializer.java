package domain.javasystem.v1.serializers;

public class DiagmgrGetDatasetReqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
