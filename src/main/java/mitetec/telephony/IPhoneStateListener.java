package mitetec.telephony;

import mitetec.os.IInterface;

/**
 * Receives the phone state events registered with {@link ITelephonyManager#listen}.
 */
public interface IPhoneStateListener extends IInterface<IPhoneStateListener> {
    void onServiceStateChanged(ServiceState serviceState);

    void onDataConnectionStateChanged(int state, int networkType);

    void apnConfigurationResp(MobileNetworkParameterSet.PdpId pdpId, boolean isSuccess, boolean isStarted);

    void simInfoIndication(String mccMnc);
}
