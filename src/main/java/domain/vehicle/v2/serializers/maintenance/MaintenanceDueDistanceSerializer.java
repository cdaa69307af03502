package domain.vehicle.v2.serializers.maintenance;

public class MaintenanceDueDistanceSerializer extends domain.vehicle.codec.ModelSerializer {
}
