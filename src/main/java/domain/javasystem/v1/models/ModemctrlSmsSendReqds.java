package domain.javasystem.v1.models;

public class ModemctrlSmsSendReqds {

    private byte[] mDestAdress;
    private byte[] mSmsc;
    private byte[] mText;

    public void setDestAdress(byte[] destAdress) {
        mDestAdress = destAdress;
    }

    public void setSmsc(byte[] smsc) {
        mSmsc = smsc;
    }

    public void setText(byte[] text) {
        mText = text;
    }
}
