package domain.vehicle.v1.models;

public class UserListUpdate {

    private boolean mIsNewUserList;
    private int mSendItemCount;
    private UserListItem[] mUserListItems;

    public void setIsNewUserList(boolean isNewUserList) {
        mIsNewUserList = isNewUserList;
    }

    public void setSendItemCount(int sendItemCount) {
        mSendItemCount = sendItemCount;
    }

    public void setUserListItems(UserListItem[] userListItems) {
        mUserListItems = userListItems;
    }
}
