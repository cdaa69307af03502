package domain.javasystem.v1.models;

public class ModemctrlVoiceStartCallIndds {

    private byte[] mDestAdress;

    public byte[] getDestAdress() {
        return mDestAdress;
    }

    public void setDestAdress(byte[] destAdress) {
        mDestAdress = destAdress;
    }
}
