package mitetec.telephony;

import java.util.List;

/**
 * Client side listener for phone state events, registered with {@link TelephonyManager#listen}.
 * The methods do nothing unless overridden.
 */
public class PhoneStateListener {
    private final IPhoneStateListener mInterface = new IPhoneStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            PhoneStateListener.this.onServiceStateChanged(serviceState);
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            PhoneStateListener.this.onDataConnectionStateChanged(state, networkType);
        }

        @Override
        public void apnConfigurationResp(MobileNetworkParameterSet.PdpId pdpId, boolean isSuccess, boolean isStarted) {
            PhoneStateListener.this.apnConfigurationResp(pdpId, isSuccess, isStarted);
        }

        @Override
        public void simInfoIndication(String mccMnc) {
            PhoneStateListener.this.simInfoIndication(mccMnc);
        }
    };

    IPhoneStateListener getInterface() {
        return mInterface;
    }

    public void onServiceStateChanged(ServiceState serviceState) {
    }

    public void onSignalStrengthChanged(int asu) {
    }

    public void onCellLocationChanged(CellLocation location) {
    }

    public void onCallStateChanged(int state, String incomingNumber) {
    }

    public void onDataConnectionStateChanged(int state, int networkType) {
    }

    public void onDataActivity(int direction) {
    }

    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
    }

    public void onCellInfoChanged(List cellInfos) {
    }

    public void apnConfigurationResp(MobileNetworkParameterSet.PdpId pdpId, boolean isSuccess, boolean isStarted) {
    }

    public void simInfoIndication(String mccMnc) {
    }
}
