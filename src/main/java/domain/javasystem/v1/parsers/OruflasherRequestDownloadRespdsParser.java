package domain.javasystem.v1.parsers;

public class OruflasherRequestDownloadRespdsParser extends domain.vehicle.codec.ModelParser {
}
