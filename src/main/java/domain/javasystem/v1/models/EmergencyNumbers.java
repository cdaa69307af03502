package domain.javasystem.v1.models;

public class EmergencyNumbers {

    private byte[] mMECNumberTSP;
    private boolean mMECNumberTSPValid;
    private byte[] mACNNumberTSP;
    private boolean mACNNumberTSPValid;
    private byte[] mMSDSmsNumber;
    private boolean mMSDSmsNumberValid;
    private byte[] mMECNumberECC;
    private boolean mMECNumberECCValid;
    private byte[] mACNNumberECC;
    private boolean mACNNumberECCValid;
    private byte[] mTestCallPhoneNumber;
    private boolean mTestCallPhoneNumberValid;

    public void setMECNumberTSP(byte[] MECNumberTSP) {
        mMECNumberTSP = MECNumberTSP;
    }

    public void setMECNumberTSPValid(boolean MECNumberTSPValid) {
        mMECNumberTSPValid = MECNumberTSPValid;
    }

    public void setACNNumberTSP(byte[] ACNNumberTSP) {
        mACNNumberTSP = ACNNumberTSP;
    }

    public void setACNNumberTSPValid(boolean ACNNumberTSPValid) {
        mACNNumberTSPValid = ACNNumberTSPValid;
    }

    public void setMSDSmsNumber(byte[] MSDSmsNumber) {
        mMSDSmsNumber = MSDSmsNumber;
    }

    public void setMSDSmsNumberValid(boolean MSDSmsNumberValid) {
        mMSDSmsNumberValid = MSDSmsNumberValid;
    }

    public void setMECNumberECC(byte[] MECNumberECC) {
        mMECNumberECC = MECNumberECC;
    }

    public void setMECNumberECCValid(boolean MECNumberECCValid) {
        mMECNumberECCValid = MECNumberECCValid;
    }

    public void setACNNumberECC(byte[] ACNNumberECC) {
        mACNNumberECC = ACNNumberECC;
    }

    public void setACNNumberECCValid(boolean ACNNumberECCValid) {
        mACNNumberECCValid = ACNNumberECCValid;
    }

    public void setTestCallPhoneNumber(byte[] testCallPhoneNumber) {
        mTestCallPhoneNumber = testCallPhoneNumber;
    }

    public void setTestCallPhoneNumberValid(boolean testCallPhoneNumberValid) {
        mTestCallPhoneNumberValid = testCallPhoneNumberValid;
    }
}
