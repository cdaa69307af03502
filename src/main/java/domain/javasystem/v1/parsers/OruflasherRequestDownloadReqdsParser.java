package domain.javasystem.v1.parsers;

public class OruflasherRequestDownloadReqdsParser extends domain.vehicle.codec.ModelParser {
}
