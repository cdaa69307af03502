package coreservices.configuration;

import coreservices.configuration.type.PrivacyGroupEnum;
import coreservices.diagnostics.adaptationConstants.DataCollectorPrivacyMode;
import coreservices.diagnostics.adaptationConstants.PrivacyMode;
import coreservices.diagnostics.adaptationConstants.UnknownUsersPrivacyMode;
import coreservices.models.OnlineServiceListModel;
import coreservices.models.OnlineServiceModel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.SystemPubSubId;
import coreservices.users.IUserListManager;
import coreservices.users.UserData;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBaseCollectionType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBaseType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.ValueType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.VersionNumberType;
import domain.javasystem.v1.models.CaimanSetHttpHostUrlsIndds;
import domain.javasystem.v1.models.CaimanString;
import domain.vehicle.v1.models.UInt8;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import mitetec.app.Service;
import mitetec.content.SharedPreferences;
import mitetec.util.Log;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

public class ConfigurationManagerService extends Service {
    /**
     * Privacy changing triggers
     */
    private static enum PrivacyChangeEventEnum {
        ON_INIT_EVENT, ON_USER_CHANGE_EVENT, ON_KL_S_DEACTIVATION_EVENT
    }

    private SharedPreferences mPreferences;

    private SharedPreferences mProvPreferences;
    private String mCurrentUserMbbId;
    private int mCurrentUserVehicleId;

    private final Map<String, OnlineServiceListModel> mActiveCompleteServiceListMap = new HashMap<String, OnlineServiceListModel>();
    private short mLastNotifiedBackendConnectionState = -1;

    private MessageBroker mMsgBroker;
    private Messenger mMessenger;
    private IUserListManager mUserListManager;
    private InstalledBaseCollectionType mCombinedInstalledBase;

    private final String mDeviceDiagAddress;
    private final TreeSet<String> mCurrentHttpHostNameList = new TreeSet<String>();
    private final List<CaimanString> mCaimanHttpHostUrlsList = new ArrayList<CaimanString>();
    private final TreeSet<String> mLasthttpHostUrlList = new TreeSet<String>();

    /**
     * Translates the current settings of the default services settings into
     * privacy groups.
     *
     * @param log
     * @return EnumSet<PrivacyGroupEnum> privacy groups used by default for services
     */
    private EnumSet<PrivacyGroupEnum> getDiagDefaultPrivacyGroupsForServices(StringBuilder log) {
        EnumSet<PrivacyGroupEnum> retPrivacyGroups = EnumSet.noneOf(PrivacyGroupEnum.class);

        int privacyModeSettings = mPreferences.getInt("default_services_settings_privacymode",
                -1);
        PrivacyMode privacyMode = PrivacyMode.getValueOf(privacyModeSettings);
        if (Log.isDebug()) {
            log.append("default_services_settings_privacymode").append(":").append(privacyMode)
            .append("\n");
        }
        if (privacyMode == null) {
            privacyMode = PrivacyMode.Tracking_Data_Active;
            Log.d("ConfigurationManagerService", "Diagnosis value for privacyMode is null. Taking default settings = PrivacyMode.Tracking_Data_Active");
        }

        switch (privacyMode) {
        case Tracking_Data_Active:
        {
            retPrivacyGroups.addAll(PrivacyGroupEnum.PRIVACY_GROUPS_TRACKING_DATA);
            break;
        }
        case Location_Data_Active:
        {
            retPrivacyGroups.addAll(PrivacyGroupEnum.PRIVACY_GROUPS_LOCATION_DATA);
            break;
        }
        case User_Data_Active:
        {
            retPrivacyGroups.addAll(PrivacyGroupEnum.PRIVACY_GROUPS_USER_DATA);
            break;
        }
        default:
        {
            break;
        }
        }

        return retPrivacyGroups;
    }

    /**
     * Read the privacy settings which were saved the last time from shared
     * preferences. If nothing was found and the user is not anonymous, an
     * offline user gets the default services privacy groups and any other user
     * gets all privacy groups besides ANONYMOUS_CONSENT_DATA.
     *
     * @param dataCollector
     * @param anonymousUser
     * @param log
     * @return Gives the list of last used privacy groups from provisioning data
     *         or the default privacy groups, in case no saved privacy groups were
     *         found
     */
    private EnumSet<PrivacyGroupEnum> getLastPrivacySettings(boolean dataCollector, boolean anonymousUser,
            StringBuilder log) {

        EnumSet<PrivacyGroupEnum> retPrivacyGroups = EnumSet.noneOf(PrivacyGroupEnum.class);

        Set<String> savedPrivacyGroupsSet = mPreferences.getStringSet(
                "PrivacyGroup" + mCurrentUserMbbId, null);

        if (savedPrivacyGroupsSet != null) {
            // privacyGroups found: now check which should be added, depending on the boolean parameters
            for (String privacyGroupEnumName : savedPrivacyGroupsSet) {
                PrivacyGroupEnum privacyGroupEnum;
                try {
                    privacyGroupEnum = PrivacyGroupEnum.valueOf(privacyGroupEnumName);
                    boolean dcCondition = privacyGroupEnum == PrivacyGroupEnum.ANONYMOUS_CONSENT_DATA
                            || privacyGroupEnum == PrivacyGroupEnum.ANONYMOUS_INTEREST_DATA;
                            // Either data collector groups are wanted and this is an anonymous data collector
                            // privacy group, or they are not wanted and this is not one
                            if ((dataCollector && dcCondition) || (!dataCollector && !dcCondition)) {
                                retPrivacyGroups.add(privacyGroupEnum);
                            }
                } catch (IllegalArgumentException | NullPointerException e) {
                    Log.d("ConfigurationManagerService",
                            "PrivacyGroup " + privacyGroupEnumName
                            + " from shared preferences could not be "
                            + "mapped to PrivacyGroupEnum!");
                }
            }
        } else {
            if (!anonymousUser) {
                // default behaviour when no settings are found in shared preferences

                UserData userData = mUserListManager.getUser(mCurrentUserVehicleId);

                // offline users get the default privacy groups, all other users get all
                // privacy groups besides 'ANONYMOUS_CONSENT_DATA'
                if (null != userData && userData.isOfflineUser()) {
                    retPrivacyGroups = this.getDiagDefaultPrivacyGroupsForServices(log);
                } else {
                    retPrivacyGroups = EnumSet.allOf(PrivacyGroupEnum.class);
                    retPrivacyGroups.remove(PrivacyGroupEnum.ANONYMOUS_CONSENT_DATA);
                }

                Log.d("ConfigurationManagerService", "Initializing Privacy Settings for user " + mCurrentUserMbbId + " to Tracking");
            }
        }

        if (Log.isDebug()) {
            log.append("savedPrivacyGroupsSet: ").append(savedPrivacyGroupsSet).append(", retPrivacyGroups: ")
            .append(retPrivacyGroups).append("\n");
        }

        return retPrivacyGroups;
    }

    /**
     * Translates the current settings of the data collector settings into
     * privacy groups for the anonymous user.
     *
     * @param privacyChangeEvent what event held, that the settings have to be checked
     * @param diagSettingsChanged is initialized with true for the scenario, where
     *                            the data collector settings have been changed
     * @param log
     * @return EnumSet<PrivacyGroupEnum> privacy groups of data collector settings
     */
    private EnumSet<PrivacyGroupEnum> getDiagPrivacySettingsForDataCollectorForAnonymousUser(
            PrivacyChangeEventEnum privacyChangeEvent, boolean diagSettingsChanged,
            StringBuilder log) {
        EnumSet<PrivacyGroupEnum> retPrivacyGroups = EnumSet.noneOf(PrivacyGroupEnum.class);

        // settings of anonymous user
        int unknownUsersInterestedCampaigns = mPreferences.getInt(
                "settings_privacymode_unknownuser_interested_campaigns", 0);

        UnknownUsersPrivacyMode unknownUsersPrivacyModeDcInterest = diagSettingsChanged ? UnknownUsersPrivacyMode.Apply_Default_Settings
                : UnknownUsersPrivacyMode.getValueOf(unknownUsersInterestedCampaigns);

        int unknownUsersConsentedCampaigns = mPreferences.getInt(
                "settings_privacymode_unknownuser_consent_campaigns", 0);
        UnknownUsersPrivacyMode unknownUsersPrivacyModeDcConsent = diagSettingsChanged ? UnknownUsersPrivacyMode.Apply_Default_Settings
                : UnknownUsersPrivacyMode.getValueOf(unknownUsersConsentedCampaigns);
        // default data collector settings
        int defaultPrivacyIntDc = mPreferences.getInt("default_datacollector_settings_privacymode",
                0);
        DataCollectorPrivacyMode defaultPrivacySettingsDc = DataCollectorPrivacyMode.getValueOf(defaultPrivacyIntDc);

        if (Log.isDebug()) {
            log.append("settings_privacymode_unknownuser_interested_campaigns").append(":")
            .append(unknownUsersPrivacyModeDcInterest).append("\n");
            log.append("settings_privacymode_unknownuser_consent_campaigns").append(":")
            .append(unknownUsersPrivacyModeDcConsent).append("\n");
            log.append("default_datacollector_settings_privacymode").append(":")
            .append(defaultPrivacySettingsDc).append("\n");
        }
        if (defaultPrivacySettingsDc == null) {
            defaultPrivacySettingsDc = DataCollectorPrivacyMode.No_Data_Collection;
            Log.d("ConfigurationManagerService", "Diagnosis value for defaultPrivacySettingsDc is null. Taking default settings = DataCollectorPrivacyMode.No_Data_Collection");
        }

        // settings which have been used the last time
        EnumSet<PrivacyGroupEnum> customizedPrivacySettings = getLastPrivacySettings(true, true, log);

        EnumSet<PrivacyGroupEnum> privacyGroupsInterestConsideration = getDiagPrivacySettingsForInterestConsiderationForAnonymousUser(
                privacyChangeEvent,
                unknownUsersPrivacyModeDcInterest, defaultPrivacySettingsDc,
                customizedPrivacySettings,
                log);
        EnumSet<PrivacyGroupEnum> privacyGroupsConsentedCampaigns = getDiagPrivacySettingsForConsentedCampaignsForAnonymousUser(
                privacyChangeEvent,
                unknownUsersPrivacyModeDcConsent, defaultPrivacySettingsDc,
                customizedPrivacySettings,
                log);

        if (privacyGroupsInterestConsideration == null && privacyGroupsConsentedCampaigns == null) {
            return null;
        }
        if (privacyGroupsInterestConsideration != null) {
            retPrivacyGroups.addAll(privacyGroupsInterestConsideration);
        }
        if (privacyGroupsConsentedCampaigns != null) {
            retPrivacyGroups.addAll(privacyGroupsConsentedCampaigns);
        }

        return retPrivacyGroups;
    }

    /**
     * get the privacy settings for interest consideration based on the current settings
     *
     * @param privacyChangeEvent
     * @param unknownUsersPrivacyModeDcInterest
     * @param defaultPrivacySettingsDc
     * @param customizedPrivacySettings
     * @param log
     * @return privacy groups for interest consideration for an anonymous users
     *         based on the current settings
     */
    private EnumSet<PrivacyGroupEnum> getDiagPrivacySettingsForInterestConsiderationForAnonymousUser(
            PrivacyChangeEventEnum privacyChangeEvent, UnknownUsersPrivacyMode unknownUsersPrivacyModeDcInterest,
            DataCollectorPrivacyMode defaultPrivacySettingsDc, EnumSet<PrivacyGroupEnum> customizedPrivacySettings,
            StringBuilder log) {
        EnumSet<PrivacyGroupEnum> retPrivacyGroups = EnumSet.noneOf(PrivacyGroupEnum.class);

        if (unknownUsersPrivacyModeDcInterest == UnknownUsersPrivacyMode.Apply_Default_Settings) {
            if (defaultPrivacySettingsDc == DataCollectorPrivacyMode.Only_Interest_Consideration
                    || defaultPrivacySettingsDc == DataCollectorPrivacyMode.Data_Collection_Full_Activated) {
                retPrivacyGroups.addAll(PrivacyGroupEnum.PRIVACY_GROUPS_DC_INTEREST_CONSIDERATION);
            }
        } else {
            switch (privacyChangeEvent) {
            case ON_INIT_EVENT:
            case ON_USER_CHANGE_EVENT:
            case ON_KL_S_DEACTIVATION_EVENT:
                if (customizedPrivacySettings.containsAll(PrivacyGroupEnum.PRIVACY_GROUPS_DC_INTEREST_CONSIDERATION)) {
                    retPrivacyGroups.addAll(PrivacyGroupEnum.PRIVACY_GROUPS_DC_INTEREST_CONSIDERATION);
                }
                break;

            default:
                break;
            }
        }

        return retPrivacyGroups;
    }

    /**
     * get the privacy settings for the consented campaigns based on the current settings
     *
     * @param privacyChangeEvent
     * @param unknownUsersPrivacyModeDcConsent
     * @param defaultPrivacySettingsDc
     * @param customizedPrivacySettings
     * @param log
     * @return privacy groups for the consented campaigns for an anonymous users
     *         based on the current settings
     */
    private EnumSet<PrivacyGroupEnum> getDiagPrivacySettingsForConsentedCampaignsForAnonymousUser(
            PrivacyChangeEventEnum privacyChangeEvent, UnknownUsersPrivacyMode unknownUsersPrivacyModeDcConsent,
            DataCollectorPrivacyMode defaultPrivacySettingsDc, EnumSet<PrivacyGroupEnum> customizedPrivacySettings,
            StringBuilder log) {
        EnumSet<PrivacyGroupEnum> retPrivacyGroups = EnumSet.noneOf(PrivacyGroupEnum.class);

        if (unknownUsersPrivacyModeDcConsent == UnknownUsersPrivacyMode.Apply_Default_Settings) {
            if (defaultPrivacySettingsDc == DataCollectorPrivacyMode.Only_Data_Collection_Consent
                    || defaultPrivacySettingsDc == DataCollectorPrivacyMode.Data_Collection_Full_Activated) {
                retPrivacyGroups.addAll(PrivacyGroupEnum.PRIVACY_GROUPS_DC_CONSENT);
            }
        } else {
            switch (privacyChangeEvent) {
            case ON_INIT_EVENT:
            case ON_USER_CHANGE_EVENT:
            case ON_KL_S_DEACTIVATION_EVENT:
                if (customizedPrivacySettings.containsAll(PrivacyGroupEnum.PRIVACY_GROUPS_DC_CONSENT)) {
                    retPrivacyGroups.addAll(PrivacyGroupEnum.PRIVACY_GROUPS_DC_CONSENT);
                }
                break;

            default:
                break;
            }
        }

        return retPrivacyGroups;
    }

    /**
     * Notify other components about the backend service connection state,
     * if it differs from the last notified one.
     *
     * @param state backend service connection state
     */
    private void notifyBackendServiceConnectionState(short state) {
        if (mLastNotifiedBackendConnectionState != state) {
            mMsgBroker.publish(
                    SystemPubSubTopic.CoreServiceManagemenet.BACKENDSERVICE_CONNECTION_STATE, new UInt8(state));
            mLastNotifiedBackendConnectionState = state;
        }
    }

    /**
     *
     * Update version number type for tptruststore_v1 service.
     *
     * @param timeStamp
     * @return boolean
     */
    private boolean updateVersionNumberTypeValue(String timeStamp) {
        boolean state = false;
        String tsTimestampSP = null;
        if (null != mProvPreferences) {
            tsTimestampSP = mProvPreferences.getString("tsTimestamp", "1970-01-01T00:00:00Z");
            Log.d("ConfigurationManagerService", "Current Timestamp : " + timeStamp + "Saved Timestamp : " +
                    tsTimestampSP);
            if (mCombinedInstalledBase != null && !timeStamp.equals(tsTimestampSP)) {
                for (InstalledBaseType installedBase : mCombinedInstalledBase.getInstalledBase()) {
                    if (((installedBase.getId() != null) && installedBase.getId().equals(mDeviceDiagAddress)) ||
                            ((installedBase.getEcuCapability() != null) &&
                                    installedBase.getEcuCapability().getDiagnosticAddress() != null &&
                                    installedBase.getEcuCapability().getDiagnosticAddress().equals(mDeviceDiagAddress))) {
                        if (installedBase.hasVersionNumbers()) {
                            mProvPreferences.edit().putString("tsTimestamp", timeStamp).commit();
                            ValueType valueType = new ValueType();
                            valueType.setName("tptCertContainerVersion");
                            valueType.setPrimitiveTypeValue(timeStamp);
                            List<ValueType> valueTypeList = new ArrayList<ValueType>();
                            valueTypeList.add(valueType);
                            List<VersionNumberType> versionNumberTypeList = new ArrayList<VersionNumberType>();
                            versionNumberTypeList = installedBase.getVersionNumbers().getVersionNumber();
                            for (VersionNumberType versionNumberType : versionNumberTypeList) {
                                if (versionNumberType.hasServiceID() &&
                                        versionNumberType.getServiceID().equals("tptruststore_v1")) {
                                    versionNumberType.setValue(valueTypeList);
                                    state = true;
                                }
                            }
                            if (state) {
                                installedBase.setChecksum(calcInstalledBaseTypeChecksum(installedBase));
                            }
                            Log.d("ConfigurationManagerService",
                                    "Updated Installed base version numbers with timestamp :" + timeStamp
                                    + " Success : " + state);
                        } else {
                            Log.e("ConfigurationManagerService", "No Version Numbers present");
                        }
                    }
                }
            }
        } else {
            Log.e("ConfigurationManagerService", "Missing Provisioning shared preference file.");
            return false;
        }
        return state;
    }


    /**
     * Checks if the data collectors or services privacy settings have been
     * changed
     *
     * @return true, when data collectors or services privacy settings have been
     *         changed
     */
    private boolean checkPrivacyDiagSettingsChanged() {
        int serviceDefault = mPreferences.getInt("default_services_settings_privacymode", -1);
        int serviceLastDefault = mPreferences.getInt(
                "Last_default_services_settings_privacymode", -1);
        int dataCollectorDefault = mPreferences.getInt("default_datacollector_settings_privacymode",
                -1);
        int dataCollectorLastDefault = mPreferences.getInt(
                "Last_default_datacollector_settings_privacymode", -1);
        return serviceDefault != serviceLastDefault || dataCollectorDefault != dataCollectorLastDefault;
    }

    /**
     * Stores the current used default data collector and service privacy
     * settings
     */
    private void saveLastPrivacyDiagSettings() {
        int serviceDefault = mPreferences.getInt("default_services_settings_privacymode", -1);
        int dataCollectorDefault = mPreferences.getInt("default_datacollector_settings_privacymode",
                -1);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("Last_default_services_settings_privacymode", serviceDefault);
        editor.putInt("Last_default_datacollector_settings_privacymode", dataCollectorDefault);
        editor.commit();
    }

    /**
     * This helper function iterates over the map which contains the online
     * services and checks if there is any enabled service with the given serviceId.
     *
     * @param serviceId
     */

    private boolean isServiceEnabled(String serviceId) {
        for (Map.Entry<String, OnlineServiceListModel> entry : mActiveCompleteServiceListMap.entrySet()) {
            OnlineServiceListModel onlineServiceList = entry.getValue();
            if (onlineServiceList != null) {
                OnlineServiceModel service = onlineServiceList.getOnlineService(serviceId);
                if (service != null && service.isEnabled()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This method sends the SetHttpHostUrlsInd to Caiman to set the HttpHostUrls.
     */
    private void publishCaimanSetHttpHostUrlsInd() {
        if (mCurrentHttpHostNameList.isEmpty()) {
            Log.d("ConfigurationManagerService", "Empty URL list. Nothing to send to Caiman");
            return;
        }
        if (!mLasthttpHostUrlList.equals(mCurrentHttpHostNameList)) {
            mLasthttpHostUrlList.clear();
            mLasthttpHostUrlList.addAll(mCurrentHttpHostNameList);
            Log.d("ConfigurationManagerService", "List of Urls to be sent : " + mCurrentHttpHostNameList.toString());
            for (String hostname : mCurrentHttpHostNameList) {
                mCaimanHttpHostUrlsList.add(new CaimanString(hostname.length(), hostname.getBytes()));
            }
            CaimanString[] urlArray = mCaimanHttpHostUrlsList.toArray(new CaimanString[mCaimanHttpHostUrlsList
                    .size()]);
            CaimanSetHttpHostUrlsIndds caimanSerHttpHostUrlIndd = new CaimanSetHttpHostUrlsIndds(
                    urlArray.length, urlArray);
            mMessenger.publish(ChannelIntern.CAIMAN_CHANNEL,
                    SystemPubSubId.CaiManager.CAIMAN_SET_HTTP_HOST_URL_IND, caimanSerHttpHostUrlIndd);
        }
    }

    /**
     *
     * This method extracts the scheme and authority of the given url
     * and stores them as host name in the list of current host names.
     *
     * @param url
     */
    private void checkAndSaveHostnames(String url) {
        String hostname = null;
        if (url != null && !url.isEmpty()) {
            try {
                URI uri = new URI(url);
                String authority = uri.getAuthority();
                String scheme = uri.getScheme();
                hostname = scheme + "://" + authority;
            } catch (URISyntaxException e) {
                Log.e("ConfigurationManagerService", "Wrong URL: " + e.getMessage());
            }
        }
        if (null != hostname) {
            mCurrentHttpHostNameList.add(hostname);
        }
    }

    /**
     * Check the Url and publish for caiman to configure Http Hosturls.
     */
    private void sendHostNameToCaiman(String url) {
        checkAndSaveHostnames(url);
        publishCaimanSetHttpHostUrlsInd();
    }
}
