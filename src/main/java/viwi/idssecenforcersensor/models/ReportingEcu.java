package viwi.idssecenforcersensor.models;

/**
 * ViWi ReportingEcu; toString() is the JSON value.
 */
public enum ReportingEcu {
    OCU4("OCU4");

    private final String mValue;

    ReportingEcu(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
