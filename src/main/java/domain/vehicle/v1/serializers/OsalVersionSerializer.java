package domain.vehicle.v1.serializers;

public class OsalVersionSerializer extends domain.vehicle.codec.ModelSerializer {
}
