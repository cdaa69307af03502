package viwi.onlinekvs.v1_0.models;

/**
 * ViWi NewJobFromBackend; toString() is the JSON value.
 */
public enum NewJobFromBackend {
    TRUE("true"),
    FALSE("false");

    private final String mValue;

    NewJobFromBackend(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }

    /**
     * @return the constant with this JSON value (or name), null if there is none
     */
    public static NewJobFromBackend fromString(String value) {
        for (NewJobFromBackend constant : values()) {
            if (constant.toString().equalsIgnoreCase(value) || constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        return null;
    }
}
