package domain.vehicle.v2.serializers.transactionconnectionstates;

public class TransactionConnectionStatesSerializer extends domain.vehicle.codec.ModelSerializer {
}
