package domain.vehicle.v2.serializers.remoteprofileandtimer;

public class SettingsSerializer extends domain.vehicle.codec.ModelSerializer {
}
