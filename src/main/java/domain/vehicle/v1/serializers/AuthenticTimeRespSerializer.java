package domain.vehicle.v1.serializers;

public class AuthenticTimeRespSerializer extends domain.vehicle.codec.ModelSerializer {
}
