package domain.vehicle.v1.serializers;

public class NetworkManagementStatusSerializer extends domain.vehicle.codec.ModelSerializer {
}
