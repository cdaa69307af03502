package viwi.common.v1_0.models;

/**
 * ViWi TypeState; toString() is the JSON value.
 */
public enum TypeState {
    DATA("data"),
    ERROR("error"),
    SUBSCRIBE("subscribe"),
    UNSUBSCRIBE("unsubscribe");

    private final String mValue;

    TypeState(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
