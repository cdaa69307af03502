package domain.backend.atc.v1_0.models.power;

public class PowerRequest {
    private String mStatus;

    public void setStatus(String status) {
        mStatus = status;
    }
}
