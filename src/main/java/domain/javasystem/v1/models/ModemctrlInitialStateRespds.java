package domain.javasystem.v1.models;

public class ModemctrlInitialStateRespds {

    private int mState;
    private int mRegisterState;
    private int mActiveRat;
    private int mRoaming;
    private int mPdp1State;
    private boolean mGreyAPNConfigured;
    private boolean mColoredAPNConfigured;
    private int mEuiccidLen;
    private char[] mEuiccid;
    private int mIccidLen;
    private char[] mIccid;
    private int mImsiLen;
    private char[] mImsi;
    private int mImeiLen;
    private char[] mImei;
    private int mImeisvLen;
    private char[] mImeisv;
    private int mSimMccLen;
    private char[] mSimMcc;
    private int mSimMncLen;
    private char[] mSimMnc;
    private int mPhoneNumLen;
    private char[] mPhoneNum;
    private int mOpNameLen;
    private byte[] mOpName;
    private int mOpMccLen;
    private byte[] mOpMcc;
    private int mOpMncLen;
    private byte[] mOpMnc;
    private short mGrey_ipv4_1_Len;
    private byte[] mGrey_dns_ipv4_1;
    private short mGrey_ipv4_2_Len;
    private byte[] mGrey_dns_ipv4_2;
    private short mGrey_ipv6_1_Len;
    private byte[] mGrey_dns_ipv6_1;
    private short mGrey_ipv6_2_Len;
    private byte[] mGrey_dns_ipv6_2;
    private short mColor_ipv4_1_Len;
    private byte[] mColor_dns_ipv4_1;
    private short mColor_ipv4_2_Len;
    private byte[] mColor_dns_ipv4_2;
    private short mColor_ipv6_1_Len;
    private byte[] mColor_dns_ipv6_1;
    private short mColor_ipv6_2_Len;
    private byte[] mColor_dns_ipv6_2;

    public int getState() {
        return mState;
    }

    public int getRegisterState() {
        return mRegisterState;
    }

    public int getActiveRat() {
        return mActiveRat;
    }

    public int getRoaming() {
        return mRoaming;
    }

    public int getPdp1State() {
        return mPdp1State;
    }

    public boolean getGreyAPNConfigured() {
        return mGreyAPNConfigured;
    }

    public boolean getColoredAPNConfigured() {
        return mColoredAPNConfigured;
    }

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

    public int getImeiLen() {
        return mImeiLen;
    }

    public char[] getImei() {
        return mImei;
    }

    public int getImeisvLen() {
        return mImeisvLen;
    }

    public char[] getImeisv() {
        return mImeisv;
    }

    public int getSimMccLen() {
        return mSimMccLen;
    }

    public char[] getSimMcc() {
        return mSimMcc;
    }

    public int getSimMncLen() {
        return mSimMncLen;
    }

    public char[] getSimMnc() {
        return mSimMnc;
    }

    public int getPhoneNumLen() {
        return mPhoneNumLen;
    }

    public char[] getPhoneNum() {
        return mPhoneNum;
    }

    public int getOpNameLen() {
        return mOpNameLen;
    }

    public byte[] getOpName() {
        return mOpName;
    }

    public int getOpMccLen() {
        return mOpMccLen;
    }

    public byte[] getOpMcc() {
        return mOpMcc;
    }

    public int getOpMncLen() {
        return mOpMncLen;
    }

    public byte[] getOpMnc() {
        return mOpMnc;
    }

    public short getGrey_ipv4_1_Len() {
        return mGrey_ipv4_1_Len;
    }

    public byte[] getGrey_dns_ipv4_1() {
        return mGrey_dns_ipv4_1;
    }

    public short getGrey_ipv4_2_Len() {
        return mGrey_ipv4_2_Len;
    }

    public byte[] getGrey_dns_ipv4_2() {
        return mGrey_dns_ipv4_2;
    }

    public short getGrey_ipv6_1_Len() {
        return mGrey_ipv6_1_Len;
    }

    public byte[] getGrey_dns_ipv6_1() {
        return mGrey_dns_ipv6_1;
    }

    public short getGrey_ipv6_2_Len() {
        return mGrey_ipv6_2_Len;
    }

    public byte[] getGrey_dns_ipv6_2() {
        return mGrey_dns_ipv6_2;
    }

    public short getColor_ipv4_1_Len() {
        return mColor_ipv4_1_Len;
    }

    public byte[] getColor_dns_ipv4_1() {
        return mColor_dns_ipv4_1;
    }

    public short getColor_ipv4_2_Len() {
        return mColor_ipv4_2_Len;
    }

    public byte[] getColor_dns_ipv4_2() {
        return mColor_dns_ipv4_2;
    }

    public short getColor_ipv6_1_Len() {
        return mColor_ipv6_1_Len;
    }

    public byte[] getColor_dns_ipv6_1() {
        return mColor_dns_ipv6_1;
    }

    public short getColor_ipv6_2_Len() {
        return mColor_ipv6_2_Len;
    }

    public byte[] getColor_dns_ipv6_2() {
        return mColor_dns_ipv6_2;
    }
}
