/*
 * Mutable user record implementing UserData, in which only the vehicle id is fixed at
 * construction. The remaining identifiers and flags are filled in through setters after the object
 * is created.
 */
package coreservices.users;

public class UserDataCsApi implements UserData {

    private final int mUserCarId;
    /**
     * Until they are set, the ids read as null, the offline and key-identification flags as false
     * and the auth level as 0.
     */
    private String mMBBId;
    private String mSSOId;
    private boolean mIsOfflineUser;
    private int mAuthLevel;
    private boolean mHasKeyIdentification;

    /**
     * This id is what getVehicleId returns. UserListManagerDummy passes 1 for its anonymous user.
     */
    public UserDataCsApi(final int userCarId) {
        mUserCarId = userCarId;
    }

    @Override
    public int getVehicleId() {
        return mUserCarId;
    }

    @Override
    public String getMBBId() {
        return mMBBId;
    }

    public void setMBBId(String mBBId) {
        mMBBId = mBBId;
    }

    public String getSSOId() {
        return mSSOId;
    }

    public void setSSOId(String sSOId) {
        mSSOId = sSOId;
    }

    @Override
    public boolean isOfflineUser() {
        return mIsOfflineUser;
    }

    public void setIsOfflineUser(boolean isOfflineUser) {
        mIsOfflineUser = isOfflineUser;
    }

    public int getAuthLevel() {
        return mAuthLevel;
    }

    public void setAuthLevel(int authLevel) {
        mAuthLevel = authLevel;
    }

    public boolean hasKeyIdentification() {
        return mHasKeyIdentification;
    }

    public void setHasKeyIdentification(boolean hasKeyIdentification) {
        mHasKeyIdentification = hasKeyIdentification;
    }

    public UserRoleEnum getUserRole() {
        throw new UnsupportedOperationException();
    }
}
