package mitetec.telephony;

import mitetec.os.IInterface;

/**
 * Receives incoming phone calls.
 */
public interface IPhoneCallListener extends IInterface<IPhoneCallListener> {
    void onIncomingCall(PhoneCall call, int callState);
}
