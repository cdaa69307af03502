package mitetec.telephony;

/**
 * A received binary (data) short message.
 */
public class SmsDataMessage extends SmsMessage {
    private final byte[] mMessageBody;

    private SmsDataMessage(String originatingAddress, byte[] messageBody, int messageClass) {
        super(originatingAddress, messageClass);
        mMessageBody = messageBody;
    }

    public static SmsDataMessage createIncomingSms(String originatingAddress, String serviceCenterAddress,
            byte[] messageBody, int messageClass) {
        return new SmsDataMessage(originatingAddress, messageBody, messageClass);
    }

    public byte[] getMessageBody() {
        return mMessageBody;
    }
}
