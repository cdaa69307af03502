package domain.vehicle.v1.models;

public class UserElement {

    private int mUserCarId;
    private String mMbbId;
    private String mIdentityProviderId;
    private String mDateOfLastUsage;
    private String mNickName;
    private int mPictureTag;
    private int mSpinStatus;
    private boolean mTaggedAsDeleted;
    private boolean mSecurityModeActive;
    private boolean mTokenExpired;
    private short mUserRole;

    public int getUserCarId() {
        return mUserCarId;
    }

    public void setUserCarId(int userCarId) {
        mUserCarId = userCarId;
    }

    public void setMbbId(String mbbId) {
        mMbbId = mbbId;
    }

    public String getIdentityProviderId() {
        return mIdentityProviderId;
    }

    public void setIdentityProviderId(String identityProviderId) {
        mIdentityProviderId = identityProviderId;
    }

    public void setDateOfLastUsage(String dateOfLastUsage) {
        mDateOfLastUsage = dateOfLastUsage;
    }

    public String getNickName() {
        return mNickName;
    }

    public void setNickName(String nickName) {
        mNickName = nickName;
    }

    public int getPictureTag() {
        return mPictureTag;
    }

    public void setPictureTag(int pictureTag) {
        mPictureTag = pictureTag;
    }

    public void setSpinStatus(int spinStatus) {
        mSpinStatus = spinStatus;
    }

    public void setTaggedAsDeleted(boolean taggedAsDeleted) {
        mTaggedAsDeleted = taggedAsDeleted;
    }

    public boolean getSecurityModeActive() {
        return mSecurityModeActive;
    }

    public void setSecurityModeActive(boolean securityModeActive) {
        mSecurityModeActive = securityModeActive;
    }

    public void setTokenExpired(boolean tokenExpired) {
        mTokenExpired = tokenExpired;
    }

    public short getUserRole() {
        return mUserRole;
    }

    public void setUserRole(short userRole) {
        mUserRole = userRole;
    }
}
