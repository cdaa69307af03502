package domain.vehicle.v2.serializers.remoteprofileandtimer;

public class HvChargingProfileSerializer extends domain.vehicle.codec.ModelSerializer {
}
