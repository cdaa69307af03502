package domain.javasystem.v1.models;

public class ModemctrlDataStopCallRespds {

    private byte mPdpId;
    private int mErrorCode;
    private int mErrorCause;

    public byte getPdpId() {
        return mPdpId;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public int getErrorCause() {
        return mErrorCause;
    }
}
