package domain.backend.atc.v1_0.models.error;

public class ErrorMessage {
    private String mTid;
    private int mErrorCode;

    public int getErrorCode() {
        return mErrorCode;
    }
}
