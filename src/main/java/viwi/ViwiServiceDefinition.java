package viwi;

/**
 * A ViWi service: its id (the first path element of its URLs) and its version.
 * Each service definition is a singleton with a nested enum of its resources.
 */
public abstract class ViwiServiceDefinition {
    private final String mServiceId;
    private final String mServiceVersion;

    protected ViwiServiceDefinition(String serviceId, String serviceVersion) {
        mServiceId = serviceId;
        mServiceVersion = serviceVersion;
    }

    public String getServiceId() {
        return mServiceId;
    }

    public String getServiceVersion() {
        return mServiceVersion;
    }

    @Override
    public String toString() {
        return mServiceId + " v" + mServiceVersion;
    }
}
