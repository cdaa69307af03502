package domain.vehicle.v1.parsers;

public class CcOperationIdListParser extends domain.vehicle.codec.ModelParser {
}
