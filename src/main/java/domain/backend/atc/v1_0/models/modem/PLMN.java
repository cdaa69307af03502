package domain.backend.atc.v1_0.models.modem;

public class PLMN {
    private String mTechnology;
    private String mRegistered;
    private String mName;
    private long mRsrp;
    private long mRsrq;
    private long mRssi;
    private long mSnr;
    private long mEcio;
    private long mCellId;

    public void setTechnology(String technology) {
        mTechnology = technology;
    }

    public void setRegistered(String registered) {
        mRegistered = registered;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setRsrp(long rsrp) {
        mRsrp = rsrp;
    }

    public void setRsrq(long rsrq) {
        mRsrq = rsrq;
    }

    public void setRssi(long rssi) {
        mRssi = rssi;
    }

    public void setSnr(long snr) {
        mSnr = snr;
    }

    public void setEcio(long ecio) {
        mEcio = ecio;
    }

    public void setCellId(long cellId) {
        mCellId = cellId;
    }
}
