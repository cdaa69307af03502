package viwi.onlinestate.v1_0.models;

/**
 * ViWi NetworkTechnologyGeneration; toString() is the JSON value.
 */
public enum NetworkTechnologyGeneration {
    NA("na", "na"),
    TWO_GEN("2G", "2g"),
    THREE_GEN("3G", "3g"),
    FOUR_GEN("4G", "4g");

    private static volatile boolean sUseNamesOfV2 = false;

    private final String mValue;
    private final String mValueV2;

    NetworkTechnologyGeneration(String value, String valueV2) {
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
