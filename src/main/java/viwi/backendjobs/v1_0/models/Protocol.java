package viwi.backendjobs.v1_0.models;

/**
 * ViWi Protocol; toString() is the JSON value.
 */
public enum Protocol {
    MQTT("mqtt");

    private final String mValue;

    Protocol(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
