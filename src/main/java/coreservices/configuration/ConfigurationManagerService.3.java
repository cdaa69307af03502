package coreservices.configuration;

import coreservices.CoreServices;
import coreservices.diagnostics.ConnectionSteps;
import coreservices.diagnostics.IDiagnosticManager;
import coreservices.io.ISecureFileStorage;
import coreservices.models.OnlineServiceListModel;
import coreservices.models.OnlineServiceModel;
import coreservices.provisioning.IProvisioningManager;
import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.IMessageListener;
import coreservices.pubsub.IServiceMangagerObserver;
import coreservices.pubsub.MessageObserver;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.PublicationReport;
import coreservices.pubsub.SystemPubSubId;
import coreservices.users.IUserListManager;
import coreservices.users.UserData;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.HttpOperationType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.ServiceListType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.ServiceType;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mitetec.app.Service;
import mitetec.content.Intent;
import mitetec.content.SharedPreferences;
import mitetec.os.Bundle;
import mitetec.os.IBinder;
import mitetec.os.Looper;
import mitetec.os.ServiceManager;
import mitetec.util.Base64;
import mitetec.util.Log;

import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

/**
 * Service to provide access to configuration data and the service list
 * provided by the backend.
 *
 */
public class ConfigurationManagerService extends Service {
	public static final List<PubSubId> sVehicleInfoMessages = new ArrayList<PubSubId>();
	private IBinder mBinder;
	private enum PrivacyChangeEventEnum {
		ON_INIT_EVENT,
		ON_USER_CHANGE_EVENT,
		ON_KL_S_DEACTIVATION_EVENT
	};

	private coreservices.pubsub.MessageListener mMessageListener;
	private SharedPreferences mProvPreferences;
	private SharedPreferences mPreferences;
	private PreDeliveryInspection mPreDeliveryInspection = null;
	private MessageBroker mMsgBroker;
	private Messenger mMessenger;
	private HostNameConfiguration mHostNameConfiguration;
	private IProvisioningManager mProvisioningManager;
	private IUserListManager mUserListManager;
	private boolean mUseImmobilizer = true;
	private List<String> mCloudPusherServiceConfig;
	private SystemConfigData.BackendType mBackendType = SystemConfigData.BackendType.UNKNOWN;

	private UserData mAnonymousUser = null;
	private int mCurrentUserVehicleId;
	private String mCurrentUserMbbId;

        private IDiagnosticManager mDiagnosticManager;
        private ISecureFileStorage mSecureFileStorage;

	private Configuration mConfiguration = null;

	private boolean mIsLocalServiceStateRequestInProgress = false;
	private boolean mIsLocalServiceStateRequestPending = false;
	private final MessageObserver mLocalServiceStateRequestObserver = new MessageObserver() {

		@Override
		public void onError(final int id, final PublicationReport exception) {
			mIsLocalServiceStateRequestInProgress = false;
			Log.e("ConfigurationManagerService", "Sending local service state request has failed.");
		}

		@Override
		public void onSuccess(final int id, final PublicationReport report) {
			Log.d("ConfigurationManagerService", "Sending local service state request was successful.");
			mIsLocalServiceStateRequestInProgress = false;
			if (mIsLocalServiceStateRequestPending) {
				mIsLocalServiceStateRequestPending = false;
				sendServiceStateToBackend();
			}
		}
	};

	private final MessageObserver mPutRequestStateRequestObserver = new MessageObserver() {
		@Override
		public void onError(final int id,
				final PublicationReport exception) {

			if(exception.hasErrorCode()) {
                saveConnectionSteps(ConnectionSteps.Installed_Base, exception.getErrorCode(), false);
				Log.e("ConfigurationManagerService", "Received Error Code when published PUT request. Status Code "+ exception.getErrorCode());
			}
		}

		@Override
		public void onSuccess(final int id,
				final PublicationReport report) {
			notifyBackendServiceConnectionState((short) 2);
            saveConnectionSteps(ConnectionSteps.Installed_Base, 200, true);
			Log.d("ConfigurationManagerService", "Successful Put Request.");
		}
	};

	private final MessageObserver mGetRequestStateRequestObserver = new MessageObserver() {
		@Override
		public void onError(final int id,
							final PublicationReport exception) {

			if(exception.hasErrorCode())
				Log.e("ConfigurationManagerService", "Received Error Code when published GET request. Status Code "+ exception.getErrorCode());

			if(exception.hasErrorCode() && (exception.getErrorCode()==404 || exception.getErrorCode()==410 || (exception.getErrorCode()/100)==3)) {
				// Service list not available: send the installed base instead
                saveConnectionSteps(ConnectionSteps.Download_Service_List, 404, false);
				Log.d("ConfigurationManagerService", "Proceeding with PUT new Installed Base Request ");
				putInstalledBaseToBackend();
			}
		}

		@Override
		public void onSuccess(final int id,
							  final PublicationReport report) {
			notifyBackendServiceConnectionState((short) 2);
            saveConnectionSteps(ConnectionSteps.Download_Service_List, 200, true);
			Log.d("ConfigurationManagerService", "Successful Get Request for fetching Service List. ");
		}
	};

	static {
		sVehicleInfoMessages.add(PubSubId.Vehicle.VIN);
		sVehicleInfoMessages.add(PubSubId.Vehicle.IMMOBILIZER_VIN);
		sVehicleInfoMessages.add(PubSubId.Vehicle.ECU_SERIAL_NUMBER);
		sVehicleInfoMessages.add(PubSubId.Vehicle.ECU_SOFTWARE_VERSION);
		sVehicleInfoMessages.add(PubSubId.Vehicle.ECU_HARDWARE_VERSION);
		sVehicleInfoMessages.add(PubSubId.Vehicle.ECU_SOFTWARE_NAME);
		sVehicleInfoMessages.add(PubSubId.Vehicle.ECU_PART_NUMBER);
		sVehicleInfoMessages.add(PubSubId.Vehicle.CLAMP_15);
		sVehicleInfoMessages.add(PubSubId.Vehicle.CLAMP_S);
	}

    public  void saveConnectionSteps(ConnectionSteps updatedStep, int status, boolean isSuccess) {
        if(null != mDiagnosticManager) {
            Log.d("ConfigurationManagerService" , (isSuccess ? "SUCCESS :" : "FAILURE : ") + "Connection Step "+updatedStep.name() + " with status "+status);
            if(isSuccess) {
                mDiagnosticManager.writeStepSuccess(updatedStep, status);
            } else {
                mDiagnosticManager.writeStepFailure(updatedStep,status);
            }
        }
    }

    private String computeServiceListChecksum(String jsonString) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(jsonString.getBytes("UTF-8"));
			String checksumString = new String(Base64.encode(hash, 4));
			return checksumString;
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			Log.d("ConfigurationManagerService", "computeServiceListChecksum() Exception: " + e.getMessage() +
					"\n" + e.getStackTrace());
			throw new RuntimeException(e);
		}
	}


	/**
	 * Save the service list received from the backend.
	 *
	 * @param mbbUserId
	 *            Mobile Back End User ID.
	 */
	public void saveServiceList(final ServiceListType service_resp, String mbbUserId, String diagnosisAddress) {
		if (null == service_resp) {
			return;
		}
		if (mbbUserId == null) {
			mbbUserId = mAnonymousUser != null ? mAnonymousUser.getMBBId() : null;
		}
		OnlineServiceListModel newOnlineServiceList = new OnlineServiceListModel();
		List<OnlineServiceModel> onlineServices = new ArrayList<OnlineServiceModel>();
		OnlineServiceModel onlineServiceModel;
		final List<ServiceType> services = service_resp.getService();
		for (ServiceType service : services) {
			//keep track of registration URL and pairing URL provided by the backend
			if ("vehicles_v1_cai".equals(service.getServiceId()) || "vehicles_v2".equals(service.getServiceId())){
				if (service.hasHttpOperation()) {
					SharedPreferences.Editor editor = mProvPreferences.edit();
					List<HttpOperationType> httpOperations = service.getHttpOperation();
					for (HttpOperationType httopOperType : httpOperations) {
						// save the value in Provisioning Preferences
						editor.putString("registrationUrl", httopOperType.getUrl());

						Log.d("ConfigurationManagerService", "Writing register and Pairing Url from initial Service List " + httopOperType.getUrl());
						editor.commit();
					}
				}
			}
			onlineServiceModel = new OnlineServiceModel(service.getServiceId());
			onlineServiceModel.setFromMbbServiceType(service, (short)services.indexOf(service));
			onlineServices.add(onlineServiceModel);
		}
		newOnlineServiceList.addAll(onlineServices);
		setPreviousCombinedServiceList();
		mActiveCompleteServiceListMap.clear();
		mActiveCompleteServiceListMap.put(diagnosisAddress, newOnlineServiceList);

		setNewOnlineServiceList(newOnlineServiceList, false, mbbUserId, diagnosisAddress);
		setPreviousCombinedServiceList();
		saveServiceListsToFile(mbbUserId);
	}

	/*******************************************************
	 * Lifecycle methods
	 *******************************************************/
	@Override
	public void onCreate() {
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Calendar cal = Calendar.getInstance();
		System.out.println("OCU system time: " + dateFormat.format(cal.getTime()));
		mMsgBroker = new MessageBroker();
		mMessenger = CoreServices.getMessenger(this);
		mProvPreferences = getSharedPreferences("Provisioner", 0);
		mPreferences = getSharedPreferences("ConfigurationManager", 0);
		mMessageListener = new coreservices.pubsub.MessageListener() {
			@Override
			public void onMessage(final Channel channel, final PubSubId id,
					final Object message, final Bundle metaData) {
				ConfigurationManagerService.this.handleMessage(channel, id, message, metaData);
			}
		};

		String[] usrLst={"userListService"};
		IServiceMangagerObserver observerUser = (IServiceMangagerObserver) ServiceManager.getSystemServiceInterfaceEx("serviceManagerObserver");
		observerUser.addServicesReadyObserver(Arrays.asList(usrLst), new IMessageListener() {
			@Override
			public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
				if (SystemPubSubId.ModSystemState.SERVICES_STARTUP_READY.equals(id)) {
					mUserListManager = (IUserListManager)ServiceManager.getSystemServiceInterfaceEx("userListService");
					mCurrentUserMbbId = mUserListManager.getActiveUser().getMBBId();
					mCurrentUserVehicleId = mUserListManager.getActiveUser().getVehicleId();
					mAnonymousUser = mUserListManager.getAnonymousUser();
					readLocalSettingEnabledByUser();
					applyDiagPrivacySettings(PrivacyChangeEventEnum.ON_INIT_EVENT);
					mUserListManager.addUserListListener(mUserListListener);
				}
			}
		});

		String[] provServices={"provisioningService"};
		IServiceMangagerObserver observer = (IServiceMangagerObserver) ServiceManager.getSystemServiceInterfaceEx("serviceManagerObserver");
		observer.addServicesReadyObserver(Arrays.asList(provServices), new IMessageListener() {
			@Override
			public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
				if (SystemPubSubId.ModSystemState.SERVICES_STARTUP_READY.equals(id)) {
					addProvisioningListenerAndGetPreferences();
				}
			}
		});

		mHostNameConfiguration = new HostNameConfiguration();
		mHostNameConfiguration.clearWhitelist();
		mMessenger.subscribe(Channel.CLOUD_CHANNEL,
				SystemPubSubId.CoreServiceManagemenet.SERVICE_LIST_RESPONSE,
				mMessageListener);
		mMessenger.subscribe(Channel.VEHICLE_CHANNEL,
				SystemPubSubId.ConfigurationManager.SERVICE_LIST, mMessageListener);
		mMessenger.subscribe(Channel.VEHICLE_CHANNEL,
				SystemPubSubId.ConfigurationManager.PRIVACY_GROUP_GET, mMessageListener);
		mMessenger.subscribe(Channel.VEHICLE_CHANNEL,
				SystemPubSubId.ConfigurationManager.PRIVACY_GROUP_SET, mMessageListener);
		mMessenger.subscribe(Channel.VEHICLE_CHANNEL,
				SystemPubSubId.CoreServiceManagemenet.CONFIRM_LICENSE_EXPIRY_WARNING, mMessageListener);
		mMessenger.subscribe(ChannelIntern.CAIMAN_CHANNEL,
				SystemPubSubId.CaiManager.SET_MQTT_FORWARDING_RESP,
				mMessageListener);
		mMessenger.subscribe(Channel.DIAGNOSTICS_CHANNEL,
				SystemPubSubId.Diagnostics.DIAGMGR_JAVA_ROUTINE_REQ, mMessageListener);
		mMessenger.subscribe(Channel.DIAGNOSTICS_CHANNEL,
				PubSubId.Diagnostics.ACTUATOR_TEST_ONLINE_CONNECTION, mMessageListener);

		mMsgBroker.subscribe(SystemPubSubTopic.Vkms.VKMS_GET_VKMS_VIN_RESP, mPubsubMessageListener);
		mMsgBroker.subscribe(SystemPubSubTopic.ThirdPartyTruststore.CAIMAN_TRUSTSTORE_TIMESTAMP_RESP, mPubsubMessageListener);
		mMsgBroker.subscribe(SystemPubSubTopic.CoreServiceManagemenet.SERVICE_LIST_NOTIFY, mPubsubMessageListener);

		IBinder diagnosticBinder = ServiceManager.getSystemService("diagnosticService");
		if(diagnosticBinder !=null){
			mDiagnosticManager = (IDiagnosticManager) diagnosticBinder.queryInterface("coreservices.diagnostics.IDiagnosticManager");
		} else {
			mDiagnosticManager = null;
		}

		mSecureFileStorage = (ISecureFileStorage)ServiceManager.getSystemServiceInterfaceEx("secureFileStorageService");

	}

	@Override
	public int onStartCommand(Intent intent,final int flags,final int startId) {
		boolean error = false;
		try {
			mCloudPusherServiceConfig = intent != null ? intent.getStringListExtra("serviceIdList") : null;
			mUseImmobilizer = SystemConfigData.getInstance().useImmobilizer();
			mBackendType = SystemConfigData.getInstance().getBackendType();

			mConfiguration = new Configuration();
			mConfiguration.setVehicle(new Vehicle());
			readCloudJobConfiguration();
			readCloudMessageConfiguration();

			if (mCloudPusherServiceConfig == null) {
				error = true;
				mitetec.os.Runtime.getRuntime().exit(-1, "Cannot start system services, essential configuration mCloudPusherServiceConfig null");
			}
		} catch (IOException e) {
			error = true;
			mitetec.os.Runtime.getRuntime().exit(-1, "Cannot start system services: " + e.getMessage());
		}

		if (! error) {
			for (PubSubId id : sVehicleInfoMessages) {
				Object message = mMessenger.get(Channel.VEHICLE_CHANNEL, id);
				if (null != message) {
					handleMessage(Channel.VEHICLE_CHANNEL, id, message, null);
				}
				mMessenger.subscribe(Channel.VEHICLE_CHANNEL, id, mMessageListener);
			}
			mMsgBroker.publish(SystemPubSubTopic.ThirdPartyTruststore.CAIMAN_TRUSTSTORE_TIMESTAMP_REQ, null);
			// Debug output to console.
			String vin = mConfiguration.getVehicle().getVIN();
			String ecuSerialNumber = mConfiguration.getVehicle().getEcuSerialNumber();
			String ecuPartNumber = mConfiguration.getVehicle().getEcuPartNumber();
			String ecuHardwareVersion = mConfiguration.getVehicle().getEcuHardwareVersion();
			String ecuSoftwareVersion = mConfiguration.getVehicle().getEcuSoftwareVersion();
			System.out.println("D/VW OCU: VIN=" + vin +
					", serial number=" + ecuSerialNumber +
					", part number=" + (ecuPartNumber != null ? ecuPartNumber.trim() : "null") +
					", hardware=" + (ecuHardwareVersion != null ? ecuHardwareVersion.trim() : "null") +
					", version=" + ecuSoftwareVersion);

			//---- Registering service with Service Manager
			ServiceManager.addService("configurationService", mBinder);
			checkAndNotifyPrivacyData();
			
        		return 0;
		}
		else{
			// error initializing service
			return -1;
		}
	    }

	@Override
	public void onDestroy() {
		mMessenger.unsubscribe(Channel.CLOUD_CHANNEL,
				SystemPubSubId.CoreServiceManagemenet.SERVICE_LIST_RESPONSE,
				mMessageListener);
		mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL,
				SystemPubSubId.ConfigurationManager.SERVICE_LIST, mMessageListener);
		mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL,
				SystemPubSubId.ConfigurationManager.PRIVACY_GROUP_GET, mMessageListener);
		mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL,
				SystemPubSubId.ConfigurationManager.PRIVACY_GROUP_SET, mMessageListener);
		mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL,
				SystemPubSubId.CoreServiceManagemenet.CONFIRM_LICENSE_EXPIRY_WARNING, mMessageListener);
		mMsgBroker.unsubscribe(SystemPubSubTopic.ThirdPartyTruststore.CAIMAN_TRUSTSTORE_TIMESTAMP_RESP, mPubsubMessageListener);
		mMsgBroker.unsubscribe(SystemPubSubTopic.CoreServiceManagemenet.SERVICE_LIST_NOTIFY, mPubsubMessageListener);
		mMessenger.unsubscribe(Channel.DIAGNOSTICS_CHANNEL,
				SystemPubSubId.Diagnostics.DIAGMGR_JAVA_ROUTINE_REQ, mMessageListener);
		mMessenger.unsubscribe(Channel.DIAGNOSTICS_CHANNEL,
				PubSubId.Diagnostics.ACTUATOR_TEST_ONLINE_CONNECTION, mMessageListener);
		mMsgBroker.unsubscribe(SystemPubSubTopic.Vkms.VKMS_GET_VKMS_VIN_RESP, mPubsubMessageListener);
		for (PubSubId id : sVehicleInfoMessages) {
			mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, id, mMessageListener);
		}
		mProvisioningManager.removeListener(mProvisioningListener.getInterface());
		mUserListManager.removeUserListListener(mUserListListener);
		ServiceManager.removeService("configurationService");
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		return true;
	}

	/*******************************************************
	 * Private methods
	 *******************************************************/

	private void addProvisioningListenerAndGetPreferences() {
		mProvisioningManager = (IProvisioningManager) ServiceManager.getSystemServiceInterfaceEx("provisioningService");
		mProvisioningManager.addListener(mProvisioningListener.getInterface());

		mSharedPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener(Looper.myLooper()){
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
				Log.d("ConfigurationManagerService", "SharedPrefsListener detected change in "+key);
				if(key != null){
					if (key.equals("Ecall_network_registration") || key.equals("FlightMode")) {
						checkAndNotifyPrivacyData();
					}
				}
			}
		};
		mPreferences.registerOnSharedPreferenceChangeListener(mSharedPrefsListener);
		Log.d("ConfigurationManagerService", "mPreferences is "+ mPreferences.toString());
		SharedPreferences preDeliveryPref = getSharedPreferences("PreDeliveryInspection", 0);
		if (!preDeliveryPref.getBoolean("PreDeliveryDone", false)) {
			mPreDeliveryInspection = new PreDeliveryInspection();
		}
	}
	private SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefsListener;

	/**
	 * Keeps the active complete online service list, identified by the
	 * diagnosis address.
	 */
	private final Map<String, OnlineServiceListModel> mActiveCompleteServiceListMap = new HashMap<String, OnlineServiceListModel>();
}
