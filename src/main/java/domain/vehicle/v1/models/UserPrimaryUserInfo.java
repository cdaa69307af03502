package domain.vehicle.v1.models;

public class UserPrimaryUserInfo {

    private String mUserName;
    private String mFirstName;
    private String mFamilyName;
    private String mNickName;
    private String mMbbId;
    private String mDateOfEnrollment;
    private boolean mLoggedIn;
    private boolean mPrimaryUserSuspended;

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getFamilyName() {
        return mFamilyName;
    }

    public void setFamilyName(String familyName) {
        mFamilyName = familyName;
    }

    public void setNickName(String nickName) {
        mNickName = nickName;
    }

    public void setMbbId(String mbbId) {
        mMbbId = mbbId;
    }

    public void setDateOfEnrollment(String dateOfEnrollment) {
        mDateOfEnrollment = dateOfEnrollment;
    }

    public void setLoggedIn(boolean loggedIn) {
        mLoggedIn = loggedIn;
    }

    public void setPrimaryUserSuspended(boolean primaryUserSuspended) {
        mPrimaryUserSuspended = primaryUserSuspended;
    }
}
