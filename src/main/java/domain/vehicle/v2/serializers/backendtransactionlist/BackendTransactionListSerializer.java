package domain.vehicle.v2.serializers.backendtransactionlist;

public class BackendTransactionListSerializer extends domain.vehicle.codec.ModelSerializer {
}
