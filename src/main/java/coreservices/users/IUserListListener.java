package coreservices.users;

import mitetec.os.IInterface;

/**
 * Receives changes of the user list.
 */
public interface IUserListListener extends IInterface<IUserListListener> {
    void onUserChanged(UserData user);

    void onActiveUserChanged(UserData user);

    void onUserAdded(UserData user);

    void onUserDeleted(UserData user);
}
