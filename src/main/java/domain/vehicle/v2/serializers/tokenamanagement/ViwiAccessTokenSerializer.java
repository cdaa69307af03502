package domain.vehicle.v2.serializers.tokenamanagement;

public class ViwiAccessTokenSerializer extends domain.vehicle.codec.ModelSerializer {
}
