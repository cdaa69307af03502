package coreservices.configuration;
import coreservices.cloud.config.CloudPusherMessageConfig;
import coreservices.cloud.config.CloudPusherMessageConfigItem;
import coreservices.cloud.config.jsonconverter.CloudPusherMessageConfigJsonConverter;
import coreservices.configuration.type.PrivacyGroupEnum;
import coreservices.diagnostics.adaptationConstants.DataCollectorPrivacyMode;
import coreservices.diagnostics.adaptationConstants.PrivacyMode;
import coreservices.models.OnlineServiceListModel;
import coreservices.models.OnlineServiceModel;
import coreservices.pubsub.Channel;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.SystemPubSubId;
import domain.backend.mbb.v1.models.ProtobufHelperV21M0B0;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.AbstractOperationEntryType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.JobEntryType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.OperationEntryType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.PayloadFormatType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.ServiceEntryType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBaseCollectionType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBaseType;
import domain.vehicle.v1.models.UInt8;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import mitetec.app.Service;
import mitetec.content.SharedPreferences;
import mitetec.os.Environment;
import mitetec.os.Handler;
import mitetec.util.Log;
import mitetec.util.logging.Logger;

import org.eclipse.jetty.util.ajax.JSON;

public class ConfigurationManagerService extends Service {

    private SharedPreferences mPreferences;
    private PreDeliveryInspection mPreDeliveryInspection = null;
    private String mCurrentUserMbbId;
    private int mCurrentUserVehicleId;
    private final Map<String, OnlineServiceListModel> mActiveCompleteServiceListMap = new HashMap<>();
    private Messenger mMessenger;

    private short mCurrentValModemMode = -1;
    private InstalledBaseCollectionType mCombinedInstalledBase;

    private CloudPusherMessageConfig mCloudPusherMessageConfig;
    private List<String> mCloudPusherServiceConfig;

    private final Handler mHandler = new Handler();

    // configure privacy settings
    private EnumSet<PrivacyGroupEnum> mEnabledPrivacyGroups = EnumSet.allOf(PrivacyGroupEnum.class);
    private Map<String, Boolean> mLocalSettingEnabledByUser = new HashMap<>();
    private PrivacySettingsRunnable mHandlePrivacySettingsRunnable = null;
    private Runnable mSendModemPrivacyModeRunnable = null;
    private final String mDeviceDiagAddress;

    private void readCloudMessageConfiguration() throws IOException {

        try (FileInputStream fileInputStream = new FileInputStream(SystemConfigData.getInstance().getCloudMessageConfigFile())) {
            DataInputStream dataInputStream = new DataInputStream(fileInputStream);

            CloudPusherMessageConfigJsonConverter jsonConverter = new CloudPusherMessageConfigJsonConverter();
            mCloudPusherMessageConfig = (CloudPusherMessageConfig) jsonConverter.fromJsonString(new BufferedReader(new InputStreamReader(dataInputStream)).lines().collect(Collectors.joining("\n")));
        } catch (FileNotFoundException ex) {
            throw new IOException("Could not read CloudMessageConfig", ex);
        }

        if (mCloudPusherMessageConfig == null || mCloudPusherMessageConfig.getConfigList() == null) {
            throw new IOException("Could not read CloudMessageConfig.json: Content is null");
        }

        // Remove configurations whose service id is not in the cloud pusher service configuration
        Collection<CloudPusherMessageConfigItem> configList = mCloudPusherMessageConfig.getConfigList();
        for (Iterator<CloudPusherMessageConfigItem> iterator = configList.iterator(); iterator.hasNext(); ) {

            CloudPusherMessageConfigItem messageConfigItem = iterator.next();

            if ((messageConfigItem.getServiceId() == null || !messageConfigItem.getServiceId().isEmpty()) && mCloudPusherServiceConfig != null && !mCloudPusherServiceConfig.contains(messageConfigItem.getServiceId())) {
                iterator.remove();
            }

            String payloadFormat = messageConfigItem.getPayloadFormat();
            if (payloadFormat != null && payloadFormat.length() > 0) {
                String schema = messageConfigItem.getPayloadSchema();
                String responseSchema = messageConfigItem.getResponseSchema();
                if (schema != null && schema.length() > 0) {
                    // check if file for schema exists
                    if (payloadFormat.equalsIgnoreCase(PayloadFormatType.EXI.toString())) {
                        File file = new File(Environment.getConfigDirectory() + File.separator + "schemas" + File.separator + "exi", schema + ".cxs");
                        if (!file.exists()) {
                            throw new IOException("File " + file.getAbsolutePath() + " does not exist!");
                        }
                    } else if (payloadFormat.equalsIgnoreCase(PayloadFormatType.ProtoBuf3.toString())) {
                        if (!ProtobufHelperV21M0B0.getAllProtoMap().containsKey(schema)) {
                            throw new IOException("Protobuf3 entry for " + schema + " does not exist!");
                        }
                    }
                }

                if (responseSchema != null && responseSchema.length() > 0) {
                    // check if file for schema exists
                    if (payloadFormat.equalsIgnoreCase(PayloadFormatType.EXI.toString())) {
                        File file = new File(Environment.getConfigDirectory() + File.separator + "schemas" + File.separator + "exi", responseSchema + ".cxs");
                        if (!file.exists()) {
                            throw new IOException("File " + file.getAbsolutePath() + " does not exist!");
                        }
                    } else if (payloadFormat.equalsIgnoreCase(PayloadFormatType.ProtoBuf3.toString())) {
                        if (!ProtobufHelperV21M0B0.getAllProtoMap().containsKey(responseSchema)) {
                            throw new IOException("Protobuf3 entry for " + responseSchema + " does not exist!");
                        }
                    }
                }
            }
        }
    }

    private AbstractOperationEntryType getOperationEntryFromNonOCUInstalledBase(String serviceId, String operationId, String diagnosisAddress) {

        if (mCombinedInstalledBase != null && serviceId != null && operationId != null && diagnosisAddress != null) {

            for (InstalledBaseType installedBase : mCombinedInstalledBase.getInstalledBase()) {

                if (installedBase.getId() != null && !installedBase.getId().equals(mDeviceDiagAddress) && installedBase.getId().equals(diagnosisAddress)
                    ||
                    installedBase.getEcuCapability() != null && installedBase.getEcuCapability().getDiagnosticAddress() != null && !installedBase.getEcuCapability().getDiagnosticAddress().equals(mDeviceDiagAddress)
                        && installedBase.getEcuCapability().getDiagnosticAddress().equals(diagnosisAddress)) {

                    if (installedBase.getServiceEntry() != null) {

                        for (ServiceEntryType service : installedBase.getServiceEntry()) {

                            if (serviceId.equals(service.getId())) {
                                if (service.getJobEntry() != null) {
                                    for (JobEntryType jobEntry : service.getJobEntry()) {
                                        if (operationId.equals(jobEntry.getId())) {
                                            return jobEntry;
                                        }
                                    }
                                }

                                if (service.getOperationEntry() != null) {
                                    for (OperationEntryType operationEntry : service.getOperationEntry()) {
                                        if (operationId.equals(operationEntry.getId())) {
                                            return operationEntry;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    private Set<String> convertPrivacyGroupEnumSetToSet(EnumSet<PrivacyGroupEnum> privacyGroups) {
        Set<String> ret = new HashSet<>();
        for (PrivacyGroupEnum privacyGroup : privacyGroups) {
            ret.add(privacyGroup.name());
        }
        return ret;
    }

    private EnumSet<PrivacyGroupEnum> convertSetToPrivacyGroupEnumSet(Set<String> privacyGroupsSet) {
        EnumSet<PrivacyGroupEnum> ret = EnumSet.noneOf(PrivacyGroupEnum.class);
        for (String privacyGroupEnumName : privacyGroupsSet) {
            try {
                PrivacyGroupEnum privacyGroupEnum = PrivacyGroupEnum.valueOf(privacyGroupEnumName);
                ret.add(privacyGroupEnum);
            } catch (IllegalArgumentException | NullPointerException e) {
                Log.d("ConfigurationManagerService", new StringBuilder().append("PrivacyGroup ").append(privacyGroupEnumName).append(" from shared preferences could not be mapped to PrivacyGroupEnum!").toString());
            }
        }
        return ret;
    }

    private void savePrivacyGroupsToSharedPreferences() {
        if (mPreferences != null) {
            Set<String> enabledPrivacyGroupsSet = convertPrivacyGroupEnumSetToSet(mEnabledPrivacyGroups);
            PrivacyMode privacyMode = PrivacyMode.Full_Privacy_Shape2;
            DataCollectorPrivacyMode dcPrivacyMode = DataCollectorPrivacyMode.No_Data_Collection;
            if (mEnabledPrivacyGroups.containsAll(PrivacyGroupEnum.PRIVACY_GROUPS_TRACKING_DATA)) {
                privacyMode = PrivacyMode.Tracking_Data_Active;
            } else if (mEnabledPrivacyGroups.containsAll(PrivacyGroupEnum.PRIVACY_GROUPS_LOCATION_DATA)) {
                privacyMode = PrivacyMode.Location_Data_Active;
            } else if (mEnabledPrivacyGroups.containsAll(PrivacyGroupEnum.PRIVACY_GROUPS_USER_DATA)) {
                privacyMode = PrivacyMode.User_Data_Active;
            } else {
                privacyMode = PrivacyMode.Full_Privacy_Shape2;
            }
            if (mEnabledPrivacyGroups.containsAll(PrivacyGroupEnum.PRIVACY_GROUPS_DC_FULL)) {
                dcPrivacyMode = DataCollectorPrivacyMode.Data_Collection_Full_Activated;
            }
            else if (mEnabledPrivacyGroups.containsAll(PrivacyGroupEnum.PRIVACY_GROUPS_DC_CONSENT)) {
                dcPrivacyMode = DataCollectorPrivacyMode.Only_Data_Collection_Consent;
            }
            else if (mEnabledPrivacyGroups.containsAll(PrivacyGroupEnum.PRIVACY_GROUPS_DC_INTEREST_CONSIDERATION)) {
                dcPrivacyMode = DataCollectorPrivacyMode.Only_Interest_Consideration;
            }else {
                dcPrivacyMode = DataCollectorPrivacyMode.No_Data_Collection;
            }

            SharedPreferences.Editor prefEdit = mPreferences.edit();
            prefEdit.putStringSet(new StringBuilder().append("PrivacyGroup").append(mCurrentUserMbbId).toString(), enabledPrivacyGroupsSet);
            prefEdit.putInt("customized_services_settings_privacymode", privacyMode.id());
            prefEdit.putInt("customized_datacollector_settings_privacymode", dcPrivacyMode.id());

            prefEdit.commit();
        }
    }

    private boolean setEnabledPrivacyGroups(EnumSet<PrivacyGroupEnum> privacyGroupSettings, String logTag) {

        // DORMANT_DATA privacy group is mandatory
        privacyGroupSettings.add(PrivacyGroupEnum.DORMANT_DATA);

        boolean privacyGroupsChanged = (mEnabledPrivacyGroups == null || !mEnabledPrivacyGroups.equals(privacyGroupSettings));
        mEnabledPrivacyGroups = privacyGroupSettings;
        savePrivacyGroupsToSharedPreferences();
        sendPrivacyGroupSettingsSetup();
        if (Log.isDebug()) {
            Log.d(Logger.PRIVACY_STATUS_LOG, mCurrentUserVehicleId + " " + logTag + " enabled groups: " + mEnabledPrivacyGroups);
        }
        handlePrivacySettings(privacyGroupsChanged);
        return true;
    }

    private boolean setServiceState(String serviceId, String diagAddr, boolean state) {
        boolean hasChanges = false;
        if (mActiveCompleteServiceListMap.get(diagAddr) == null)
            return false;

        OnlineServiceModel actualOnlineService = mActiveCompleteServiceListMap.get(diagAddr).getOnlineService(serviceId);
        if (actualOnlineService != null) {
            Boolean actualServiceEnabledByUser = mLocalSettingEnabledByUser.get(actualOnlineService.getServiceId());
            if (actualServiceEnabledByUser == null)
                actualServiceEnabledByUser = true;

            if (actualServiceEnabledByUser.booleanValue() != state) {
                mLocalSettingEnabledByUser.put(actualOnlineService.getServiceId(), !actualServiceEnabledByUser);
                mPreferences.edit().putString(new StringBuilder().append("LocalSettingsEnabledByUser").append("-").append(mCurrentUserVehicleId).toString(), JSON.toString(mLocalSettingEnabledByUser)).commit();
                hasChanges = true;
            }
        }

        if (hasChanges) {
            handlePrivacySettings(false);
        }

        return true;
    }

    private void handlePrivacySettings(boolean privacyGroupsChanged) {
        if (mHandlePrivacySettingsRunnable == null) {
            mHandlePrivacySettingsRunnable = new PrivacySettingsRunnable();
            mHandler.postDelayed(mHandlePrivacySettingsRunnable, 2000);
            Log.d("ConfigurationManagerService", "handlePrivacySettings()");
            if (calculateServiceStates()) {
                handleServiceListDataChanged();
            } else if (privacyGroupsChanged) {
                sendServiceStateToBackend();
            }
        } else {
            Log.d("ConfigurationManagerService", "handlePrivacySettings() -> backoff");
            mHandlePrivacySettingsRunnable.mRunAfterBackoff = true;
            mHandlePrivacySettingsRunnable.mGroupsChanged = mHandlePrivacySettingsRunnable.mGroupsChanged || privacyGroupsChanged;
        }
    }

    private class PrivacySettingsRunnable implements Runnable {
        boolean mGroupsChanged = false;
        boolean mRunAfterBackoff = false;

        @Override
        public void run() {
            mHandlePrivacySettingsRunnable = null;
            if (mRunAfterBackoff) {
                handlePrivacySettings(mGroupsChanged);
            }
        }
    }

    private void handleServiceListDataChanged() {
        applyServiceListHttpConfiguration(mActiveCompleteServiceListMap.get(mDeviceDiagAddress));
        applyServiceListMqttConfiguration();
        updateSubscriptions();
        calculateValServiceListDiffAndSend(mActiveCompleteServiceListMap.get(mDeviceDiagAddress));
        getViwiServerService().notifyServiceListChanged();
        sendServiceStateToBackend();
    }

    private void checkAndNotifyPrivacyData() {
        short newValModemMode = getValModemPrivacyMode();

        if (mCurrentValModemMode != newValModemMode) {
            if (newValModemMode == 2) {
                if (mPreferences != null) {
                    mPreferences.edit().remove("eTag").commit();
                }
                mHandler.post(() -> {
                    getServiceListFromBackend();
                });
            }
            if (Log.isDebug()) {
                Log.d("ConfigurationManagerService", new StringBuilder().append("Change modem privacy mode from: ").append(mCurrentValModemMode).append(" to: ").append(newValModemMode).toString());
            }
            mCurrentValModemMode = newValModemMode;
            sendModemPrivacyModeToVAL();
        }
    }


    private void sendModemPrivacyModeToVAL() {
        if (mCurrentValModemMode == 2) {
            if (mSendModemPrivacyModeRunnable != null) {
                mHandler.removeCallbacks(mSendModemPrivacyModeRunnable);
                mSendModemPrivacyModeRunnable = null;
            }
            mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.ConfigurationManager.PRIVACY_MODE_REQUEST, new UInt8(mCurrentValModemMode));
        } else {
            if (mSendModemPrivacyModeRunnable == null) {
                Log.d("ConfigurationManagerService", "sendModemPrivacyModeToVAL -  delayed sending of modem privacy mode");
                mSendModemPrivacyModeRunnable = () -> {
                    mSendModemPrivacyModeRunnable = null;
                    mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.ConfigurationManager.PRIVACY_MODE_REQUEST, new UInt8(mCurrentValModemMode));
                };
                mHandler.postDelayed(mSendModemPrivacyModeRunnable, 15000);
            } else {
                Log.d("ConfigurationManagerService", "sendModemPrivacyModeToVAL - runnable already posted");
            }
        }
    }

    private short getValModemPrivacyMode() {
        short retPrivacyMode = 2;
        if (mPreDeliveryInspection != null && mPreDeliveryInspection.isRunning()) {
            Log.d("ConfigurationManagerService", "getValModemPrivacyMode() returning ONLINE_MODE - pre-delivery running");
            return retPrivacyMode;
        }
        if (mActiveCompleteServiceListMap.isEmpty()) {
            Log.d("ConfigurationManagerService", "getValModemPrivacyMode() returning ONLINE_MODE - empty service list");
            return retPrivacyMode;
        }

        boolean offlineMode = true;
        boolean enabledMarkedAsDormant = true;

        boolean diagAdaptionFlightMode = (mPreferences != null) ? mPreferences.getBoolean("FlightMode", false) : false;
        boolean diagRoutineNetworkRegistration = (mPreferences != null) ? mPreferences.getInt("Ecall_network_registration", 0) == 1 : false;

        for (String diagAddress : mActiveCompleteServiceListMap.keySet()) {
            OnlineServiceListModel onlineServiceList = mActiveCompleteServiceListMap.get(diagAddress);
            for (OnlineServiceModel service : onlineServiceList.getAll()) {
                boolean serviceEnabled = service.isEnabled();
                boolean markedAsDormantService = (service.getPrivacyGroups() != null) && service.getPrivacyGroups().contains(PrivacyGroupEnum.DORMANT_DATA);
                offlineMode = offlineMode && !serviceEnabled && !markedAsDormantService;
                enabledMarkedAsDormant = enabledMarkedAsDormant && (!serviceEnabled || markedAsDormantService);
            }
        }
        if (diagRoutineNetworkRegistration) { // Higher prio than dormant/offline mode
            retPrivacyMode = 2;
        } else if (offlineMode) {
            retPrivacyMode = 0; // offline
        } else if (enabledMarkedAsDormant || diagAdaptionFlightMode) {
            retPrivacyMode = 1; // dormant
        } else {
            retPrivacyMode = 2;
        }
        Log.d("ConfigurationManagerService", "getValModemPrivacyMode() retPrivacyMode: " + retPrivacyMode + ", flightMode: " + diagAdaptionFlightMode + ", routine: " + diagRoutineNetworkRegistration + ", dormantMode: " + (retPrivacyMode == 1));

        return retPrivacyMode;
    }

}
