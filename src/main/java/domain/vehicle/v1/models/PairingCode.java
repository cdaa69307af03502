package domain.vehicle.v1.models;

public class PairingCode {

    private String mPairingCode;

    public String getPairingCode() {
        return mPairingCode;
    }
}
