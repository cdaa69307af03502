package domain.vehicle.v2.serializers.remoteprofileandtimer;

public class HvChargingProfilesSerializer extends domain.vehicle.codec.ModelSerializer {
}
