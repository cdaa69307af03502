package domain.vehicle.v1.models;

public class UserNKeyVerificationFinalizeReq {

    private int mActiveUserCarId;
    private int mAuthenticationDataLength;
    private byte[] mAuthenticationData;

    public int getActiveUserCarId() {
        return mActiveUserCarId;
    }

    public int getAuthenticationDataLength() {
        return mAuthenticationDataLength;
    }

    public byte[] getAuthenticationData() {
        return mAuthenticationData;
    }
}
