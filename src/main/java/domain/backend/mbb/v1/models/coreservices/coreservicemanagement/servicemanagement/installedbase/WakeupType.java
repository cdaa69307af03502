package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase;

import domain.backend.mbb.v1.models.ModelObject;

public class WakeupType extends ModelObject {
    private String mSMS;
    private String mDENIEDCALL;
    private String mMsisdn;
    private String mImsi;
    private String mIccid;
    private String mEuiccid;
    private String mImei;

    public String getSMS() {
        return mSMS;
    }

    public boolean hasSMS() {
        return null != mSMS;
    }

    public void setSMS(String sms) {
        mSMS = sms;
    }

    public String getDENIEDCALL() {
        return mDENIEDCALL;
    }

    public boolean hasDENIEDCALL() {
        return null != mDENIEDCALL;
    }

    public void setDENIEDCALL(String deniedcall) {
        mDENIEDCALL = deniedcall;
    }

    public String getMsisdn() {
        return mMsisdn;
    }

    public boolean hasMsisdn() {
        return null != mMsisdn;
    }

    public void setMsisdn(String msisdn) {
        mMsisdn = msisdn;
    }

    public String getImsi() {
        return mImsi;
    }

    public boolean hasImsi() {
        return null != mImsi;
    }

    public void setImsi(String imsi) {
        mImsi = imsi;
    }

    public String getIccid() {
        return mIccid;
    }

    public boolean hasIccid() {
        return null != mIccid;
    }

    public void setIccid(String iccid) {
        mIccid = iccid;
    }

    public String getEuiccid() {
        return mEuiccid;
    }

    public boolean hasEuiccid() {
        return null != mEuiccid;
    }

    public void setEuiccid(String euiccid) {
        mEuiccid = euiccid;
    }

    public String getImei() {
        return mImei;
    }

    public boolean hasImei() {
        return null != mImei;
    }

    public void setImei(String imei) {
        mImei = imei;
    }
}
