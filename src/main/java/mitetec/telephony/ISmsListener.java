package mitetec.telephony;

import mitetec.os.IInterface;

/**
 * Receives incoming short messages.
 */
public interface ISmsListener extends IInterface<ISmsListener> {
    void onIncomingSms(SmsMessage message);
}
