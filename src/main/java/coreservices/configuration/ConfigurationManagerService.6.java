package coreservices.configuration;
import coreservices.configuration.type.DisableReasonEnum;
import coreservices.configuration.type.FleetModeStatusEnum;
import coreservices.diagnostics.ConnectionSteps;
import coreservices.diagnostics.IDiagnosticManager;
import coreservices.diagnostics.ServiceLicenseStatus;
import coreservices.io.ISecureFileStorage;
import coreservices.models.CombinedServiceListModel;
import coreservices.models.HttpOperation;
import coreservices.models.OnlineServiceListModel;
import coreservices.models.OnlineServiceListModelJsonConverter;
import coreservices.models.OnlineServiceModel;
import coreservices.pubsub.Channel;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.SystemPubSubId;
import coreservices.token.ITokenService;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.State;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelist.ServiceListResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.AuthenticationType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.BrokerType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.HttpOperationType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.ServiceListType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.ServiceType;
import domain.vehicle.v1.models.Bool;
import domain.vehicle.v1.models.ServiceList;
import domain.vehicle.v1.models.ServiceListItem;
import domain.vehicle.v1.models.UInt16;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mitetec.app.Service;
import mitetec.content.SharedPreferences;
import mitetec.os.Bundle;
import mitetec.os.Environment;
import mitetec.os.ServiceManager;
import mitetec.util.Log;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

public class ConfigurationManagerService extends Service {
    // Operations whose authentication scope is handed over to the token service
    private static final Set<String> SCOPE_REQUESTS_SET = new HashSet<>(Arrays.asList(new String[]{"requestAGTClient",
            "requestAGTUser", "tokenExchangeUserLogin", "tokenExchangeUserProfile", "tokenExchangeBadgeProfile",
            "userLogin", "checkProfileIntegrity", "requestAuthCode"}));
    private SharedPreferences mPreferences;
    private SharedPreferences mProvPreferences;
    private PreDeliveryInspection mPreDeliveryInspection = null;
    private String mCurrentUserMbbId;
    private final Map<String, OnlineServiceListModel> mActiveCompleteServiceListMap = new HashMap<>();
    private final Map<String, OnlineServiceListModel> mPreviousCompleteServiceListMap = new HashMap<>();
    private MessageBroker mMsgBroker;
    private Messenger mMessenger;
    private HostNameConfiguration mHostNameConfiguration;
    private static boolean mProvisioningState = false;
    private boolean mViwiServerServiceReady = false;
    private boolean mRequestingServiceListReady = false;
    private String mOnlineServiceListFile = "OnlineServiceList";
    private boolean userChanged = false;
    private IDiagnosticManager mDiagnosticManager;
    private final String mDeviceDiagAddress;
    private ISecureFileStorage mSecureFileStorage;

    /**
     * Handles the service list response from the backend: stores the eTag, builds the service lists per
     * diagnosis address and sets the service list of this device.
     *
     * @param serviceListResponse The service list response received from the backend.
     * @param metaData         Holds response meta information, e.g. the eTag response header.
     */
    private void handleServiceListResponse(ServiceListResponse serviceListResponse, Bundle metaData) {

        if ((serviceListResponse.getServiceListCollection() != null)
                && (serviceListResponse.getServiceListCollection().getServiceList() != null)) {

            // store etag
            if (null != metaData) {
                Map<String, String> responseHeader = (Map<String, String>) metaData.getObject("#Meta#ResponseHeaders");
                String eTagHeader = "ETag";
                String eTag = responseHeader.get(eTagHeader);
                if ((null != eTag) && (eTag.length() > 0)) {
                    mPreferences.edit().putString("eTag", eTag).commit();
                }
            }

            // first, put previous service list to backup
            setPreviousCombinedServiceList();

            mActiveCompleteServiceListMap.clear();

            Map<String, Set<String>> allSlaveServicesDeps = new HashMap<>(); // key is slave service id, values are master ids
            Map<String, Set<String>> allMasterServicesDeps = new HashMap<>(); // key is master service id, values are slave ids
            // Put DiagAddr as key and respective OnlineServiceList as value into Mapping
            for (int i = 0; i < serviceListResponse.getServiceListCollection().getServiceList().size(); i++) {
                OnlineServiceListModel onlineServiceList = new OnlineServiceListModel();
                ServiceListType serviceList = (ServiceListType) serviceListResponse.getServiceListCollection().getServiceList().get(i);
                String diagnosisAddress = serviceList.getId();
                boolean isFleetModeStatusEnabled = false;

                // Cache fleet mode property
                if (null != serviceList.getFleetMode() && serviceList.getFleetMode().hasFleetModeStatus()) {
                    isFleetModeStatusEnabled = FleetModeStatusEnum
                            .fromMbbValue(serviceList.getFleetMode().getFleetModeStatus()) == FleetModeStatusEnum.ENABLED;
                }

                onlineServiceList.setFleetMode(isFleetModeStatusEnabled);

                boolean isOcuServicelist = (diagnosisAddress != null) && diagnosisAddress.equals(mDeviceDiagAddress);

                // Handle brokers
                List<BrokerType> brokerList = serviceList.getBroker();
                if ((brokerList != null) && (!brokerList.isEmpty())) {
                    for (BrokerType broker : brokerList) {
                        onlineServiceList.add(broker);
                        if (!isOcuServicelist && broker.hasUrl() && broker.hasId()) {
                            mHostNameConfiguration.addHostName(broker.getUrl(), broker.getId());
                        }
                    }
                }

                for (int j = 0; j < serviceList.getService().size(); j++) {
                    ServiceType service = (ServiceType) serviceList.getService().get(j);
                    customServiceInformationHandling(service);
                    OnlineServiceModel newService = new OnlineServiceModel(service.getServiceId());
                    newService.setFromMbbServiceType(service, (short)j);
                    onlineServiceList.add(newService);
                    if (isOcuServicelist) {
                        ServiceLicenseStatus diagnosticLicenseState = ServiceLicenseStatus.NONE;
                        int expirationYear = 0;
                        int expirationMonth = 1;
                        int expirationDay = 1;
                        if (service.hasLicense() && service.getLicense() != null && !service.getLicense().isEmpty()) {
                            License license = (License) service.getLicense().get(0);
                            if (license != null) {
                                if (license.hasState() && license.getState() != null) {
                                    State state = license.getState();
                                    if (state == State.Activated) {
                                        diagnosticLicenseState = ServiceLicenseStatus.ACTIVATED;
                                    } else if (state == State.Expired) {
                                        diagnosticLicenseState = ServiceLicenseStatus.EXPIRED;
                                    } else if (state == State.NotActivated) {
                                        diagnosticLicenseState = ServiceLicenseStatus.DEACTIVATED;
                                    } else if (state == State.NotLicensed) {
                                        diagnosticLicenseState = ServiceLicenseStatus.NOT_AVAILABLE;
                                    } else if (state == State.Offered) {
                                        diagnosticLicenseState = ServiceLicenseStatus.ACTIVATED;
                                    }
                                }

                                if (license.hasExpires() && !license.getExpires().isEmpty()) {
                                    try {
                                        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm'Z'");
                                        Date expirationDate = dateFormat.parse(license.getExpires());
                                        Calendar expiration = new GregorianCalendar();
                                        expiration.setTime(expirationDate);
                                        expirationYear = expiration.get(Calendar.YEAR);
                                        expirationMonth = expiration.get(Calendar.MONTH) + 1; // Mind that value 0 represents January.
                                        expirationDay = expiration.get(Calendar.DAY_OF_MONTH);
                                    } catch (ParseException e) {
                                        Log.w("ConfigurationManagerService", "Could not parse license expires string " + license.getExpires() + " for service " + service.getServiceId(), e);
                                    }
                                }
                            }
                        }
                        mDiagnosticManager.setLicenseDetails(service.getServiceId(), diagnosticLicenseState, expirationYear, expirationMonth, expirationDay);
                    } else {
                        addHostName(service.getServiceId(), newService.getHttpOperation());
                    }

                    // Load hostname from service element attribute URL
                    if ((null != service.getUrl()) && !service.getUrl().isEmpty()) {
                        mHostNameConfiguration.addHostName(service.getUrl(), service.getServiceId());
                        checkAndSaveHostnames(service.getUrl());
                    }

                    collectDependentServiceIds(service, allMasterServicesDeps, allSlaveServicesDeps);
                }
                mActiveCompleteServiceListMap.put(diagnosisAddress, onlineServiceList);
            }

            // Publish the collected http host urls
            publishCaimanSetHttpHostUrlsInd();

            checkAndAddServiceDependencies(mActiveCompleteServiceListMap, allMasterServicesDeps, allSlaveServicesDeps);

            if (mActiveCompleteServiceListMap.get(mDeviceDiagAddress) != null
                    && setNewOnlineServiceList(mActiveCompleteServiceListMap.get(mDeviceDiagAddress),
                    false, mCurrentUserMbbId, mDeviceDiagAddress)) {
                saveConnectionSteps(ConnectionSteps.MOD_Service_Use, 200, true);
            } else {
                saveConnectionSteps(ConnectionSteps.MOD_Service_Use, 404, false);
            }

            // backup newly set online service
            setPreviousCombinedServiceList();
            // notify viwiserver
            getViwiServerService().notifyServiceListChanged();
            // save the online service list to vehicle
            saveServiceListsToFile(mCurrentUserMbbId);
            printPrivacyServiceStates();

        } else {
            Log.w("ConfigurationManagerService", "ServiceListResponse has no content!");
        }
    }

    /**
     * Checks for dependent service ids and adds them to the collection to allow further service dependencies check.
     *
     * @param service        the service whose dependent service ids are collected
     * @param masterServices all master services in dependencies
     * @param slaveServices  all slave services in dependencies
     */
    private void collectDependentServiceIds(ServiceType service, Map<String, Set<String>> masterServices, Map<String, Set<String>> slaveServices) {
        if (service.hasDependentServiceID() && service.getDependentServiceID().hasDepID()) {
            List<String> depIds = service.getDependentServiceID().getDepID();
            if (!depIds.isEmpty()) {
                for (final Object depIdObject : depIds) {
                    String depId = (String) depIdObject;
                    if (!masterServices.containsKey(service.getServiceId())) {
                        masterServices.put(service.getServiceId(), new HashSet<>());
                    }
                    masterServices.get(service.getServiceId()).add(depId);

                    if (!slaveServices.containsKey(depId)) {
                        slaveServices.put(depId, new HashSet<>());
                    }
                    slaveServices.get(depId).add(service.getServiceId());
                }
            }
        }
    }

    /**
     * Resolve master-slave relations and add needed service dependencies to them
     *
     * @param serviceListMap service lists whose services get their masters and slaves set
     * @param masterServices key is master service id, values are slave ids
     * @param slaveServices  key is slave service id, values are master ids
     */
    private void checkAndAddServiceDependencies(Map<String, OnlineServiceListModel> serviceListMap, Map<String, Set<String>> masterServices, Map<String, Set<String>> slaveServices) {
        for (Map.Entry<String, Set<String>> slavesEntry : slaveServices.entrySet()) {
            if (masterServices.containsKey(slavesEntry.getKey())) {
                String falseMaster = slavesEntry.getKey();
                Log.d("ConfigurationManagerService", "Inconsistent service dependencies: " + falseMaster + ", remove slaves: " + masterServices.get(falseMaster));

                for (final String falseSlave : masterServices.get(falseMaster)) {
                    slaveServices.get(falseSlave).remove(falseMaster);
                }

                masterServices.remove(falseMaster);
            }
        }

        for (final OnlineServiceListModel onlineServiceList : serviceListMap.values()) {
            for (final OnlineServiceModel service : onlineServiceList.getAll()) {
                service.setMasters(slaveServices.get(service.getServiceId()));
                service.setSlaves(masterServices.get(service.getServiceId()));
            }
        }
    }

    /**
     * Helper function to modify specific service attributes.
     *
     * @param service the service to modify
     */
    private void customServiceInformationHandling(ServiceType service) {
        switch (service.getServiceId()) {
            case "ticommunication_v1":
                service.setUrl("https://cr1648.invalid");
                break;
            case "mbboauth_v1":
            case "idp_v1":
                List<HttpOperationType> httpOperations = service.getHttpOperation();
                if (httpOperations != null) {
                    for (HttpOperationType httpOp : httpOperations) {
                        if (SCOPE_REQUESTS_SET.contains(httpOp.getId())) {
                            if (null != httpOp.getAuthentication() && httpOp.getAuthentication().size() > 0) { // move authentication info from HTTPS operation to the token service
                                AuthenticationType auth = (AuthenticationType) httpOp.getAuthentication().get(0);

                                ITokenService tokenSrv = (ITokenService) ServiceManager.getSystemServiceInterface("tokenService");
                                if ((auth != null) && (tokenSrv != null)) {
                                    tokenSrv.setScopeForOperation(service.getServiceId(), httpOp.getId(), auth.getScope());
                                }

                                httpOp.setAuthentication(null);
                            } else {
                                Log.d("ConfigurationManagerService", "At customServiceInformationHandling - expected authBlock missed for serviceId: " + service.getServiceId() + " opId: " + httpOp.getId());
                            }
                        }
                    }
                }
                break;
            case "uota_download_v1":
                List<HttpOperationType> httpOperationsUOTA = service.getHttpOperation();
                if (httpOperationsUOTA != null) {
                    for (HttpOperationType httpOp : httpOperationsUOTA) {
                        if ("files".equals(httpOp.getId())) {
                            // Set relative HTTP service operation URL for UOTA download
                            httpOp.setUrl(httpOp.getUrl() + "$(" + "downloadURLFragment" + ")");
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }

        // register the service for the pre-delivery inspection, if one is running
        if (mPreDeliveryInspection != null) {
            mPreDeliveryInspection.addServiceForInspection(service.getServiceId());
        }

    }

    /** Before overwriting current online service list with a new one, the old one can be put to the previous
     * as a backup. This backup can be needed later.
     */
    private void setPreviousCombinedServiceList() {
        mPreviousCompleteServiceListMap.clear();

        mPreviousCompleteServiceListMap.putAll(mActiveCompleteServiceListMap);
    }

    /**
     * This method handles the received Service List from VAL
     *
     * @param serviceList This parameter could be null, which means an error happened
     */
    private void handleServiceListFromVAL(ServiceList serviceList) {
        if (serviceList != null) {
            for (ServiceListItem service : serviceList.getServiceListItems()) {
                boolean enabled = ((service.getUserSettings() & 0x01) == 1);
                setServiceState(service.getServiceId(), mDeviceDiagAddress, enabled);
            }
        }
    }

    /**
     * The received service list is set as the current online service list.
     *
     * @param onlineServiceList Composite online service list
     * @param fromVAL           if the set is originating from VAL
     * @param mbbUserId         User ID
     * @param diagnosisAdress   diagnosis address as the unique ID
     * @return true when the service list was set, false when it is null
     */
    private boolean setNewOnlineServiceList(OnlineServiceListModel onlineServiceList,
                                            boolean fromVAL, String mbbUserId, String diagnosisAdress) {

        if (onlineServiceList == null) {
            return false;
        }
        // compare the disable reasons of the old versus the received services to decide
        // whether the service states have to be reported to the backend
        boolean isServiceStateReportNeeded = false;
        // get the old service list of this device
        OnlineServiceListModel oldServiceList = mPreviousCompleteServiceListMap.get(mDeviceDiagAddress);
        // only if the received service list was not sent from VAL
        if (!fromVAL && !userChanged) {
            String registerAndPairingType = null;
            if (null != mProvPreferences) {
                registerAndPairingType = mProvPreferences.getString("registrationType", null);
            }

            // then compare each new service id with all old service IDs
            for (OnlineServiceModel newService : onlineServiceList.getAll()) {
                // for the current service ID
                OnlineServiceModel oldService = null;
                if (oldServiceList != null) {
                    oldService = oldServiceList.getOnlineService(newService.getServiceId());
                }
                // if the service exists
                if (oldService != null) {
                    // check their disable reasons
                    EnumSet<DisableReasonEnum> newReasons = newService.getDisableReasons();
                    EnumSet<DisableReasonEnum> oldReasons = oldService.getDisableReasons();
                    // if the new disable reasons do contain LocalVehicleDisabled
                    if (newReasons != null && newReasons.contains(DisableReasonEnum.LOCAL_VEHICLE_DISABLED)) {
                        // but not the old ones
                        if (oldReasons == null || !oldReasons.contains(DisableReasonEnum.LOCAL_VEHICLE_DISABLED)) {
                            // then we should report the new disable reasons to backend
                            // also remove LocalVehicleDisabled from reasons, so another change will be detected later on
                            newReasons.remove(DisableReasonEnum.LOCAL_VEHICLE_DISABLED);
                            isServiceStateReportNeeded = true;
                            if (Log.isDebug()) {
                                Log.d("ConfigurationManagerService", "setNewOnlineServiceList() LocalVehicleDisabled received from Backend for serviceId: "
                                        + newService.getServiceId() + ", but the old service in the vehicle was enabled. Removing LocalVehicleDisabled from reasons and enabling the service.");
                            }
                        }
                        // check the other way around
                    } else if (oldReasons != null && oldReasons.contains(DisableReasonEnum.LOCAL_VEHICLE_DISABLED)) {
                        // if the new reasons do not contain LocalVehicleDisabled
                        if (newReasons == null || !newReasons.contains(DisableReasonEnum.LOCAL_VEHICLE_DISABLED)) {
                            // add LocalVehicleDisabled back
                            if (newReasons == null) {
                                newReasons = EnumSet.noneOf(DisableReasonEnum.class);
                                newService.setDisableReasons(newReasons);
                            }
                            newReasons.add(DisableReasonEnum.LOCAL_VEHICLE_DISABLED);
                            // and flag to push changes to backend
                            isServiceStateReportNeeded = true;
                            if (Log.isDebug()) {
                                Log.d("ConfigurationManagerService", "setNewOnlineServiceList() Old service disable reasons" +
                                        " contained LocalVehicleDisabled but the service reasons for the serviceId: "
                                        + newService.getServiceId() + " do not contain anymore LocalVehicleDisabled." +
                                        " Adding LocalVehicleDisabled as reason and disabling the service.");
                            }
                        }
                    }
                } else {
                    isServiceStateReportNeeded = true;
                }

                if ((null != registerAndPairingType) && (null != mProvPreferences)) {
                    // if the serviceId vehicles_v1_cai of type CAI or vehicles_v2 for type CSA
                    if (((("CAI".equals(registerAndPairingType)) && "vehicles_v1_cai".equals(newService.getServiceId())) ||
                            (("CSA".equals(registerAndPairingType)) && "vehicles_v2".equals(newService.getServiceId()))) &&
                            !newService.getHttpOperation().isEmpty()) {
                        SharedPreferences.Editor editor = mProvPreferences.edit();
                        List<HttpOperation> httpOperations = newService.getHttpOperation();
                        for (HttpOperation httpOpType : httpOperations) {
                            editor.putString("registrationUrl", httpOpType.getUrl());
                            Log.d("ConfigurationManagerService", "Writing register and Pairing Url from Service List " + httpOpType.getUrl());
                            editor.commit();
                        }
                    }
                } else {
                    Log.e("ConfigurationManagerService", "Register and Pairing Type : NULL ( as read from Shared Preferences) or Shared Preferences NULL");
                }
            }
        }

        processServiceList(onlineServiceList);

        if (fromVAL) {
            // always send notification if it came from VAL
            sendServiceStateToBackend();
        } else {
            mMsgBroker.publish(SystemPubSubTopic.CoreServiceManagemenet.FLEET_MODE_STATUS, new Bool(onlineServiceList.getFleetMode()));
            calculateValServiceListDiffAndSend(onlineServiceList);

        }

        updateSubscriptions();
        userChanged = false;

        if (isServiceStateReportNeeded) {
            sendServiceStateToBackend();
        }

        if (!fromVAL && mProvisioningState) {
            UInt16 mRegstate = new UInt16(3);
            mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.CoreServiceManagemenet.MOD_COMMUNICATION_STATE,
                    mRegstate);
        }

        // finalise
        Log.d("ConfigurationManagerService", "Service List Successfully Set !");
        return true;
    }

    /**
     * Build the filename to save the Online ServiceList.
     *
     * @return The name (without path) of the file where the active complete service list model
     * should be saved to.
     */
    private String getOnlineServiceListFileName() {
        StringBuilder strBuilder = new StringBuilder(this.mOnlineServiceListFile);
        strBuilder.append(".json");
        return strBuilder.toString();
    }

    private String getServiceListChecksumSecureStoreKey() {
        return "configManagerServiceListChecksum";
    }

    /**
     * This method saves the active service lists to file and stores their checksum.
     *
     * @param mbbUserId The user id as membership id.
     * @return true when the service lists were saved, false otherwise
     */
    private boolean saveServiceListsToFile(String mbbUserId) {

        // the service list of this device is required
        if (null == mActiveCompleteServiceListMap.get(mDeviceDiagAddress)) {
            return false;
        }

        File file = new File(Environment.getDataDirectory(), getOnlineServiceListFileName());
        boolean retVal = true;

        CombinedServiceListModel userCombinedSL = new CombinedServiceListModel();
        userCombinedSL.setCombinedServiceList(mActiveCompleteServiceListMap);

        OnlineServiceListModelJsonConverter converter = new OnlineServiceListModelJsonConverter();
        String jsonString = converter.toJsonString(userCombinedSL);

        File tempFile = makeTempFile(file);
        if (tempFile.exists()) {
            tempFile.delete();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tempFile);
            fos.write(jsonString.getBytes());
            fos.flush();

            // only on success write back checksum to protected storage
            String newServiceListChecksum = computeServiceListChecksum(jsonString);
            String secureStoreKey = getServiceListChecksumSecureStoreKey();
            mSecureFileStorage.saveData(newServiceListChecksum, secureStoreKey);
        } catch (FileNotFoundException e) {
            Log.e("ConfigurationManagerService", "Cannot find online service list file " + tempFile.getPath(), e);
            return false;
        } catch (IOException e) {
            Log.e("ConfigurationManagerService", "Cannot save online service list file " + tempFile.getPath(), e);
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.d("ConfigurationManagerService", "Cannot close fos " + e.getMessage(), e);
                }
            }
        }
        //Success. Now it's important to ensure atomicity. Make the new file
        //the active one.
        if (file.exists()) {
            file.delete();
        }
        if (!tempFile.renameTo(file)) {
            Log.e("ConfigurationManagerService", "Cannot rename file " + tempFile + " to file " + file);
            retVal = false;
        }
        return retVal;
    }

    private void notifyCapabilitiesChanged() {
        mViwiServerServiceReady = true;
        setViwiInstalledBase();
    }

    private void setViwiInstalledBase() {
        setViwiInstalledBase(getViwiServerService().getCapabilities());

        // request the service list once it has been asked for
        if (mRequestingServiceListReady) {
            getServiceListFromBackend();
        }
    }
}
