package domain.javasystem.v1.models;

public class ModemctrlRadioActiveRatIndds {

    private int mActiveRat;

    public int getActiveRat() {
        return mActiveRat;
    }
}
