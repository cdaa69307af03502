package viwi.onlinestate.v1_0.models;

/**
 * ViWi NetworkTechnology; toString() is the JSON value.
 */
public enum NetworkTechnology {
    NA("na", "na"),
    EDGE("edge", "edge"),
    UMTS("umts", "umts"),
    LTE("lte", "lte");

    private static volatile boolean sUseNamesOfV2 = false;

    private final String mValue;
    private final String mValueV2;

    NetworkTechnology(String value, String valueV2) {
        mValue = value;
        mValueV2 = valueV2;
    }

    /**
     * Switches the JSON values to those of the service version 2.
     */
    public static void useNamesOfV2() {
        sUseNamesOfV2 = true;
    }

    @Override
    public String toString() {
        return sUseNamesOfV2 ? mValueV2 : mValue;
    }
}
