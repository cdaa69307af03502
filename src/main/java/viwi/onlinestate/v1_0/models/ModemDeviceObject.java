package viwi.onlinestate.v1_0.models;

import java.util.Map;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi ModemDeviceObject (JSON model).
 */
public class ModemDeviceObject extends ViwiObject {
    private ModemOperationState mModemOperationState;
    private NetworkConnectionState mNetworkConnectionState;
    private NetworkRegistrationState mNetworkRegistrationState;
    private NetworkTechnology mNetworkTechnology;
    private NetworkTechnologyGeneration mNetworkTechnologyGeneration;
    private Integer mSignalQuality;
    private Map<?, ?> mNetworkProvider;
    private Object[] mDnsConfiguration;

    public ModemOperationState getModemOperationState() {
        return mModemOperationState;
    }

    public void setModemOperationState(ModemOperationState modemOperationState) {
        mModemOperationState = modemOperationState;
    }

    public NetworkConnectionState getNetworkConnectionState() {
        return mNetworkConnectionState;
    }

    public void setNetworkConnectionState(NetworkConnectionState networkConnectionState) {
        mNetworkConnectionState = networkConnectionState;
    }

    public NetworkRegistrationState getNetworkRegistrationState() {
        return mNetworkRegistrationState;
    }

    public void setNetworkRegistrationState(NetworkRegistrationState networkRegistrationState) {
        mNetworkRegistrationState = networkRegistrationState;
    }

    public NetworkTechnology getNetworkTechnology() {
        return mNetworkTechnology;
    }

    public void setNetworkTechnology(NetworkTechnology networkTechnology) {
        mNetworkTechnology = networkTechnology;
    }

    public NetworkTechnologyGeneration getNetworkTechnologyGeneration() {
        return mNetworkTechnologyGeneration;
    }

    public void setNetworkTechnologyGeneration(NetworkTechnologyGeneration networkTechnologyGeneration) {
        mNetworkTechnologyGeneration = networkTechnologyGeneration;
    }

    public Integer getSignalQuality() {
        return mSignalQuality;
    }

    public void setSignalQuality(Integer signalQuality) {
        mSignalQuality = signalQuality;
    }

    public Map<?, ?> getNetworkProvider() {
        return mNetworkProvider;
    }

    public void setNetworkProvider(Map<?, ?> networkProvider) {
        mNetworkProvider = networkProvider;
    }

    public Object[] getDnsConfiguration() {
        return mDnsConfiguration;
    }

    public void setDnsConfiguration(Object[] dnsConfiguration) {
        mDnsConfiguration = dnsConfiguration;
    }
}
