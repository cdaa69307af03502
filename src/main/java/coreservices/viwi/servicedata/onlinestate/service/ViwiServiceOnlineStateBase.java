package coreservices.viwi.servicedata.onlinestate.service;

import coreservices.viwi.ViwiDataListener;
import coreservices.viwi.ViwiRequestResultHandler;
import coreservices.viwi.ViwiServiceUtil;
import coreservices.viwi.servicedata.onlinestate.ViwiOnlineStateUtil;
import coreservices.viwi.servicedata.onlinestate.data.ViwiServiceOnlineStateDataBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import viwi.common.v1_0.jsonconverter.ViwiObjectJsonConverter;
import viwi.onlinestate.v1_0.jsonconverter.DnsConfigurationObjectJsonConverter;
import viwi.onlinestate.v1_0.jsonconverter.NetworkProviderObjectJsonConverter;
import viwi.onlinestate.v1_0.models.DnsConfigurationObject;
import viwi.onlinestate.v1_0.models.ModemDeviceObject;
import viwi.onlinestate.v1_0.models.NetworkProviderObject;
import viwi.onlinestate.v1_0.models.SimDataObject;
import viwi.onlinestate.v2_0_1.jsonconverter.DeviceConnectivityStateObjectJsonConverter;

/**
 *  Base implementation for Online State service. This implementation contains all the required service methods for all
 *  the subresources of Online State service.
 */
public abstract class ViwiServiceOnlineStateBase {

    /**
     * Every subclass shares these helpers; the DNS and network provider converters are passed to
     * ViwiOnlineStateUtil whenever a modem device is expanded.
     */
    protected final ViwiServiceUtil mViwiServiceUtil = new ViwiServiceUtil();
    protected final NetworkProviderObjectJsonConverter mNetworkProviderObjectJsonConverter = new NetworkProviderObjectJsonConverter();
    protected final DnsConfigurationObjectJsonConverter mDnsConfigurationObjectJsonConverter = new DnsConfigurationObjectJsonConverter();
    protected final ViwiObjectJsonConverter mViwiObjectJsonConverter = new ViwiObjectJsonConverter();
    protected final DeviceConnectivityStateObjectJsonConverter mDeviceConnectivityStateObjectJsonConverter = new DeviceConnectivityStateObjectJsonConverter();
    protected final ViwiServiceOnlineStateDataBase mServiceOnlineStateData;
    protected final Map<String, ModemDeviceObject> mModemDeviceMap;
    protected final Map<String, NetworkProviderObject> mNetworkProviderMap;
    protected final Map<String, SimDataObject> mSimDataMap;

    public ViwiServiceOnlineStateBase(ViwiServiceOnlineStateDataBase viwiServiceOnlineStateData) {
        mServiceOnlineStateData = viwiServiceOnlineStateData;
        // The modem device, network provider and SIM maps are fetched once here and kept, while
        // DNS configurations are looked up through mServiceOnlineStateData on every call and so
        // follow whatever map the data object returns at that time.
        mModemDeviceMap = mServiceOnlineStateData.getModemDeviceMap();
        mNetworkProviderMap = mServiceOnlineStateData.getNetworkProviderMap();
        mSimDataMap = mServiceOnlineStateData.getSimDataMap();
    }

    //-------------------------------------
    //  Service interface implementation
    //-------------------------------------
    public abstract void doGet_DnsConfiguration(String element, ViwiRequestResultHandler requestResultHandler);

    //----------------------------------------------
    //  GET (Synchronous) service call handling
    //----------------------------------------------
    /**
     * Service call handling - Version independent
     */
    public void doGet_NetworkProvider(String element, ViwiRequestResultHandler requestResultHandler) {

        // Identify if a particular NetworkProvider was requested
        if ((null != element) && !element.isEmpty()) {
            // Retrieve the service data of requested NetworkProvider resource
            NetworkProviderObject networkProviderObject = mNetworkProviderMap.get(element);

            // Networkprovider found?
            if (null != networkProviderObject)
                requestResultHandler.set( networkProviderObject ); // set the response content
            else {
                // Service content error
                mViwiServiceUtil.setResponseErrorMessage(404,"Element (UUID) not found", requestResultHandler);
            }
        }
        else {
            // Build up a list of NetworkProvider objects to be returned
            List<NetworkProviderObject> networkProviderObjectList = new ArrayList<>();
            // A null or empty element means the whole list. Every non-null value is returned, so
            // an empty map gives an empty list rather than a 404.
            Iterator iterator = mNetworkProviderMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pairs = (Map.Entry)iterator.next();
                NetworkProviderObject networkProviderObject = (NetworkProviderObject)pairs.getValue();

                if( null != networkProviderObject )
                    networkProviderObjectList.add(networkProviderObject );
            }
            requestResultHandler.set(networkProviderObjectList ); // set the response content
        }
    }

    /**
     * Service call handling - Version independent
     */
    public void doGet_SimData(String element, ViwiRequestResultHandler requestResultHandler) {

        // Identify if a particular simData was requested
        if ((null != element) && !element.isEmpty() ) {
            // Retrieve the service data of requested SimData resource
            SimDataObject simDataObject = mSimDataMap.get(element);

            // SimData resource found ?
            if ( null != simDataObject ) {
                // Only an existing key returns an object; any other non-empty string, including a
                // malformed uuid, gets the same 404.
                requestResultHandler.set(simDataObject ); // set the response content
            }
            else {
                // Service content error
                mViwiServiceUtil.setResponseErrorMessage(404,"Element (UUID) not found", requestResultHandler);
            }
        }
        else {
            // Build up a list of SimData objects to be returned
            List<SimDataObject> simDataObjectList = new ArrayList<>();
            // Same listing rule as for network providers: null values are skipped and an empty map
            // yields an empty list.
            Iterator iterator = mSimDataMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pairs = (Map.Entry)iterator.next();
                SimDataObject simDataObject = (SimDataObject)pairs.getValue();

                if( null != simDataObject )
                    simDataObjectList.add(simDataObject );
            }
            requestResultHandler.set(simDataObjectList ); // set the response content
        }
    }

    /**
     * Service call handling - Version independent
     */
    public void doGet_ModemDevice(String element, Map<String, String[]> parameters, ViwiRequestResultHandler requestResultHandler) {

        // Check if a expand filter is present
        String expandFilter = mViwiServiceUtil.getExpandFilterFromPath(parameters);

        // Check if a particular modem device resource is requested or the full list
        if ((null != element) && !element.isEmpty() ) {
            // Retrieve the data of requested modem device
            ModemDeviceObject modemDeviceObjectGet = ViwiOnlineStateUtil.getExpandedModemDeviceObject(mModemDeviceMap.get(element), expandFilter,
                    mServiceOnlineStateData, mViwiServiceUtil,mDnsConfigurationObjectJsonConverter, mNetworkProviderObjectJsonConverter);

            // ModemDeviceObject found ?
            if ( null != modemDeviceObjectGet ) {
                // Any null result from the lookup and expansion ends in 404, the same reply as for
                // a uuid that is not in the map.
                requestResultHandler.set(modemDeviceObjectGet ); // set the response content
            }
            else {
                // Service content error
                mViwiServiceUtil.setResponseErrorMessage(404,"Element (UUID) not found", requestResultHandler);
            }
        }
        else {
            // Build up a list of ModemDevice objects to return
            List<ModemDeviceObject> modemDeviceObjectList = new ArrayList<>();

            // The expand filter read before the branch is applied to every entry, so list and
            // single responses expand the same way; entries whose expansion is null are left out.
            Iterator iterator = mModemDeviceMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pairs = (Map.Entry)iterator.next();
                ModemDeviceObject modemDeviceObject = (ModemDeviceObject)pairs.getValue();

                ModemDeviceObject modemDeviceObjectGetList = ViwiOnlineStateUtil.getExpandedModemDeviceObject(modemDeviceObject, expandFilter, mServiceOnlineStateData,
                        mViwiServiceUtil,mDnsConfigurationObjectJsonConverter, mNetworkProviderObjectJsonConverter);

                if( null != modemDeviceObjectGetList )
                    modemDeviceObjectList.add(modemDeviceObjectGetList );
            }
            // An empty modem device map still sets an empty list as the response, not an error.
            requestResultHandler.set(modemDeviceObjectList ); // set the response content
        }
    }

    //------------------------------------------------
    //  SUBSCRIBE (Asynchronous) service call handling
    //------------------------------------------------
    /**
     * Service call handling - Version independent
     */
    public void doSubscribe_ModemDevices(Observer observer, String element, Map<String, String[]> parameters, ViwiRequestResultHandler requestResultHandler) {

        // Check if an expand filter is present
        String expandFilter = mViwiServiceUtil.getExpandFilterFromPath(parameters);

        // Check if a particular resource is requested or the full list
        if( null != element && !element.isEmpty() ) {
            // Retrieve the data of requested modem device
            ModemDeviceObject modemDeviceObjectSubscribe = ViwiOnlineStateUtil.getExpandedModemDeviceObject(mModemDeviceMap.get(element), expandFilter,
                    mServiceOnlineStateData, mViwiServiceUtil,mDnsConfigurationObjectJsonConverter, mNetworkProviderObjectJsonConverter);

            // ModemDeviceObject found ?
            if ( null == modemDeviceObjectSubscribe ) {
                // Service content error
                mViwiServiceUtil.setResponseEventErrorMessage( 404,"Subscription uri invalid", requestResultHandler);
                // Returning here skips addObserver below, so an unknown uuid registers no
                // observer. Subscription errors use the event variant of the error message, unlike
                // GET.
                return; // Abort subscription
            }
            // The initial content is set before the observer is registered, and only a successful
            // lookup or the list path reaches the registration.
            requestResultHandler.set(modemDeviceObjectSubscribe ); // set the response content
        }
        else {
            // Build up a list of ModemDevice objects to return
            List<ModemDeviceObject> modemDeviceObjectList = new ArrayList<>();

            Iterator iterator = mModemDeviceMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pairs = (Map.Entry)iterator.next();
                ModemDeviceObject modemDeviceObject = (ModemDeviceObject)pairs.getValue();

                ModemDeviceObject modemDeviceObjectSubscribeList = ViwiOnlineStateUtil.getExpandedModemDeviceObject(modemDeviceObject, expandFilter,
                        mServiceOnlineStateData,mViwiServiceUtil,mDnsConfigurationObjectJsonConverter, mNetworkProviderObjectJsonConverter);

                if( null != modemDeviceObjectSubscribeList )
                    modemDeviceObjectList.add(modemDeviceObjectSubscribeList );
            }
            // The list path always registers the observer, even when the list is empty.
            requestResultHandler.set(modemDeviceObjectList ); // set the response content

        }

        // Observe changes in online state service resources and notify subscribers when changes occurred
        mServiceOnlineStateData.addObserver(observer);
    }

    /**
     * Service call handling  - Version independent
     */
    public void doSubscribe_NetworkProviders(Observer observer, String element, ViwiRequestResultHandler requestResultHandler) {

        // Check if a particular network resource is requested or the full list
        if ((null != element) && !element.isEmpty() ) {
            // Retrieve the date of requested NetworkProvider resource
            NetworkProviderObject networkProviderObject = mNetworkProviderMap.get(element);

            // NetworkProvider resource found ?
            if ( null == networkProviderObject ) {
                // Service content error
                mViwiServiceUtil.setResponseEventErrorMessage( 404,"Subscription uri invalid", requestResultHandler);
                // Returning skips the observer registration, so a failed subscription leaves
                // nothing to notify.
                return; // Abort subscription
            }
            requestResultHandler.set(networkProviderObject); // set the response content
        }
        else {
            // Build up a list of NetworkProvider objects to be returned
            List<NetworkProviderObject> networkProviderObjectList = new ArrayList<>();
            Iterator iterator = mNetworkProviderMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pairs = (Map.Entry)iterator.next();
                NetworkProviderObject networkProviderObject = (NetworkProviderObject)pairs.getValue();

                if( null != networkProviderObject )
                    networkProviderObjectList.add(networkProviderObject ); // Add found network resource
            }

            requestResultHandler.set(networkProviderObjectList ); // set the response content
        }
        // Observe changes in online state service resources and notify subscribers when changes occurred
        mServiceOnlineStateData.addObserver(observer);
    }

    /**
     *  Service call handling -  Version independent
     */
    public void doSubscribe_DnsConfiguration(Observer observer, String element, ViwiRequestResultHandler requestResultHandler) {

        // Check if a particular DnsConfiguration resource is requested or the full list
        if ((null != element) && !element.isEmpty() ) {
            // Retrieve the object DnsConfigurationObject requested
            DnsConfigurationObject networkProviderObject = mServiceOnlineStateData.getDnsConfigurationsObjectMap().get(element);

            // DnsConfiguration resource found ?
            if ( null == networkProviderObject ) {
                // Service content error
                mViwiServiceUtil.setResponseEventErrorMessage( 404,"Subscription uri invalid", requestResultHandler);
                // Same rule as the other subscriptions: an unknown uuid returns before the
                // observer is added.
                return; // Abort subscription
            }
            requestResultHandler.set(networkProviderObject ); // set the response content
        }
        else {
            // Build up a list of DnsConfiguration objects to be returned
            List<DnsConfigurationObject> networkProviderObjectList = new ArrayList<>();
            // The DNS map is read from the data object at call time rather than from a field
            // captured in the constructor.
            Iterator iterator = mServiceOnlineStateData.getDnsConfigurationsObjectMap().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pairs = (Map.Entry)iterator.next();
                DnsConfigurationObject networkProviderObject = (DnsConfigurationObject)pairs.getValue();

                if( null != networkProviderObject )
                    networkProviderObjectList.add(networkProviderObject );
            }
            requestResultHandler.set(networkProviderObjectList ); // set the response content
        }
        // Observe changes in online state service resources and notify subscribers when changes occurred
        mServiceOnlineStateData.addObserver(observer);
    }

    /**
     *  Service call handling - Version independent
     */
    public void doSubscribe_SimData(Observer observer, String element, ViwiRequestResultHandler requestResultHandler) {

        // Check if a particular resource is requested or the full list
        if ((null != element) && !element.isEmpty() ) {
            // Retrieve the data of requested SimData resource
            SimDataObject simDataObject = mSimDataMap.get(element);

            // SimData resource found ?
            if ( null == simDataObject) {
                // Service content error
                mViwiServiceUtil.setResponseEventErrorMessage( 404,"Subscription uri invalid", requestResultHandler);
                // Returning here keeps the observer unregistered for an unknown SIM uuid.
                return; // Abort subscription
            }
            requestResultHandler.set(simDataObject ); // set the response content
        }
        else {
            // Build up a list of SimData objects to be returned
            List<SimDataObject> simDataObjectList = new ArrayList<>();
            Iterator iterator = mSimDataMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pairs = (Map.Entry)iterator.next();
                SimDataObject simDataObject = (SimDataObject)pairs.getValue();

                if( null != simDataObject )
                    simDataObjectList.add(simDataObject );
            }
            requestResultHandler.set(simDataObjectList );  // set the response content
        }
        // Observe changes in online state service resources and notify subscribers when changes occurred
        mServiceOnlineStateData.addObserver(observer);
    }

    //----------------------------------------------------------
    //  ON-DATA-CHANGE (Asynchronous) event notification sending
    //----------------------------------------------------------
    /**
     *  Event sending (on time data change) - Version independent
     */
    public void sendOnDataChangeMessagePeriodic_ModemDevice(String uuid, String eventUrl, Map<String, String[]> parameters, ViwiDataListener dataListener) {

        // Check if an expand filter is present
        String expandFilter = mViwiServiceUtil.getExpandFilterFromPath(parameters);

        // Check if the event was triggered by a particular resource or the list
        if ((null != uuid) && !uuid.isEmpty() ) {
            // Retrieve the data of requested modem device (as subscribed)
            ModemDeviceObject modemDeviceObjectNotification = ViwiOnlineStateUtil.getExpandedModemDeviceObject(mModemDeviceMap.get(uuid), expandFilter,
                    mServiceOnlineStateData, mViwiServiceUtil,mDnsConfigurationObjectJsonConverter, mNetworkProviderObjectJsonConverter);

            // modemDeviceObject found?
            if ( null != modemDeviceObjectNotification ) {
                // A subscribed uuid that is no longer in the map counts as deleted and is reported
                // with 410 Gone through the websocket listener, not with the 404 used by GET.
                dataListener.fireOnDataChangeEvent(eventUrl, parameters, modemDeviceObjectNotification);
            }
            else {
                // The resource with parameter:(element==uuid) was subscribed and is deleted -> respond with 410(Gone):False
                mViwiServiceUtil.setWebsocketEventErrorMessage(410,"Gone", eventUrl, parameters, dataListener);
            }
        }
        else {
            // Build up the response content: a collection of ModemDevice objects
            List<ModemDeviceObject> modemDeviceObjectList = new ArrayList<>();
            Iterator iterator = mModemDeviceMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pairs = (Map.Entry)iterator.next();
                ModemDeviceObject modemDeviceObject = (ModemDeviceObject)pairs.getValue();

                ModemDeviceObject modemDeviceObjectNotificationList = ViwiOnlineStateUtil.getExpandedModemDeviceObject(modemDeviceObject, expandFilter,
                        mServiceOnlineStateData,mViwiServiceUtil,mDnsConfigurationObjectJsonConverter, mNetworkProviderObjectJsonConverter);
                if( null != modemDeviceObjectNotificationList )
                    modemDeviceObjectList.add(modemDeviceObjectNotificationList );
            }

            // The list event is fired even when no entry survives, so subscribers receive an empty
            // collection rather than no event.
            dataListener.fireOnDataChangeEvent(eventUrl, parameters, modemDeviceObjectList); // Send notification event
        }
    }

    /**
     *  Event sending (on time data change)  - Version independent
     */
    public void sendOnDataChangeMessagePeriodic_NetworkProviders(String uuid, String eventUrl, Map<String, String[]> parameters, ViwiDataListener dataListener) {

        // Check if the event was triggered by a specific resource or by the list
        if ((null != uuid) && !uuid.isEmpty() ){
            // Retrieve the data of requested NetworkProvider resource
            NetworkProviderObject networkProviderObject = mNetworkProviderMap.get(uuid);

            if (null != networkProviderObject) {
                // The current object is sent as it is now; network providers take no expand
                // filter.
                dataListener.fireOnDataChangeEvent(eventUrl, parameters, networkProviderObject); // subscription specific resource
            }
            else {
                // The resource with parameter:(element==uuid) was subscribed and is deleted -> respond with 410(Gone):False
                mViwiServiceUtil.setWebsocketEventErrorMessage(410,"Gone", eventUrl, parameters, dataListener);
            }
        }
        else {
            // Build the response content: a collection of NetworkProvider objects
            List<NetworkProviderObject> networkProviderObjectList = new ArrayList<>();
            Iterator iterator = mNetworkProviderMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pairs = (Map.Entry)iterator.next();
                NetworkProviderObject networkProviderObject = (NetworkProviderObject)pairs.getValue();

                if( null != networkProviderObject )
                    networkProviderObjectList.add(networkProviderObject );
            }

            // Fired for every periodic call, with null values dropped and possibly an empty list.
            dataListener.fireOnDataChangeEvent(eventUrl, parameters, networkProviderObjectList);
        }
    }

    /**
     * Same shape as the network provider variant, but the DNS map is fetched from the data object
     * on each call, so entries added or removed there show up in the next event.
     */
    public void sendOnDataChangeMessagePeriodic_DnsConfiguration(String uuid, String eventUrl, Map<String, String[]> parameters, ViwiDataListener dataListener) {
        // Check if the event was triggered by a specific resource or by the list
        if ((null != uuid) && !uuid.isEmpty()){
            // Retrieve the data of requested DnsConfigurationObject resource
            DnsConfigurationObject dnsConfigurationObject = mServiceOnlineStateData.getDnsConfigurationsObjectMap().get(uuid);

            if (null != dnsConfigurationObject) {
                // A DNS entry removed after subscription falls through to 410 Gone instead of
                // sending stale data.
                dataListener.fireOnDataChangeEvent(eventUrl, parameters, dnsConfigurationObject); // subscription specific resource
            }
            else {
                // The resource with parameter:(element==uuid) was subscribed and is deleted -> respond with 410(Gone):False
                mViwiServiceUtil.setWebsocketEventErrorMessage(410,"Gone", eventUrl, parameters, dataListener);
            }
        }
        else {
            // Build the response content: a collection of DnsConfiguration objects
            List<DnsConfigurationObject> networkProviderObjectList = new ArrayList<>();
            Iterator iterator = mServiceOnlineStateData.getDnsConfigurationsObjectMap().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pairs = (Map.Entry)iterator.next();
                DnsConfigurationObject dnsConfigurationObject = (DnsConfigurationObject)pairs.getValue();

                if( null != dnsConfigurationObject )
                    networkProviderObjectList.add(dnsConfigurationObject);
            }
            dataListener.fireOnDataChangeEvent(eventUrl, parameters, networkProviderObjectList);
        }
    }

    /**
     *  Event sending (on time data change)  - Version independent
     */
    public void sendOnDataChangeMessagePeriodic_SimData(String uuid, String eventUrl, Map<String, String[]> parameters, ViwiDataListener dataListener) {

        // Check if the event was triggered by a specific resource or by the list
        if ((null != uuid) && !uuid.isEmpty() ){
            // Retrieve the data of requested SimData resource
            SimDataObject simDataObject = mSimDataMap.get(uuid);

            if (null != simDataObject) {
                // A SIM entry still present is sent whole; a removed one falls through to 410
                // Gone.
                dataListener.fireOnDataChangeEvent(eventUrl, parameters, simDataObject); // subscription specific resource
            }
            else {
                // The resource with parameter:(element==uuid) was subscribed and is deleted -> respond with 410(Gone):False
                mViwiServiceUtil.setWebsocketEventErrorMessage(410,"Gone", eventUrl, parameters, dataListener);
            }
        }
        else {
            // Build the response content: a collection of SimData object
            List<SimDataObject> simDataObjectList = new ArrayList<>();
            Iterator iterator = mSimDataMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pairs = (Map.Entry)iterator.next();
                SimDataObject simDataObject = (SimDataObject)pairs.getValue();

                if( null != simDataObject )
                    simDataObjectList.add(simDataObject);
            }

            // The collection is sent even when empty, matching the other list events.
            dataListener.fireOnDataChangeEvent(eventUrl, parameters, simDataObjectList);
        }
    }

    //----------------------------------------------------------
    //  Methods not implemented in this base
    //----------------------------------------------------------
    public void doGet_DeviceConnectivityState(String element, ViwiRequestResultHandler requestResultHandler) {};
    /**
     * These defaults do nothing: the handler or listener is left untouched, so no content and no
     * error is set unless a subclass overrides them.
     */
    public void doGet_ExternalDnsConfiguration(String element, ViwiRequestResultHandler requestResultHandler) {};
    public void doPost_DeviceConnectivityState(String element, Map<String, String[]> parameters, Object payload, ViwiRequestResultHandler requestResultHandler) {};
    public void doPost_ExternalDnsConfiguration(String element, Map<String, String[]> parameters, Object payload, ViwiRequestResultHandler requestResultHandler) {};
    public void doDelete_ExternalDnsConfiguration(String element, Map<String, String[]> parameters, ViwiRequestResultHandler requestResultHandler) {};
    public void doSubscribe_DeviceConnectivityState(Observer observer, String element, ViwiRequestResultHandler requestResultHandler) {};
    public void doSubscribe_ExternalDnsConfiguration(Observer observer, String element, ViwiRequestResultHandler requestResultHandler) {};
    public void sendOnDataChangeMessagePeriodic_DeviceConfigurationState(String uuid, String eventUrl, Map<String, String[]> parameters, ViwiDataListener dataListener) {};
    /**
     * isResourceChanged has no effect in this default.
     */
    public void sendOnDataChangeMessagePeriodic_ExternalDnsConfiguration(String uuid, String eventUrl, Map<String, String[]> parameters, ViwiDataListener dataListener, boolean isResourceChanged) {};
}
