package domain.javasystem.v1.models;

public class ModemctrlApnConfigGetSetRespds {

    private byte mPdpId;
    private byte[] mFqdn;
    private int mErrorCode;
    private int mErrorCause;

    public byte getPdpId() {
        return mPdpId;
    }

    public byte[] getFqdn() {
        return mFqdn;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public int getErrorCause() {
        return mErrorCause;
    }
}
