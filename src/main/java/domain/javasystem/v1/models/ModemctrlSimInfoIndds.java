package domain.javasystem.v1.models;

public class ModemctrlSimInfoIndds {

    private int mEuiccidLen;
    private char[] mEuiccid;
    private int mIccidLen;
    private char[] mIccid;
    private int mImsiLen;
    private char[] mImsi;
    private int mMccLen;
    private char[] mMcc;
    private int mMncLen;
    private char[] mMnc;
    private int mPhoneNumLen;
    private char[] mPhoneNum;

    public int getEuiccidLen() {
        return mEuiccidLen;
    }

    public char[] getEuiccid() {
        return mEuiccid;
    }

    public int getIccidLen() {
        return mIccidLen;
    }

    public char[] getIccid() {
        return mIccid;
    }

    public int getImsiLen() {
        return mImsiLen;
    }

    public char[] getImsi() {
        return mImsi;
    }

    public int getMccLen() {
        return mMccLen;
    }

    public char[] getMcc() {
        return mMcc;
    }

    public int getMncLen() {
        return mMncLen;
    }

    public char[] getMnc() {
        return mMnc;
    }

    public int getPhoneNumLen() {
        return mPhoneNumLen;
    }

    public char[] getPhoneNum() {
        return mPhoneNum;
    }
}
