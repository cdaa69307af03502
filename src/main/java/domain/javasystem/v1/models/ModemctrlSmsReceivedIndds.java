package domain.javasystem.v1.models;

public class ModemctrlSmsReceivedIndds {

    private int mMsgClass;
    private int mOrigAdressLen;
    private char[] mOrigAdress;
    private int mTextLen;
    private byte[] mText;
    private int mDataLen;
    private byte[] mData;

    public int getMsgClass() {
        return mMsgClass;
    }

    public int getOrigAdressLen() {
        return mOrigAdressLen;
    }

    public char[] getOrigAdress() {
        return mOrigAdress;
    }

    public int getTextLen() {
        return mTextLen;
    }

    public byte[] getText() {
        return mText;
    }

    public int getDataLen() {
        return mDataLen;
    }

    public byte[] getData() {
        return mData;
    }
}
