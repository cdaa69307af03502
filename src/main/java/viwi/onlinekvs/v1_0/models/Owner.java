package viwi.onlinekvs.v1_0.models;

/**
 * ViWi Owner; toString() is the JSON value.
 */
public enum Owner {
    USER("user"),
    ONLINESERVICE("onlineservice");

    private final String mValue;

    Owner(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }

    /**
     * @return the constant with this JSON value (or name), null if there is none
     */
    public static Owner fromString(String value) {
        for (Owner constant : values()) {
            if (constant.toString().equalsIgnoreCase(value) || constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        return null;
    }
}
