package coreservices.users;

import mitetec.os.IInterface;

/**
 * Interface of the user list service ("userListService").
 */
public interface IUserListManager extends IInterface<IUserListManager> {
    String DESCRIPTOR = "coreservices.users.IUserListManager";

    void addUserListListener(IUserListListener userlistListener);

    void removeUserListListener(IUserListListener userlistListener);

    UserData[] getUserList();

    int getActiveVehicleId();

    String getActiveUserMbbId();

    UserData getUser(int carUserId);

    UserData getUser(String mbbUserId);

    UserData getActiveUser();

    UserData getAnonymousUser();
}
