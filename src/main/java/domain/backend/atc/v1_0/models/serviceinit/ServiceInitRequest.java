package domain.backend.atc.v1_0.models.serviceinit;

public class ServiceInitRequest {
    private String mAmpConfig;

    public void setAmpConfig(String ampConfig) {
        mAmpConfig = ampConfig;
    }
}
