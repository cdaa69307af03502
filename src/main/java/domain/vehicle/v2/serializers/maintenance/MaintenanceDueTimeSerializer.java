package domain.vehicle.v2.serializers.maintenance;

public class MaintenanceDueTimeSerializer extends domain.vehicle.codec.ModelSerializer {
}
