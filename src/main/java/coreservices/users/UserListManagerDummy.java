/*
 * Answers user queries from one fixed guest record: vehicle id 1, the same marker string as both
 * MBB and SSO id, and the offline flag set. Listener registration does nothing, so no change
 * events are ever delivered.
 */
package coreservices.users;

import mitetec.os.IBinder;
import mitetec.os.IInterface;

/**
 * Dummy user list manager that only knows the anonymous guest user.
 */
public class UserListManagerDummy implements IUserListManager {

    private final IBinder mIBinder = new IBinder() {

        public String getInterfaceDescriptor() {
            return "coreservices.users.IUserListManager";
        }

        @Override
        public IInterface queryInterface(String descriptor) {
            return UserListManagerDummy.this;
        }
    };

    private final UserDataCsApi mAnonymous = new UserDataCsApi(1);
    private final UserData[] mUserArray;

    public UserListManagerDummy() {
        mAnonymous.setMBBId("#anonymousGuest#");
        mAnonymous.setSSOId("#anonymousGuest#");
        mAnonymous.setIsOfflineUser(true);

        // Every getUserList call returns this same array instance, so any change a caller makes to
        // its contents is seen by all later callers.
        mUserArray = new UserData[1];
        mUserArray[0] = mAnonymous;
    }

    @Override
    public IBinder asBinder() {
        return mIBinder;
    }

    @Override
    public void addUserListListener(IUserListListener listener) {
        // not implemented
    }

    @Override
    public void removeUserListListener(IUserListListener listener) {
        // not implemented
    }

    @Override
    public UserData[] getUserList() {
        return mUserArray;
    }

    @Override
    public int getActiveVehicleId() {
        return 1;
    }

    @Override
    public String getActiveUserMbbId() {
        return "#anonymousGuest#";
    }

    @Override
    public UserData getUser(int vehicleId) {
        // Only vehicle id 1 matches. Any other id returns null.
        if (vehicleId == mAnonymous.getVehicleId()) {
            return mAnonymous;
        }
        return null;
    }

    @Override
    public UserData getUser(String mbbId) {
        // A null id returns null instead of throwing.
        if (mbbId != null && mbbId.equals(mAnonymous.getMBBId())) {
            return mAnonymous;
        }

        return null;
    }

    @Override
    public UserData getActiveUser() {
        return mAnonymous;
    }

    @Override
    public UserData getAnonymousUser() {
        return mAnonymous;
    }
}
