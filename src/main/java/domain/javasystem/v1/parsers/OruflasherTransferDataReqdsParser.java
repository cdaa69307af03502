package domain.javasystem.v1.parsers;

public class OruflasherTransferDataReqdsParser extends domain.vehicle.codec.ModelParser {
}
