package domain.vehicle.v1.models;

public class ServiceList {

    private int mSendItemCount;
    private boolean mIsNewServiceList;
    private ServiceListItem[] mServiceListItems;

    public void setSendItemCount(int sendItemCount) {
        mSendItemCount = sendItemCount;
    }

    public void setIsNewServiceList(boolean isNewServiceList) {
        mIsNewServiceList = isNewServiceList;
    }

    public ServiceListItem[] getServiceListItems() {
        return mServiceListItems;
    }

    public void setServiceListItems(ServiceListItem[] serviceListItems) {
        mServiceListItems = serviceListItems;
    }
}
