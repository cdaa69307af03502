package domain.vehicle.v1.serializers;

public class TransactionStateListInddsSerializer extends domain.vehicle.codec.ModelSerializer {
}
