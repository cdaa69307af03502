package viwi.servicemanagement.v1_0.models;

/**
 * ViWi Type; toString() is the JSON value.
 */
public enum Type {
    APP("app"),
    EXTERN("extern"),
    MBB("mbb"),
    MBB_ESSENTIAL("mbbEssential"),
    MBB_INTERNAL("mbbInternal"),
    VEHICLE_ONLY("vehicleOnly"),
    WEB_APP("webApp");

    private final String mValue;

    Type(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
