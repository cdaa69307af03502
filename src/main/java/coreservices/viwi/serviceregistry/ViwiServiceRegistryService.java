/*
 * Keeps a map from VIWI services to their HTTP and WebSocket base URLs and tells registered
 * listeners when a service's URL appears or goes away. Registry data arrives through the
 * ViwiClientHandler overrides: received data adds keys, and deleted data or keys missing from a
 * later batch are removed and announced with a null URL. Listeners are stored under a
 * name-plus-major-version key and filtered by minor version when notified. Services with external
 * addresses reach listeners only while bit 0 of the last net status allows external connections.
 * Callers are expected to use getInstance, then init, before any request method, since the
 * registry client is created there. Most public methods post their work to mHandler so the maps
 * change on its looper thread.
 */
package coreservices.viwi.serviceregistry;

import coreservices.configuration.SystemConfigData;
import coreservices.pubsub.IMessageListener;
import coreservices.pubsub.IServiceMangagerObserver;
import coreservices.pubsub.SystemPubSubId;
import coreservices.viwi.client.ViwiRequestMethod;
import coreservices.viwi.client.handler.ViwiClientHandler;
import coreservices.viwi.configuration.ViwiSystemConfiguration;

import domain.javasystem.v1.models.EthermanNetStatusIndds;
import domain.vehicle.v2.models.PubSubMsgModel;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mitetec.os.Bundle;
import mitetec.os.InterfaceProxy;
import mitetec.os.RemoteException;
import mitetec.os.ServiceManager;
import mitetec.util.Log;
import mitetec.util.SubscriptionHandler;

import pubsub.MessageListener;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

import viwi.ViwiServiceDefinition;
import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.ViwiServiceRegistry;
import viwi.common.v1_0.models.ServiceObject;
import viwi.common.v1_0.models.ViwiObject;

/**
 * ViwiServiceRegistryService class extends ViwiClientHandler and is a client of the VIWI Service Registry.
 *
 * It keeps track of the URLs of registered services and notifies the listeners added by users
 * (observers) when services appear or disappear.
 */
public class ViwiServiceRegistryService extends ViwiClientHandler<ServiceObject> {
    private static final String LOG_TAG = ViwiServiceRegistryService.class.getSimpleName();

    /**
     * addListenerForService compares new listener keys against this key, so listeners of the
     * registry itself get mServiceRegistryUrl at once and don't wait for registry data.
     */
    private static final ServiceKey SERVICE_REGISTRY_SERVICE_KEY = new ServiceKey(ViwiServiceRegistry.getInstance());

    /**
     * Created once in init; every handle* override and request method dereferences it, so it must
     * exist before any of them runs.
     */
    private ViwiServiceRegistryClient mViwiServiceClient;

    /**
     * Services this process registered, filled only from PUT responses and emptied only by DELETE
     * responses in handleViwiResponse. There is one entry per name/version key, so one
     * ServiceObject with two versions occupies two entries. It is a concurrent map because
     * getLocalRegisterredServices and isServiceRegistered read it without posting to mHandler.
     */
    private Map<ServiceKey, ServiceObject> mLocalRegisterredServices;

    /**
     * URLs of every service currently reported by the registry, one per ServiceKey. A key that is
     * already present keeps its first URL, because handleViwiDataReceived skips known keys.
     */
    private Map<ServiceKey, ServiceUrl> mRegisterredServicesUrls;

    /**
     * The entries of mRegisterredServicesUrls whose URL isExternal. It is added to and removed
     * from together with that map, and stays filled while external connections are off so that
     * reconnecting can resend the URLs.
     */
    private Map<ServiceKey, ServiceUrl> mRegisterredExternalServiceUrls;

    /**
     * Can be null, in which case prepareServiceRegistrySubscribeUrl leaves mServiceRegistryUrl
     * null.
     */
    private final ViwiSystemConfiguration mViwiSystemConfiguration;

    /**
     * Built by the no-argument constructor and sent to listeners of the registry's own key. It
     * stays null if the configuration is missing or the URL can't be built.
     */
    private ServiceUrl mServiceRegistryUrl;

    /**
     * Callback which will be fired when a HEAD request to the Service Registry returns 404.
     */
    private ViwiServiceRegistryListener mHeadRequestServiceRegistryListener;

    /**
     * Services with external address will be connected only when this parameter is true.
     * It is set when the 'ETHERMAN_NET_STATUS' is received.
     */
    private boolean mAllowExternalConnections = true;

    /**
     * Listeners grouped by ServiceKey.getListenerKey, which is the name and the major version
     * only. One group therefore holds listeners for every minor version of a major.
     */
    private final SubscriptionHandler<String, ViwiServiceRegistryListener> mRegistryListeners;

    /**
     * The version each registered proxy asked for; notifyListeners uses it to skip services with
     * an incompatible minor version. A proxy registered under several keys keeps only the version
     * stored last.
     */
    private final Map<ViwiServiceRegistryListener, ServiceKey.ServiceVersion> mServiceListenersToServiceVersionMap;

    /**
     * Created lazily by getInstance.
     */
    private static ViwiServiceRegistryService INSTANCE = null;

    /**
     * Proxy class for serializing ViwiServiceRegistryListener calls.
     */
    private static class ViwiServiceRegistryListenerProxy extends InterfaceProxy<ViwiServiceRegistryListener>
            implements ViwiServiceRegistryListener {

        /**
         * Wraps a caller's listener. onViwiServiceChanged packs the call into a ProxyMsg and
         * passes it to callInterfaceImpl rather than calling the implementation directly.
         */
        public ViwiServiceRegistryListenerProxy(ViwiServiceRegistryListener impl) {
            super(impl, null);
        }

        @Override
        public void onViwiServiceChanged(ServiceUrl url) {
            // The captured url is forwarded unchanged, including null, which listeners receive
            // when a service is gone.
            InterfaceProxy.ProxyMsg msg = new InterfaceProxy.ProxyMsg(this) {
                @Override
                public Void callImplementation() {
                    mImplementation.onViwiServiceChanged(url);
                    return null;
                }
            };
            callInterfaceImpl(msg, false);
        }
    }

    /**
     * Reacts only to ETHERMAN_NET_STATUS and only when bit 0 of the status differs from
     * mAllowExternalConnections. Because the flag starts true, a first status with bit 0 set
     * changes nothing.
     */
    private MessageListener<EthermanNetStatusIndds> mNetStatusListener = new MessageListener<EthermanNetStatusIndds>() {
        @Override
        public void onMessage(PubSubTopic topic, EthermanNetStatusIndds message, Bundle metadata) {
            if (topic == SystemPubSubTopic.NetStatus.ETHERMAN_NET_STATUS) {
                Log.d(LOG_TAG, "Received ETHERMAN_NET_STATUS: " + message.getNetStatus());
                final boolean newEthernetStatus = calculateEthernetStatus(message.getNetStatus());
                // Repeats of the same status are ignored, so listeners are told at most once per
                // flip.
                if (isEthernetStatusChanged(newEthernetStatus)) {
                    mAllowExternalConnections = newEthernetStatus;
                    if (mAllowExternalConnections) {
                        // Sends each stored external URL to its listeners again. Entries added
                        // while the flag was false are in the map too, so they are announced here.
                        reconnectExternalSubscriptions();
                    } else {
                        // Sends null to the listeners of every external key. The map itself is
                        // kept so a later reconnect can resend the same URLs.
                        disconnectExternalSubscriptions();
                    }
                }
            }
        }

        private void reconnectExternalSubscriptions() {
            Log.d(LOG_TAG, "Reconnecting external subscriptions");
            for (Map.Entry<ServiceKey, ServiceUrl> serviceKeyServiceUrlEntry : mRegisterredExternalServiceUrls.entrySet()) {
                final ServiceKey serviceKey = serviceKeyServiceUrlEntry.getKey();
                final ServiceUrl serviceUrl = serviceKeyServiceUrlEntry.getValue();

                connectClientsSubscriptionsForService(serviceKey, serviceUrl);
            }
        }

        private void disconnectExternalSubscriptions() {
            Log.d(LOG_TAG, "Disconnecting external subscriptions");
            for (Map.Entry<ServiceKey, ServiceUrl> serviceKeyServiceUrlEntry : mRegisterredExternalServiceUrls.entrySet()) {
                final ServiceKey serviceKey = serviceKeyServiceUrlEntry.getKey();
                disconnectClientsSubscriptionsForService(serviceKey);
            }
        }
    };

    private boolean isEthernetStatusChanged(final boolean newEthernetStatus) {
        return mAllowExternalConnections != newEthernetStatus;
    }

    /**
     * Only the lowest bit counts. A status of 3 gives true, and 2 or 0 gives false.
     */
    private static boolean calculateEthernetStatus(long ethernetStatus) {
        return (ethernetStatus & 1) == 1;
    }

    /**
     * A null URL tells listeners that the service is unavailable.
     */
    private void disconnectClientsSubscriptionsForService(ServiceKey serviceKey) {
        notifyListeners(serviceKey, null);
    }

    /**
     * Same path as a newly found service. Listeners get the URL only if their stored version is
     * compatible.
     */
    private void connectClientsSubscriptionsForService(ServiceKey serviceKey, ServiceUrl serviceUrl) {
        notifyListeners(serviceKey, serviceUrl);
    }

    /**
     * Stays null until the messenger startup-ready message arrives, which is why
     * unsubscribeNetStatusListener checks it.
     */
    private MessageBroker mMessageBroker;

    public void unsubscribeNetStatusListener() {
        if (mMessageBroker != null) {
            mMessageBroker.unsubscribe(SystemPubSubTopic.NetStatus.ETHERMAN_NET_STATUS, mNetStatusListener);
        }
    }


    /**
     * The first call runs the private constructor, which reads the system configuration and
     * prepares the registry URL. init is still needed before use.
     */
    public static ViwiServiceRegistryService getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ViwiServiceRegistryService();
        }
        return INSTANCE;
    }

    /**
     * Private constructor which uses the super constructor with null. It is a singleton.
     */
    private ViwiServiceRegistryService() {
        // Passes no resources to the base class. Resource handling starts in init, where the
        // registry client is put into mViwiServiceClientMap.
        super(null);
        mViwiSystemConfiguration = SystemConfigData.getInstance().getViwiSystemConfiguration();

        mRegistryListeners = new SubscriptionHandler<>();
        mServiceListenersToServiceVersionMap = new HashMap<>();
        mLocalRegisterredServices = new ConcurrentHashMap<>();
        mRegisterredExternalServiceUrls = new HashMap<>();

        mRegisterredServicesUrls = new HashMap<>();

        // Only this constructor prepares the registry URL. The resource-taking constructor leaves
        // mServiceRegistryUrl null.
        prepareServiceRegistrySubscribeUrl();
    }

    /**
     * Sets up the same empty maps and listener handler as the singleton constructor, but passes
     * the resources to the base class and doesn't build mServiceRegistryUrl.
     */
    private ViwiServiceRegistryService(Collection<ViwiResource> resources) {
        super(resources);
        mViwiSystemConfiguration = SystemConfigData.getInstance().getViwiSystemConfiguration();

        mRegistryListeners = new SubscriptionHandler<>();
        mServiceListenersToServiceVersionMap = new HashMap<>();
        mLocalRegisterredServices = new ConcurrentHashMap<>();
        mRegisterredExternalServiceUrls = new HashMap<>();
        mRegisterredServicesUrls = new HashMap<>();

    }

    private IServiceMangagerObserver mMessengerServiceObserver;
    /**
     * When the startup-ready message comes in, this creates the MessageBroker and subscribes
     * mNetStatusListener. Before that, external connections keep their initial allowed state.
     */
    IMessageListener mMessengerServiceListener = (channel, id, message, metadata) -> {
        if (SystemPubSubId.ModSystemState.SERVICES_STARTUP_READY.equals(id)) {
            Log.d(LOG_TAG, "Subscribing to ETHERMAN_NET_STATUS");
            mMessageBroker = new MessageBroker();
            mMessageBroker.subscribe(SystemPubSubTopic.NetStatus.ETHERMAN_NET_STATUS, mNetStatusListener);
        }
    };

    /**
     * The client is created, started, stored under CSM_SERVICE_REGISTRY and subscribed only when
     * none exists yet. The startup observer registration below runs on every call.
     */
    public void init() {

        if (mViwiServiceClient == null) {
            mViwiServiceClient = new ViwiServiceRegistryClient(ViwiResource.CSM_SERVICE_REGISTRY.getServiceDefinition(),
                    mHandler.getLooper());
            mViwiServiceClient.startServiceClient();
            mViwiServiceClientMap.put(ViwiResource.CSM_SERVICE_REGISTRY, mViwiServiceClient);

            // Starts the subscription with no topic, transaction id -1 and no metadata.
            onPubSubSubscribe(null, -1, null);
        }

        //Subscribe to messenger start up service.
        mMessengerServiceObserver = (IServiceMangagerObserver) ServiceManager.getSystemServiceInterfaceEx(
                "serviceManagerObserver");
        // Asks to be told when messengerService is ready; mMessengerServiceListener then
        // subscribes to net status.
        mMessengerServiceObserver.addServicesReadyObserver(Arrays.asList("messengerService"),
                mMessengerServiceListener);
    }

    /**
     * This handler only reads registry data, so publish requests are logged and dropped.
     */
    @Override
    protected void handlePubSubPublish(PubSubTopic topic, int tId, PubSubMsgModel model, Bundle metaData) {
        Log.w(LOG_TAG, "Publish is not supported");
    }

    @Override
    protected void handlePubSubSubscribe(PubSubTopic topic, int tId, Bundle metaData) {
        Log.d(LOG_TAG, "Subscribing to Service Registry from ViwiServiceRegistryService");
        // Subscribes to the registry resource with an empty id set, with this handler as the
        // callback for data and responses.
        mViwiServiceClient.doSubscribe(ViwiResource.CSM_SERVICE_REGISTRY, new HashSet<>(), this);
    }

    @Override
    protected void handlePubSubUnSubscribe(PubSubTopic topic, int tId, Bundle metaData) {
        mViwiServiceClient.doUnSubscribe(ViwiResource.CSM_SERVICE_REGISTRY, new HashSet<>(), this);
    }

    /**
     * PUT responses add each returned service to mLocalRegisterredServices under every version
     * key; a key already present keeps its earlier ServiceObject. DELETE responses remove those
     * keys. A HEAD response with code 404 sends null to the stored HEAD listener. Other methods
     * and codes are only logged, and a null method skips everything.
     */
    @Override
    protected void handleViwiResponse(ViwiRequestMethod method, ViwiResource resource, int tId, Set<? extends ViwiObject> data,
                                      int httpCode) {
        Log.d(LOG_TAG, "ViwiResponse for " + method + " and resource " + resource + " status: " +
                httpCode);

        if (method != null) {
            switch (method) {
                case PUT:
                    if (data != null) {
                        for (ViwiObject viwiObject : data) {
                            if (viwiObject instanceof ServiceObject) {
                                ServiceObject serviceObject = (ServiceObject) viwiObject;
                                // One key per version string. A service with versions "1.2" and
                                // "2.0" yields two keys with the same name.
                                Collection<ServiceKey> serviceKeys = ServiceKey.create(serviceObject);
                                for (ServiceKey serviceKey : serviceKeys) {
                                    if (!mLocalRegisterredServices.containsKey(serviceKey)) {
                                        Log.d(LOG_TAG, "Service added to Service Registry and Local Registerred Services: " + serviceKey);
                                        mLocalRegisterredServices.put(serviceKey, serviceObject);
                                    } else {
                                        Log.d(LOG_TAG, "Service added to Service Registry it already existed in Local Registerred Services: "
                                                + serviceKey);
                                    }
                                }
                            }
                        }
                    } else {
                        Log.w(LOG_TAG, "Data received for " + method + " was null");
                    }
                    break;
                case DELETE:
                    if (data != null) {
                        for (ViwiObject viwiObject : data) {
                            if (viwiObject instanceof ServiceObject) {
                                ServiceObject serviceObject = (ServiceObject) viwiObject;
                                Collection<ServiceKey> serviceKeys = ServiceKey.create(serviceObject);
                                for (ServiceKey serviceKey : serviceKeys) {
                                    if (mLocalRegisterredServices.containsKey(serviceKey)) {
                                        Log.d(LOG_TAG, "Service removed from Service Registry and from Local Registerred Services: " + serviceKey);
                                        mLocalRegisterredServices.remove(serviceKey);
                                    } else {
                                        Log.d(LOG_TAG, "Service removed from Service Registry, but not from Local Registerred Services.: " + serviceKey);
                                    }
                                }
                            }
                        }
                    } else {
                        Log.w(LOG_TAG, "Data received for " + method + " was null");
                    }
                    break;
                case HEAD:
                    // if '404' then the service is not available, notify the head request listener without URL
                    if (httpCode == 404) {
                        // Uses the listener kept from the first sendHeadRequestToServiceRegistry
                        // call and calls it on this thread.
                        mHeadRequestServiceRegistryListener.onViwiServiceChanged(null);
                    }
                    break;
            }
        }
    }

    /**
     * Treats the given uuids as the full current contents of the registry. Each ServiceObject
     * found in the cache adds its unknown keys with freshly built URLs, and then any stored key
     * absent from this batch is dropped and its listeners get null. An empty set therefore removes
     * everything, while a null set changes nothing.
     */
    @Override
    protected void handleViwiDataReceived(ViwiResource resource, Set<String> uuids) {
        Log.d(LOG_TAG, "Notified from Service Registry ViwiDataReceived");

        if (uuids != null) {
            // Collects every key in this batch, known ones included, so that the removal pass
            // below doesn't drop services that are still present.
            Set<ServiceKey> incommingServicesKeys = new HashSet<>(uuids.size());

            for (String uuid : uuids) {
                ViwiObject viwiObject = mViwiServiceClient.getCache().getViwiData(resource, uuid);
                if (viwiObject != null && viwiObject instanceof ServiceObject) {
                    ServiceObject serviceObject = (ServiceObject) viwiObject;
                    Log.d(LOG_TAG, "Received serviceObject=" + serviceObject);
                    Collection<ServiceKey> serviceKeys = ServiceKey.create(serviceObject);
                    incommingServicesKeys.addAll(serviceKeys);
                    for (ServiceKey serviceKey : serviceKeys) {
                        // A known key is skipped, so its stored URL is not replaced and listeners
                        // are not notified again.
                        if (!mRegisterredServicesUrls.containsKey(serviceKey)) {
                            ServiceUrl serviceUrl = createServiceUrl(serviceObject);
                            if (serviceUrl != null) {
                                mRegisterredServicesUrls.put(serviceKey, serviceUrl);
                                Log.d(LOG_TAG, "Added to registered services " + serviceKey + ", serviceUrl=" + serviceUrl);

                                // External URLs are always stored, but listeners get them only
                                // while external connections are allowed. Otherwise the net status
                                // listener's reconnect delivers them later.
                                if (serviceUrl.isExternal()) {
                                    Log.d(LOG_TAG, "Added to external registered services " + serviceKey + ", serviceUrl=" + serviceUrl);
                                    mRegisterredExternalServiceUrls.put(serviceKey, serviceUrl);
                                    if (mAllowExternalConnections) {
                                        connectClientsSubscriptionsForService(serviceKey, serviceUrl);
                                    }
                                } else {
                                    connectClientsSubscriptionsForService(serviceKey, serviceUrl);
                                }
                            } else {
                                Log.e(LOG_TAG, "Could not add to registered services. ServiceUrl is null for " + serviceObject);
                            }
                        }
                    }
                }
            }

            // Removes through the iterator so the key set can shrink while it is walked. The
            // external map is cleared for the same key before listeners are sent null.
            for (Iterator<ServiceKey> iterator = mRegisterredServicesUrls.keySet().iterator(); iterator.hasNext(); ) {
                ServiceKey existingServicesKey = iterator.next();
                if (existingServicesKey != null) {
                    if (!incommingServicesKeys.contains(existingServicesKey)) {
                        mRegisterredExternalServiceUrls.remove(existingServicesKey);
                        iterator.remove();
                        Log.d(LOG_TAG, "Removed from registered services " + existingServicesKey);

                        disconnectClientsSubscriptionsForService(existingServicesKey);
                    }
                }
            }
        }

    }

    /**
     * Removes the key from both URL maps so they stay in step; a null key is ignored.
     */
    private void removeRegisterredServiceUrl(ServiceKey removedServicesKey) {
        if (removedServicesKey != null) {
            mRegisterredServicesUrls.remove(removedServicesKey);
            mRegisterredExternalServiceUrls.remove(removedServicesKey);

        }
    }

    /**
     * Each deleted uuid is looked up with getPreviousViwiData to recover its name and versions.
     * Every resulting key is then removed from both URL maps and announced with null, even if no
     * URL was stored for it.
     */
    @Override
    protected void handleViwiDataDeleted(ViwiResource resource, Set<String> uuids) {
        Log.d(LOG_TAG, "Notified from Service Registry ViwiDataDeleted ");
        if (uuids != null) {
            for (String uuid : uuids) {
                ViwiObject viwiObject = mViwiServiceClient.getCache().getPreviousViwiData(resource, uuid);
                if (viwiObject != null && viwiObject instanceof ServiceObject) {
                    ServiceObject serviceObject = (ServiceObject) viwiObject;
                    Log.d(LOG_TAG, "Deleted serviceObject=" + serviceObject);

                    Collection<ServiceKey> serviceKeys = ServiceKey.create(serviceObject);
                    for (ServiceKey serviceKey : serviceKeys) {
                        // Remove all subscriptions from the Service's Registry, because this Service was removed.
                        removeRegisterredServiceUrl(serviceKey);

                        disconnectClientsSubscriptionsForService(serviceKey);
                    }
                }
            }
        } else {
            Log.d(LOG_TAG, "ViwiSystemConfiguration is null.");
        }
    }

    /**
     * Prepares the local Service Registry url which is sent to listeners
     * of the Service Registry itself
     */
    private void prepareServiceRegistrySubscribeUrl() {
        try {
            if (mViwiSystemConfiguration != null) {
                mServiceRegistryUrl = new ServiceUrl(new URL("http", "[::1]", mViwiSystemConfiguration.getServiceRegistryPort(), ""));
            } else {
                Log.d(LOG_TAG, "ViwiSystemConfiguration is null.");
            }

        } catch (MalformedURLException e) {
            Log.d(LOG_TAG, "Can not create service registry url.", e);
        }

    }

    /**
     * Adds new listener implementing ViwiServiceRegistryListener interface
     *
     * @param viwiServiceDefinition definition of Service which listener will be added to.
     * @param listener              new listener to be added.
     */
    public void addListener(ViwiServiceDefinition viwiServiceDefinition, ViwiServiceRegistryListener listener) {
        // The proxy is built on the caller's thread and registered on the handler thread. Each
        // call makes a new proxy, so adding the same listener twice registers two distinct
        // objects.
        ViwiServiceRegistryListener proxy = new ViwiServiceRegistryListenerProxy(listener);
        mHandler.post(() -> {
            if (viwiServiceDefinition != null && listener != null) {
                final ServiceKey serviceKey = new ServiceKey(viwiServiceDefinition);
                // Registers under the definition's service id and version. Compatible URLs already
                // known are sent straight away from addListenerForService.
                addListenerForService(serviceKey, proxy);
            } else {
                Log.w(LOG_TAG, "ViwiServiceDefinition and ViwiServiceRegistryListener must not be null.");
            }
        });
    }

    /**
     * Adds new listener implementing ViwiServiceRegistryListener interface
     *
     * @param serviceObject service which listener will be added to.
     * @param listener      new listener to be added.
     */
    public void addListener(ServiceObject serviceObject, ViwiServiceRegistryListener listener) {
        // The same proxy is registered once per version key of the ServiceObject, so it can
        // receive one immediate callback per matching registered version.
        ViwiServiceRegistryListener proxy = new ViwiServiceRegistryListenerProxy(listener);
        mHandler.post(() -> {
            if (serviceObject != null && listener != null) {
                final Collection<ServiceKey> serviceKeys = ServiceKey.create(serviceObject);
                for (ServiceKey serviceKey : serviceKeys) {
                    addListenerForService(serviceKey, proxy);
                }
            } else {
                Log.w(LOG_TAG, "ServiceObject and ViwiServiceRegistryListener must not be null.");
            }
        });
    }

    /**
     * Removes existing listener implementing ViwiServiceRegistryListener interface
     *
     * @param listener listener to be removed.
     */
    public void removeListener(ViwiServiceRegistryListener listener) {
        // Posted so the removal runs on the handler thread like the additions.
        mHandler.post(() -> {
            mRegistryListeners.removeListener(listener);
        });
    }

    /**
     * Adds new service to Service Registry.
     * Note that one ServiceObject can serve many ServiceKeys.
     *
     * @param serviceObject to be added
     */
    public void addService(ServiceObject serviceObject) {
        // Only sends the PUT; mLocalRegisterredServices changes when the response reaches
        // handleViwiResponse, so isServiceRegistered can return false just after this call.
        mHandler.post(() -> {
            if (serviceObject != null) {
                Log.d(LOG_TAG, "Registerring service: " + serviceObject + " to ServiceRegistry");

                // Send request to Service Registry
                mViwiServiceClient.doRequest(ViwiRequestMethod.PUT, ViwiResource.CSM_SERVICE_REGISTRY, -1,
                        new HashSet<>(Arrays.asList(serviceObject)), null, this);
            } else {
                Log.w(LOG_TAG, "ServiceObject must not be null.");
            }
        });
    }

    public void removeServices() {
        mHandler.post(() -> {
            for (ServiceObject registeredService : mLocalRegisterredServices.values()) {
                // Sends one DELETE per locally registered ServiceObject, passing its id. A
                // ServiceObject stored under several version keys is sent once per key. Entries
                // leave the map only as DELETE responses arrive.
                mViwiServiceClient.doRequest(ViwiRequestMethod.DELETE, ViwiResource.CSM_SERVICE_REGISTRY, -1,
                        new HashSet<>(Arrays.asList(registeredService)), new HashSet<>(Arrays.asList(registeredService.getId())), this);
            }
        });
    }

    public Map<ServiceKey, ServiceObject> getLocalRegisterredServices() {
        // Returns the live concurrent map, so callers see later PUT and DELETE results through it.
        return mLocalRegisterredServices;
    }

    /**
     * With a null version, any stored key with this name matches. Otherwise the key must be equal
     * in name and in all three version parts. For example, "1.2" matches a stored 1.2.0 but not
     * 1.2.1 or 1.3.0.
     */
    public boolean isServiceRegistered(String serviceName, String serviceVersion) {
        boolean isRegistered = false;
        if (serviceVersion == null) {
            for (ServiceKey serviceKey : mLocalRegisterredServices.keySet()) {
                if (serviceKey.getServiceName().equals(serviceName)) {
                    isRegistered = true;
                    break;
                }
            }
        } else {
            ServiceKey incomingServiceKey = new ServiceKey(serviceName, serviceVersion);
            isRegistered = mLocalRegisterredServices.containsKey(incomingServiceKey);
        }
        return isRegistered;
    }

    /**
     * Sends a HEAD request for the given service to the Service Registry
     *
     * @param serviceRegistryUriMod4             - uri of the service
     * @param serviceName                        - service name
     * @param headRequestServiceRegistryListener - callback which will be fired when the service is not found;
     *                                             only the first given callback is kept
     */
    public void sendHeadRequestToServiceRegistry(String serviceRegistryUriMod4, String serviceName, ViwiServiceRegistryListener headRequestServiceRegistryListener) {
        mHandler.post(() -> {
            // Only the first listener given is kept, and all later 404 responses go to it.
            if (mHeadRequestServiceRegistryListener == null) {
                mHeadRequestServiceRegistryListener = headRequestServiceRegistryListener;
            }

            // A throwaway ServiceObject carrying only the URI and name; its id is sent as the id
            // of the HEAD request.
            ServiceObject serviceObject = new ServiceObject();
            serviceObject.setUri(serviceRegistryUriMod4);
            serviceObject.setName(serviceName);

            mViwiServiceClient.doRequest(ViwiRequestMethod.HEAD, ViwiResource.CSM_SERVICE_REGISTRY, -1,
                    new HashSet<>(Arrays.asList(serviceObject)), new HashSet<>(Arrays.asList(serviceObject.getId())), this);
        });
    }

    /**
     * Method for adding service listener - Callback for particular Service
     *
     * @param listenerServiceKey - key of the Service for which the listener is watching
     * @param listener           - callback
     */
    private void addListenerForService(ServiceKey listenerServiceKey, ViwiServiceRegistryListener listener) {
        // The rest runs only when the listener handler reports the listener as added under the
        // name-plus-major key. The requested version is stored so that notifyListeners can filter
        // by minor version.
        if (mRegistryListeners.addListener(listenerServiceKey.getListenerKey(), listener)) {
            mServiceListenersToServiceVersionMap.put(listener, listenerServiceKey.getServiceVersion());
            // SPECIAL CASE:
            // the url of the service registry itself is prepared during construction,
            // so that listener is notified right away
            if (listenerServiceKey.isCompatibleTo(SERVICE_REGISTRY_SERVICE_KEY)) {
                listener.onViwiServiceChanged(mServiceRegistryUrl);
            } else { // for other services check url map for ready services.
                // Every compatible registered version triggers its own callback. A listener asking
                // for 2.1 with 2.1 and 2.4 registered is called twice.
                for (Map.Entry<ServiceKey, ServiceUrl> serviceKeyEntry : mRegisterredServicesUrls.entrySet()) {
                    ServiceKey registeredServiceKey = serviceKeyEntry.getKey();
                    if (listenerServiceKey.isCompatibleTo(registeredServiceKey)) {
                        listener.onViwiServiceChanged(serviceKeyEntry.getValue());
                        Log.d(LOG_TAG, "Notified ViwiServiceRegistryListener with registered " + registeredServiceKey + ", serviceUrl=" + serviceKeyEntry.getValue());
                    }
                }
            }
        }
    }

    /**
     * Creates ServiceUrl type from ServiceObject (parameter)
     *
     * @param serviceObject
     * @return ServiceUrl object or null if error occurred
     */
    private ServiceUrl createServiceUrl(ServiceObject serviceObject) {
        // Returns null when the object is null or when its URI can't be decoded or parsed.
        ServiceUrl serviceUrl = null;
        if (serviceObject != null) {
            try {
                String decodedUrl = URLDecoder.decode(serviceObject.getUri(), "UTF-8");
                URL url = new URL(decodedUrl);
                serviceUrl = new ServiceUrl(url);
            } catch (UnsupportedEncodingException | MalformedURLException e) {
                Log.e(LOG_TAG, "Error decoding service URL: " + serviceObject.getUri());
            }
        }
        return serviceUrl;
    }

    /**
     * Method to notify listeners iterator about changes
     *  @param serviceKey for which service we want to notify the listeners
     * @param serviceUrl new url of the service, or null if it is not available
     */
    private void notifyListeners(ServiceKey serviceKey, ServiceUrl serviceUrl) {
        // Only listeners with the same name and major version are fetched; a null iterator means
        // nobody listens for that key.
        Iterator<ViwiServiceRegistryListener> iterator = mRegistryListeners.getIterator(serviceKey.getListenerKey());
        if (iterator != null) {
            while (iterator.hasNext()) {
                ViwiServiceRegistryListener listener = iterator.next();
                final ServiceKey.ServiceVersion serviceVersion = mServiceListenersToServiceVersionMap.get(listener);
                // A listener is called only if its requested minor version is no greater than the
                // service's. A listener for 2.1 hears about 2.3 but not about 2.0. A listener with
                // no stored version is skipped.
                if (serviceVersion != null && serviceVersion.isCompatibleTo(serviceKey.getServiceVersion())) {
                    try {
                        listener.onViwiServiceChanged(serviceUrl);
                        Log.d(LOG_TAG, "Notified ViwiServiceRegistryListener with serviceKey=" + serviceKey + ", serviceUrl=" + serviceUrl);
                    } catch (RemoteException ex) {
                        // A listener whose call throws RemoteException is removed from the group
                        // and gets no further notifications.
                        iterator.remove();
                    }
                } else {
                    Log.w(LOG_TAG, "Could not notify listener. Incompatibile versions ["
                            + serviceVersion + "] vs [" + serviceKey.getServiceVersion() + "]");
                }
            }
        }
    }

    /**
     * ServiceUrl class which is the data structure for http and websocket URL path
     */
    public static class ServiceUrl {
        private final String mHttpUrl;

        private final String mWsUrl;

        public ServiceUrl(URL url) {
            mHttpUrl = "http://" + url.getHost() + ":" + url.getPort() + "/";
            mWsUrl = "ws://" + url.getHost() + ":" + url.getPort() + "/";
        }

        public String getHttpUrl() {
            return mHttpUrl;
        }

        public String getWsUrl() {
            return mWsUrl;
        }

        /**
         * Reports false when the ECU address is unknown. Otherwise a URL counts as external only
         * when it contains none of the ECU address, "::1", "localhost" or the long loopback form.
         * The check is a substring test on the http string.
         */
        public boolean isExternal() {
            boolean isExternal = false;
            String ecuIpV6Address = SystemConfigData.getInstance().getIpV6Address();
            if (ecuIpV6Address == null) {
                Log.w(LOG_TAG, "Could not read IP address from System configuration.");
            } else {
                isExternal = (!mHttpUrl.contains(ecuIpV6Address) && !mHttpUrl.contains("::1")
                        && !mHttpUrl.contains("localhost") && !mHttpUrl.contains("0:0:0:0:0:0:0:1"));
            }
            return isExternal;
        }

        @Override
        public int hashCode() {
            // Hashes both strings to match equals.
            return Objects.hash(mHttpUrl, mWsUrl);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ServiceUrl other = (ServiceUrl) obj;
            return Objects.equals(mHttpUrl, other.mHttpUrl) && Objects.equals(mWsUrl, other.mWsUrl);
        }

        @Override
        public String toString() {
            // Returns the http form only; the ws form is left out.
            return mHttpUrl;
        }
    }

    /**
     * ServiceKey class contains fields mandatory to indentify service: its name and version.
     */
    protected static class ServiceKey {
        protected final String mServiceName;
        protected final ServiceVersion mServiceVersion;

        static class ServiceVersion {
            private int major;
            private int minor;
            private int bug;

            public ServiceVersion(String version) {
                try {
                    if (version != null && !version.isEmpty()) {
                        final String[] versionParts = version.split("\\.");
                        if (versionParts.length > 0) {
                            major = Integer.parseInt(versionParts[0]);
                        }
                        if (versionParts.length > 1) {
                            minor = Integer.parseInt(versionParts[1]);
                        }
                        if (versionParts.length > 2) {
                            bug = Integer.parseInt(versionParts[2]);
                        }
                    }
                } catch (NumberFormatException x) {
                    Log.e(LOG_TAG, "Incorrect service version: " + version);
                }
            }

            /**
             * One-directional: 1.2 is compatible to 1.5, but 1.5 is not compatible to 1.2. The bug
             * part is ignored.
             */
            public boolean isCompatibleTo(ServiceVersion other) {
                // major version must be equal. minor must not be greater than other's minor.
                return (major == other.major && minor <= other.minor);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj == null) {
                    return false;
                }
                if (getClass() != obj.getClass()) {
                    return false;
                }
                ServiceVersion other = (ServiceVersion) obj;
                return major == other.major && minor == other.minor && bug == other.bug;
            }

            @Override
            public int hashCode() {
                return Objects.hash(major, minor, bug);
            }

            @Override
            public String toString() {
                StringBuilder sb = new StringBuilder();
                return sb.append("[").append(major).append(".").append(minor).append(".").append(bug).append("]").toString();
            }
        }

        /**
         * Builds one key per version of the object. Duplicate version strings collapse into one
         * key in the set.
         */
        public static Collection<ServiceKey> create(ServiceObject serviceObject) {
            final Set<ServiceKey> serviceKeys = new HashSet<>(2);
            for (String version : serviceObject.getVersions()) {
                serviceKeys.add(new ServiceKey(serviceObject.getName(), version));
            }
            return serviceKeys;
        }

        public ServiceKey(String serviceName, String serviceVersion) {
            mServiceName = serviceName;
            mServiceVersion = new ServiceVersion(serviceVersion);
        }

        public ServiceKey(ViwiServiceDefinition viwiServiceDefinition) {
            // The definition's service id serves as the name, so it must match the names used in
            // registry ServiceObjects for listener keys to line up.
            mServiceName = viwiServiceDefinition.getServiceId();
            mServiceVersion = new ServiceVersion(viwiServiceDefinition.getServiceVersion());
        }

        /**
         * Copies name and version; the copy shares the same ServiceVersion instance.
         */
        protected ServiceKey(ServiceKey serviceKey) {
            mServiceName = serviceKey.mServiceName;
            mServiceVersion = serviceKey.mServiceVersion;
        }

        /**
         * Returns key used for listeners, which depends only on the name and the major version.
         *
         * @return generated string
         */
        public String getListenerKey() {
            // A service named "nav" with version 2.4.1 gives "nav_v2", the same key as any other
            // 2.x version.
            return mServiceName + "_v" + mServiceVersion.major;
        }

        public String getServiceName() {
            return mServiceName;
        }

        /**
         * Delegates the version check to ServiceVersion, so the relation is one-directional. It
         * returns false for null and for a different name.
         */
        public boolean isCompatibleTo(ServiceKey other) {
            if (other == null) {
                return false;
            }
            return Objects.equals(mServiceName, other.mServiceName) && mServiceVersion.isCompatibleTo(other.mServiceVersion);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ServiceKey other = (ServiceKey) obj;
            // Keys for 1.2.0 and 1.2.1 are different map keys, even though they share a listener
            // key.
            return Objects.equals(mServiceName, other.mServiceName) && Objects.equals(mServiceVersion, other.mServiceVersion);
        }

        public ServiceVersion getServiceVersion() {
            return mServiceVersion;
        }

        @Override
        public int hashCode() {
            return Objects.hash(mServiceName, mServiceVersion);
        }

        @Override
        public String toString() {
            return "ServiceKey [name:" + mServiceName + ", version:" + mServiceVersion + "]";
        }
    }
}
