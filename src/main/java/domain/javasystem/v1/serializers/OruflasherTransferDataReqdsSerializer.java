package domain.javasystem.v1.serializers;

public class OruflasherTransferDataReqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
