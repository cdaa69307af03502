package domain.javasystem.v1.models;

public class ModemctrlRadioOperatorIndds {

    private int mRoaming;
    private int mOpNameLen;
    private byte[] mOpName;
    private int mMccLen;
    private byte[] mMcc;
    private int mMncLen;
    private byte[] mMnc;

    public int getRoaming() {
        return mRoaming;
    }

    public int getOpNameLen() {
        return mOpNameLen;
    }

    public byte[] getOpName() {
        return mOpName;
    }

    public int getMccLen() {
        return mMccLen;
    }

    public byte[] getMcc() {
        return mMcc;
    }

    public int getMncLen() {
        return mMncLen;
    }

    public byte[] getMnc() {
        return mMnc;
    }
}
