package domain.backend.atc.v1_0.models.vehicleinfo;

import java.util.ArrayList;
import java.util.List;

public class VehicleInfoResponse {
    private String mTid;
    private String mVin;
    private String mImei;
    private String mIccid;
    private String mImsi;
    private String mMsisdn;
    private List<String> mApnList = new ArrayList<>();

    public void setTid(String tid) {
        mTid = tid;
    }

    public String getVin() {
        return mVin;
    }

    public void setVin(String vin) {
        mVin = vin;
    }

    public String getImei() {
        return mImei;
    }

    public void setImei(String imei) {
        mImei = imei;
    }

    public void setIccid(String iccid) {
        mIccid = iccid;
    }

    public void setImsi(String imsi) {
        mImsi = imsi;
    }

    public void setMsisdn(String msisdn) {
        mMsisdn = msisdn;
    }

    public void setApnList(List<String> apnList) {
        mApnList = apnList;
    }
}
