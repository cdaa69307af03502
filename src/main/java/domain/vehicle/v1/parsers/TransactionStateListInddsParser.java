package domain.vehicle.v1.parsers;

public class TransactionStateListInddsParser extends domain.vehicle.codec.ModelParser {
}
