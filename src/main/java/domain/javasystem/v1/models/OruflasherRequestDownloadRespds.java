package domain.javasystem.v1.models;

public class OruflasherRequestDownloadRespds {

    private int mStatus;

    public int getStatus() {
        return mStatus;
    }
}
