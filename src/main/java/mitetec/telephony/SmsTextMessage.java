package mitetec.telephony;

/**
 * A received text short message.
 */
public class SmsTextMessage extends SmsMessage {
    private final String mMessageBody;

    private SmsTextMessage(String originatingAddress, String messageBody, int messageClass) {
        super(originatingAddress, messageClass);
        mMessageBody = messageBody;
    }

    public static SmsTextMessage createIncomingSms(String originatingAddress, String serviceCenterAddress,
            String messageBody, int messageClass) {
        return new SmsTextMessage(originatingAddress, messageBody, messageClass);
    }

    public String getMessageBody() {
        return mMessageBody;
    }
}
