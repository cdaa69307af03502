package domain.javasystem.v1.serializers;

public class OruflasherRequestDownloadReqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
