/*
 * Hosts the ViWi services of this unit as a platform service. onCreate publishes a binder
 * interface and waits for core services to be ready, and only then does start() run. start()
 * builds a path-to-class map from the ViWi system configuration, registers each service either
 * with the local MOD4 registry or with ViwiServiceRegister, and starts the server. doRequest
 * parses each request path into service, resource and element, answers the root listing itself,
 * and otherwise creates the mapped ViwiUrlData class to handle the call; subscription instances
 * are kept per session key so later events and unsubscribes reach the same object. Pub/sub,
 * power-state and registry-check listeners push changes into the service management object and its
 * subscribers, and onDestroy reverses start().
 */
package coreservices.viwi;

import coreservices.configuration.SystemConfigData;
import coreservices.power.IPowerManager;
import coreservices.power.IPowerStateListener;
import coreservices.power.StopModeLock;
import coreservices.pubsub.Channel;
import coreservices.pubsub.IMessageListener;
import coreservices.pubsub.IServiceMangagerObserver;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;
import coreservices.util.MultiQueueThreadPoolExecutor;
import coreservices.viwi.configuration.ViwiServiceConfiguration;
import coreservices.viwi.configuration.ViwiSystemConfiguration;
import coreservices.viwi.serviceregistry.ViwiServiceRegistryListener;
import coreservices.viwi.serviceregistry.ViwiServiceRegistryService;
import coreservices.viwi.sockets.ViwiSocket;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBaseCollectionType;
import domain.vehicle.v1.models.Bool;
import domain.vehicle.v1.models.ModTestMessage;
import domain.vehicle.v1.models.UInt8;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import mitetec.app.Service;
import mitetec.content.Context;
import mitetec.os.Bundle;
import mitetec.os.ServiceManager;
import mitetec.util.Log;

import pubsub.MessageListener;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

import viwi.backendjobs.v1_0.BackendJobs;
import viwi.capabilitiesmanagement.v1_0.CapabilitiesManagement;
import viwi.capabilitiesmanagement.v2_0_0.models.EcuCapabilityObject;
import viwi.common.v1_0.jsonconverter.ServiceObjectJsonConverter;
import viwi.common.v1_0.jsonconverter.ViwiObjectJsonConverter;
import viwi.common.v1_0.models.ErrorEventObject;
import viwi.common.v1_0.models.ResponseObject;
import viwi.common.v1_0.models.ServiceObject;
import viwi.common.v1_0.models.StatusState;
import viwi.common.v1_0.models.ViwiObject;
import viwi.idsmobilecomsensor.v0_2_0.IDSMobileComSensor;
import viwi.idssecenforcersensor.IDSSecEnforcerSensor;
import viwi.servicemanagement.v1_0.ServiceManagement;

/**
 * Lifecycle order matters: onCreate, then start() once the awaited services report ready, then
 * onDestroy, which undoes both.
 */
public class ViwiServerService extends Service {
	private static final String LOG_TAG = ViwiServerService.class.getSimpleName();
	
	private final static int VIWI_SEND_WORKER_NUMBER = 4;
	/**
	 * Static and shared by every instance in the process. onDestroy calls shutdownNow on it, so
	 * the same executor stays shut down for the rest of the process.
	 */
	public static final MultiQueueThreadPoolExecutor VIWI_MESSAGE_SENDER_INSTANCE = new MultiQueueThreadPoolExecutor(
			"ViwiSocketSenderPool-", VIWI_SEND_WORKER_NUMBER);
	/**
	 * Read once at construction and may be null; onCreate then returns before anything is
	 * registered or started.
	 */
	private final ViwiSystemConfiguration mViwiSystemConfiguration = SystemConfigData.getInstance()
			.getViwiSystemConfiguration();
	/**
	 * Scheduled only in MOD4 mode, from the server-started callback, to probe the local service
	 * registry.
	 */
	private ServiceRegistryServiceChecker mServiceRegistryServiceChecker = new ServiceRegistryServiceChecker();
	/**
	 * Started in the server-started callback and stopped in onDestroy.
	 */
	private ViwiClient mClient = new ViwiClient("ServiceRegistryPingClient", 1, 0);
	/**
	 * A single thread, so runs of the registry checker never overlap.
	 */
	private ScheduledExecutorService mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

	/**
	 * Chooses between the local MOD4 registry (true) and ViwiServiceRegister (false). It must stay
	 * declared above mViwiServerState, because getViwiServiceState reads it during field
	 * initialization and would otherwise see false.
	 */
	private final boolean mIsUseMod4Registry = SystemConfigData.getInstance()
			.isFeatureFlagSet(SystemConfigData.FeatureFlags.VIWI_SERVICE_REGISTRY_MOD4);

	/**
	 * Returns null outside MOD4 mode, so the server gets no start callback. In MOD4 mode the
	 * callback pushes the collected service objects to the registry, starts the ping client and
	 * schedules the checker. The first check runs 10000 ms after start, and each later one 10000
	 * ms after the previous run ends.
	 */
	private IViwiServerState getViwiServiceState() {
		if (!mIsUseMod4Registry) {
			return null;
		} else {
			return new IViwiServerState() {
												
				@Override
				public void onServerStarted() {
					Log.d(LOG_TAG, "ViwiServiceRegistryService is starting for MOD4");
					// Depends on mServiceObjectsToRegister having been filled by
					// prepareAndRegisterViwiServices, which start() calls before mServer.start().
					registerServices();
					mClient.start();
					mScheduledExecutorService.scheduleWithFixedDelay(mServiceRegistryServiceChecker, 10000, 10000,
							TimeUnit.MILLISECONDS);
				}
			};
		}
	}

	// Define here to set server in registry
	private final IViwiServerState mViwiServerState = getViwiServiceState();
	/**
	 * Takes the state callback, so it must be declared after mViwiServerState; Java field
	 * initializers run in textual order.
	 */
	private final ViwiServer mServer = new ViwiServer(mViwiServerState);

	// Every Viwi Service have an ViwiImpl Object associated
	private Map<String, Class<?>> mViwiServiceMap = new ConcurrentHashMap<String, Class<?>>();
	/**
	 * Filled only in MOD4 mode by registerViwiService, re-sent by registerServices, and cleared in
	 * removeAndDeregisterViwiServices. Being a set, an equal service object added again on
	 * re-registration is kept once.
	 */
	private Set<ServiceObject> mServiceObjectsToRegister = new HashSet<ServiceObject>();

	// Every Viwi Subscription have an ViwiImpl Object associated
	private Map<String, ViwiUrlData> mViwiServiceSubscriptionMap = new ConcurrentHashMap<String, ViwiUrlData>();

	/**
	 * Service ids passed to setMonitoringFlag and notifyMonitorFlagChanged when the matching
	 * monitoring message arrives.
	 */
	private static final String MONITORING_SERVICE_GEO_FENCE_NAME = "geofence_v1";
	private static final String MONITORING_SERVICE_SPEED_ALERT_NAME = "speedalert_v1";
	private static final String MONITORING_SERVICE_VALERT_ALERT_NAME = "valetalert_v1";

	private static final int T_Check_SR = 10000;
	/**
	 * Static, and set only in MOD4 mode by setServiceRegistryPortForMOD4Devices; it stays null
	 * otherwise.
	 */
	public static String serviceRegistryUriMod4;

	/**
	 * Channel/id based pub/sub, used for monitoring and test messages.
	 */
	private Messenger mMessenger = new Messenger();
	/**
	 * Topic based pub/sub, used only for the backend connection state.
	 */
	private MessageBroker mMessageBroker = new MessageBroker();
	/**
	 * Null until initializeServerServiceManagementObject finds the token service. The monitoring
	 * listener and notifyServiceListChanged check for null before using it.
	 */
	private ViwiServiceServiceManagement mServiceServiceManagement;
	/**
	 * Subscribed in start() and removed in onDestroy, both only when ServiceManagement is
	 * configured as version v1_0.
	 */
	private final MessageListener<Object> mBackendServiceConnectionStateListener = new MessageListener<Object>() {
		@Override
		public void onMessage(PubSubTopic topic, Object message, Bundle metadata) {
			if (SystemPubSubTopic.CoreServiceManagemenet.BACKENDSERVICE_CONNECTION_STATE.equals(topic)) {
				Log.d(LOG_TAG, "BackendServiceConnectionState message: " + message);
				if (message instanceof UInt8) {
					short backendServiceConnectionState = ((UInt8) message).getValue();
					final boolean serviceListSyncState;
					// Example: a UInt8 of 2 gives true; 0, 1 or any other value gives false.
					if (backendServiceConnectionState == 2) {
						//2: synced
						serviceListSyncState = true;
					} else {
						//any other state: not synced
						serviceListSyncState = false;
					}
					// Set before the loop below, so every notified subscriber sends the new sync
					// state.
					mServiceServiceManagement.setServiceListSyncState(serviceListSyncState);

					/* Update all subscriptions of service management and notify observers */
					for (ViwiUrlData viwiObject : mViwiServiceSubscriptionMap.values()) {
						if (viwiObject instanceof ViwiServiceServiceManagement) {
							ViwiServiceServiceManagement notifyServiceManagement =
									(ViwiServiceServiceManagement) viwiObject;
							// Each subscribed management instance restarts its update timer and
							// sends an on-change message. The instances come from
							// mViwiServiceSubscriptionMap, so only sessions that subscribed are
							// notified.
							notifyServiceManagement.startUpdateTimerAndSendOnDataChangeMsg();
						}
					}

					/* Reset the service list changed flag for the locally changed values map. */
					mServiceServiceManagement.clearServiceListSyncStateChangedMap();

				}
			}
		}
	};

	/**
	 * Set in onCreate; the test listener passes it to the job data store for loading and saving
	 * preferences.
	 */
	private Context mContext;
	private final ActiveMonitoringServiceListener mActiveMonitoringServiceListener =
			new ActiveMonitoringServiceListener();

	private final ModTestMessageListener mModTestMessageListener = new ModTestMessageListener();
	private IPowerManager mPowerManagerService;
	private StopModeLock mStopModeLock;
	/**
	 * Guards saveJobData so that saving on ABOUT_TO_STOP and again in onDestroy writes only once;
	 * start() resets it to false.
	 */
	private boolean mJobDataIsSaved;
	
	/**
	 * Registers the binder and defers the actual start until the core services are ready; the
	 * listener callback calls start() on whatever thread delivers it.
	 */
	@Override
	public void onCreate() {
		
		Log.d(LOG_TAG, "Create Viwi Server Service");
		// Stored for the test listener, which restores and saves job data with it.
		mContext = this;		
		// With no configuration nothing is registered or observed, so start() never runs for this
		// instance.
		if (null == mViwiSystemConfiguration) {
			Log.e(LOG_TAG, "VIWI Server cannot be created because the VIWI system configuration is null");
			return;
		}
		// Job data is restored from preferences here, before start() reloads job and operation
		// entries from file.
		if (isBackendJobsServiceConfigured()) {
			ViwiServiceBackendJobsData.getInstance().restoreJobDataFromPreferences(mContext);
		}
		//In case of Mod4 device set the service registry URI
		setServiceRegistryPortForMOD4Devices();
		// mViwiServerServiceInterface is declared further down, but all field initializers run in
		// the constructor, so it is already set when onCreate runs.
		ServiceManager.addService("viwiServerService", new ViwiServerServiceProxy(mViwiServerServiceInterface).asBinder());		
		
		Log.d(LOG_TAG, "Wait for needed CoreServices to start Viwi Server Service");
		// start() waits until all four of these services are reported ready.
		String[] services = {
				"messengerService",
				"tokenService",
				"configurationService",
				"powerManager" };
		IServiceMangagerObserver serviceObserver =
				(IServiceMangagerObserver) ServiceManager.getSystemServiceInterfaceEx("serviceManagerObserver");
		serviceObserver.addServicesReadyObserver(
				Arrays.asList(services),
				new IMessageListener() {
					
					@Override
					public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
						// Only SERVICES_STARTUP_READY starts the server; other ids arriving here
						// are ignored.
						if (SystemPubSubId.ModSystemState.SERVICES_STARTUP_READY.equals(id)) {
							// With ServiceManagement v1_0 the management object must exist before
							// start(), because start() subscribes the backend connection listener
							// that writes to it.
							if (mViwiSystemConfiguration.getServiceVersion(ServiceManagement.getInstance()
									.getServiceId())
									.equals("v1_0")) {
								initializeServerServiceManagementObject();
								mViwiServerServiceInterface.notifyServiceListChanged();
							}
							start();
						}
			
					}
				});
	}

	/**
	 * Sets the local service registry URI for Mod4 devices using the port from the Viwi system configuration.
	 */
	private void setServiceRegistryPortForMOD4Devices() {
		if (mIsUseMod4Registry) {
			serviceRegistryUriMod4 = "http://[::1]:" + mViwiSystemConfiguration.getServiceRegistryPort() + "/";
		}
	}

	/**
	 * Order matters: the path map and registration entries are built first,
	 * configuration-dependent data is restored, and only then is the server started and
	 * registration begun.
	 */
	private void start() {
		Log.d(LOG_TAG, "Start Viwi Server Service");
		// Fills mViwiServiceMap; until it runs, doRequest finds no service paths and answers only
		// the root listing.
		prepareAndRegisterViwiServices();

		// All three monitoring ids go to the same listener, which tells them apart by id.
		mMessenger.subscribe(Channel.MOD_SYSTEM_CHANNEL, PubSubId.Monitorings.GEOFENCING, mActiveMonitoringServiceListener);
		mMessenger.subscribe(Channel.MOD_SYSTEM_CHANNEL, PubSubId.Monitorings.SPEED_ALERT,
				mActiveMonitoringServiceListener);
		mMessenger.subscribe(Channel.MOD_SYSTEM_CHANNEL, PubSubId.Monitorings.VALET_ALERT,
				mActiveMonitoringServiceListener);
		
		// Needed for local testing
		mMessenger.subscribe(Channel.VEHICLE_CHANNEL, SystemPubSubId.Test.MOD_TEST_MESSAGE, mModTestMessageListener);
		
		// Mirrors the condition in onDestroy, so the subscribe and unsubscribe always match.
		if(mViwiSystemConfiguration.getServiceVersion(ServiceManagement.getInstance().getServiceId()).equals("v1_0")){
			mMessageBroker.subscribe(SystemPubSubTopic.CoreServiceManagemenet.BACKENDSERVICE_CONNECTION_STATE,
					mBackendServiceConnectionStateListener);
		}
				

		
		// Loads job and operation entries from file, on top of the preference data restored in
		// onCreate.
		if(isBackendJobsServiceConfigured()){
			ViwiServiceBackendJobsData.getInstance().restoreJobAndOperationEntriesFromFile();
		}
		
		//Load capabilities either from store or from config manager
		if(mViwiSystemConfiguration.getServiceVersion(CapabilitiesManagement.getInstance().getServiceId()).equals("v1_0")){
			// Capabilities version v1_0 restores and notifies the configuration manager; the
			// v2_0_0 check below is only reached when v1_0 does not match.
			ViwiServiceCapabilitiesManagementData.getInstance().restoreCapabilitiesAndNotifyConfigManager();
		} else if(mViwiSystemConfiguration.getServiceVersion(viwi.capabilitiesmanagement.v2_0_0.CapabilitiesManagement.getInstance().getServiceId()).equals("v2_0_0")){
				ViwiServiceCapabilitiesManagementDataV2_0_0.getInstance().restoreCapabilities();
		}
		
		// restore apnObjects from File
		ViwiServiceApnManagementData.getInstance().restoreApnObjectsFromFile();
		// Subscribe for the apnDataplan job
		ViwiServiceApnManagementData.getInstance().subscribeForApnDataplanJob();
		
		if (mIsUseMod4Registry){
			// Points ViwiServiceRegister at the local MOD4 registry before the server starts.
			ViwiServiceRegister.getInstance().setRegistrationUrl(serviceRegistryUriMod4);
		}
	
		// Registration in MOD4 mode runs through the IViwiServerState callback given to the
		// server; MOD3 registration is started just below.
		mServer.start();

		if (!mIsUseMod4Registry) {
			Log.d(LOG_TAG, "ViwiServiceRegister is starting for MOD3");
			ViwiServiceRegister.getInstance().start();
		}
		// The IDS sensor event subscriptions are set up only for sensors listed as available in
		// the configuration.
		if (null != mViwiSystemConfiguration && mViwiSystemConfiguration
				.isServiceAvailable(IDSSecEnforcerSensor.getInstance().getServiceId())) {
			ViwiServiceIDSSecEnforcerSensorData.getInstance().subscribeToIDSSecEnforcerEvents();
		}

		if (null != mViwiSystemConfiguration && mViwiSystemConfiguration
				.isServiceAvailable(IDSMobileComSensor.getInstance().getServiceId())) {
			ViwiServiceIdsMobileComSensorData.getInstance().subscribeToIDSMobileComEvents();
		}

		// Power hooks exist only when backend jobs are configured; otherwise mPowerManagerService
		// stays null, which onDestroy checks.
		if (isBackendJobsServiceConfigured()) {
			mPowerManagerService = (IPowerManager) ServiceManager.getSystemServiceInterfaceEx("powerManager");
			// The stop-mode lock is held from here until the ABOUT_TO_STOP handler has saved job
			// data and releases it.
			mStopModeLock = mPowerManagerService.getStopModeLock(IPowerManager.Component.SYSTEM, LOG_TAG);
			mPowerManagerService.addPowerStateListener(IPowerManager.Component.SYSTEM, mPowerStateListener);
			// Reset so that the next ABOUT_TO_STOP or onDestroy saves again.
			mJobDataIsSaved = false;
		}
	}

	/**
	 * Periodic registry probe for MOD4 mode. It sends a HEAD request for one configured service,
	 * and when the registry reports a change it rebuilds the path map and re-sends all service
	 * objects.
	 */
	class ServiceRegistryServiceChecker implements Runnable {
		private final ViwiServiceRegistryListener viwiServiceRegistryListener = new ViwiServiceRegistryListener() {
			@Override
			public void onViwiServiceChanged(ViwiServiceRegistryService.ServiceUrl url) {
				// Rebuilding fills mServiceObjectsToRegister again before registerServices sends
				// it.
				prepareAndRegisterViwiServices();
				Log.d(LOG_TAG, "ViwiServiceRegistryService is starting again for MOD4");
				registerServices();
			}
		};

		@Override
		public void run() {
			List<ViwiServiceConfiguration> viwiServices = mViwiSystemConfiguration.getViwiServices();
			// With no configured services no request is sent and the listener never fires.
			if (viwiServices != null && viwiServices.size() > 0) {
				ViwiServiceConfiguration firstServiceFound = viwiServices.iterator().next();
				if (firstServiceFound != null) {
					ViwiServiceRegistryService.getInstance().sendHeadRequestToServiceRegistry(
							serviceRegistryUriMod4, firstServiceFound.getService(), viwiServiceRegistryListener);
				}
			}
		}
	}

	/**
	 * Tear-down order: routing and registration are removed first, then the server and
	 * registration are stopped, then job data is persisted, subscriptions dropped, timers stopped
	 * and executors shut down.
	 */
	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "Destroy Viwi Server Service");
		// Clears mViwiServiceMap, so requests still arriving find no service path.
		removeAndDeregisterViwiServices();
		ServiceManager.removeService("viwiServerService");
		mServer.stop();
		ViwiServiceRegister.getInstance().stop();

		if (isBackendJobsServiceConfigured()) {
			// Skips the save when the ABOUT_TO_STOP handler already saved.
			saveJobData();
			ViwiServiceBackendJobsData.getInstance().sendOfflineStatusForAllDa();
		}
		ViwiServiceApnManagementData.getInstance().unsubscribeApnDataplanJob();
		mMessenger.unsubscribe(Channel.MOD_SYSTEM_CHANNEL, PubSubId.Monitorings.GEOFENCING, mActiveMonitoringServiceListener);
		mMessenger.unsubscribe(Channel.MOD_SYSTEM_CHANNEL, PubSubId.Monitorings.SPEED_ALERT, mActiveMonitoringServiceListener);
		mMessenger.unsubscribe(Channel.MOD_SYSTEM_CHANNEL, PubSubId.Monitorings.VALET_ALERT, mActiveMonitoringServiceListener);
		mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, SystemPubSubId.Test.MOD_TEST_MESSAGE, mModTestMessageListener);
		// Same version check as the subscribe in start(), so the listener is only removed when it
		// was added.
		if(mViwiSystemConfiguration.getServiceVersion(ServiceManagement.getInstance().getServiceId()).equals("v1_0")){
			mMessageBroker.unsubscribe(SystemPubSubTopic.CoreServiceManagemenet.BACKENDSERVICE_CONNECTION_STATE,
					mBackendServiceConnectionStateListener);
		}

		// Handler threads are stopped first, then each subscription instance stops its timers. The
		// subscription map itself is not cleared.
		ViwiUrlData.stopAllViwiHandlerThreads();
		for (Map.Entry<String, ViwiUrlData> subscribeService : mViwiServiceSubscriptionMap.entrySet()) {
			subscribeService.getValue().stopTimers();
		}
		// Null when backend jobs were not configured or start() never ran.
		if (mPowerManagerService != null) {
			mPowerManagerService.removePowerStateListener(mPowerStateListener);
		}
		mClient.stop();
		mScheduledExecutorService.shutdownNow();
		// Shuts down the static shared pool, so it is unusable for the rest of the process.
		VIWI_MESSAGE_SENDER_INSTANCE.shutdownNow();
	}
	
	/**
	 * Saves at most once per start() cycle, keyed on mJobDataIsSaved.
	 */
	private void saveJobData(){
		Log.d(LOG_TAG, "Save JobData");
		if(mJobDataIsSaved){
			Log.d(LOG_TAG, "JobData was already saved - do nothing");
			return;
		}
		
		ViwiServiceBackendJobsData.getInstance().saveJobDataToPrefernces(this);
		
		mJobDataIsSaved = true;
	}
	
	
	/* ############### 
	 * ViWi Interface
	 * ############### */
	
	private final IViwiServerService mViwiServerServiceInterface = new IViwiServerService() {

        // Returns false for an unknown method, a missing result handler, a wrong API version, a
        // not-implemented path element, invalid element parameters, an unknown service version, an
        // unmapped path or a reflection failure. Example: "/api/v1/media/renderers/abc" loses
        // "/api/v" to become "1/media/renderers/abc", version "1" is checked, the path becomes
        // "/media/renderers/abc", and it splits into service "media", resource "renderers" and
        // element "abc". The lookup key is then "/media/renderers/".
        @Override
        public boolean doRequest(String method, String pathInfo, Map<String, String[]> parameterMap,
                                 Integer intervalTime, Integer updatelimitTime, Object msgData,
                                 ViwiRequestResultHandler requestResult, ViwiDataListener dataListener, Integer port, String serviceVersion) {

            // The method name is upper-cased first, so "get" and "GET" both map to the same
            // constant.
            ViwiConsts.RequestMethods doRequestMethod = ViwiConsts.RequestMethods.getValueOf(method.toUpperCase());
            if (doRequestMethod == null) {
                Log.d(LOG_TAG, "Viwi Request: Wrong request method");
                return false;
            }

            if (requestResult == null) {
                Log.w(LOG_TAG, "Viwi Request: Result handler not set");
                return false;
            }

            String service = "";
            String resource = "";
            String element = "";

            boolean serviceFound = false;
            boolean resourceFound = false;
            boolean elementFound = false;

            String majorApiVersionString = "-1";

            /* Strip the API version prefix from pathInfo if present */
            String apiString = "/api/v";
            String incomingPathInfo = pathInfo;

            // The first six characters are cut off whenever the path contains the prefix, so the
            // prefix is expected to start the path.
            if (pathInfo.contains(apiString)) {
                pathInfo = pathInfo.substring(apiString.length());

                int versionIndex = pathInfo.indexOf("/");

                // With no slash after the version, as in "/api/v1", the version stays "-1" and
                // must match the configured major version to pass.
                if (versionIndex > 0) {
                    majorApiVersionString = pathInfo.substring(0, versionIndex);
                }


                if ((null != mViwiSystemConfiguration) && (!majorApiVersionString
                        .equals(mViwiSystemConfiguration.getViwiApiMajorVersion()))) {
                    Log.d(LOG_TAG, "Viwi API Version Error. Version in request: /api/v" + majorApiVersionString
                            + ", Supported version: /api/v" + mViwiSystemConfiguration.getViwiApiMajorVersion()
                            + "/");
                    return false;
                }

                //We have to remove the version to handle it in the right way.
                pathInfo = pathInfo.substring(versionIndex);
            }

            String viwiVersion = null;

            if (null != mViwiSystemConfiguration) {
                viwiVersion = mViwiSystemConfiguration.getViwiVersion();
            }


            // Root request: lists services and never dispatches to a service class; it returns
            // true for both success and 403.
            if (pathInfo.contentEquals("/")) {
                ResponseObject responseObject = new ResponseObject();
                // The handler gets the response object before it is filled, so the fields set
                // below reach it.
                requestResult.set(responseObject);
                switch (doRequestMethod) {
                    case GET:
                        List<HashMap<String, Object>> dataResponseJsonList = new ArrayList<>();

                        if (null == mViwiSystemConfiguration) {
                            Log.e(LOG_TAG, "VIWI System configuration not known. VIWI Services cannot be readed");
                            responseObject.setData(dataResponseJsonList);
                            responseObject.setStatus(StatusState.ERROR);
                            break;
                        }

                        // Any query parameter on the root listing gives 400.
                        if (parameterMap != null) {
                            if ((null != parameterMap) && (!parameterMap.isEmpty())) {
                                responseObject.setCode(400);
                                responseObject.setStatus(StatusState.ERROR);
                                responseObject.setMessage("Bad Request");
                                break;
                            }
                        }

                        // ViWi 1.6.0 builds the list from the registered path map. A key like
                        // "/media" splits into ["", "media"], giving id and name "media"; resource
                        // keys such as "/media/renderers" have three parts and are skipped.
                        if ("1.6.0".equals(viwiVersion)) {

                            for (Map.Entry<String, Class<?>> entry : mViwiServiceMap.entrySet()) {
                                String[] parts = entry.getKey().split("/");
                                if (parts.length == 2 && !parts[1].isEmpty()) {
                                    ViwiObject viwiObject = new ViwiObject();
                                    viwiObject.setId(parts[1]);
                                    viwiObject.setName(parts[1]);
                                    // Example: incoming path "/api/v1/" and service "media" give
                                    // the URI "/api/v1/media/".
                                    viwiObject.setUri(incomingPathInfo + parts[1] + "/");
                                    Map<String, Object> jsonMap = new ViwiObjectJsonConverter().toJsonMap(viwiObject);
                                    dataResponseJsonList.add((HashMap<String, Object>) jsonMap);
                                }
                            }

                        } else {

                            // Other versions create each configured service class and use its
                            // ServiceObject, limited to services whose server port equals the
                            // request port.
                            List<ViwiServiceConfiguration> services = mViwiSystemConfiguration.getViwiServices();
                            for (ViwiServiceConfiguration vsc : services) {

                                if (vsc.getServerPort() == port) {

                                    String viwiServiceName = vsc.getService();
                                    String viwiServiceClassName = mViwiSystemConfiguration.getSerivceClass(viwiServiceName);
                                    if (null != viwiServiceClassName && !viwiServiceClassName.isEmpty()) {
                                        try {
                                            Class viwiServiceClass = Class.forName("coreservices.viwi." + viwiServiceClassName);
                                            ViwiUrlData viwiServiceObject = (ViwiUrlData) viwiServiceClass.newInstance();
                                            ServiceObject serviceObject = viwiServiceObject.getServiceObject();
                                            Map<String, Object> jsonMap = new ServiceObjectJsonConverter()
                                                    .toJsonMap(serviceObject);
                                            dataResponseJsonList.add((HashMap<String, Object>) jsonMap);
                                        } catch (ClassNotFoundException | SecurityException | IllegalArgumentException | IllegalAccessException | InstantiationException ex) {
                                            // A failing class is logged and left out, and the
                                            // listing still answers OK with the rest.
                                            Log.e(LOG_TAG, " Error in invoking getService object method for service" + viwiServiceName, ex);
                                        }
                                    }
                                }
                            }
                        }
                        responseObject.setData(dataResponseJsonList);
                        responseObject.setStatus(StatusState.OK);
                        break;
                    default:
                        // Any other method on the root answers 403, and the request still counts
                        // as handled.
                        responseObject.setCode(403);
                        responseObject.setStatus(StatusState.ERROR);
                        Log.w(LOG_TAG, method + " is not allowed on root level.");
                        break;
                }
                return true;
            }
            // Empty segments from leading or doubled slashes are skipped, and any segment after
            // the element is ignored.
            for (String pathElement : pathInfo.split("/")) {
                if (!pathElement.isEmpty()) {
                    if (!serviceFound) {
                        service = pathElement;
                        serviceFound = true;
                    } else if (mIsUseMod4Registry && !resourceFound && ViwiConsts.MOD4NotImplementedPathElements.contains(pathElement)) {
                        Log.d(LOG_TAG, pathElement + " in service level is not implemented. Pathinfo = " + pathInfo);
                        ResponseObject responseObject = new ResponseObject();
                        responseObject.setCode(501);
                        responseObject.setMessage("Not Implemented");
                        responseObject.setStatus(StatusState.ERROR);
                        requestResult.set(responseObject);
                        return false;
                    } else if (!resourceFound) {
                        resource = pathElement;
                        resourceFound = true;
                    } else if (mIsUseMod4Registry && !elementFound && ViwiConsts.MOD4NotImplementedPathElements.contains
                            (pathElement)) {
                        Log.d(LOG_TAG, pathElement + " in resource level is not implemented. Pathinfo = " + pathInfo);
                        ResponseObject responseObject = new ResponseObject();
                        responseObject.setCode(501);
                        responseObject.setMessage("Not Implemented");
                        responseObject.setStatus(StatusState.ERROR);
                        requestResult.set(responseObject);
                        return false;
                    } else if (!elementFound) {
                        element = pathElement;
                        elementFound = true;
                    }
                }
            }

            // Parameters are validated only for element-level requests; service and resource
            // requests pass them through unchecked.
            if (elementFound && !ViwiServiceUtil.areElementParametersValid(parameterMap)) {
                ResponseObject responseObject = new ResponseObject();
                responseObject.setCode(400);
                responseObject.setStatus(StatusState.ERROR);
                responseObject.setMessage("Bad Request");
                requestResult.set(responseObject);
                return false;
            }

            // Example: with no element, "/media/renderers/" is used as it stands; with element
            // "abc", "/media/renderers/abc" is cut after its last slash to "/media/renderers/".
            // registerViwiService stores both slash forms of every path.
            String serviceUrl = null;
            if (element.isEmpty()) {
                serviceUrl = pathInfo;
            } else {
                int endIndex = pathInfo.lastIndexOf("/");
                if (endIndex != -1) {
                    serviceUrl = pathInfo.substring(0, endIndex + 1);
                }
            }

            ViwiUrlData viwiService = null;
            if (mViwiServiceMap.containsKey(serviceUrl)) {
                try {

                    // SUBSCRIBE and UNSUBSCRIBE reuse a stored instance per session key; every
                    // other method creates a new instance for the call.
                    switch (doRequestMethod) {
                        case SUBSCRIBE:
                            // The limit counts subscriptions across all sessions. On reaching it,
                            // a 503 error event is returned and every websocket session is closed.
                            // Version 1.6.0 carries the text in data, other versions in message.
                            if (null != mViwiSystemConfiguration && mViwiServiceSubscriptionMap.size()
                                    >= mViwiSystemConfiguration.getMaxSubscriptionCount()) {
                                Log.w(LOG_TAG, "Maximum number of event subscriptions reached: " + mViwiServiceSubscriptionMap
                                        .size());
                                ErrorEventObject errorEvent = new ErrorEventObject();
                                errorEvent.setCode(503);
                                if ("1.6.0".equals(viwiVersion)) {
                                    errorEvent.setData("Maximum number of event subscriptions reached: " + mViwiSystemConfiguration.getMaxSubscriptionCount());
                                } else {
                                    errorEvent.setMessage("Maximum number of event subscriptions reached: " + mViwiSystemConfiguration.getMaxSubscriptionCount());
                                }
                                requestResult.set(errorEvent);
                                ViwiSocket.closeAllWebSocketSessions();
                                return true;
                            }
                            // msgData is required here; its string form, the event URL with the
                            // socket session UUID, is the subscription key, so a repeated
                            // subscribe on the same key reuses the instance.
                            String eventUrlwithSessionUuid = msgData.toString();  //UUID from socket session
                            viwiService = mViwiServiceSubscriptionMap.get(eventUrlwithSessionUuid);

                            Log.d(LOG_TAG, "Subscribe URL: " + eventUrlwithSessionUuid);
                            if (viwiService == null) {
                                Class<?> viwiClass = mViwiServiceMap.get(serviceUrl);
                                viwiService = (ViwiUrlData) viwiClass.newInstance();
                                mViwiServiceSubscriptionMap.put(eventUrlwithSessionUuid, viwiService);
                            }
                            viwiService.handleRequest(doRequestMethod, pathInfo, element, parameterMap, intervalTime,
                                    updatelimitTime, msgData, requestResult, dataListener);
                            Log.i(LOG_TAG, "Subscription Counter: " + mViwiServiceSubscriptionMap.size() + " of "
                                    + (mViwiSystemConfiguration != null ? mViwiSystemConfiguration
                                    .getMaxSubscriptionCount() : null));
                            return true;
                        case UNSUBSCRIBE:
                            // Shares the variable declared in the SUBSCRIBE case, since both cases
                            // are in one switch block.
                            eventUrlwithSessionUuid = msgData.toString();   //UUID from socket session
                            viwiService = mViwiServiceSubscriptionMap.get(eventUrlwithSessionUuid);
                            if (viwiService != null) {
                                viwiService
                                        .handleRequest(doRequestMethod, pathInfo, element, parameterMap, intervalTime,
                                                updatelimitTime, msgData, requestResult, dataListener);
                                // Removed only after the instance has handled the unsubscribe, so
                                // it can still answer through requestResult.
                                mViwiServiceSubscriptionMap.remove(eventUrlwithSessionUuid);
                                Log.d(LOG_TAG, "Unsubscribe URL: " + eventUrlwithSessionUuid);
                            } else {
                                Log.w(LOG_TAG, "Unable to unsubscribe URL: " + eventUrlwithSessionUuid
                                        + ", no ViwiService found in map for given url");
                            }
                            Log.i(LOG_TAG, "Subscription Counter: " + mViwiServiceSubscriptionMap.size() + " of "
                                    + (mViwiSystemConfiguration != null ? mViwiSystemConfiguration
                                    .getMaxSubscriptionCount() : null));
                            return true;
                        default:
                            Class<?> viwiClass = mViwiServiceMap.get(serviceUrl);
                            // When a service version is given, it must be in the new instance's
                            // version list; otherwise false is returned without handling the
                            // request.
                            ViwiUrlData viwiUrlDataService = (ViwiUrlData) viwiClass.newInstance();
                            if (null != serviceVersion) {
                                if (!viwiUrlDataService.getServiceVersionList().contains(serviceVersion)) {
                                    Log.e(LOG_TAG, "The service '" + service + "' with the version '" + serviceVersion
                                            + "' is NOT found.");
                                    return false;
                                } else {
                                    Log.d(LOG_TAG, "The service '" + service + "' with the version '" + serviceVersion
                                            + "' is found.");
                                }
                            }
                            viwiUrlDataService.handleRequest(doRequestMethod, pathInfo, element, parameterMap,
                                    intervalTime, updatelimitTime, msgData, requestResult, dataListener);
                            return true;
                    }
                } catch (SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException e) {
                    // Reflection failures fall through to the final false.
                    Log.w(LOG_TAG, "Create Viwi Service Object Error", e);
                }

            } else if (service.contentEquals("serviceRegister")) {
                if (msgData instanceof String) {
                    ViwiServiceRegister.getInstance().setRegistrationUrl(msgData.toString());
                }
                ViwiServiceRegister.getInstance().restartServiceRegistration(requestResult);
                return true;
            }
            return false;
        }

        @Override
        public InstalledBaseCollectionType getCapabilities() {
            Log.d(LOG_TAG, "getCapabilities");
            return ViwiServiceCapabilitiesManagementData.getInstance().getValidateInstalledBaseCollection();
        }

        @Override
        public List<EcuCapabilityObject> getEcuCapabilities() {
            Log.d(LOG_TAG, "getEcuCapabilities");
            return ViwiServiceCapabilitiesManagementDataV2_0_0.getInstance().getEcuCapabilitiesList();
        }

        @Override
        public void notifyServiceListChanged() {
            Log.d(LOG_TAG, "notifyServiceListChanged");

            if (mServiceServiceManagement == null) {

                IServiceMangagerObserver serviceObserver =
                        (IServiceMangagerObserver) ServiceManager.getSystemServiceInterfaceEx("serviceManagerObserver");
                serviceObserver.addServicesReadyObserver(
                        Arrays.asList("tokenService"),
                        new IMessageListener() {

                            @Override
                            public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
                                if (SystemPubSubId.ModSystemState.SERVICES_STARTUP_READY.equals(id)) {
                                    Log.d(LOG_TAG, "observer will execute 'doServiceListChangedNotification' function");
                                    initializeServerServiceManagementObject();
                                    doServiceListChangedNotification();
                                }
                            }

                        });
            } else {
                doServiceListChangedNotification();
            }
        }

        @Override
        public void notifyBackendTransactionListChanged() {
            // Reloads the transaction list and notifies its observers through the version 3.0.0
            // service management data.
            ViwiServiceServiceManagementDataV3_0_0 viwiServiceConfigurationMgmtData =
                    ViwiServiceServiceManagementDataV3_0_0.getInstance();
            viwiServiceConfigurationMgmtData.reloadTransactionListAndNotifyObservers();
        }

        @Override
        public void notifyDormantModeChanged(boolean dormantMode) {
            ViwiServicePrivacySetupDataV1_6_1 viwiServicePrivacySetupDataV1_6_1 = ViwiServicePrivacySetupDataV1_6_1
							.getInstance();
            viwiServicePrivacySetupDataV1_6_1.updateDormantMode(dormantMode);
        }

        @Override
        public void notifyPrivacyGroupChanged(boolean isFullPrivacy, boolean isDefault,
                                              boolean requiresViWiPrivacySettingsUpdate) {
            // The privacy groups are reloaded from the configuration manager only when the caller
            // asks for it; the full-privacy and factory-default flags are always updated.
            if (requiresViWiPrivacySettingsUpdate) {
                ViwiServicePrivacySetupDataV1_6_1.getInstance().loadEnabledPrivacyGroupObjectFromConfigurationManager();
            }
            ViwiServiceServiceManagementDataV3_0_0.getInstance().setFullPrivacy(isFullPrivacy);
            ViwiServiceFactoryResetData.getInstance().setIsFactoryDefault(isDefault);
        }
    };

	/**
	 * Expects mServiceServiceManagement to be set. It refreshes the service list, then makes each
	 * subscribed service- or token-management instance restart its update timer and send a change
	 * message.
	 */
	private void doServiceListChangedNotification() {
		Log.d(LOG_TAG, "doServiceListChangedNotification");
		// Update readed service values in local map
		mServiceServiceManagement.readServiceListAndSetViwiServiceObjects();
		// Update all subscriptions and notify
		for (ViwiUrlData viwiObject : mViwiServiceSubscriptionMap.values()) {
			if (viwiObject instanceof ViwiServiceServiceManagement) {
				ViwiServiceServiceManagement notifyServiceManagement = (ViwiServiceServiceManagement) viwiObject;
				notifyServiceManagement.startUpdateTimerAndSendOnDataChangeMsg();
			} else if (viwiObject instanceof ViwiServiceTokenManagement) {
				ViwiServiceTokenManagement notifyTokenManagement = (ViwiServiceTokenManagement) viwiObject;
				notifyTokenManagement.startUpdateTimerAndSendOnDataChangeMsg();
			}
		}

	}

	/**
	 * Created only when the token service is present; otherwise it stays null and the next caller
	 * tries again.
	 */
	private void initializeServerServiceManagementObject() {
		if (mServiceServiceManagement == null) {
			// token service is necessary
			if (null != ServiceManager.getSystemService("tokenService")) {
				mServiceServiceManagement = new ViwiServiceServiceManagement();
			}
		}
	}
	
	/**
	 * Reacts only to SYSTEM entering ABOUT_TO_STOP. With backend jobs configured it saves job data
	 * and then releases the stop-mode lock taken in start().
	 */
	private final IPowerStateListener mPowerStateListener = new IPowerStateListener() {
		
		@Override
		public void onPowerStateChange(IPowerManager.Component vehicleConnector, IPowerManager.State state) {
			if (IPowerManager.Component.SYSTEM.equals(vehicleConnector) && IPowerManager.State.ABOUT_TO_STOP.equals(state)) {
				Log.d(LOG_TAG, "Power State Changed to ABOUT_TO_STOP.");
				if (isBackendJobsServiceConfigured()) {
					Log.d(LOG_TAG, "Save Viwi JobData");
					saveJobData();

					if (mStopModeLock != null) {
						Log.d(LOG_TAG, "Release StopModeLock");
						mStopModeLock.release();
					}
				}
			}
		}
	};

	/**
	 * Expects a Bool payload for each of the three monitoring ids and maps each id to its service
	 * name.
	 */
	private class ActiveMonitoringServiceListener extends coreservices.pubsub.MessageListener {
		@Override
		public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
			boolean activeMonitoringServiceState = false;
			String serviceId = null;
			if (PubSubId.Monitorings.GEOFENCING.equals(id)) {
				Log.d(LOG_TAG, "GEOFENCING message: " + message);
				Bool msg = (Bool) message;
				activeMonitoringServiceState = msg.getValue();
				serviceId = MONITORING_SERVICE_GEO_FENCE_NAME;
			} else if (PubSubId.Monitorings.SPEED_ALERT.equals(id)) {
				Log.d(LOG_TAG, "SPEED_ALERT message: " + message);
				Bool msg = (Bool) message;
				activeMonitoringServiceState = msg.getValue();
				serviceId = MONITORING_SERVICE_SPEED_ALERT_NAME;
			} else if (PubSubId.Monitorings.VALET_ALERT.equals(id)) {
				Log.d(LOG_TAG, "VALET_ALERT message: " + message);
				Bool msg = (Bool) message;
				activeMonitoringServiceState = msg.getValue();
				serviceId = MONITORING_SERVICE_VALERT_ALERT_NAME;
			}
			// Messages arriving before the management object exists, or with an unknown id, change
			// nothing.
			if (null != serviceId && null != mServiceServiceManagement) {
				mServiceServiceManagement.setMonitoringFlag(serviceId, activeMonitoringServiceState);

				// Check/notify all existing subscriptions
				for (ViwiUrlData viwiObject : mViwiServiceSubscriptionMap.values()) {
					if (viwiObject instanceof ViwiServiceServiceManagement) {
						ViwiServiceServiceManagement notifyServiceManagement =
								(ViwiServiceServiceManagement) viwiObject;
						// Only ServiceManagement subscriptions are told which monitoring service
						// changed.
						notifyServiceManagement.notifyMonitorFlagChanged(serviceId);
					}
				}
			}

		}
	}
	
	/**
	 * Test hook: reads a command from the ModTestMessage text. For example,
	 * "activateGeofencing=true" is lower-cased, matches "activategeofencing", contains "true", and
	 * so publishes a true Bool for GEOFENCING.
	 */
	private class ModTestMessageListener extends coreservices.pubsub.MessageListener {
		@Override
		public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
			if (id.equals(SystemPubSubId.Test.MOD_TEST_MESSAGE)) {
				Log.d(LOG_TAG, "MOD_TEST_MESSAGE: " + message);
				if (message instanceof ModTestMessage) {
					ModTestMessage modTestMessage = (ModTestMessage) message;
					// Everything after this runs on the lower-cased text, including the UUID taken
					// for clearjob.
					String action = modTestMessage.getData().toLowerCase();
					if (action.contains("activategeofencing")) {
						if (action.contains("true")) {
							publishMonitoringState(PubSubId.Monitorings.GEOFENCING, true);
						} else {
							publishMonitoringState(PubSubId.Monitorings.GEOFENCING, false);
						}
					} else if (action.contains("activatespeedalert")) {
						if (action.contains("true")) {
							publishMonitoringState(PubSubId.Monitorings.SPEED_ALERT, true);
						} else {
							publishMonitoringState(PubSubId.Monitorings.SPEED_ALERT, false);
						}
					} else if (action.contains("activatevaletalert")) {
						if (action.contains("true")) {
							publishMonitoringState(PubSubId.Monitorings.VALET_ALERT, true);
						} else {
							publishMonitoringState(PubSubId.Monitorings.VALET_ALERT, false);
						}
					} else if (action.contains("loadjobs")) {
						ViwiServiceBackendJobsData.getInstance().restoreJobDataFromPreferences(mContext);
					} else if (action.contains("savejobs")) {
						ViwiServiceBackendJobsData.getInstance().saveJobDataToPrefernces(mContext);
					} else if (action.contains("clearjob")) {
						// Example: "clearjob#abc" gives the UUID "abc"; without "#" nothing is
						// removed.
						int pos = action.indexOf("#");
						if (pos >= 0) {
							String uuid = action.substring(pos + 1, action.length());
							ViwiServiceBackendJobsData.getInstance().removeJobAndSendOnChangeNotification(uuid);
						}
					}
				}
			}
		}
		
		/**
		 * Wraps the flag in a Bool and publishes it on VEHICLE_CHANNEL.
		 */
		private void publishMonitoringState(PubSubId pubSubId, boolean active) {
			Bool msg = new Bool();
			msg.setValue(active);
			mMessenger.publish(Channel.VEHICLE_CHANNEL, pubSubId, msg);
		}

	}

	/**
	 * For each configured service, creates its class by reflection from "coreservices.viwi." plus
	 * the configured class name, reads its ServiceObject and resources, and registers them. The
	 * first failure logs and returns, so services earlier in the list stay registered and later
	 * ones are skipped.
	 */
	private void prepareAndRegisterViwiServices() {
		if (null != mViwiSystemConfiguration) {
			List<ViwiServiceConfiguration> viwiServices = mViwiSystemConfiguration.getViwiServices();
			if (null != viwiServices && !viwiServices.isEmpty()) {
				for (ViwiServiceConfiguration viwiServiceConfiguration : viwiServices) {
					String viwiServiceName = viwiServiceConfiguration.getService();

					if (null != viwiServiceName && !viwiServiceName.isEmpty()) {
						String viwiServiceClassName = mViwiSystemConfiguration.getSerivceClass(viwiServiceName);
						if (null != viwiServiceClassName && !viwiServiceClassName.isEmpty()) {
							try {
								Class viwiServiceClass = Class.forName("coreservices.viwi." + viwiServiceClassName);
								ViwiUrlData viwiServiceObject = (ViwiUrlData) viwiServiceClass.newInstance();
								ServiceObject registerServiceObject = viwiServiceObject.getServiceObject();
								if (registerServiceObject != null) {
									List<String> resourceList = viwiServiceObject.getResourceList();
									registerViwiService(viwiServiceName, resourceList, registerServiceObject,
											viwiServiceClass);
								} else {
									Log.e(LOG_TAG,
											" VIWI Registration Failed: ServiceObject = null for  VIWI Service  " +
													viwiServiceName);
									return;
								}
							} catch (ClassNotFoundException | SecurityException | IllegalArgumentException | IllegalAccessException | InstantiationException ex) {
								Log.e(LOG_TAG,
										" VIWI Registration Failed: Error in creating Service object while registering viwi service: " +
												viwiServiceName, ex);
								return;
							}
						} else {
							Log.e(LOG_TAG,
									" VIWI Registration Failed: Error in VIWI Service configuration. VIWI Service class corresponding to the VIWI Service " +
											viwiServiceName + " is missing");
							return;
						}
					} else {
						Log.e(LOG_TAG, "VIWI Registration Failed: serviceName was not set");
						return;
					}
				}
			} else {
				Log.d(LOG_TAG, " No VIWI Services to be registered on this ECU");
			}
		} else {
			Log.e(LOG_TAG,
					" VIWI Registration Failed: VIWI System configuration not known. VIWI Services cannot be configured");
		}
	}

	/**
	 * Example: service "media" with resource "renderers" maps "/media/renderers/",
	 * "/media/renderers", "/media/" and "/media" to the class, so doRequest finds a path with or
	 * without a trailing slash.
	 */
	private boolean registerViwiService(String serviceName, List<String> resourceNameList,
			ServiceObject registerMessageObject,
			Class<? extends ViwiUrlData> viwiServiceClass) {
		if (null != serviceName && !serviceName.isEmpty()) {

			// MOD4 mode only collects the object and attaches a logging listener; the actual add
			// happens later in registerServices. MOD3 hands it to ViwiServiceRegister straight
			// away.
			if (mIsUseMod4Registry) {
				mServiceObjectsToRegister.add(registerMessageObject);
				ViwiServiceRegistryListener listener = new ViwiServiceRegistryListener() {
					@Override
					public void onViwiServiceChanged(ViwiServiceRegistryService.ServiceUrl url) {
						Log.d(LOG_TAG, "Service: " + registerMessageObject + " notified with url: " + url);
					}
				};
				ViwiServiceRegistryService.getInstance().addListener(registerMessageObject, listener);

			} else {
				ViwiServiceRegister.getInstance().addService(serviceName, registerMessageObject);
			}
			if (null != resourceNameList && resourceNameList.size() > 0) {
				for (String resource : resourceNameList) {
					mViwiServiceMap.put("/" + serviceName + "/" + resource + "/", viwiServiceClass);
					mViwiServiceMap.put("/" + serviceName + "/" + resource, viwiServiceClass);
				}
			}
			mViwiServiceMap.put("/" + serviceName + "/", viwiServiceClass);
			mViwiServiceMap.put("/" + serviceName, viwiServiceClass);
		} else {
			Log.d(LOG_TAG, "RegisterViwiService Fail: serviceName was not set");
			return false;
		}
		return true;
	}

	/**
	 * Removes registrations from whichever registry the mode uses and empties the path map, so
	 * doRequest can no longer route to any service.
	 */
	private void removeAndDeregisterViwiServices() {
		if (mIsUseMod4Registry) {
			ViwiServiceRegistryService.getInstance().removeServices();
			mServiceObjectsToRegister.clear();
		} else {
			ViwiServiceRegister.getInstance().removeServices();
		}
		mViwiServiceMap.clear();

	}
	
	/**
	 * True when the configured server services include the BackendJobs service id; false without a
	 * configuration.
	 */
	private boolean isBackendJobsServiceConfigured() {
		return null != mViwiSystemConfiguration && mViwiSystemConfiguration.getViwiServerServicesMap()
				.containsKey(BackendJobs.getInstance().getServiceId());								
	}

	/**
	 * Sends every collected service object to the MOD4 registry; it is called on server start and
	 * again after the registry reports a change.
	 */
	private void registerServices() {
		Log.d(LOG_TAG, "registerServices");
		for (ServiceObject serviceObject : mServiceObjectsToRegister) {
			Log.d(LOG_TAG, "registerService: " + serviceObject);
			ViwiServiceRegistryService.getInstance().addService(serviceObject);
		}
	}
}
