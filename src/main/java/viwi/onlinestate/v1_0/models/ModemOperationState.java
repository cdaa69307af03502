package viwi.onlinestate.v1_0.models;

/**
 * ViWi ModemOperationState; toString() is the JSON value.
 */
public enum ModemOperationState {
    NORMAL_OPERATION("normalOperation", "normal_operation"),
    STAND_BY("standBy", "stand_by");

    private static volatile boolean sUseNamesOfV2 = false;

    private final String mValue;
    private final String mValueV2;

    ModemOperationState(String value, String valueV2) {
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
