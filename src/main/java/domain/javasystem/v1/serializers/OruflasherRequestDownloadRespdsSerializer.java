package domain.javasystem.v1.serializers;

public class OruflasherRequestDownloadRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
