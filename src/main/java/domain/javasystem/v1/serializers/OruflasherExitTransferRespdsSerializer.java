package domain.javasystem.v1.serializers;

public class OruflasherExitTransferRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
