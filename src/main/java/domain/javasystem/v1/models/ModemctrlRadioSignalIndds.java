package domain.javasystem.v1.models;

public class ModemctrlRadioSignalIndds {

    private int mSignalQualityValue;

    public int getSignalQualityValue() {
        return mSignalQualityValue;
    }
}
