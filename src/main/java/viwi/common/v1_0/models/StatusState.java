package viwi.common.v1_0.models;

/**
 * ViWi StatusState; toString() is the JSON value.
 */
public enum StatusState {
    OK("ok"),
    ERROR("error");

    private final String mValue;

    StatusState(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }

    /**
     * @return the constant with this JSON value (or name), null if there is none
     */
    public static StatusState fromString(String value) {
        for (StatusState constant : values()) {
            if (constant.toString().equalsIgnoreCase(value) || constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        return null;
    }
}
