package viwi.idssecenforcersensor.models;

/**
 * ViWi ReportingSensor; toString() is the JSON value.
 */
public enum ReportingSensor {
    NO_DIFFERENTIATION("noDifferentiation");

    private final String mValue;

    ReportingSensor(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
