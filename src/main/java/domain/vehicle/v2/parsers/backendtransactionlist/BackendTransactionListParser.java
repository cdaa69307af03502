package domain.vehicle.v2.parsers.backendtransactionlist;

public class BackendTransactionListParser extends domain.vehicle.codec.ModelParser {
}
