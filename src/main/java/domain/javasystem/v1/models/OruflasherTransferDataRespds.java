package domain.javasystem.v1.models;

public class OruflasherTransferDataRespds {

    private int mStatus;

    public int getStatus() {
        return mStatus;
    }
}
