package domain.javasystem.v1.parsers;

public class OruflasherTransferDataRespdsParser extends domain.vehicle.codec.ModelParser {
}
