package domain.vehicle.v2.serializers.vehiclelanguage;

public class VehicleLanguageSerializer extends domain.vehicle.codec.ModelSerializer {
}
