package domain.javasystem.v1.models;

public class ModemctrlRadioRegisterstateIndds {

    private int mRegisterStateVoice;
    private int mRegisterStateData;
    private int mNetworkTypeVoice;
    private int mNetworkTypeData;
    private int mRssi;
    private int mRsrp;
    private int mRsrq;
    private int mSnr;
    private int mEcio;
    private long mCellId;

    public int getRegisterStateVoice() {
        return mRegisterStateVoice;
    }

    public int getRegisterStateData() {
        return mRegisterStateData;
    }

    public int getNetworkTypeVoice() {
        return mNetworkTypeVoice;
    }

    public int getNetworkTypeData() {
        return mNetworkTypeData;
    }

    public int getRssi() {
        return mRssi;
    }

    public int getRsrp() {
        return mRsrp;
    }

    public int getRsrq() {
        return mRsrq;
    }

    public int getSnr() {
        return mSnr;
    }

    public int getEcio() {
        return mEcio;
    }

    public long getCellId() {
        return mCellId;
    }
}
