package domain.vehicle.v1.models;

public class Location {

    private GeoCoordinate mGeoCoordinate;
    private StatefulUInt16 mHeading;
    private long mTimestamp;

    public GeoCoordinate getGeoCoordinate() {
        return mGeoCoordinate;
    }

    public StatefulUInt16 getHeading() {
        return mHeading;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
}
