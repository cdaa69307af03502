package coreservices.configuration;
import coreservices.configuration.type.DisableReasonEnum;
import coreservices.configuration.type.PrivacyGroupEnum;
import coreservices.models.HttpOperation;
import coreservices.models.OnlineServiceListModel;
import coreservices.models.OnlineServiceModel;
import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.MessageObservable;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.SystemPubSubId;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.Ltype;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.State;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.localservicestatelistrequest.GroupType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.localservicestatelistrequest.LocalServiceStateListRequestType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.localservicestatelistrequest.LocalServiceStateListType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.localservicestatelistrequest.VehicleLocalGroupStateListType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.localservicestatelistrequest.VehicleLocalServiceStateType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicemanagementsync.LocalServiceStateListRequest;
import domain.vehicle.v1.models.ServiceList;
import domain.vehicle.v1.models.ServiceListItem;
import domain.vehicle.v1.models.VoiceServiceActivationState;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mitetec.app.Service;
import mitetec.content.SharedPreferences;
import mitetec.os.RemoteException;
import mitetec.util.Log;
import mitetec.util.SubscriptionHandler;

public class ConfigurationManagerService extends Service {

    private SharedPreferences mPreferences;

    private IConfigurationManagerIntern mImpl;

    private Map<OnlineServiceId, Subscription> mSubscriptions = new ConcurrentHashMap<>();
    private final Object mSubscriptionListenerLock = new Object();
    private SubscriptionHandler<OnlineServiceId, ISubscriptionListener> mSubscriptionListeners = new SubscriptionHandler<>();
    private SubscriptionHandler<String, IConfigurationListener> mConfigurationListeners = new SubscriptionHandler<>();

    private boolean mIsLocalServiceStateRequestInProgress = false;


    private boolean mIsLocalServiceStateRequestPending = false;

    private final Map<String, OnlineServiceListModel> mActiveCompleteServiceListMap = new HashMap<String, OnlineServiceListModel>();



    private final Map<String, Integer> mLastValServiceListHashes = new HashMap<>();

    private Messenger mMessenger;

    private HostNameConfiguration mHostNameConfiguration;

    private EnumSet<PrivacyGroupEnum> mEnabledPrivacyGroups = EnumSet.allOf(PrivacyGroupEnum.class); //Default value is activated for all privacy groups

    private final String mDeviceDiagAddress;

    private void updateSubscriptions() {
        OnlineServiceListModel onlineServiceList = mActiveCompleteServiceListMap.get(mDeviceDiagAddress);
        Map<OnlineServiceId, Subscription> newSubscriptions = null;
        Set<OnlineServiceId> oldSubscriptions = null;
        if (!mSubscriptions.isEmpty()) {
            // Copy, so that clearing or replacing mSubscriptions keeps the old ids
            oldSubscriptions = new HashSet<OnlineServiceId>(mSubscriptions.keySet());
        } else {
            oldSubscriptions = new HashSet<OnlineServiceId>();
        }
        if (onlineServiceList != null) {
            newSubscriptions = new ConcurrentHashMap<OnlineServiceId, Subscription>();
            Iterator<OnlineServiceModel> onlineServiceListItr = onlineServiceList.getAll().iterator();
            while (onlineServiceListItr.hasNext()) {
                OnlineServiceModel service = onlineServiceListItr.next();
                Subscription subscription = createSubscription(service);
                newSubscriptions.put(subscription.getOnlineServiceId(), subscription);
                oldSubscriptions.remove(subscription.getOnlineServiceId());
            }
            mSubscriptions = newSubscriptions;
        } else {
            Log.d("ConfigurationManagerService", "updateSubscriptions: No Service List - subscription are cleared");
            mSubscriptions.clear();
        }

        for (OnlineServiceId s : oldSubscriptions) {
            Log.d("ConfigurationManagerService", "updateSubscriptions: subscription disabled for " + s);
            notifySubscriptionListeners(s, new SubscriptionImpl(s, mImpl));

        }

        if (newSubscriptions != null) {
            for (OnlineServiceId onlineService : newSubscriptions.keySet()) {
                Subscription subscription = newSubscriptions.get(onlineService);
                Log.d("ConfigurationManagerService", "updateSubscriptions: set " + subscription);

                notifySubscriptionListeners(onlineService, subscription);

            }
        }

        // Set/get voice service activation state
        VoiceServiceActivationState voiceServiceActivationState = new VoiceServiceActivationState();
        Subscription tmpSubscription = mSubscriptions.get(OnlineServiceId.EUECALL);
        voiceServiceActivationState.setStateEcallEu((tmpSubscription != null) ? tmpSubscription.isEnabled() : mPreferences.getBoolean("EUECallActivationState", false));
        mPreferences.edit().putBoolean("EUECallActivationState", voiceServiceActivationState.getStateEcallEu()).commit();

        tmpSubscription = mSubscriptions.get(OnlineServiceId.ERA_GLONASS);
        voiceServiceActivationState.setStateEcallGlonass((tmpSubscription != null) ? tmpSubscription.isEnabled() : mPreferences.getBoolean("ERAGLONASSActivationState", false));
        mPreferences.edit().putBoolean("ERAGLONASSActivationState", voiceServiceActivationState.getStateEcallGlonass()).commit();

        tmpSubscription = mSubscriptions.get(OnlineServiceId.ECALL);
        voiceServiceActivationState.setStateEcallPrivate((tmpSubscription != null) ? tmpSubscription.isEnabled() : mPreferences.getBoolean("ECallActivationState", false));
        mPreferences.edit().putBoolean("ECallActivationState", voiceServiceActivationState.getStateEcallPrivate()).commit();


        // check if eCall subscription exists
        boolean isLicenseExpired = false;
        boolean isDisableReasonAvail = true;
        boolean isPrivacyConflict = false;
        if (tmpSubscription != null && tmpSubscription.getLicenses().size() > 0) {
            // Only the first eCall license is checked; state 3 means expired
            License license = (License) tmpSubscription.getLicenses().get(0);
            isLicenseExpired = (license.getState() == 3);
        }
        voiceServiceActivationState.setLicenseExpiredEcallPrivate(isLicenseExpired);

        if (onlineServiceList != null) {
            OnlineServiceModel eCallService = onlineServiceList.getOnlineService(OnlineServiceId.ECALL.toString());
            if (eCallService != null) {
                if (eCallService.getDisableReasons().isEmpty()) {
                    isDisableReasonAvail = false;
                }
                isPrivacyConflict = eCallService.getDisableReasons().contains(DisableReasonEnum.PRIVACY_CONFLICT);
            }
        }
        voiceServiceActivationState.setDisableReasonPresentEcallPrivate(isDisableReasonAvail);
        voiceServiceActivationState.setPrivacyConflictEcallPrivate(isPrivacyConflict);


        tmpSubscription = mSubscriptions.get(OnlineServiceId.OPERATOR_SERVICE);
        voiceServiceActivationState.setStateIcl((tmpSubscription != null) ? tmpSubscription.isEnabled() : false);

        tmpSubscription = mSubscriptions.get(OnlineServiceId.ROADSIDE_ASSISTANCE);
        voiceServiceActivationState.setStateRoa((tmpSubscription != null) ? tmpSubscription.isEnabled() : false);

        mMessenger.publish(Channel.ECALL_AUX_CHANNEL, SystemPubSubId.ConfigurationManager.VOICE_SERVICE_ACTIVATION_STATE, voiceServiceActivationState);
        mMessenger.publish(ChannelIntern.BASEBAND_AUX_SYSTEM_CHANNEL, SystemPubSubId.ConfigurationManager.VOICE_SERVICE_ACTIVATION_STATE, voiceServiceActivationState);
    }

    private Subscription createSubscription(OnlineServiceModel service) {
        OnlineServiceId serviceId = new OnlineServiceId(service.getServiceId());
        SubscriptionImpl subscription = new SubscriptionImpl(serviceId, mImpl);
        boolean isEnabled = true;
        boolean isEnabledByBackend = true;
        for (DisableReasonEnum disableReason : service.getDisableReasons()) {
            if (disableReason == DisableReasonEnum.PRIVACY_CONFLICT
                    || disableReason == DisableReasonEnum.LOCAL_VEHICLE_DISABLED) {
                isEnabled = false;
            } else {
                isEnabledByBackend = false;
            }
        }
        subscription.setEnabledByBackend(isEnabledByBackend);
        subscription.setEnabledByUser(isEnabled);
        subscription.setLicenseRequired(service.getLicenseRequired());
        Iterator<domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License> licenseItr = service.getLicense()
                .iterator();
        while (licenseItr.hasNext()) {

            domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License license = licenseItr.next();
            int licenseState = 2;

            if (license.hasState()) {
                if (license.getState().toString().equals(State.Activated.toString())) {
                    licenseState = 2;
                } else if (license.getState().toString().equals(State.Expired.toString())) {
                    licenseState = 3;
                } else if (license.getState().toString().equals(State.NotActivated.toString())) {
                    licenseState = 1;
                } else if (license.getState().toString().equals(State.NotLicensed.toString())) {
                    licenseState = 0;
                } else if (license.getState().toString().equals(State.Offered.toString())) {
                    licenseState = 4;
                }
            }
            int licenseType = 1;

            if (license.hasLtype()) {
                if (license.getLtype().toString().equals(Ltype.Regular.toString())) {
                    licenseType = 0;
                } else {
                    licenseType = 1;
                }
            }
            License l = new License(
                    license.getId(),
                    licenseType,
                    license.getActivation(),
                    license.getExpires(),
                    license.getDuration(),
                    license.getWarn(),
                    licenseState);

            subscription.addLicense(l);
        }
        return subscription;
    }

    private void notifySubscriptionListeners(OnlineServiceId onlineService, Subscription subscription) {
        synchronized (mSubscriptionListenerLock) {

            Iterator<ISubscriptionListener> iterator = mSubscriptionListeners.getIterator(onlineService);
            if (iterator != null) {
                Subscription subscriptionClone = (Subscription) (((SubscriptionImpl) subscription)
                        .clone());
                while (iterator.hasNext()) {
                    ISubscriptionListener listener = iterator.next();
                    try {
                        listener.onSubscriptionChanged(onlineService, subscriptionClone);
                    } catch (RemoteException e) {
                        Log.w("ConfigurationManagerService",
                                "Error notifying SubscriptionListener, removing it from the list of SubscriptionListeners.",
                                e);
                        iterator.remove();
                    }
                }
            }
        }
    }

    private void notifyConfigurationListeners(String id, String value) {
        Iterator<IConfigurationListener> iterator = mConfigurationListeners
                .getIterator("ConfigurationListener");
        if (iterator != null) {
            while (iterator.hasNext()) {
                IConfigurationListener listener = iterator.next();
                listener.onConfigurationChanged(id, value);
            }
        }
    }

    private ServiceListItem getValServiceListItem(OnlineServiceModel service) {
        ServiceListItem retVal = new ServiceListItem();
        retVal.setPos(service.getPos());
        retVal.setServiceId(service.getServiceId());
        retVal.setServiceName(service.getServiceId());
        retVal.setServiceVersion("");
        retVal.setServiceState(service.getServiceStateForVAL());
        retVal.setUserSettings(getUserSettingsForVal(service.getServiceId()));
        retVal.setLicenseState(service.getLicenseStateForVAL());
        retVal.setLicenseId(service.getLicenseIdForVAL());
        retVal.setPeriodOfValidity(service.getPeriodOfValidityForVAL());
        retVal.setDateOfExpiry(service.getDateOfExpiryForVAL());
        retVal.setDateOfActivation(service.getDateOfActivationForVAL());
        retVal.setDisableReasonsOne(service.getDisableReasonsOneForVAL());
        retVal.setDisableReasonsTwo(service.getDisableReasonsTwoForVAL());
        retVal.setDisableReasonsThree(service.getDisableReasonsThreeForVAL());
        retVal.setServiceType(service.getServiceTypeForVAL());
        retVal.setApnType(service.getApnTypeForVAL());
        retVal.setRequiresOne(service.getRequiresOneForVAL());
        retVal.setRequiresTwo(service.getRequiresTwoForVAL());
        retVal.setTokenUuid(service.getTokenUuidForVAL());
        return retVal;
    }

    private short getUserSettingsForVal(String serviceId) {
        short retVal = 0;
        retVal |= 0x02;
        if (getLocalSettingEnabledByUser(serviceId)) {
            retVal |= 0x01;
        }
        return retVal;
    }

    /**
     * Computes the diff between the most recently sent service list to VAL and {@code newServiceList} if there is a diff it will be prepared
     * and send to VAL.
     *
     * @param newServiceList
     */
    private void calculateValServiceListDiffAndSend(OnlineServiceListModel newServiceList) {
        if (newServiceList != null) {
            boolean isNewServiceList = false;
            Iterator<Map.Entry<String, Integer>> iterator = mLastValServiceListHashes.entrySet()
                    .iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Integer> entry = iterator.next();
                String serviceId = entry.getKey();
                if (!newServiceList.containsService(serviceId)) {
                    isNewServiceList = true;
                    iterator.remove();
                    // Deletes the Service Id with its Asssosciated active Host Name as the Service is not present in Service List
                    mHostNameConfiguration.deleteHostName(serviceId);
                }
            }
            List<OnlineServiceModel> valServiceItems = new ArrayList<OnlineServiceModel>();
            for (OnlineServiceModel serviceModel : newServiceList.getAll()) {
                Integer hashCode = serviceModel.hashCode(true);
                if (!hashCode.equals(mLastValServiceListHashes.get(serviceModel.getServiceId()))) {
                    valServiceItems.add(serviceModel);
                    mLastValServiceListHashes.put(serviceModel.getServiceId(), hashCode);
                }
            }
            if (valServiceItems.size() > 0 || isNewServiceList) {
                sendServiceListItemsToVal(valServiceItems, isNewServiceList);
            }
        }
    }

    /**
     * Prepares and sends the specified {@code serviceItems} to VAL, if the length of serviceItems
     * is larger than 6 {@code serviceItems} will be split into multiple {@code ServiceList}
     * objects.
     *
     * @param serviceItems {@link List} of {@link OnlineServiceModel} objects.
     * @param isNewServiceList Indicates that VAL is requested to create a new ServiceListTable.
     */
    private void sendServiceListItemsToVal(List<OnlineServiceModel> serviceItems,
                                           boolean isNewServiceList) {
        if (serviceItems != null) {
            List<ServiceListItem> valItems = new ArrayList<ServiceListItem>();
            for (OnlineServiceModel serviceModel : serviceItems) {
                valItems.add(getValServiceListItem(serviceModel));
                if (valItems.size() == 6) {
                    ServiceList valServiceList = new ServiceList();
                    valServiceList.setSendItemCount(serviceItems.size());
                    valServiceList.setIsNewServiceList(isNewServiceList);
                    valServiceList.setServiceListItems(valItems
                            .toArray(new ServiceListItem[valItems.size()]));
                    mMessenger.publish(Channel.VEHICLE_CHANNEL,
                            SystemPubSubId.ConfigurationManager.SERVICE_LIST, valServiceList);
                    valItems = new ArrayList<ServiceListItem>();
                }
            }
            if (valItems.size() > 0 || (serviceItems.isEmpty() && isNewServiceList)) {
                ServiceList valServiceList = new ServiceList();
                valServiceList.setSendItemCount(serviceItems.size());
                valServiceList.setIsNewServiceList(isNewServiceList);
                valServiceList.setServiceListItems(valItems.toArray(new ServiceListItem[valItems.size()]));
                mMessenger.publish(Channel.VEHICLE_CHANNEL,
                        SystemPubSubId.ConfigurationManager.SERVICE_LIST, valServiceList);
            }
        }
    }

    private OnlineServiceListModel readServiceListAndSendToVAL(String mbbUserId) {
        OnlineServiceListModel processedServiceList = readServiceListFromFile(mbbUserId);
        if (processedServiceList != null) {
            calculateValServiceListDiffAndSend(processedServiceList);
        }
        return processedServiceList;
    }

    private void sendServiceStateToBackend() {
        Subscription subscription = mSubscriptions.get(OnlineServiceId.LOCAL_SERVICE_STATE);
        if (subscription != null && subscription.isEnabled()) {
            if (!mIsLocalServiceStateRequestInProgress) {
                List<VehicleLocalServiceStateType> stateList = new ArrayList<VehicleLocalServiceStateType>();
                List<String> lsdRequestServices = new ArrayList<String>();
                for (OnlineServiceListModel serviceList : mActiveCompleteServiceListMap
                        .values()) {
                    for (OnlineServiceModel service : serviceList.getAll()) {
                        EnumSet<DisableReasonEnum> disabledReasons = service
                                .getDisableReasons();
                        boolean vehicleLocalServiceEnabled = disabledReasons == null
                                || (!disabledReasons
                                .contains(DisableReasonEnum.LOCAL_VEHICLE_DISABLED)
                                && !disabledReasons
                                .contains(DisableReasonEnum.PRIVACY_CONFLICT));
                        if (!service.isMasterId() && !vehicleLocalServiceEnabled) {
                            continue;
                        }
                        if (lsdRequestServices.contains(service.getServiceId())) {
                            continue;
                        }
                        VehicleLocalServiceStateType serviceState = new VehicleLocalServiceStateType();
                        serviceState.setServiceId(service.getServiceId());
                        serviceState.setVehicleLocalServiceEnabled(vehicleLocalServiceEnabled);
                        stateList.add(serviceState);
                        lsdRequestServices.add(service.getServiceId());
                    }
                }
                if (Log.isDebug()) {
                    Log.d("ConfigurationManagerService", "LSD Request services: " + lsdRequestServices);
                }
                LocalServiceStateListType stateListType = new LocalServiceStateListType();
                stateListType.setVehicleLocalServiceState(stateList);

                LocalServiceStateListRequestType serviceStateListRequestType = new LocalServiceStateListRequestType();
                serviceStateListRequestType.setLocalServiceStateList(stateListType);

                // Set VehicleLocalGroupStateListType
                VehicleLocalGroupStateListType vehicleLocalGroupStateListType = new VehicleLocalGroupStateListType();
                List<GroupType> privacyGroupList = new ArrayList<GroupType>();
                for (PrivacyGroupEnum privacyGroupEnum : PrivacyGroupEnum.values()) {
                    GroupType groupType = new GroupType();
                    groupType.setName(privacyGroupEnum.getOsamValue().toString());
                    groupType.setEnabled(mEnabledPrivacyGroups.contains(privacyGroupEnum));
                    privacyGroupList.add(groupType);
                }
                vehicleLocalGroupStateListType.setGroup(privacyGroupList);
                serviceStateListRequestType.setVehicleLocalGroupStateList(vehicleLocalGroupStateListType);

                LocalServiceStateListRequest request = new LocalServiceStateListRequest();
                request.setLocalServiceStateListRequest(serviceStateListRequestType);

                mIsLocalServiceStateRequestInProgress = true;
                mMessenger
                        .publish(Channel.CLOUD_CHANNEL,
                                SystemPubSubId.ConfigurationManager.LOCAL_SERVICE_STATE_REQUEST,
                                request, new MessageObservable(mLocalServiceStateRequestObserver));
            } else {
                mIsLocalServiceStateRequestPending = true;
            }
        } else {
            Log.d("ConfigurationManagerService", "LSD is disabled");
        }
    }

    // Registers the host name of each HTTP operation for the given service id.
    private void addHostName(String serviceId, List<HttpOperation> httpOperations) {
        if (httpOperations != null && !httpOperations.isEmpty()) {
            for (HttpOperation httpOperation : httpOperations) {
                mHostNameConfiguration.addHostName(httpOperation.getUrl(), serviceId);
            }
        }
    }
}
