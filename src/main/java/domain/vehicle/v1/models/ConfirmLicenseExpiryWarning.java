package domain.vehicle.v1.models;

public class ConfirmLicenseExpiryWarning {

    private int mServiceListLength;
    private String mServiceList;

    public int getServiceListLength() {
        return mServiceListLength;
    }

    public String getServiceList() {
        return mServiceList;
    }
}
