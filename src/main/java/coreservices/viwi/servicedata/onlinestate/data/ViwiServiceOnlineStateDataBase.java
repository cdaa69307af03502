/*
 * Holds the shared online-state model: one default modem device, one network provider and one SIM
 * data entry, each in a concurrent map keyed by its id, plus DNS configurations for two APNs kept
 * in a repository. The constructor seeds these defaults first and then builds four modem message
 * listeners. Each listener gets a reference to the same maps it updates in place, and all of them
 * share one notifier. Changes reach observers through that notifier, which marks this Observable
 * changed and forwards the changed objects. The three model getters hand out the same map
 * instances the listeners write to.
 */
package coreservices.viwi.servicedata.onlinestate.data;

import coreservices.pubsub.Messenger;
import coreservices.viwi.servicedata.onlinestate.ViwiOnlineStateConst;
import coreservices.viwi.servicedata.onlinestate.listener.ViwiModemRadioActiveRATMessageListener;
import coreservices.viwi.servicedata.onlinestate.listener.ViwiModemRadioOperatorMessageListener;
import coreservices.viwi.servicedata.onlinestate.listener.ViwiModemRadioSignalMessageListener;
import coreservices.viwi.servicedata.onlinestate.listener.ViwiModemSIMInfoMessageListener;
import coreservices.viwi.servicedata.onlinestate.repository.ViwiDnsConfigurationRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;

import viwi.onlinestate.v1_0.models.DnsConfigurationObject;
import viwi.onlinestate.v1_0.models.ModemDeviceObject;
import viwi.onlinestate.v1_0.models.ModemOperationState;
import viwi.onlinestate.v1_0.models.NetworkConnectionState;
import viwi.onlinestate.v1_0.models.NetworkProviderObject;
import viwi.onlinestate.v1_0.models.NetworkRegistrationState;
import viwi.onlinestate.v1_0.models.NetworkTechnology;
import viwi.onlinestate.v1_0.models.NetworkTechnologyGeneration;
import viwi.onlinestate.v1_0.models.SimDataObject;

public abstract class ViwiServiceOnlineStateDataBase extends Observable {
    /**
     * Concurrent maps because they are shared by reference with listener objects that write into
     * them while getters expose them to readers; null keys or values are rejected.
     */
    protected final Map<String, ModemDeviceObject> mModemDeviceMap = new ConcurrentHashMap<>();
    protected final Map<String, NetworkProviderObject> mNetworkProviderMap = new ConcurrentHashMap<>();
    protected final Map<String, SimDataObject> mSimDataMap = new ConcurrentHashMap<>();
    protected final ViwiDnsConfigurationRepository mViwiDnsConfigurationRepository = new ViwiDnsConfigurationRepository();
    protected final Messenger mMessenger = new Messenger();

    /* Marks this observable as changed and notifies its observers with the changed data */
    protected final IViwiListenerNotifier mIViwiListenerNotifier = new IViwiListenerNotifier() {
        @Override
        public void notifyListener(Object arg) {
            // Observable.notifyObservers does nothing unless the changed flag is set, so
            // setChanged must come first; notifyObservers clears the flag again.
            setChanged();
            notifyObservers(arg);
        }
    };

    protected final ViwiModemRadioSignalMessageListener mModemRadioSignalMessageListener;
    protected final ViwiModemRadioOperatorMessageListener mModemRadioOperatorMessageListener;
    protected final ViwiModemRadioActiveRATMessageListener mModemRadioActiveRATMessageListener;
    protected final ViwiModemSIMInfoMessageListener mModemSIMInfoMessageListener;

    /**
     * Defaults and DNS entries are filled before any listener is built, so every listener starts
     * from populated maps; a subclass constructor runs after this and sees the same seeded state.
     */
    protected ViwiServiceOnlineStateDataBase() {
        fillDefaultValues();
        initializeDnsConfigurationRepository();

        // The operator listener also gets UUID_NETWORK, the id under which fillDefaultValues
        // stores the single provider entry.
        mModemRadioOperatorMessageListener = new ViwiModemRadioOperatorMessageListener(
                mNetworkProviderMap, ViwiOnlineStateConst.UUID_NETWORK, mIViwiListenerNotifier);
        mModemRadioSignalMessageListener = new ViwiModemRadioSignalMessageListener(mModemDeviceMap, mIViwiListenerNotifier);
        mModemRadioActiveRATMessageListener = new ViwiModemRadioActiveRATMessageListener(mModemDeviceMap, mIViwiListenerNotifier);
        mModemSIMInfoMessageListener = new ViwiModemSIMInfoMessageListener(mSimDataMap, mIViwiListenerNotifier);
    }

    /**
     * Seeds one entry per map under a fixed constant id; each URI is the base URI followed by that
     * id, so the URI and the map key stay in step.
     */
    private void fillDefaultValues() {
        final ModemDeviceObject modemApn1 = new ModemDeviceObject();
        modemApn1.setId(ViwiOnlineStateConst.UUID_MODEM);
        modemApn1.setName("modemDevice");
        modemApn1.setUri(ViwiOnlineStateConst.MODEM_URI + ViwiOnlineStateConst.UUID_MODEM);
        // Starts with an empty DNS configuration array, and the modem starts disconnected,
        // unregistered, with technology NA and signal quality 0 until modem messages say
        // otherwise.
        modemApn1.setDnsConfiguration(new ArrayList<>().toArray());
        modemApn1.setModemOperationState(ModemOperationState.NORMAL_OPERATION);
        modemApn1.setNetworkConnectionState(NetworkConnectionState.DISCONNECTED);
        modemApn1.setNetworkProvider(new HashMap<>());
        modemApn1.setNetworkRegistrationState(NetworkRegistrationState.NOT_REGISTERED_AND_NOT_SEARCHING);
        modemApn1.setNetworkTechnology(NetworkTechnology.NA);
        modemApn1.setNetworkTechnologyGeneration(NetworkTechnologyGeneration.NA);
        modemApn1.setSignalQuality(0);
        // The key is read back from the object itself; a null id would make the ConcurrentHashMap
        // put throw.
        mModemDeviceMap.put(modemApn1.getId(), modemApn1);

        final NetworkProviderObject network = new NetworkProviderObject();
        network.setId(ViwiOnlineStateConst.UUID_NETWORK);
        network.setName("networkProvider");
        network.setUri(ViwiOnlineStateConst.NETWORK_URI + network.getId());
        mNetworkProviderMap.put(network.getId(), network);

        final SimDataObject simdata = new SimDataObject();
        simdata.setId(ViwiOnlineStateConst.UUID_SIMDATA);
        simdata.setName("eSIM");
        simdata.setUri(ViwiOnlineStateConst.SIM_URI + simdata.getId());
        mSimDataMap.put(simdata.getId(), simdata);
    }

    /**
     * Stores the repository's two default DNS objects, one per APN, each under its own id, so
     * later lookups by APN id find an existing object to update.
     */
    private void initializeDnsConfigurationRepository() {
        /* initializing the dns config for default APN 1 */
        DnsConfigurationObject dnsApn1 = mViwiDnsConfigurationRepository.getDefaultApn1DnsConfigurationObject();
        mViwiDnsConfigurationRepository.put(dnsApn1.getId(), dnsApn1);

        /* initializing the dns config for default APN 2 */
        DnsConfigurationObject dnsApn2 = mViwiDnsConfigurationRepository.getDefaultApn2DnsConfigurationObject();
        mViwiDnsConfigurationRepository.put(dnsApn2.getId(), dnsApn2);
    }

    /**
     * Delegates to the repository; the shared model maps below are returned directly.
     */
    public Map<String, DnsConfigurationObject> getDnsConfigurationsObjectMap() {
        return mViwiDnsConfigurationRepository.getDnsConfigurationsObjectMap();
    }

    /**
     * Returns the live map that the listeners mutate, not a snapshot.
     */
    public Map<String, ModemDeviceObject> getModemDeviceMap() {
        return mModemDeviceMap;
    }

    public Map<String, NetworkProviderObject> getNetworkProviderMap() {
        return mNetworkProviderMap;
    }

    public Map<String, SimDataObject> getSimDataMap() {
        return mSimDataMap;
    }
}
