package domain.javasystem.v1.models;

public class OruflasherExitTransferRespds {

    private int mStatus;

    public int getStatus() {
        return mStatus;
    }
}
