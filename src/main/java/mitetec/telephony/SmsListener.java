package mitetec.telephony;

/**
 * Client side listener for incoming short messages, registered with {@link TelephonyManager#addSmsListener}.
 */
public abstract class SmsListener {
    private final ISmsListener mInterface = new ISmsListener() {
        @Override
        public void onIncomingSms(SmsMessage message) {
            onSmsReceived(message);
        }
    };

    ISmsListener getInterface() {
        return mInterface;
    }

    public abstract void onSmsReceived(SmsMessage smsMessage);
}
