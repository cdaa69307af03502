package domain.vehicle.v1.models;

public class GeoCoordinate {

    private StatefulInt32 mLatitude;
    private StatefulInt32 mLongitude;
    private StatefulInt32 mAltitude;

    public StatefulInt32 getLatitude() {
        return mLatitude;
    }

    public StatefulInt32 getLongitude() {
        return mLongitude;
    }

    public StatefulInt32 getAltitude() {
        return mAltitude;
    }
}
