package viwi.backendjobs.v1_0.models;

/**
 * ViWi JobAcknowledgeState; toString() is the JSON value.
 */
public enum JobAcknowledgeState {
    SUCCESS("success"),
    UNKNOWN_ERROR("unknownError"),
    UNSUPPORTED("unsupported"),
    DEACTIVATED("deactivated"),
    INVALID_PAYLOAD("invalidPayload"),
    OVERFLOW("overflow"),
    EXPIRED("expired");

    private final String mValue;

    JobAcknowledgeState(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
