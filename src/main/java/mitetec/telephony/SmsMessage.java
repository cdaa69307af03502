package mitetec.telephony;

/**
 * A received short message.
 */
public abstract class SmsMessage {
    private final String mOriginatingAddress;
    private final int mMessageClass;

    protected SmsMessage(String originatingAddress, int messageClass) {
        mOriginatingAddress = originatingAddress;
        mMessageClass = messageClass;
    }

    public String getOriginatingAddress() {
        return mOriginatingAddress;
    }

    public int getMessageClass() {
        return mMessageClass;
    }
}
