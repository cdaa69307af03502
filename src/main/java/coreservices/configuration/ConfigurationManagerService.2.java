package coreservices.configuration;
import coreservices.configuration.type.PrivacyGroupEnum;
import coreservices.diagnostics.ConnectionSteps;
import coreservices.models.OnlineServiceListModel;
import coreservices.net.DataConnectionState;
import coreservices.pubsub.Channel;
import coreservices.pubsub.MessageObservable;
import coreservices.pubsub.MessageObserver;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.PublicationReport;
import coreservices.pubsub.SystemPubSubId;
import coreservices.util.BackendUtil;
import coreservices.util.TypeConvertUtils;
import domain.backend.mbb.v1.models.IValidatableObject;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBaseGetRequest;
import domain.javasystem.v1.models.CaimanTruststoreTimestampRespds;
import domain.javasystem.v1.models.RccTime;
import domain.javasystem.v1.models.VkmsDataJ;
import domain.javasystem.v1.models.VkmsGetVkmsVinJrespds;
import domain.vehicle.v1.models.ActuatorTestRequest;
import domain.vehicle.v1.models.ConfirmLicenseExpiryWarningStatus;
import domain.vehicle.v1.models.StatefulBool;
import domain.vehicle.v1.models.UInt16;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mitetec.app.Service;
import mitetec.content.SharedPreferences;
import mitetec.os.Bundle;
import mitetec.os.Environment;
import mitetec.os.Handler;
import mitetec.os.IBinder;
import mitetec.util.Log;
import mitetec.util.SubscriptionHandler;

import org.eclipse.jetty.util.ajax.JSON;

import pubsub.MessageListener;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

public class ConfigurationManagerService extends Service {
    
    private Configuration mConfiguration = null;
    
    // Maps OnlineServiceId to subscriptions.
    private Map<OnlineServiceId, Subscription> mSubscriptions = new ConcurrentHashMap<OnlineServiceId, Subscription>();
    
    private final Object mSubscriptionListenerLock = new Object();
    
    // Maps OnlineServiceId to subscription listeners.
    private SubscriptionHandler<OnlineServiceId, ISubscriptionListener> mSubscriptionListeners = new SubscriptionHandler<OnlineServiceId, ISubscriptionListener>();
    
    private SubscriptionHandler<String, IConfigurationListener> mConfigurationListeners = new SubscriptionHandler<String, IConfigurationListener>();

    private SystemConfigData.BackendType mBackendType = SystemConfigData.BackendType.UNKNOWN;
    
    private SharedPreferences mPreferences;
  
    private short mRoutineResultStatus = (short) 0;
    
    private short mEcallNetworkRegistrationStatus = (short) 0;
    private MessageBroker mMsgBroker;
    
    private Messenger mMessenger;
    
    private HostNameConfiguration mHostNameConfiguration;
    
    private short mCurrentValModemMode = (short) -1;
    
    private final Handler mHandler = new Handler();
    
    private int mCurrentUserVehicleId;
    
    private Map <String, Boolean>mLocalSettingEnabledByUser = new HashMap<String, Boolean>();
   
    private final String mDeviceDiagAddress;
    
    // List to keep track of ConfirmLicenseExpiryWarning requests
    private final List<ConfirmLicenseExpiryObserver> mLicenseExpiryObserverList = Collections.synchronizedList(new ArrayList<ConfirmLicenseExpiryObserver>());
    
    // List to keep track of failed requests which will be sent again after the next clamp 15 cycle
    private final List<ConfirmLicenseExpiryObserver> mPendingConfirmExpiryRequests = Collections.synchronizedList( new ArrayList<ConfirmLicenseExpiryObserver>());
    
    private final Object mLicenseExpiryConfirmationLock = new Object();
    
    /** 
     * Observer which keeps track of the  status of license expiry request and makes repeat attempt if there is some error.
     */
    private class ConfirmLicenseExpiryObserver extends MessageObserver 
    {
        private final SynchronousRequest mRequest;
        private final Bundle mMetadata;
        private final boolean mFromVal;
        
        public ConfirmLicenseExpiryObserver(SynchronousRequest request, Bundle metaData, boolean fromVal) 
        {
            mRequest = request;
            mMetadata = metaData;
            mFromVal = fromVal;
        }
        
        @Override
        public void onSuccess(int id, PublicationReport report) 
        {
            synchronized (mLicenseExpiryConfirmationLock) 
            {
                mLicenseExpiryObserverList.remove(this);
                // If it is last request for the current clamp 15 cycle, and it was from VAL, and there are no pending requests, then confirm to VAL.
                if(mLicenseExpiryObserverList.isEmpty() && mPendingConfirmExpiryRequests.isEmpty() && mFromVal)
                {
                    ConfirmLicenseExpiryWarningStatus valReport = new ConfirmLicenseExpiryWarningStatus((short)3,(short)0);
                    
                    mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.CoreServiceManagemenet.CONFIRM_LICENSE_EXPIRY_WARNING_STATUS, valReport);
                }
            }
        }

        @Override
        public void onError(int id, PublicationReport report)
        {
            // The failed request is kept and sent again after the next clamp15 cycle.
            synchronized (mLicenseExpiryConfirmationLock)
            {
                mPendingConfirmExpiryRequests.add(this);
                mLicenseExpiryObserverList.remove(this);
                Log.e("ConfigurationManagerService", "Sending license confirmation request with request id " + id + " failed. Sending again after next clamp15 cycle.");
            }
        }
        
        public void sendRequestAgain()
        {
            sendConfirmLicenseExpiryRequest(mRequest, mMetadata, new MessageObservable(this));
        }
    }

    private TestOnlineConnectionTimeout mTestOnlineConnectionTimeout = null;

    private boolean mIsActuatorTestOnlineConnectionActivated = false;
    private static final int CONNECTION_ACTUATOR_TEST_PASS = 300;
    private static final int CONNECTION_ACTUATOR_TEST_FAILED = 301;

    // Time to wait for the response of the online connection test
    private static final long TEST_ONLINE_CONNECTION_REPONSE_TIMEOUT = 50000;
    
    private MessageListener<Object> mPubsubMessageListener = new MessageListener<Object>() {
        @Override
        public void onMessage(PubSubTopic topic, Object message, Bundle metadata) {

            if (SystemPubSubTopic.ThirdPartyTruststore.CAIMAN_TRUSTSTORE_TIMESTAMP_RESP.equals(topic)) {
                String tsTimestamp = null;

                if (message instanceof CaimanTruststoreTimestampRespds) {
                    RccTime rccTime = ((CaimanTruststoreTimestampRespds) message).getData();

                    if (null != rccTime) {
                        switch (rccTime.getRccStatus()) {

                        case 0:
                            tsTimestamp = rccTime.getRccTime();

                            if ((null == tsTimestamp) || tsTimestamp.isEmpty()) {
                                tsTimestamp = "1970-01-01T00:00:00Z";
                            } else {
                                SharedPreferences preDeliveryPref = getSharedPreferences("PreDeliveryInspection", 0);
                                
                                if (!preDeliveryPref.contains("tptruststore_v1")) {
                                    SharedPreferences.Editor editor = preDeliveryPref.edit();
                                    editor.putBoolean("tptruststore_v1", true);
                                    editor.commit();
                                }
                            }
                            break;

                        case 4:
                            // Request the timestamp again later
                            mHandler.postDelayed(()-> mMsgBroker.publish(SystemPubSubTopic.ThirdPartyTruststore.CAIMAN_TRUSTSTORE_TIMESTAMP_REQ, null), 10000);
                            break;

                        default:
                            tsTimestamp = "1970-01-01T00:00:00Z";
                            break;
                        }
                    }
                }
                if ((null != tsTimestamp) && updateVersionNumberTypeValue(tsTimestamp)) {
                    putInstalledBaseToBackend();
                }
            } else if (SystemPubSubTopic.CoreServiceManagemenet.SERVICE_LIST_NOTIFY.equals(topic)) {
                getServiceListFromBackend();
                
            } else if (SystemPubSubTopic.Vkms.VKMS_GET_VKMS_VIN_RESP.equals(topic)
                    && message instanceof VkmsGetVkmsVinJrespds) {
                final VkmsDataJ respData = ((VkmsGetVkmsVinJrespds) message).getVkmsVinResp();
                final String vkmsVIN = null != respData? TypeConvertUtils.convertASCIIBytesToUTF8String(respData.getData()): null;

                Log.d("ConfigurationManagerService", "VKMS Vin Received: " + vkmsVIN);
                if ((null != vkmsVIN) &&  isVinValid(vkmsVIN)) {
                    mConfiguration.getVehicle().setVkmsVIN(vkmsVIN);
                } else {
                    Log.e("ConfigurationManagerService", "Invalid VKMS VIN received");
                }
            }
        }
    };
    
    private void handleTestOnlineConnection(ActuatorTestRequest actuatorTestRequest) {
        
        Log.d("ConfigurationManagerService", "ActuatorTest->OnlineConnection-> request type: " + actuatorTestRequest.getType());
        
        final StatefulBool lastClamp15State = (StatefulBool) mMessenger.get(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.CLAMP_15);
        if (!(null != lastClamp15State && lastClamp15State.getValue() && (lastClamp15State.getState() == 0))) {
            Log.d("ConfigurationManagerService", "\"ActuatorTest: Cl15 != On: doing nothing\"");
            notifyTestOnlineConnection(CONNECTION_ACTUATOR_TEST_FAILED);
        } else {
            if (actuatorTestRequest.getType() == 1) {
                Log.d("ConfigurationManagerService", "At handleTestOnlineConnection -> test stopp received...");
                notifyTestOnlineConnection(CONNECTION_ACTUATOR_TEST_PASS);
            } else if (mCurrentValModemMode != (short) 2) {
                Log.d("ConfigurationManagerService", "At handleTestOnlineConnection -> privacy mode is not set to ONLINE");
                notifyTestOnlineConnection(CONNECTION_ACTUATOR_TEST_FAILED);
            } else if (actuatorTestRequest.getType() == 0) {
                if (!mIsActuatorTestOnlineConnectionActivated) {
                    if (DataConnectionState.getInstance().isConnectedToBackend()) {
                        Log.d("ConfigurationManagerService", "ActuatorTest: The test is terminated during an already established connection.");
                        notifyTestOnlineConnection(CONNECTION_ACTUATOR_TEST_PASS);
                    } else {
                        Log.d("ConfigurationManagerService", "ActuatorTest: start actuator test.");
                        mIsActuatorTestOnlineConnectionActivated = true;
                        
                        if (null != mTestOnlineConnectionTimeout) {
                            mHandler.removeCallbacks(mTestOnlineConnectionTimeout);
                        }
                        
                        mTestOnlineConnectionTimeout = new TestOnlineConnectionTimeout();
                        mHandler.postDelayed(mTestOnlineConnectionTimeout, TEST_ONLINE_CONNECTION_REPONSE_TIMEOUT);
                        
                        sendInstalledBaseGetRequestForOnlineConnectionTest();
                    }
                } else {
                    Log.d("ConfigurationManagerService", "ActuatorTest: Test is in progress. Please wait.");
                    notifyTestOnlineConnection(CONNECTION_ACTUATOR_TEST_FAILED);
                }
            }
        }
    }
    
    private void sendInstalledBaseGetRequestForOnlineConnectionTest() {
        Log.d("ConfigurationManagerService", "At sendInstalledBaseGetRequestForTest...");
        
        try {
            if (mBackendType == SystemConfigData.BackendType.ATC) {
                Log.d("ConfigurationManagerService", "At sendInstalledBaseGetRequestForTest - wrong BackendType: ATC");
                notifyTestOnlineConnection(CONNECTION_ACTUATOR_TEST_FAILED);
            } else {
                if (null != mPreferences) {
                    final String eTag = mPreferences.getString("eTag", null);
                    final Bundle meta = new Bundle();
                    
                    if (eTag != null) {
                        final Map<String, String> header =  new HashMap<String, String>();
                        header.put("If-None-Match", eTag);
                        meta.putObject("#Meta#RequestHeaders", header);
                    }
                    meta.putString("checksum", calcCombinedInstalledBaseChecksum());
                    meta.putString("#Meta#ResponsePubSubId", SystemPubSubId.CoreServiceManagemenet.SERVICE_LIST_CONNECTION_TEST_RESP.toString());
        
                    final MessageObservable getReqObserver = new MessageObservable(mGetServiceListTestOnlineConnectionObserver);
                    mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.CoreServiceManagemenet.INSTALLED_BASE_GET_REQUEST, new InstalledBaseGetRequest(), meta, getReqObserver);
                }
            }
        } catch (IOException e) {
            Log.e("ConfigurationManagerService", "Error sending InstalledBaseGetRequest", e);
            notifyTestOnlineConnection(CONNECTION_ACTUATOR_TEST_FAILED);
        }
    }
    
    private void notifyTestOnlineConnection(int testResult) {
        if (null != mTestOnlineConnectionTimeout) {
            mHandler.removeCallbacks(mTestOnlineConnectionTimeout);
            mTestOnlineConnectionTimeout = null;
        }
        
        if (mIsActuatorTestOnlineConnectionActivated) {
            mMessenger.publish(
                    Channel.DIAGNOSTICS_CHANNEL,
                    PubSubId.Diagnostics.ACTUATOR_TEST_RESULT,
                    new UInt16(testResult));
            mIsActuatorTestOnlineConnectionActivated = false;
        }
    }
    
    private class TestOnlineConnectionTimeout implements Runnable {
        
        @Override
        public void run() {
            Log.d("ConfigurationManagerService", "At TestOnlineConnectionTimeout -> run() -> connection timeout");
            notifyTestOnlineConnection(CONNECTION_ACTUATOR_TEST_FAILED);
        }
    }
    
    private final MessageObserver mGetServiceListTestOnlineConnectionObserver = new MessageObserver() {
        
        @Override
        public void onError(int id, PublicationReport report) {
            
            Log.d("ConfigurationManagerService", "At mGetServiceListTestObserver -> onError -> HttpCode: "
                    + (report.hasErrorCode() ? report.getErrorCode() : "null") + " Error: "
                    + report.getDescription());
            notifyTestOnlineConnection(CONNECTION_ACTUATOR_TEST_FAILED);
        }
        
        @Override
        public void onSuccess(int id, PublicationReport report) {
            
            Log.d("ConfigurationManagerService", "At mGetServiceListTestObserver -> onSuccess. Report: " + report.getDescription());
            notifyTestOnlineConnection(CONNECTION_ACTUATOR_TEST_PASS);
        }
    };
    
    private void readLocalSettingEnabledByUser() {
        
        final String userServiceEnabled = mPreferences.getString("LocalSettingsEnabledByUser-" + mCurrentUserVehicleId, null);
                
        if (userServiceEnabled != null && !userServiceEnabled.isEmpty()) {
            mLocalSettingEnabledByUser = (Map) JSON.parse(userServiceEnabled);
        } else {
            mLocalSettingEnabledByUser = null;
        }

        if (mLocalSettingEnabledByUser == null) {
            mLocalSettingEnabledByUser = new HashMap<String, Boolean>();
        }
        
        if (Log.isDebug()) {
            Log.d("ConfigurationManagerService", "readLocalSettingEnabledByUser() readLocalSettingEnabledByUser: " + mLocalSettingEnabledByUser);
        }
    }
    
    private IBinder mBinder;

    private IConfigurationManagerIntern mImpl = new IConfigurationManagerIntern() {
        
        private final String EXI_SCHEMA_DIR = Environment.getConfigDirectory() + File.separator + "schemas" + File.separator + "exi" + File.separator;
        
        @Override
        public Vehicle getVehicle() {
            return mConfiguration.getVehicle();
        }

        @Override
        public void addSubscriptionListener(OnlineServiceId onlineService, ISubscriptionListener listener) {
            synchronized (mSubscriptionListenerLock) {
                mSubscriptionListeners.addListener(onlineService, listener);
            }
        }

        @Override
        public void removeSubscriptionListener(OnlineServiceId onlineService, ISubscriptionListener listener) {
            synchronized (mSubscriptionListenerLock) {
                mSubscriptionListeners.removeListener(listener);
            }
        }

        @Override
        public Subscription getSubscription(OnlineServiceId onlineService) {

            Subscription subscription = mSubscriptions.get(onlineService);

            if (subscription == null) {
                subscription = new SubscriptionImpl(onlineService, this);
            } else {
                subscription = (Subscription) ((SubscriptionImpl) subscription).clone();
            }
            return subscription;
        }

        @Override
        public boolean getPrivacyGroupSetting(PrivacyGroup privacyGroup) {
            return true;
        }

        @Override
        public PubSubTopicState getState(PubSubTopic pubSubTopic) {
            return new PubSubTopicStateImpl(true);
        }

        @Override
        public void addStateListener(IPubSubTopicStateListener listener, Set<PubSubTopic> pubSubTopics) {

        }

        @Override
        public void removeStateListener(IPubSubTopicStateListener listener) {

        }

        @Override
        public String getConfiguration(String id) {
            final SharedPreferences vehicleConfiguration = getSharedPreferences("ConfigurationManager", 0);

            switch (id) {
            case "vin":
                return vehicleConfiguration.getString("vin", null);

            case "immobilizerVIN":
                return vehicleConfiguration.getString("immobilizerVIN", null);

            case "ecuSerialNumber":
                return vehicleConfiguration.getString("ecuSerialNumber", null);

            case "ecuPartNumber":
                return vehicleConfiguration.getString("ecuPartNumber", null);

            case "ecuSoftwareVersion":
                return vehicleConfiguration.getString("ecuSoftwareVersion", null);

            case "ecuHardwareVersion":
                return vehicleConfiguration.getString("ecuHardwareVersion", null);
            
            case "ecuSoftwareName":
                return vehicleConfiguration.getString("ecuSoftwareName", null);

            default:
                return null;
            }
        }

        @Override
        public void addConfigurationListener(IConfigurationListener listener) {
            mConfigurationListeners.addListener("ConfigurationListener", listener);
        }

        @Override
        public void removeConfigurationListener(IConfigurationListener listener) {
            mConfigurationListeners.removeListener(listener);
        }

        @Override
        public void writeHostNametoWhiteList(String url, String id) {
            mHostNameConfiguration.addHostName(url, id);
        }

        @Override
        public void sendHostNameToCaiman(String url) {
            ConfigurationManagerService.this.sendHostNameToCaiman(url);
        }

        @Override
        public void removeHostNameFromWhiteList(String id) {
            mHostNameConfiguration.deleteHostName(id);
        }

        @Override
        public void getServiceListFromBackend() {
            ConfigurationManagerService.this.getServiceListFromBackend();
        }

        @Override
        public void putInstalledBaseToBackend() {
            ConfigurationManagerService.this.putInstalledBaseToBackend();
        }

        @Override
        public void notifyCapabilitiesChanged() {
            ConfigurationManagerService.this.notifyCapabilitiesChanged();
        }

        @Override
        public Map<String, OnlineServiceListModel> getActiveServiceList() {
            return ConfigurationManagerService.this.getActiveServiceList();
        }

        @Override
        public boolean serializeModel(Object osamModel, FileWriter output, String rootTag) {

            if (osamModel instanceof IValidatableObject) {
                final String xmlString =
                        BackendUtil.serializeXmlData((IValidatableObject) osamModel, "serializeModel", false);

                try {
                    output.write(xmlString);
                    output.close();
                    return true;
                } catch (final IOException ex) {
                    Log.e("ConfigurationManagerService", "Could not write Osam Model into file writer.", ex);
                    return false;
                }
            } else {
                Log.e("ConfigurationManagerService", "Could not serialize, not an Osam object.");
                return false;
            }
        }

        @Override
        public Object parseModel(Reader input, Class modelClass, String rootTag) {
            
            final StringBuilder response = new StringBuilder();
            
            try {
                final char[] buff = new char[1024];
                int read = 0;
                while ((read = input.read(buff)) != -1) {
                    response.append(buff, 0, read);
                }
            } catch (final IOException ex) {
                Log.e("ConfigurationManagerService", "Could not read input from Reader.", ex);
            }
            final Object model = BackendUtil.parseXmlData(response.toString(), "parseModel", false);

            if (null != model && modelClass.isAssignableFrom(model.getClass())) {
                return model;
            } else {
                return null;
            }
        }

        @Override
        public void saveConnectionSteps(ConnectionSteps updatedStep, int status, boolean isSuccess) {
            ConfigurationManagerService.this.saveConnectionSteps(updatedStep, status, isSuccess);
        }

        @Override
        public boolean setEnabledPrivacyGroups(EnumSet<PrivacyGroupEnum> privacyGroupSettings) {
            return ConfigurationManagerService.this.setEnabledPrivacyGroups(privacyGroupSettings, "IF");
        }

        @Override
        public boolean setServiceState(String serviceId, String diagAddr, boolean state) {
            return ConfigurationManagerService.this.setServiceState(serviceId, diagAddr, state);
        }

        @Override
        public EnumSet<PrivacyGroupEnum> getEnabledPrivacyGroups() {
            return ConfigurationManagerService.this.getEnabledPrivacyGroups().clone();
        }
        
        @Override public void confirmLicenseExpiryWarning(String serviceId, String licenseId) {
            handleConfirmLicenseExpiryWarningVIWI(serviceId,licenseId);
        }

        @Override
        public String getPubSubIdForOperationId(String diagnosisAddress, String serviceId, String operationId) {
            return ConfigurationManagerService.this.getPubSubIdForOperationId(diagnosisAddress, serviceId, operationId);
        }
    };
    
    public ConfigurationManagerService() {
        
        mDeviceDiagAddress = SystemConfigData.getInstance().getDeviceDiagnosticAddress();
        mBinder = new ConfigurationManagerProxy(mImpl).asBinder();
    }

}
