package domain.backend.atc.v1_0.models.process;

public class ProcessRequest {
    private String mStatus;

    public void setStatus(String status) {
        mStatus = status;
    }
}
