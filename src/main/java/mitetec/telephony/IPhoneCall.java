package mitetec.telephony;

import mitetec.os.IInterface;

/**
 * Callback of one phone call.
 */
public interface IPhoneCall extends IInterface<IPhoneCall> {
    void onCallStateChanged(int callState);
}
