package domain.javasystem.v1.parsers;

public class OruflasherExitTransferRespdsParser extends domain.vehicle.codec.ModelParser {
}
