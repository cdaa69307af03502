package domain.vehicle.v1.serializers;

public class AuthenticTimeReqSerializer extends domain.vehicle.codec.ModelSerializer {
}
