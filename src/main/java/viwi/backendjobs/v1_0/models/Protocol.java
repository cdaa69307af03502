package viwi.backendjobs.v1_0.models;

/**
 * ViWi Protocol; toString() is the JSON value, which is also the protocol of the job or operation entry in the
 * installed base (MBB "MQTT"/"HTTP").
 */
public enum Protocol {
    MQTT("MQTT"),
    HTTP("HTTP");

    private final String mValue;

    Protocol(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
