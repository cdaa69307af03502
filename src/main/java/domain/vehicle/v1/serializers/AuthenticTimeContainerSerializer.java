package domain.vehicle.v1.serializers;

public class AuthenticTimeContainerSerializer extends domain.vehicle.codec.ModelSerializer {
}
