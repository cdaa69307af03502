package domain.vehicle.v1.serializers;

public class UserCurrentAuthLevelSerializer extends domain.vehicle.codec.ModelSerializer {
}
