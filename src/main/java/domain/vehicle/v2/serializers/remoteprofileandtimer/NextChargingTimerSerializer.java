package domain.vehicle.v2.serializers.remoteprofileandtimer;

public class NextChargingTimerSerializer extends domain.vehicle.codec.ModelSerializer {
}
