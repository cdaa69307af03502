/*
 * Keeps the online state of two modem APNs and a WiFi station, and mirrors it as integer
 * access-point indications published on a message broker. Modem messages and data plan updates
 * arrive through listener objects, which turn them into connectivity states or DNS addresses.
 * Those values pass through updateAPN, updateDeviceConnectivityState or the DNS helpers, which
 * change the cached objects, publish an indication when its fields differ and notify observers
 * through setAndNotifyChanges. getInstance builds the single instance, and the constructor fills
 * every cache entry before it starts listeners and publishes the first indications.
 */
package coreservices.viwi.servicedata.onlinestate.data;

import coreservices.configuration.type.DataPlanStatusEnum;
import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;
import coreservices.viwi.ViwiUUIDType5;
import coreservices.viwi.servicedata.onlinestate.ViwiModemStateMappings;
import coreservices.viwi.servicedata.onlinestate.ViwiOnlineStateConst;
import coreservices.viwi.servicedata.onlinestate.listener.ViwiModemDataCallStateMessageListener;
import coreservices.viwi.servicedata.onlinestate.listener.ViwiModemInitialStateMessageListener;
import coreservices.viwi.servicedata.onlinestate.repository.ViwiDnsConfigurationRepository;

import domain.javasystem.v1.models.ModemctrlDataCallStateIndds;
import domain.javasystem.v1.models.ModemctrlDataGetCallStatusReqds;
import domain.javasystem.v1.models.ModemctrlDataGetCallStatusRespds;
import domain.javasystem.v1.models.ModemctrlRadioRegisterstateIndds;
import domain.vehicle.v1.models.CscAccessPointConnectionStateIndds;
import domain.vehicle.v1.models.CscAccessPointConnectionStateReqds;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import mitetec.os.Bundle;
import mitetec.util.Log;

import org.eclipse.jetty.util.StringUtil;

import pubsub.MessageListener;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

import viwi.common.v1_0.models.ViwiObject;
import viwi.onlinestate.v1_0.models.DnsConfigurationObject;
import viwi.onlinestate.v1_0.models.ModemDeviceObject;
import viwi.onlinestate.v1_0.models.ModemOperationState;
import viwi.onlinestate.v1_0.models.NetworkProviderObject;
import viwi.onlinestate.v1_0.models.NetworkRegistrationState;
import viwi.onlinestate.v1_0.models.NetworkTechnology;
import viwi.onlinestate.v1_0.models.NetworkTechnologyGeneration;
import viwi.onlinestate.v1_0.models.SimDataObject;
import viwi.onlinestate.v2_0_1.models.ConnectivityState;
import viwi.onlinestate.v2_0_1.models.DeviceConnectivityStateObject;
import viwi.onlinestate.v2_0_1.models.ExternalDnsConfigurationObject;

/**
 * Three caches must stay in step: device objects keyed by UUID, CSC indications keyed by interface
 * name, and external DNS objects keyed by UUID. The name of a device or DNS object is the key used
 * to find its CSC entry, so a name outside APN1, APN2 and WiFiSTA updates the cache but never
 * reaches the broker.
 */
public final class ViwiServiceOnlineStateDataV2_0_1 extends ViwiServiceOnlineStateDataBase {

    /**
     * Singleton instance.
     */
    private static ViwiServiceOnlineStateDataV2_0_1 sInstance;

    /**
     * Sentinel for an APN whose modem status has not arrived yet. isModemUninitializedOrOffline
     * treats it like status 0, so the APN reports DEACTIVATED_HW. DataGetCallStatusListener only
     * applies a polled status while the field still holds this value.
     */
    private static final int UNINITIALIZED = -1;

    private static final String LOG_TAG = ViwiServiceOnlineStateDataV2_0_1.class.getSimpleName();

    /**
     * Keyed by device UUID. The constructor puts the APN1, APN2 and WiFiSTA entries.
     * getDeviceConnectivityStateObjectMap hands the same map out, not a copy.
     */
    private final Map<String, DeviceConnectivityStateObject> mDeviceConnectivityStateObjectMap = new ConcurrentHashMap<>();

    /**
     * Keys are the interface names APN1, APN2 and WiFiSTA, fixed in the constructor. Entries are
     * changed in place and published as they are, and a lookup by any other name returns null and
     * is logged and ignored.
     */
    private final Map<String, CscAccessPointConnectionStateIndds> mCscAccessPointConnectionStateMap = new HashMap<>();

    /**
     * Keyed by UUID. It starts with a single WiFiSTA entry, and the update and delete methods add
     * or remove entries at run time.
     */
    private final Map<String, ExternalDnsConfigurationObject> mExternalDnsConfigurationMap = new ConcurrentHashMap<>();

    /**
     * Subclass field initializers run after the superclass constructor, so the inherited maps and
     * repository passed here are whatever the base class holds by then. As an inner class, the
     * listener also keeps a reference to this instance.
     */
    private final InitialModemStateListener mModemInitialStateMessageListenerV2_0_1 = new InitialModemStateListener(
            mModemDeviceMap, mSimDataMap, ViwiOnlineStateConst.UUID_SIMDATA, mNetworkProviderMap,
            ViwiOnlineStateConst.UUID_NETWORK, mViwiDnsConfigurationRepository
    );
    /**
     * Like the initial-state listener, this one shares the inherited modem map, DNS repository and
     * notifier with the base class.
     */
    private final DataCallStateListener mModemDataCallStateMessageListenerV2_0_1 =
            new DataCallStateListener(mModemDeviceMap, mViwiDnsConfigurationRepository, mIViwiListenerNotifier);

    private final ModemRadioRegisterStateMessageListener mModemRadioRegisterStateMessageListener =
            new ModemRadioRegisterStateMessageListener();

    private final AccessPointConnectionStateMessageListener mAccessPointConnectionStateMessageListener =
            new AccessPointConnectionStateMessageListener();

    private final DataPlanStatusMessageListener mDataPlanStatusMessageListener =
            new DataPlanStatusMessageListener();

    private final DataGetCallStatusListener mDataGetCallStatusListener =
            new DataGetCallStatusListener();


    /**
     * Null until the first DATA_PLAN_STATUS message. While it is null,
     * calculateConnectivityStateAPN gives DEACTIVATED_SW for APN2 whenever the modem status is
     * neither 0 nor UNINITIALIZED.
     */
    private DataPlanStatusEnum mDataPlanStatus = null;

    /**
     * Last modem data call status for pdp id 0 (APN1) and pdp id 1 (APN2). A new value is compared
     * with it so that repeated equal statuses cause no update.
     */
    private int mConnStateAPN1 = UNINITIALIZED;
    private int mConnStateAPN2 = UNINITIALIZED;

    /**
     * Used in both directions: it receives access-point requests and data plan status, and it
     * sends access-point connection indications.
     */
    private MessageBroker mMessageBroker = new MessageBroker();

    private ViwiServiceOnlineStateDataV2_0_1() {
        Log.d(LOG_TAG, "init");
        ModemOperationState.useNamesOfV2();
        NetworkRegistrationState.useNamesOfV2();
        NetworkTechnology.useNamesOfV2();
        NetworkTechnologyGeneration.useNamesOfV2();

        // Device Connectivity State
        DeviceConnectivityStateObject deviceConnectivityStateObjectApn1 = new DeviceConnectivityStateObject();
        // The name set here also selects this device's entry in mCscAccessPointConnectionStateMap,
        // so it must match the key put for the CSC object below.
        deviceConnectivityStateObjectApn1.setId(ViwiOnlineStateConst.UUID_DEVICE_CONNECTIVITY_APN1);
        deviceConnectivityStateObjectApn1.setName("APN1");
        deviceConnectivityStateObjectApn1.setUri(ViwiOnlineStateConst.DEVICE_CONNECTIVITY_URI + deviceConnectivityStateObjectApn1.getId());
        // Both APNs start as DEACTIVATED_HW. calculateConnectivityStateAPN gives the same value
        // while mConnStateAPN1 and mConnStateAPN2 are still UNINITIALIZED.
        deviceConnectivityStateObjectApn1.setConnectivityState(ConnectivityState.DEACTIVATED_HW);
        deviceConnectivityStateObjectApn1.setLowOnDataWarning(false);
        deviceConnectivityStateObjectApn1.setTimeExpiringWarning(false);
        mDeviceConnectivityStateObjectMap.put(deviceConnectivityStateObjectApn1.getId(), deviceConnectivityStateObjectApn1);

        DeviceConnectivityStateObject deviceConnectivityStateObjectApn2 = new DeviceConnectivityStateObject();
        deviceConnectivityStateObjectApn2.setId(ViwiOnlineStateConst.UUID_DEVICE_CONNECTIVITY_APN2);
        deviceConnectivityStateObjectApn2.setName("APN2");
        deviceConnectivityStateObjectApn2.setUri(ViwiOnlineStateConst.DEVICE_CONNECTIVITY_URI + deviceConnectivityStateObjectApn2.getId());
        deviceConnectivityStateObjectApn2.setConnectivityState(ConnectivityState.DEACTIVATED_HW);
        deviceConnectivityStateObjectApn2.setLowOnDataWarning(false);
        deviceConnectivityStateObjectApn2.setTimeExpiringWarning(false);
        mDeviceConnectivityStateObjectMap.put(deviceConnectivityStateObjectApn2.getId(), deviceConnectivityStateObjectApn2);

        DeviceConnectivityStateObject deviceConnectivityStateObjectWifiSTA = new DeviceConnectivityStateObject();
        deviceConnectivityStateObjectWifiSTA.setId(ViwiOnlineStateConst.UUID_DEVICE_CONNECTIVITY_WIFISTA);
        deviceConnectivityStateObjectWifiSTA.setName("WiFiSTA");
        deviceConnectivityStateObjectWifiSTA.setUri(ViwiOnlineStateConst.DEVICE_CONNECTIVITY_URI + deviceConnectivityStateObjectWifiSTA.getId());
        // WiFiSTA starts as DEACTIVATED_SW. Within this class only a direct call to
        // updateDeviceConnectivityState changes it, because updateAPN and updateDataPlan are only
        // called with the APN UUIDs.
        deviceConnectivityStateObjectWifiSTA.setConnectivityState(ConnectivityState.DEACTIVATED_SW);
        deviceConnectivityStateObjectWifiSTA.setLowOnDataWarning(false);
        deviceConnectivityStateObjectWifiSTA.setTimeExpiringWarning(false);
        mDeviceConnectivityStateObjectMap.put(deviceConnectivityStateObjectWifiSTA.getId(), deviceConnectivityStateObjectWifiSTA);


        // External Dns Configuration
        initializeExternalDnsConfiguration();

        // Access Point Connection State
        CscAccessPointConnectionStateIndds cscAccessPointConnectionStateInddsApn1 = initCscAccessPointConnectionStateIndds(
                0);
        // The interface numbers 0, 1 and 2 given here are the same values
        // onMessageAccessPointConnectionReq switches on for APN1, APN2 and WiFiSTA.
        mCscAccessPointConnectionStateMap.put("APN1", cscAccessPointConnectionStateInddsApn1);

        CscAccessPointConnectionStateIndds cscAccessPointConnectionStateInddsApn2 = initCscAccessPointConnectionStateIndds(
                1);
        mCscAccessPointConnectionStateMap.put("APN2", cscAccessPointConnectionStateInddsApn2);

        CscAccessPointConnectionStateIndds cscAccessPointConnectionStateInddsWifiSta = initCscAccessPointConnectionStateIndds(
                2);
        mCscAccessPointConnectionStateMap.put("WiFiSTA", cscAccessPointConnectionStateInddsWifiSta);

        // The listeners start only after every cache entry exists, because some act at once.
        // DataGetCallStatusListener publishes status requests, and
        // ModemRadioRegisterStateMessageListener handles an already stored indication inside init.
        mModemInitialStateMessageListenerV2_0_1.init();
        mDataGetCallStatusListener.init();
        mModemRadioRegisterStateMessageListener.init();
        mModemDataCallStateMessageListenerV2_0_1.init();
        mModemRadioActiveRATMessageListener.init();
        mModemRadioOperatorMessageListener.init();
        mModemRadioSignalMessageListener.init();
        mModemSIMInfoMessageListener.init();

        // These subscriptions come after the modem listeners, so a data plan update arriving now
        // finds mConnStateAPN2 already seeded by any polled status response.
        mMessageBroker.subscribe(SystemPubSubTopic.AccessPoint.CONNECTION_STATE_REQ,
                mAccessPointConnectionStateMessageListener);
        mMessageBroker.subscribe(SystemPubSubTopic.CoreServiceManagemenet.DATA_PLAN_STATUS,
                mDataPlanStatusMessageListener);

        // Publish the initial access point connection states
        handleDeviceConnectivity();
    }

    /**
     * Builds a CSC indication with the given interface number and connection state 6. That is the
     * number viwiConnectivityStateToCscConnectivityState gives for DEACTIVATED_HW. The DNS address
     * fields stay unset until the first DNS update.
     */
    private CscAccessPointConnectionStateIndds initCscAccessPointConnectionStateIndds(int wanInterface) {
        CscAccessPointConnectionStateIndds connectivityState = new CscAccessPointConnectionStateIndds();
        connectivityState.setWanInterface(wanInterface);
        // 6 = deactivated by hardware
        connectivityState.setConnectionState(6);
        return connectivityState;
    }

    private void initializeExternalDnsConfiguration() {
        // Only WiFiSTA gets an external DNS entry, and getExternalDnsConfigurationsUuid likewise
        // returns a UUID only for that name.
        ExternalDnsConfigurationObject externalDnsWiFiSTA = new ExternalDnsConfigurationObject();
        externalDnsWiFiSTA.setId(ViwiOnlineStateConst.UUID_DNS_WIFISTA);
        externalDnsWiFiSTA.setName("WiFiSTA");
        externalDnsWiFiSTA.setUri(ViwiOnlineStateConst.EXTERNAL_DNS_CONFIGURATION_URI + externalDnsWiFiSTA.getId());
        mExternalDnsConfigurationMap.put(externalDnsWiFiSTA.getId(), externalDnsWiFiSTA);
    }

    /**
     * Re-publishes the stored indication for every interface, whether or not anything changed.
     */
    public void handleDeviceConnectivity() {
        sendAccessPointConnectionStateToVal("APN1");
        sendAccessPointConnectionStateToVal("APN2");
        sendAccessPointConnectionStateToVal("WiFiSTA");
    }

    /**
     * Method to access the static reference to the singleton instance.
     *
     * @return The current instance of ViwiOnlineStateData
     */
    public static synchronized ViwiServiceOnlineStateDataV2_0_1 getInstance() { //NOPMD
        // The method is synchronized, so two first callers cannot build two instances. The whole
        // constructor, including its subscriptions and first publications, runs while the lock is
        // held.
        if (null == sInstance) {
            sInstance = new ViwiServiceOnlineStateDataV2_0_1();
        }
        return sInstance;
    }

    public Map<String, DeviceConnectivityStateObject> getDeviceConnectivityStateObjectMap() {
        // Returns the live map. Changes made through it skip the CSC update and the observer
        // notification that updateDeviceConnectivityState performs.
        return mDeviceConnectivityStateObjectMap;
    }

    /**
     * Returns the live map. deleteExternalDnsConfigurationCollection reads it through this getter
     * for both its checks and its deletions.
     */
    public Map<String, ExternalDnsConfigurationObject> getExternalDnsConfigurationsObjectMap() {
        return mExternalDnsConfigurationMap;
    }

    /**
     * Returns a detached copy of the six fields, so a caller can change the copy without touching
     * the cache. It returns null when the id is null, empty or whitespace only (Jetty's isBlank),
     * or when no object has that id.
     */
    public DeviceConnectivityStateObject getCopyOfDeviceConnectivityStateObject(final String elementId) {

        // Check if the parameter is valid.
        if (StringUtil.isBlank(elementId) || null == mDeviceConnectivityStateObjectMap) {
            return null;
        }

        // Get DeviceConnectivityStateObject from the map.
        DeviceConnectivityStateObject newDeviceConnectivityStateObject = null;
        DeviceConnectivityStateObject storedDeviceConnectivityStateObject =
                getDeviceConnectivityStateObjectMap().get(elementId);

        // Check if the DeviceConnectivityStateObject was found.
        if (null != storedDeviceConnectivityStateObject) {
            // Found, now copy values from map element.
            newDeviceConnectivityStateObject = new DeviceConnectivityStateObject();
            newDeviceConnectivityStateObject.setId(storedDeviceConnectivityStateObject.getId());
            newDeviceConnectivityStateObject.setName(storedDeviceConnectivityStateObject.getName());
            newDeviceConnectivityStateObject.setUri(storedDeviceConnectivityStateObject.getUri());
            newDeviceConnectivityStateObject.setConnectivityState(
                    storedDeviceConnectivityStateObject.getConnectivityState());
            newDeviceConnectivityStateObject.setLowOnDataWarning(
                    storedDeviceConnectivityStateObject.getLowOnDataWarning());
            newDeviceConnectivityStateObject.setTimeExpiringWarning(
                    storedDeviceConnectivityStateObject.getTimeExpiringWarning());

        }

        // Return result.
        return newDeviceConnectivityStateObject;
    }

    /**
     * All or nothing: it returns false and deletes nothing unless every UUID in the array is
     * non-empty and present. A null array throws NullPointerException in the loop, and an empty
     * array returns true having deleted nothing.
     */
    public boolean deleteExternalDnsConfigurationCollection(final String[] deleteExternalDnsConfigurationUuidArray) {

        Map<String, ExternalDnsConfigurationObject> externalDnsConfigurationsObjectMap = getExternalDnsConfigurationsObjectMap();

        // Check whether all external dns configurations exists in the cached data.
        if (null != externalDnsConfigurationsObjectMap) {
            // The check pass runs to the end before any removal. For example, with {"a","b"} where
            // only "a" is cached, it returns false at "b" and "a" is kept.
            for (String uuid : deleteExternalDnsConfigurationUuidArray) {
                if (null == uuid || uuid.isEmpty()
                        || null == externalDnsConfigurationsObjectMap.get(uuid)) {
                    return false;
                }
            }
        } else {
            return false;
        }

        // Delete all external dns configurations.
        for (String uuid : deleteExternalDnsConfigurationUuidArray) {
            deleteExternalDnsConfigurations(uuid, externalDnsConfigurationsObjectMap.get(uuid));
        }

        return true;
    }

    /**
     * Same copy rules as getCopyOfDeviceConnectivityStateObject. Null is returned for a blank or
     * unknown id, and the returned copy shares nothing that setters on it could change in the
     * cache.
     */
    public ExternalDnsConfigurationObject getCopyOfExternalDnsConfigurationObject(final String elementId) {

        // Check if the parameter is valid.
        if (StringUtil.isBlank(elementId) || null == mExternalDnsConfigurationMap) {
            return null;
        }

        // Get externalDnsConfigurationObject from the map.
        ExternalDnsConfigurationObject newExternalDnsConfigurationObject = null;
        ExternalDnsConfigurationObject storedExternalDnsConfigurationObject =
                getExternalDnsConfigurationsObjectMap().get(elementId);

        // Check if the externalDnsConfigurationObject was found.
        if (null != storedExternalDnsConfigurationObject) {
            // Found, now copy values from map element.
            newExternalDnsConfigurationObject = new ExternalDnsConfigurationObject();
            newExternalDnsConfigurationObject.setId(storedExternalDnsConfigurationObject.getId());
            newExternalDnsConfigurationObject.setName(storedExternalDnsConfigurationObject.getName());
            newExternalDnsConfigurationObject.setUri(storedExternalDnsConfigurationObject.getUri());
            newExternalDnsConfigurationObject.setPrimaryDnsIpVFour(
                    storedExternalDnsConfigurationObject.getPrimaryDnsIpVFour());
            newExternalDnsConfigurationObject.setPrimaryDnsIpVSix(
                    storedExternalDnsConfigurationObject.getPrimaryDnsIpVSix());
            newExternalDnsConfigurationObject.setSecondaryDnsIpVFour(
                    storedExternalDnsConfigurationObject.getSecondaryDnsIpVFour());
            newExternalDnsConfigurationObject.setSecondaryDnsIpVSix(
                    storedExternalDnsConfigurationObject.getSecondaryDnsIpVSix());

        }

        // Return result.
        return newExternalDnsConfigurationObject;
    }

    /**
     * Requires a non-null object with a non-null connectivity state, because both are dereferenced
     * below. The object's name picks the CSC entry whose integer state is updated and published if
     * it changed.
     */
    public void updateDeviceConnectivityState(final String uuid, final DeviceConnectivityStateObject deviceConnectivityStateObject) {
        mDeviceConnectivityStateObjectMap.put(uuid, deviceConnectivityStateObject);

        //Update ConnectvityState of this DeviceObject to AccessPoint msg
        updateConnectivityStateForUpdatingAccessPointValMsg(deviceConnectivityStateObject.getName(),
                deviceConnectivityStateObject.getConnectivityState());

        Log.d(LOG_TAG, "Updated " + deviceConnectivityStateObject.getName() + " APN state to: " + deviceConnectivityStateObject.getConnectivityState().toString());


        // Passes false for resourceChanged and the device URI with the UUID appended. Observers
        // are notified on every call, even when the stored state is unchanged.
        setAndNotifyChanges(uuid, false,
                ViwiOnlineStateConst.DEVICE_CONNECTIVITY_URI + uuid,
                deviceConnectivityStateObject);
    }

    /**
     * A null object only logs an error. A non-null object is removed and then notified with
     * resourceChanged true and the bare collection URI, without the UUID that the update path
     * appends.
     */
    public void deleteExternalDnsConfigurations(String uuid, ExternalDnsConfigurationObject externalDnsconfigurationObject) {

        if (externalDnsconfigurationObject != null) {

            mExternalDnsConfigurationMap.remove(uuid);
            //Update DNS info of the AccessPoint msg
            updateExternalDnsInfoForUpdatingAccessPointValMsg(externalDnsconfigurationObject.getName(), externalDnsconfigurationObject);
            Log.i(LOG_TAG, "notifying observers with removed external dns configuration");
            setAndNotifyChanges(uuid, true,
                    ViwiOnlineStateConst.EXTERNAL_DNS_CONFIGURATION_URI,
                    externalDnsconfigurationObject);
        } else {
            Log.e(LOG_TAG, "'externalDnsconfigurationObject' is null therefore external dns configuration deletion is terminated");
        }


    }

    public void updateExternalDnsConfigurations(String uuid, ExternalDnsConfigurationObject externalDnsconfigurationObject) {

        // If the external dns configuration exists then it's updated otherwise it's new
        boolean isNewObject = !mExternalDnsConfigurationMap.containsKey(uuid);

        //Store the configuration and update DNS info of the AccessPoint msg
        mExternalDnsConfigurationMap.put(uuid, externalDnsconfigurationObject);
        // The object's name must be a CSC key such as WiFiSTA. Any other name is logged as a
        // warning, but the object is still stored and observers are still notified.
        updateExternalDnsInfoForUpdatingAccessPointValMsg(externalDnsconfigurationObject.getName(), externalDnsconfigurationObject);

        Log.i(LOG_TAG, "notifying observers for updated external dns configurations");
        setAndNotifyChanges(uuid, isNewObject,
                ViwiOnlineStateConst.EXTERNAL_DNS_CONFIGURATION_URI + uuid, externalDnsconfigurationObject);
    }

    /**
     * Builds a type-5 (name-based) UUID from the device connectivity namespace and the lower-cased
     * name. The same name always gives the same UUID, so "APN1" and "apn1" give one value. A null
     * name gives null.
     */
    public String getDeviceConnectivityStateUuid(final String shownName) {
        // Generate the uuid
        if (null != shownName) {
            return ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiOnlineStateConst.NAMESPACE_DEVICE_CONNECTIVITY,
                    shownName.toLowerCase()).toString(); // NOPMD
        }
        return null;
    }


    /**
     * Same scheme as getDeviceConnectivityStateUuid, but under the DNS namespace, so one name
     * gives a different UUID here.
     */
    public String getDnsConfigurationsUuid(final String shownName) {
        // Generate the uuid
        if (null != shownName) {
            return ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiOnlineStateConst.NAMESPACE_DNS,
                    shownName.toLowerCase()).toString(); // NOPMD
        }
        return null;
    }

    /**
     * Only "WiFiSTA", in any letter case, produces a UUID. Every other name, and null, gives null.
     */
    public String getExternalDnsConfigurationsUuid(final String shownName) {
        // Generate the uuid
        if (null != shownName && shownName.equalsIgnoreCase("WiFiSTA")) {
            return ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiOnlineStateConst.NAMESPACE_EXTERNAL_DNS_CONFIGURATION,
                    shownName.toLowerCase()).toString(); // NOPMD
        }
        return null;
    }

    /**
     * Copies external DNS addresses into the CSC entry named by wanInterface and publishes that
     * entry only when one address changed.
     */
    private void updateExternalDnsInfoForUpdatingAccessPointValMsg(String wanInterface,
                                                                   ExternalDnsConfigurationObject externalDnsConfigurationObject) {
        boolean objectChanged = updateCscAccessPointConnectionState(
                wanInterface,
                externalDnsConfigurationObject.getPrimaryDnsIpVFour(),
                externalDnsConfigurationObject.getSecondaryDnsIpVFour(),
                externalDnsConfigurationObject.getPrimaryDnsIpVSix(),
                externalDnsConfigurationObject.getSecondaryDnsIpVSix());

        if (objectChanged) {
            sendAccessPointConnectionStateToVal(wanInterface);
        }
    }

    /**
     * Returns true when at least one of the four addresses differed and was overwritten. A null or
     * unknown interface returns false and changes nothing. Example: if only ipv6_secondary
     * differs, one setter runs and true is returned, and the caller then publishes once.
     */
    private boolean updateCscAccessPointConnectionState(String wanInterface, String ipv4_primary, String ipv4_secondary, String ipv6_primary, String ipv6_secondary) {
        if (wanInterface == null) {
            Log.e(LOG_TAG, "received null Interface");
            return false;
        }

        CscAccessPointConnectionStateIndds apState = mCscAccessPointConnectionStateMap.get(wanInterface);
        if (apState == null) {
            Log.w(LOG_TAG, "received wrong wanInterface with value = " + wanInterface);
            return false;
        }

        boolean objectChanged = false;

        // Objects.equals handles null on either side, so replacing a set address with null also
        // counts as a change.
        if (!Objects.equals(ipv4_primary, apState.getIpv4_Primary())) {
            objectChanged = true;
            apState.setIpv4_Primary(ipv4_primary);
        }

        if (!Objects.equals(ipv4_secondary, apState.getIpv4_Secondary())) {
            objectChanged = true;
            apState.setIpv4_Secondary(ipv4_secondary);
        }

        if (!Objects.equals(ipv6_primary, apState.getIpv6_Primary())) {
            objectChanged = true;
            apState.setIpv6_Primary(ipv6_primary);
        }

        if (!Objects.equals(ipv6_secondary, apState.getIpv6_Secondary())) {
            objectChanged = true;
            apState.setIpv6_Secondary(ipv6_secondary);
        }

        return objectChanged;
    }

    /**
     * Keeps the CSC integer state in line with a ViWi connectivity state. It publishes only on a
     * real change: CONNECTED maps to 0, so an entry holding 6 is set to 0 and published, while one
     * already holding 0 is left alone.
     */
    private void updateConnectivityStateForUpdatingAccessPointValMsg(String wanInterface,
                                                                     ConnectivityState connectivityState) {
        if (wanInterface == null) {
            Log.e(LOG_TAG, "received null Interface");
            return;
        }
        CscAccessPointConnectionStateIndds cscAccessPointConnectionStateIndds = mCscAccessPointConnectionStateMap.get(wanInterface);
        if (cscAccessPointConnectionStateIndds == null) {
            Log.w(LOG_TAG, "received wrong wanInterface with value = " + wanInterface);
            return;
        }

        // An unmatched state maps to -1. That differs from any stored 0 to 8 value, so -1 is
        // stored and published.
        int receivedConnectivityState = viwiConnectivityStateToCscConnectivityState(connectivityState);
        if (cscAccessPointConnectionStateIndds.getConnectionState() != receivedConnectivityState) {
            cscAccessPointConnectionStateIndds.setConnectionState(receivedConnectivityState);
            sendAccessPointConnectionStateToVal(wanInterface);
        }
    }

    /**
     * Extends the base initial-state handling so the APN DNS addresses also reach the CSC
     * indications once the modem's initial state response arrives.
     */
    private class InitialModemStateListener extends ViwiModemInitialStateMessageListener {

        InitialModemStateListener(final Map<String, ModemDeviceObject> modemDeviceMap,
                                  final Map<String, SimDataObject> simDataMap,
                                  final String uuidSimData,
                                  final Map<String, NetworkProviderObject> networkProviderMap,
                                  final String uuidNetwork,
                                  final ViwiDnsConfigurationRepository dnsConfigurationRepository) {
            super(modemDeviceMap, simDataMap, uuidSimData, networkProviderMap, uuidNetwork, dnsConfigurationRepository);
        }

        @Override
        public void onMessage(final Channel channel, final PubSubId id, final Object message, final Bundle metaData) {
            // The base handling runs first, so the DNS lookups below read whatever that handler
            // has just stored.
            super.onMessage(channel, id, message, metaData);
            if (id.equals(SystemPubSubId.ModemInfo.INITIAL_STATE_RESP)) {
                ViwiServiceOnlineStateDataV2_0_1.this.updateDnsInfo(ViwiOnlineStateConst.UUID_DNS_APN1, "APN1");
                ViwiServiceOnlineStateDataV2_0_1.this.updateDnsInfo(ViwiOnlineStateConst.UUID_DNS_APN2, "APN2");
            }
        }
    }

    /**
     * Handles only RADIO_REGISTERSTATE_IND and ignores metaData, which lets init call it with null
     * metadata.
     */
    private void onMessageRadioRegisterState(final Channel channel, final PubSubId id, final Object message, final Bundle metaData) {
        if (id.equals(SystemPubSubId.ModemInfo.RADIO_REGISTERSTATE_IND)) {
            Log.d(LOG_TAG, "RADIO_REGISTERSTATE_IND message: " + message);

            ModemctrlRadioRegisterstateIndds modemctrlRegisterState = (ModemctrlRadioRegisterstateIndds) message;
            // Only the voice register state is used and mapped to a NetworkRegistrationState.
            int modemctrlRegState = modemctrlRegisterState.getRegisterStateVoice();

            NetworkRegistrationState networkRegistrationState = ViwiModemStateMappings.modemCtrlRegisterStateToNetworkRegistrationState(
                    modemctrlRegState);

            // Expects a modem device entry under UUID_MODEM. Without one, the next call throws
            // NullPointerException.
            ModemDeviceObject modemDeviceApn1 = mModemDeviceMap.get(
                    ViwiOnlineStateConst.UUID_MODEM);

            // A stored null counts as a change. Observers are notified only when the mapped state
            // differs from the stored one.
            if (null == modemDeviceApn1.getNetworkRegistrationState()
                    || !modemDeviceApn1.getNetworkRegistrationState().equals(networkRegistrationState)) {

                Log.d(LOG_TAG, "Changed NetworkRegistrationState " + modemDeviceApn1.getName()
                        + ": " + networkRegistrationState);
                modemDeviceApn1.setNetworkRegistrationState(networkRegistrationState);

                setAndNotifyChanges(
                        modemDeviceApn1.getId(),
                        false,
                        modemDeviceApn1.getUri(),
                        modemDeviceApn1
                );
            }
        }
    }

    /**
     * Extends the base data call handling so each APN's status and DNS addresses also update the
     * device connectivity objects and CSC indications.
     */
    private class DataCallStateListener extends ViwiModemDataCallStateMessageListener {

        DataCallStateListener(final Map<String, ModemDeviceObject> modemDeviceMap,
                              final ViwiDnsConfigurationRepository dnsConfigurationRepository,
                              IViwiListenerNotifier notifyChanges) {
            super(modemDeviceMap, dnsConfigurationRepository, notifyChanges);
        }

        @Override
        public void onMessage(final Channel channel, final PubSubId id, final Object message, final Bundle metaData) {
            // Call the onMessage method on the super class.
            super.onMessage(channel, id, message, metaData);

            // Check if a data call status message was received.
            if (id.equals(SystemPubSubId.ModemInfo.DATA_CALL_STATE_IND)) {
                // Pdp id 0 is APN1 and pdp id 1 is APN2, the same ids DataGetCallStatusListener
                // requests. Any other id only gets the base handling.
                ModemctrlDataCallStateIndds mcState = (ModemctrlDataCallStateIndds) message;
                byte pdpId = mcState.getPdpId();
                int mcConnStat = mcState.getStatus();
                if (pdpId == 0) {

                    // The connectivity state is updated before the DNS info, so a subscriber sees
                    // the new state before any new addresses.
                    ViwiServiceOnlineStateDataV2_0_1.this.updateConnectivityStateAPN1(mcConnStat);
                    ViwiServiceOnlineStateDataV2_0_1.this.updateDnsInfo(ViwiOnlineStateConst.UUID_DNS_APN1, "APN1");
                } else if (pdpId == 1) {

                    ViwiServiceOnlineStateDataV2_0_1.this.updateConnectivityStateAPN2(mcConnStat);
                    ViwiServiceOnlineStateDataV2_0_1.this.updateDnsInfo(ViwiOnlineStateConst.UUID_DNS_APN2, "APN2");
                }
            }
        }
    }

    /**
     * Polls the modem once at startup for the current call status of both APNs.
     */
    private class DataGetCallStatusListener extends coreservices.pubsub.MessageListener {

        /**
         * It subscribes before publishing the two requests, so a response sent at once cannot
         * arrive before the listener is registered.
         */
        void init() {

            // Subscribe to the ModemInfo.DATA_GET_CALL_STATUS_RESP PubSubId.
            mMessenger.subscribe(
                    ChannelIntern.MODEMCTRL_CHANNEL,
                    SystemPubSubId.ModemInfo.DATA_GET_CALL_STATUS_RESP,
                    this
            );

            // Trigger a request for the current data call status of APN1.
            ModemctrlDataGetCallStatusReqds messageAPN1 = new ModemctrlDataGetCallStatusReqds();
            // Pdp id 0 requests APN1 and pdp id 1 requests APN2, the ids onMessage and
            // DataCallStateListener both use.
            messageAPN1.setPdpId((byte)0);
            mMessenger.publish(
                    ChannelIntern.MODEMCTRL_CHANNEL,
                    SystemPubSubId.ModemInfo.DATA_GET_CALL_STATUS_REQ,
                    messageAPN1
            );

            // Trigger a request for the current data call status of APN2.
            ModemctrlDataGetCallStatusReqds messageAPN2 = new ModemctrlDataGetCallStatusReqds();
            messageAPN2.setPdpId((byte)1);
            mMessenger.publish(
                    ChannelIntern.MODEMCTRL_CHANNEL,
                    SystemPubSubId.ModemInfo.DATA_GET_CALL_STATUS_REQ,
                    messageAPN2
            );
        }

        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            // Get the message.
            ModemctrlDataGetCallStatusRespds dataGetCallStatus =
                    (ModemctrlDataGetCallStatusRespds) message;

            int connState = dataGetCallStatus.getStatus();
            // A polled status is applied only while the field is still UNINITIALIZED. Once a data
            // call state indication has set it, a late response is dropped. Pdp ids other than 0
            // and 1 are ignored.
            byte pdpId = dataGetCallStatus.getPdpId();

            // Check the status value. If a request was received earlier then the status should be
            // set.
            if (pdpId == 0 && mConnStateAPN1 == UNINITIALIZED) {
                updateConnectivityStateAPN1(connState);
            } else if (pdpId == 1 && mConnStateAPN2 == UNINITIALIZED){
                updateConnectivityStateAPN2(connState);
            }
        }
    }

    /**
     * Does nothing when no DNS configuration is cached under uuid. Otherwise the cached addresses
     * go to the CSC entry for name.
     */
    private void updateDnsInfo(String uuid, String name) {
        DnsConfigurationObject dnsConfigurationObject = getDnsConfigurationsObjectMap().get(uuid);
        if (null != dnsConfigurationObject) {
            updateDnsInfoForUpdatingAccessPointValMsg(name, dnsConfigurationObject);
        }
    }

    /**
     * Same compare-and-publish path as updateExternalDnsInfoForUpdatingAccessPointValMsg, fed from
     * the modem-side DNS configuration instead.
     */
    private void updateDnsInfoForUpdatingAccessPointValMsg(String wanInterface,
                                                           DnsConfigurationObject dnsConfigurationObject) {
        boolean objectChanged = updateCscAccessPointConnectionState(
                wanInterface,
                dnsConfigurationObject.getPrimaryDnsIpVFour(),
                dnsConfigurationObject.getSecondaryDnsIpVFour(),
                dnsConfigurationObject.getPrimaryDnsIpVSix(),
                dnsConfigurationObject.getSecondaryDnsIpVSix());

        if (objectChanged) {
            sendAccessPointConnectionStateToVal(wanInterface);
        }
    }

    /**
     * Answers a request by re-publishing the stored indication for the asked interface, without
     * changing it. Messages of any other type are ignored.
     */
    private void onMessageAccessPointConnectionReq(PubSubTopic topic, Object message, Bundle metadata) {
        if (message instanceof CscAccessPointConnectionStateReqds) {
            CscAccessPointConnectionStateReqds request = (CscAccessPointConnectionStateReqds) message;
            // The cases 0, 1 and 2 match the wanInterface numbers given to the CSC entries in the
            // constructor.
            switch (request.getData()) {
                case 0:
                    Log.d(LOG_TAG, "received Access point connection request through VAL for APN1");
                    sendAccessPointConnectionStateToVal("APN1");
                    break;
                case 1:
                    Log.d(LOG_TAG, "received Access point connection request through VAL for APN2");
                    sendAccessPointConnectionStateToVal("APN2");
                    break;
                case 2:
                    Log.d(LOG_TAG, "received Access point connection request through VAL for WIFISTA");
                    sendAccessPointConnectionStateToVal("WiFiSTA");
                    break;
                default:
                    Log.w(LOG_TAG, "received unknown interface from VAL");
            }
        }
    }


    /**
     * APN1 is always calculated with DataPlanStatusEnum.OK, so the data plan never affects it. For
     * example, status 5 gives CONNECTED and status 0 gives DEACTIVATED_HW.
     */
    private void updateConnectivityStateAPN1(int connStateAPN1) {
        if (mConnStateAPN1 != connStateAPN1) {
            Log.d(LOG_TAG, "ModemState for APN1 changes to " + connStateAPN1);
            mConnStateAPN1 = connStateAPN1;
            ConnectivityState newAPN1 = calculateConnectivityStateAPN(mConnStateAPN1, DataPlanStatusEnum.OK);

            updateAPN(ViwiOnlineStateConst.UUID_DEVICE_CONNECTIVITY_APN1, newAPN1);
        }
    }

    private void updateConnectivityStateAPN2(int connStateAPN2) {
        // The value is checked to prevent information from being sent multiple times.
        if (mConnStateAPN2 != connStateAPN2) {
            Log.d(LOG_TAG, "ModemState for APN2 changes to " + connStateAPN2);
            mConnStateAPN2 = connStateAPN2;
            // APN2 uses the current data plan status. For example, status 5 with NO_DATA_BALANCE
            // gives OUT_OF_DATA, and status 5 with a still-null plan gives DEACTIVATED_SW.
            ConnectivityState newAPN2 = calculateConnectivityStateAPN(
                    mConnStateAPN2, mDataPlanStatus);

            updateAPN(ViwiOnlineStateConst.UUID_DEVICE_CONNECTIVITY_APN2, newAPN2);
        }
    }

    /**
     * Changes nothing when uuid is unknown or the state already matches. Otherwise it sets the new
     * state and sends it through updateDeviceConnectivityState, which publishes and notifies.
     */
    private void updateAPN(String uuid, ConnectivityState newState) {
        DeviceConnectivityStateObject apn =
                mDeviceConnectivityStateObjectMap.get(uuid);
        if (apn != null && apn.getConnectivityState() != newState) {
            apn.setConnectivityState(newState);
            updateDeviceConnectivityState(uuid, apn);
        }
    }

    /**
     * Recalculates the warnings and connectivity state of the device under uuid from
     * mDataPlanStatus, which must be non-null here because it is dereferenced. The only caller is
     * DataPlanStatusMessageListener, right after storing a changed status.
     */
    private void updateDataPlan(String uuid){
        DeviceConnectivityStateObject deviceConnectivityStateObject =
            mDeviceConnectivityStateObjectMap.get(uuid);
        if (deviceConnectivityStateObject != null) {
            // At most one warning is set: LOW_DATA_BALANCE sets only the low-data flag,
            // TIME_IS_EXPIRING sets only the time flag, and every other status clears both.
            if (mDataPlanStatus.equals(DataPlanStatusEnum.LOW_DATA_BALANCE)) {
                deviceConnectivityStateObject.setLowOnDataWarning(true);
                deviceConnectivityStateObject.setTimeExpiringWarning(false);
                Log.d(LOG_TAG, "Low on data warning is true");
            } else if (mDataPlanStatus.equals(DataPlanStatusEnum.TIME_IS_EXPIRING)) {
                deviceConnectivityStateObject.setTimeExpiringWarning(true);
                deviceConnectivityStateObject.setLowOnDataWarning(false);
                Log.d(LOG_TAG, "Time expiring warning is true");
            } else {
                deviceConnectivityStateObject.setLowOnDataWarning(false);
                deviceConnectivityStateObject.setTimeExpiringWarning(false);
            }
            // Always uses mConnStateAPN2, whatever uuid names. The one caller passes the APN2
            // UUID.
            ConnectivityState connectivityStateAPN2 = calculateConnectivityStateAPN(mConnStateAPN2, mDataPlanStatus);
            deviceConnectivityStateObject.setConnectivityState(connectivityStateAPN2);
            // Called without a change check, so observers are notified even when neither the
            // warnings nor the state moved.
            updateDeviceConnectivityState(uuid, deviceConnectivityStateObject);
        }
    }

    /**
     * The checks run in order. Status 0 or UNINITIALIZED always gives DEACTIVATED_HW. Otherwise a
     * null plan gives DEACTIVATED_SW. Status 5 with a plan that isBackendConnected accepts gives
     * CONNECTED. Any other case is decided by the plan alone, for example status 3 with OK gives
     * NO_NETWORK_REACHABLE.
     */
    private ConnectivityState calculateConnectivityStateAPN(int connState, DataPlanStatusEnum dataplanStatus) {
        final ConnectivityState connectivityState;

        if (isModemUninitializedOrOffline(connState)) {
            connectivityState = ConnectivityState.DEACTIVATED_HW;
        } else if (dataplanStatus == null) {
            connectivityState = ConnectivityState.DEACTIVATED_SW;
        } else if (isModemConnected(connState) &&
                isBackendConnected(dataplanStatus)) {
            connectivityState = ConnectivityState.CONNECTED;
        } else {
            switch (dataplanStatus) {
                case NOT_CONFIGURED:
                    connectivityState = ConnectivityState.NOT_CONFIGURED;
                    break;
                case NO_DATA_BALANCE:
                    connectivityState = ConnectivityState.OUT_OF_DATA;
                    break;
                case TIME_EXPIRED:
                    connectivityState = ConnectivityState.OUT_OF_TIME;
                    break;
                case OUT_OF_REGION:
                    connectivityState = ConnectivityState.OUT_OF_REGION;
                    break;
                default:
                    connectivityState = ConnectivityState.NO_NETWORK_REACHABLE;
                    break;
            }
        }

        return connectivityState;
    }

    /**
     * UNINITIALIZED is grouped with status 0, so an APN that never reported a status is treated as
     * offline.
     */
    private boolean isModemUninitializedOrOffline(int connState) {
        // 0 = offline
        return connState == 0
                || connState == UNINITIALIZED;
    }

    private boolean isModemConnected(int connState) {
        // 5 = connected
        return connState == 5;
    }

    /**
     * Only OK, LOW_DATA_BALANCE and TIME_IS_EXPIRING count as connected. Every other value,
     * including any constant not listed, gives false.
     */
    private boolean isBackendConnected(DataPlanStatusEnum dataplanStatus) {
        final boolean value;

        switch (dataplanStatus) {
            case OK:
            case LOW_DATA_BALANCE:
            case TIME_IS_EXPIRING:
                value = true;
                break;
            case NOT_CONFIGURED:
            case NO_DATA_BALANCE:
            case TIME_EXPIRED:
            case OUT_OF_REGION:
            default:
                value = false;
        }

        return value;
    }

    /**
     * Compares by string form and maps the nine known states to 0 to 8. DEACTIVATED_HW gives 6,
     * the value the CSC entries start with. An unmatched state is logged and gives -1, and a null
     * argument throws NullPointerException.
     */
    private int viwiConnectivityStateToCscConnectivityState(ConnectivityState connectivityState) {

        if (connectivityState.toString().equals(ConnectivityState.CONNECTED.toString())) {
            return 0;
        } else if (connectivityState.toString().equals(ConnectivityState.NOT_CONFIGURED.toString())) {
            return 1;
        } else if (connectivityState.toString().equals(ConnectivityState.OUT_OF_DATA.toString())) {
            return 2;
        } else if (connectivityState.toString().equals(ConnectivityState.OUT_OF_TIME.toString())) {
            return 3;
        } else if (connectivityState.toString().equals(ConnectivityState.OUT_OF_REGION.toString())) {
            return 4;
        } else if (connectivityState.toString().equals(ConnectivityState.DEACTIVATED_SW.toString())) {
            return 5;
        } else if (connectivityState.toString().equals(ConnectivityState.DEACTIVATED_HW.toString())) {
            return 6;
        } else if (connectivityState.toString().equals(ConnectivityState.NO_NETWORK_REACHABLE.toString())) {
            return 7;
        } else if (connectivityState.toString().equals(ConnectivityState.BAD_NETWORK_QUALITY.toString())) {
            return 8;
        } else {
            Log.e(LOG_TAG, "Connectivity State not defined, with value " + connectivityState);
            return -1;
        }
    }


    /**
     * The indication is published every time this is called. For WiFiSTA, its integer connection
     * state is also published by itself on a second topic.
     */
    private void sendAccessPointConnectionStateToVal(final String wanInterface) {

        CscAccessPointConnectionStateIndds cscAccessPointConnectionStateIndds = mCscAccessPointConnectionStateMap.get(wanInterface);

        Log.d(LOG_TAG, "publishing wanInterface to VAL " + cscAccessPointConnectionStateIndds);

        mMessageBroker.publish(SystemPubSubTopic.AccessPoint.CONNECTION_STATE_IND, cscAccessPointConnectionStateIndds);

        if (null != cscAccessPointConnectionStateIndds && wanInterface.equals("WiFiSTA")) {
            mMessageBroker.publish(SystemPubSubTopic.AccessPoint.WIFI_STA_CONNECTION_STATE, cscAccessPointConnectionStateIndds.getConnectionState());
        }
    }

    /**
     * Forwards every access-point request to onMessageAccessPointConnectionReq, which checks the
     * message type itself.
     */
    private class AccessPointConnectionStateMessageListener extends MessageListener<Object> {

        @Override
        public void onMessage(PubSubTopic topic, Object message, Bundle metadata) {
            onMessageAccessPointConnectionReq(topic, message, metadata);
        }
    }

    private class ModemRadioRegisterStateMessageListener extends coreservices.pubsub.MessageListener {

        /**
         * Uses its own Messenger. It reads the indication already stored for
         * RADIO_REGISTERSTATE_IND and handles it at once, so the registration state is set without
         * waiting for the next indication, and then subscribes for later ones.
         */
        public void init() {
            Messenger messenger = new Messenger();

            Object message = messenger.get(
                    ChannelIntern.MODEMCTRL_CHANNEL,
                    SystemPubSubId.ModemInfo.RADIO_REGISTERSTATE_IND
            );

            if (null != message) {
                onMessage(
                        ChannelIntern.MODEMCTRL_CHANNEL,
                        SystemPubSubId.ModemInfo.RADIO_REGISTERSTATE_IND,
                        message,
                        null
                );
            }

            messenger.subscribe(
                    ChannelIntern.MODEMCTRL_CHANNEL,
                    SystemPubSubId.ModemInfo.RADIO_REGISTERSTATE_IND,
                    this
            );
        }

        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            onMessageRadioRegisterState(channel, id, message, metaData);
        }
    }

    /**
     * Acts only on a changed status. Only APN2 is recalculated, because APN1 is always calculated
     * with OK.
     */
    private class DataPlanStatusMessageListener extends MessageListener<DataPlanStatusEnum> {

        @Override
        public void onMessage(PubSubTopic topic, DataPlanStatusEnum customerDataPlanStatus, Bundle metadata) {
            if (topic.equals(SystemPubSubTopic.CoreServiceManagemenet.DATA_PLAN_STATUS)
                    && mDataPlanStatus != customerDataPlanStatus) {
                mDataPlanStatus = customerDataPlanStatus;
                updateDataPlan(ViwiOnlineStateConst.UUID_DEVICE_CONNECTIVITY_APN2);
            }
        }
    }

    /**
     * Packs the change into a new map for each call, under the keys uuid, changedMap and uri, with
     * the changed object stored under its own UUID, and passes that map to the observers.
     */
    public void setAndNotifyChanges(final String changedUuid, final boolean resourceChanged,
                                    final String uri, final ViwiObject element) {
        Map<String, Object> mMessageMap = new HashMap<>();
        mMessageMap.put("uuid", changedUuid);
        mMessageMap.put("changedMap", resourceChanged);
        mMessageMap.put("uri", uri);
        mMessageMap.put(changedUuid, element);

        setChanged();
        notifyObservers(mMessageMap);
    }
}
