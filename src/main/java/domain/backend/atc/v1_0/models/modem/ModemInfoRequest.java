package domain.backend.atc.v1_0.models.modem;

public class ModemInfoRequest {
    private String mTid;

    public String getTid() {
        return mTid;
    }
}
