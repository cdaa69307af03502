package coreservices.configuration;
import coreservices.configuration.type.DisableReasonEnum;
import coreservices.configuration.type.PrivacyGroupEnum;
import coreservices.diagnostics.adaptationConstants.UnknownUsersPrivacyMode;
import coreservices.models.OnlineServiceListModel;
import coreservices.models.OnlineServiceModel;
import coreservices.pubsub.Channel;
import coreservices.pubsub.MessageObservable;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.SystemPubSubId;
import coreservices.users.UserData;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.State;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.licensemanagementsync.LicenseExpiredRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.licensemanagementsync.LicenseWarnRequest;
import domain.vehicle.v1.models.UInt16;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import mitetec.app.Service;
import mitetec.content.SharedPreferences;
import mitetec.os.Bundle;
import mitetec.util.Log;

public class ConfigurationManagerService extends Service {

    private SharedPreferences mPreferences;

    private PreDeliveryInspection mPreDeliveryInspection = null;

    private String mCurrentUserMbbId; //MBBId of current user
    private int mCurrentUserVehicleId; //VehicleId of current user
    private UserData mAnonymousUser = null; //UserData of anonymous user

    private final Map<String, OnlineServiceListModel> mActiveCompleteServiceListMap = new HashMap<String, OnlineServiceListModel>();

    private Messenger mMessenger;

    private EnumSet<PrivacyGroupEnum> mEnabledPrivacyGroups = EnumSet.allOf(PrivacyGroupEnum.class);

    private Map<String, Boolean> mLocalSettingEnabledByUser = new HashMap<>();

    private final String mDeviceDiagAddress;

    private final List<ConfirmLicenseExpiryObserver> mLicenseExpiryObserverList = Collections.synchronizedList(new ArrayList<ConfirmLicenseExpiryObserver>());

    private final Object mLicenseExpiryConfirmationLock = new Object();

    private boolean calculateServiceStates() {
        boolean changed = false;
        Map<String, StringBuilder> serviceStatusLog = new HashMap<>();
        Map<String, Set<OnlineServiceModel>> slaveMap = new HashMap<>();
        Set<String> mastersLocallyEnabled = new HashSet<>();
        for (Map.Entry<String, OnlineServiceListModel> entry : mActiveCompleteServiceListMap.entrySet()) {
            StringBuilder diagPrivacyLog = new StringBuilder();
            serviceStatusLog.put(entry.getKey(), diagPrivacyLog);
            diagPrivacyLog.append("\nDA: ").append(entry.getKey());
            OnlineServiceListModel onlineServiceList = entry.getValue();
            Set<OnlineServiceModel> slaves = new HashSet<>();
            slaveMap.put(entry.getKey(), slaves);
            for (OnlineServiceModel service : onlineServiceList.getAll()) {
                if (!service.isSlaveId()) {
                    boolean enabledByUser = getLocalSettingEnabledByUser(service.getServiceId());
                    boolean privacyConflict = !service.getPrivacyGroups().isEmpty() && (service.getPrivacyGroups().size() != 1 || !service.getPrivacyGroups().contains(PrivacyGroupEnum.DORMANT_DATA));
                    for (PrivacyGroupEnum privacyGroup : service.getPrivacyGroups()) {
                        if (mEnabledPrivacyGroups.contains(privacyGroup) && privacyGroup != PrivacyGroupEnum.DORMANT_DATA) {
                            privacyConflict = false;
                            break;
                        }
                    }
                    if (service.getBlocksDisabling()) {
                        changed = setServiceEnabledState(service, false, true) || changed;
                    } else {
                        changed = setServiceEnabledState(service, privacyConflict, enabledByUser) || changed;
                    }
                    if (!(service.getDisableReasons().contains(DisableReasonEnum.LOCAL_VEHICLE_DISABLED) || service.getDisableReasons().contains(DisableReasonEnum.PRIVACY_CONFLICT))) {
                        mastersLocallyEnabled.add(service.getServiceId());
                    }
                    if (Log.isDebug()) {
                        diagPrivacyLog.append("\n   ").append(service.getServiceId()).append(":   ").append(service.isEnabled()).append("   PC: ").append(privacyConflict).append(", LSD: ").append(!enabledByUser).append(", BD: ").append(service.getBlocksDisabling());
                        if (!service.isMasterId()) {
                            diagPrivacyLog.append(", IND");
                        }
                        if (service.getPrivacyGroups().contains(PrivacyGroupEnum.DORMANT_DATA)) {
                            diagPrivacyLog.append(", DS");
                        }
                    }
                } else {
                    slaves.add(service);
                }
            }
        }
        for (Map.Entry<String, Set<OnlineServiceModel>> entry : slaveMap.entrySet()) {
            StringBuilder diagPrivacyLog = serviceStatusLog.get(entry.getKey());
            diagPrivacyLog.append("\n   Slaves:");
            for (OnlineServiceModel service : entry.getValue()) {
                boolean privacyConflict = true;
                for (String masterId : service.getMasters()) {
                    if (mastersLocallyEnabled.contains(masterId)) {
                        privacyConflict = false;
                        break;
                    }
                }
                changed = setServiceEnabledState(service, privacyConflict, true) || changed;
                if (Log.isDebug()) {
                    diagPrivacyLog.append("\n   ").append(service.getServiceId()).append(":   ").append(service.isEnabled()).append("   PC: ").append(privacyConflict).append(", master: ").append(String.join(",", service.getMasters()));
                }
            }
        }
        if (Log.isDebug()) {
            StringBuilder privacySettingLog = new StringBuilder().append("SERVICE STATUS: ").append(mCurrentUserVehicleId).append(" / ").append(mCurrentUserMbbId).append("\n").append(mEnabledPrivacyGroups);
            for (StringBuilder diagStatusLog : serviceStatusLog.values()) {
                privacySettingLog.append(diagStatusLog);
            }
            privacySettingLog.append("\nENDOFMSG");// for better filtering in log
            Log.d("ConfigurationManagerService", privacySettingLog.toString());
        }
        checkAndNotifyPrivacyData();
        return changed;
    }

    /**
     * @return true if this resulted in an actual change of the enabled state
     */
    private boolean setServiceEnabledState(OnlineServiceModel service, boolean privacyConflict, boolean enabledByUser) {
        boolean changed = false;
        if (mPreDeliveryInspection != null && mPreDeliveryInspection.activateService(service.getServiceId())) {
            privacyConflict = false;
            enabledByUser = true;
        }
        if (privacyConflict && !service.getDisableReasons().contains(DisableReasonEnum.PRIVACY_CONFLICT)) {
            service.getDisableReasons().add(DisableReasonEnum.PRIVACY_CONFLICT);
            changed = true;
        } else if (!privacyConflict && service.getDisableReasons().contains(DisableReasonEnum.PRIVACY_CONFLICT)) {
            service.getDisableReasons().remove(DisableReasonEnum.PRIVACY_CONFLICT);
            changed = true;
        }
        if (enabledByUser && service.getDisableReasons().contains(DisableReasonEnum.LOCAL_VEHICLE_DISABLED)) {
            service.getDisableReasons().remove(DisableReasonEnum.LOCAL_VEHICLE_DISABLED);
            changed = true;
        } else if (!enabledByUser && !service.getDisableReasons().contains(DisableReasonEnum.LOCAL_VEHICLE_DISABLED)) {
            service.getDisableReasons().add(DisableReasonEnum.LOCAL_VEHICLE_DISABLED);
            changed = true;
        }
        return changed;
    }

    private boolean getLocalSettingEnabledByUser(String serviceId) {
        Boolean retVal = mLocalSettingEnabledByUser.get(serviceId);
        return (retVal != null) ? retVal : true;
    }

    private EnumSet<PrivacyGroupEnum> getEnabledPrivacyGroups() {
        return mEnabledPrivacyGroups;
    }

    // Maps the bit mask of privacy groups onto the enabled privacy groups
    private void handlePrivacyGroupSettingsSet(UInt16 privacyGroupSettings) {
        if (privacyGroupSettings != null) {
            EnumSet<PrivacyGroupEnum> newPrivacyGroupSettings = EnumSet.noneOf(PrivacyGroupEnum.class);
            for (PrivacyGroupEnum privacyGroupEnum : PrivacyGroupEnum.values()) {
                if ((privacyGroupSettings.getValue() & privacyGroupEnum.getValValue()) == privacyGroupEnum.getValValue()) {
                    newPrivacyGroupSettings.add(privacyGroupEnum);
                }
            }
            setEnabledPrivacyGroups(newPrivacyGroupSettings, "VAL");
        }
    }

    private void sendPrivacyGroupSettingsSetup() {
        int currentValue = 0;
        for (PrivacyGroupEnum privacyGroupEnum : mEnabledPrivacyGroups) {
            currentValue |= privacyGroupEnum.getValValue();
        }
        mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.ConfigurationManager.PRIVACY_GROUP_SETUP, new UInt16(currentValue));
    }

    /**
     * @param services the services whose license warnings are confirmed; null or empty for all services of the device
     */
    private void handleConfirmLicenseExpiryWarningVAL(String[] services) {
        List<String> serviceIds = new ArrayList<>();
        if (services != null && services.length > 0) {
            for (String service : services) {
                serviceIds.add(service);
            }
        } else {
            if (mActiveCompleteServiceListMap.get(mDeviceDiagAddress) != null) {
                for (OnlineServiceModel service : mActiveCompleteServiceListMap.get(mDeviceDiagAddress).getAll()) {
                    serviceIds.add(service.getServiceId());
                }
            }
        }

        for (String serviceId : serviceIds) {
            List<domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License> licenses = getLicenses(serviceId);
            if (licenses != null && !licenses.isEmpty()) {
                for (domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License license : licenses) {
                    if (license.getWarn()) {
                        confirmLicenseExpiryWarning(serviceId, license.getId(), license, true);
                    }
                }
            }
        }
    }

    /**
     * @param serviceId The ID of the online service whose license is concerned
     * @param licenseId The ID of the license that expires
     */
    public void handleConfirmLicenseExpiryWarningVIWI(String serviceId, String licenseId) {
        domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License license = getLicense(serviceId, licenseId);
        if (license != null) {
            confirmLicenseExpiryWarning(serviceId, licenseId, license, false);
        } else {
            Log.w("ConfigurationManagerService", "Could not confirm license expiry warning for license " + licenseId + " of service " + serviceId + ": License could not be found.");
        }
    }

    private void confirmLicenseExpiryWarning(String serviceId, String licenseId, domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License license, boolean fromVal) {
        if (license != null) {
            SynchronousRequest request = (license.getState() == State.Activated || license.getState() == State.Offered) ? new LicenseWarnRequest() : new LicenseExpiredRequest();

            Bundle metadata = new Bundle();
            metadata.putString("licenseNo", licenseId);
            metadata.putString("serviceId", serviceId);
            metadata.putString("licenseState", (license.getState() == State.Activated || license.getState() == State.Offered) ? "Warn" : "Expired");
            SimpleDateFormat utcTimestampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSSSSS");
            utcTimestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            metadata.putString("confirmationTimestamp", utcTimestampFormat.format(Calendar.getInstance().getTime()));

            ConfirmLicenseExpiryObserver observer = new ConfirmLicenseExpiryObserver(request, metadata, fromVal);
            synchronized (mLicenseExpiryConfirmationLock) {
                mLicenseExpiryObserverList.add(observer);
            }
            sendConfirmLicenseExpiryRequest(request, metadata, new MessageObservable(observer));
        }
    }

    private void sendConfirmLicenseExpiryRequest(SynchronousRequest request, Bundle metadata, MessageObservable observableResponse) {
        mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.ConfigurationManager.CONFIRM_LICENSE_EXPIRY, request, metadata, observableResponse);
    }

    public domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License getLicense(String serviceId, String licenseId) {
        List<domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License> licenses = getLicenses(serviceId);
        if (licenses != null && !licenses.isEmpty()) {
            for (domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License license : licenses) {
                if (license.getId() != null && license.getId().equals(licenseId)) {
                    return license;
                }
            }
        }
        return null;
    }

    public List<domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License> getLicenses(String serviceId) {
        List<domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License> retVal = new ArrayList<domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License>();
        if (mActiveCompleteServiceListMap.get(mDeviceDiagAddress) != null) {
            for (OnlineServiceModel service : mActiveCompleteServiceListMap.get(mDeviceDiagAddress).getAll()) {
                if (service.getServiceId() != null && service.getServiceId().equals(serviceId)) {
                    if (service.getLicense() != null && !service.getLicense().isEmpty()) {
                        for (domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License license : service.getLicense()) {
                            retVal.add(license);
                        }
                        break;
                    }
                }
            }
        }
        return retVal;
    }

    public String getPubSubIdForOperationId(String diagnosisAddress, String serviceId, String operationId) {
        return "#generatedId#" + diagnosisAddress + serviceId + operationId;
    }

    private enum PrivacyChangeEventEnum {
        ON_INIT_EVENT,
        ON_USER_CHANGE_EVENT,
        ON_KL_S_DEACTIVATION_EVENT
    }

    private void applyDiagPrivacySettings(PrivacyChangeEventEnum privacyChangeEvent) {
        EnumSet<PrivacyGroupEnum> newPrivacyGroups = EnumSet.noneOf(PrivacyGroupEnum.class);
        boolean changePrivacyGroups = false;
        StringBuilder log = new StringBuilder();
        boolean diagSettingsChanged = (privacyChangeEvent == PrivacyChangeEventEnum.ON_INIT_EVENT) ? checkPrivacyDiagSettingsChanged() : false;

        if (mCurrentUserMbbId != null && mAnonymousUser != null && mCurrentUserMbbId.equals(mAnonymousUser.getMBBId())) {
            if (SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.PRIVACY_FPM_ENFORCED) && privacyChangeEvent == PrivacyChangeEventEnum.ON_KL_S_DEACTIVATION_EVENT
                    && isServiceEnabled(OnlineServiceId.FLEET_PRIVACY_MANAGEMENT.toString())) {
                //Vehicle-Context: FPM
                Set<String> savedPrivacyGroupsSet = mPreferences.getStringSet("PrivacyGroup" + mCurrentUserMbbId, null);
                //PrivacyGroup Settings from last Fleet User
                if (savedPrivacyGroupsSet != null) {
                    for (String privacyGroupEnumName : savedPrivacyGroupsSet) {
                        try {
                            PrivacyGroupEnum privacyGroupEnum = PrivacyGroupEnum.valueOf(privacyGroupEnumName);
                            newPrivacyGroups.add(privacyGroupEnum);
                        } catch (IllegalArgumentException | NullPointerException e) {
                            Log.d("ConfigurationManagerService", new StringBuilder().append("PrivacyGroup ").append(privacyGroupEnumName).append(" from shared preferences could not be mapped to PrivacyGroupEnum!").toString());
                        }
                    }
                }
                log.append("\n").append("Vehicle-Context: Fleet");
            } else {
                //Vehicle-Context: Private Anonymous
                EnumSet<PrivacyGroupEnum> privacySettingsForServices = getPrivacySettingsForServicesForAnonymousUser(privacyChangeEvent, diagSettingsChanged, log);
                EnumSet<PrivacyGroupEnum> privacySettingsForDataCollector = getDiagPrivacySettingsForDataCollectorForAnonymousUser(privacyChangeEvent, diagSettingsChanged, log);
                if (privacySettingsForServices != null) {
                    newPrivacyGroups.addAll(privacySettingsForServices);
                }
                if (privacySettingsForDataCollector != null) {
                    newPrivacyGroups.addAll(privacySettingsForDataCollector);
                }
            }
            changePrivacyGroups = !newPrivacyGroups.equals(mEnabledPrivacyGroups);
            log.append("\n").append("Vehicle-Context: Private");
        } else if (mCurrentUserMbbId != null) {
            //User is the user context private Registered
            switch (privacyChangeEvent) {
                case ON_USER_CHANGE_EVENT:
                    //Append the settings of data Collector and online services
                    newPrivacyGroups.addAll(getLastPrivacySettings(false, false, log));
                    newPrivacyGroups.addAll(getLastPrivacySettings(true, false, log));
                    changePrivacyGroups = true;
                    break;
                case ON_KL_S_DEACTIVATION_EVENT:
                    changePrivacyGroups = false;
                    break;
                case ON_INIT_EVENT:
                    Set<String> lastPrivacyGroupsSet = mPreferences.getStringSet("PrivacyGroup" + mCurrentUserMbbId, null);
                    if (lastPrivacyGroupsSet != null) {
                        newPrivacyGroups.addAll(convertSetToPrivacyGroupEnumSet(lastPrivacyGroupsSet));
                    } else {
                        newPrivacyGroups.addAll(PrivacyGroupEnum.PRIVACY_GROUPS_TRACKING_DATA);
                    }
                    changePrivacyGroups = true;
                    break;
            }
        }
        if (diagSettingsChanged) {
            saveLastPrivacyDiagSettings();
        }

        if (Log.isDebug()) {
            Log.d("ConfigurationManagerService", "applyPrivacySettings() userId: " + mCurrentUserMbbId + ", privacyChangeEvent: " + privacyChangeEvent + "\n" + log);
        }

        if (changePrivacyGroups) {
            setEnabledPrivacyGroups(newPrivacyGroups, "DIAG: reason " + privacyChangeEvent);
            calculateServiceStates();
        }
    }

    private EnumSet<PrivacyGroupEnum> getPrivacySettingsForServicesForAnonymousUser(PrivacyChangeEventEnum privacyChangeEvent, boolean diagSettingsChanged, StringBuilder log) {
        EnumSet<PrivacyGroupEnum> retPrivacyGroups = EnumSet.noneOf(PrivacyGroupEnum.class);
        int unknownUsersInt = mPreferences.getInt("services_settings_privacymode_unknownuser", -1);
        UnknownUsersPrivacyMode unknownUsersPrivacyMode = UnknownUsersPrivacyMode.getValueOf(unknownUsersInt);
        if (Log.isDebug()) {
            log.append("services_settings_privacymode_unknownuser").append(":").append(unknownUsersPrivacyMode).append("\n");
        }
        if (unknownUsersPrivacyMode == null || unknownUsersPrivacyMode.equals(UnknownUsersPrivacyMode.Apply_Default_Settings) || diagSettingsChanged) {
            retPrivacyGroups.addAll(getDiagDefaultPrivacyGroupsForServices(log));
            // empty local settings when anonymous user changed due to KLS DE-ACTIVATION or logout
            if (privacyChangeEvent == PrivacyChangeEventEnum.ON_KL_S_DEACTIVATION_EVENT || privacyChangeEvent == PrivacyChangeEventEnum.ON_USER_CHANGE_EVENT) {
                mLocalSettingEnabledByUser.clear();
            }
        } else {
            switch (privacyChangeEvent) {
                case ON_INIT_EVENT:
                    Set<String> lastPrivacyGroupsSet = mPreferences.getStringSet("PrivacyGroup" + mCurrentUserMbbId, null);
                    if (lastPrivacyGroupsSet != null) {
                        retPrivacyGroups.addAll(convertSetToPrivacyGroupEnumSet(lastPrivacyGroupsSet));
                    } else {
                        retPrivacyGroups.addAll(getDiagDefaultPrivacyGroupsForServices(log));
                    }
                    break;
                case ON_KL_S_DEACTIVATION_EVENT:
                case ON_USER_CHANGE_EVENT:
                    //Load the privacy settings from last time
                    retPrivacyGroups.addAll(getLastPrivacySettings(false, true, log));
                    break;
            }
        }
        return retPrivacyGroups;
    }
}
