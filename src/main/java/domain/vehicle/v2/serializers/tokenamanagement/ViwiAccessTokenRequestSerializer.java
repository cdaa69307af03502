package domain.vehicle.v2.serializers.tokenamanagement;

public class ViwiAccessTokenRequestSerializer extends domain.vehicle.codec.ModelSerializer {
}
