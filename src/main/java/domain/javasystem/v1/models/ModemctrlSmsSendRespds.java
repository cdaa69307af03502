package domain.javasystem.v1.models;

public class ModemctrlSmsSendRespds {

    private int mErrorCode;

    public int getErrorCode() {
        return mErrorCode;
    }
}
