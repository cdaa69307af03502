package domain.javasystem.v1.serializers;

public class OruflasherTransferDataRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
