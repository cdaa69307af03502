package viwi.backendjobs.v1_0.models;

/**
 * ViWi PayloadFormat; toString() is the JSON value.
 */
public enum PayloadFormat {
    EXI("exi");

    private final String mValue;

    PayloadFormat(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
