package domain.vehicle.v2.parsers.transactionconnectionstates;

public class TransactionConnectionStatesParser extends domain.vehicle.codec.ModelParser {
}
