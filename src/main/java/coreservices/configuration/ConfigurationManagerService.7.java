package coreservices.configuration;
import coreservices.cloud.ICloudPusher;
import coreservices.cloud.config.CloudPusherJobConfig;
import coreservices.cloud.config.CloudPusherJobConfigItem;
import coreservices.cloud.config.CloudPusherMessageConfig;
import coreservices.cloud.config.CloudPusherMessageConfigItem;
import coreservices.cloud.config.CloudPusherMessageConfigUrlItem;
import coreservices.configuration.type.DisableReasonEnum;
import coreservices.configuration.type.PrivacyGroupEnum;
import coreservices.io.ConfigFile;
import coreservices.io.ISecureFileStorage;
import coreservices.models.CombinedServiceListModel;
import coreservices.models.HttpOperation;
import coreservices.models.MqttBroker;
import coreservices.models.MqttOperation;
import coreservices.models.OnlineServiceListModel;
import coreservices.models.OnlineServiceListModelJsonConverter;
import coreservices.models.OnlineServiceModel;
import coreservices.mqtt.IMqttService;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.SystemPubSubId;
import coreservices.viwi.IViwiServerService;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.AbstractOperationEntryType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.OperationEntryType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.BrokerType;
import domain.javasystem.v1.models.CaimanMqttBroker;
import domain.javasystem.v1.models.CaimanSetMqttForwardingReqds;
import domain.javasystem.v1.models.CaimanSetMqttForwardingRespds;
import domain.javasystem.v1.models.CaimanString;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mitetec.app.Service;
import mitetec.os.Environment;
import mitetec.os.ServiceManager;
import mitetec.util.Log;

public class ConfigurationManagerService extends Service {
    // Service sets
    private final Map<String, OnlineServiceListModel> mActiveCompleteServiceListMap = new HashMap<>();

    // MQTT
    private ConfigFile mAtcConfig = null;

    private Messenger mMessenger;
    private HostNameConfiguration mHostNameConfiguration;

    private IViwiServerService mViwiServerService;

    // Connected cloud
    private CloudPusherJobConfig mCloudPusherJobConfig;
    private CloudPusherMessageConfig mCloudPusherMessageConfig;

    // Caiman configuration
    private Map<String, Integer> mBrokerPorts = new HashMap<>();  // <brokerUrl, port>
    private Map<String, String> mBrokerUrls = new HashMap<>();
    private EnumSet<PrivacyGroupEnum> mEnabledPrivacyGroups = EnumSet.allOf(PrivacyGroupEnum.class);
    private final String mDeviceDiagAddress;
    private ISecureFileStorage mSecureFileStorage;

    private void printPrivacyServiceStates() {
        if (Log.isDebug()) {
            StringBuilder sbEnabled = new StringBuilder("\nEnabled: ");
            StringBuilder sbDisabledBE = new StringBuilder("\nDisabled Backend: ");
            StringBuilder sbDisabledUser = new StringBuilder("\nDisabled User: ");

            for (Map.Entry<String, OnlineServiceListModel> e : mActiveCompleteServiceListMap.entrySet()) {
                sbEnabled.append("DA ").append(e.getKey()).append(": ");
                sbDisabledBE.append("DA ").append(e.getKey()).append(": ");
                sbDisabledUser.append("DA ").append(e.getKey()).append(": ");

                if (e.getValue() != null) {
                    for (OnlineServiceModel ls : e.getValue().getServiceMap().values()) {
                        String serviceType = ls.isMasterId() ? "ma" : (ls.isSlaveId() ? "sl" : "in");

                        if (ls.getDisableReasons().contains(DisableReasonEnum.PRIVACY_CONFLICT)) {
                            sbDisabledUser.append(ls.getServiceId()).append(" ").append(serviceType).append(" pc, ");
                        } else if (ls.isEnabled()) {
                            sbEnabled.append(ls.getServiceId()).append(" ").append(serviceType);
                            sbEnabled.append(ls.getBlocksDisabling() ? " bd, " : ", ");
                        } else {
                            if (ls.getDisableReasons().contains(DisableReasonEnum.LOCAL_VEHICLE_DISABLED)) {
                                sbDisabledUser.append(ls.getServiceId()).append(" ").append(serviceType).append(", ");
                            } else {
                                sbDisabledBE.append(ls.getServiceId()).append(" ").append(serviceType).append(", ");
                            }
                        }
                    }
                }
            }

            Log.d("ConfigurationManagerService", "PRIVACY GROUP CONFIG: " + mEnabledPrivacyGroups + sbEnabled.toString() + sbDisabledBE.toString() + sbDisabledUser.toString());
        }
    }

    private SystemConfigData.BackendType mBackendType = SystemConfigData.BackendType.UNKNOWN;

    //MBB user
    private String mCurrentUserMbbId;

    private Map<String, OnlineServiceListModel> getActiveServiceList() {
        return mActiveCompleteServiceListMap;
    }

    private IViwiServerService getViwiServerService() {
        if (mViwiServerService == null) {
            mViwiServerService = (IViwiServerService) ServiceManager.getSystemServiceInterface("viwiServerService");
        }
        return mViwiServerService;
    }

    private void applyServiceListMqttConfiguration() {
        if (mBackendType == SystemConfigData.BackendType.ATC) {
            calculateMqttConfiguration(null);
        } else {
            //update broker url's if one has changed
            Map<String, String> uniqueBrokers = new HashMap<>();

            for (String addr : mActiveCompleteServiceListMap.keySet()) {
                OnlineServiceListModel onlineSL = mActiveCompleteServiceListMap.get(addr);
                if (mBackendType == SystemConfigData.BackendType.MBB && onlineSL != null && onlineSL.getBroker() != null && !onlineSL.getBroker().isEmpty()) {
                    List<BrokerType> brokers = onlineSL.getBroker();
                    for (BrokerType broker : brokers) {
                        if (uniqueBrokers.keySet().contains(broker.getId()) && !mDeviceDiagAddress.equals(addr)) {
                            Log.w("ConfigurationManagerService", "Broker id " + broker.getId() + " is used multiple times in SL, prefering the OCU one");
                        } else {
                            uniqueBrokers.put(broker.getId(), broker.getUrl());
                        }
                    }
                }
            }

            if (!mBrokerUrls.equals(uniqueBrokers) || // websocket proxy ports not initialised yet
                    !uniqueBrokers.values().stream().allMatch(brokerUrl -> mBrokerPorts.get(brokerUrl) != null && mBrokerPorts.get(brokerUrl) != -1)) {
                mBrokerUrls = uniqueBrokers;
                mBrokerPorts.clear();

                CaimanString[] caimanBrokerUrlsArray = new CaimanString[mBrokerUrls.values().size()];
                int i = 0;
                for (String url : mBrokerUrls.values()) {
                    caimanBrokerUrlsArray[i] = new CaimanString(url.getBytes().length, url.getBytes());
                    ++i;
                }
                CaimanSetMqttForwardingReqds request = new CaimanSetMqttForwardingReqds(caimanBrokerUrlsArray.length, caimanBrokerUrlsArray);
                mMessenger.publish(ChannelIntern.CAIMAN_CHANNEL, SystemPubSubId.CaiManager.SET_MQTT_FORWARDING_REQ, request);
            } else {
                Log.d("ConfigurationManagerService", "Broker urls didn't change");
                calculateMqttConfiguration(null);
            }
        }
    }

    private void calculateMqttConfiguration(CaimanSetMqttForwardingRespds caimanSetMqttForwardingResponse) {
        // set port info from caiman response
        if (null != caimanSetMqttForwardingResponse && null != caimanSetMqttForwardingResponse.getMqttBrokers()) {
            CaimanMqttBroker[] caimanMqttBroker = caimanSetMqttForwardingResponse.getMqttBrokers();
            for (CaimanMqttBroker broker : caimanMqttBroker) {
                mBrokerPorts.put(new String(broker.getMqttBrokerUrl().getData()), broker.getPort());
            }
        }

        if (mActiveCompleteServiceListMap != null) {
            Map<String, MqttBroker> mqttBrokerMap = new HashMap<>();
            List<MqttOperation> lstMqttOpsSubscribe = new ArrayList<>();
            List<MqttOperation> lstMqttOpsPublish = new ArrayList<>();
            for (String diagnosisAddress : mActiveCompleteServiceListMap.keySet()) {
                OnlineServiceListModel onlineServiceListModel = mActiveCompleteServiceListMap.get(diagnosisAddress);
                boolean isOCUServiceList = diagnosisAddress.equals(mDeviceDiagAddress);
                if (mBackendType != SystemConfigData.BackendType.ATC) {
                    for (BrokerType broker : onlineServiceListModel.getBroker()) {
                        Integer brokerPort = mBrokerPorts.get(broker.getUrl());
                        MqttBroker mqttBroker = new MqttBroker(broker.getId(), broker.getUrl(), broker.getUserName(), null,
                                (int)broker.getKeepAlive(), broker.getCleanSession(), brokerPort != null ? brokerPort : -1, false);
                        if (mqttBrokerMap.keySet().contains(broker.getId()) && !isOCUServiceList) {
                            //in case of mbb from the device - favor the OCU one no matter what
                        } else if (mqttBroker.validate()) {
                            if (null != mqttBrokerMap.put(broker.getId(), mqttBroker)) {
                                Log.w("ConfigurationManagerService", "dup broker id: " + broker.getId());
                            }
                        } else {
                            Log.w("ConfigurationManagerService", "Invalid broker: " + broker);
                        }
                    }
                } else {
                    if (mAtcConfig == null) {
                        mAtcConfig = new ConfigFile("AtcConfiguration", Environment.getConfigDirectory().getPath());
                    }

                    MqttBroker mqttBroker = new MqttBroker("AtcBroker", mAtcConfig.getStringValue("brokerUrl", ""),
                            mAtcConfig.getStringValue("brokerUser",""), mAtcConfig.getStringValue("brokerPassword",""),
                            mAtcConfig.getIntValue("brokerKeepAlive",0), true, -1, false);

                    if (mqttBroker.validate()) {
                        mqttBrokerMap.put("AtcBroker", mqttBroker);

                        Map<String, String> atcLocalMsg = mAtcConfig.getStringMap("localPublish");//<topicId,eventId>
                        String da = SystemConfigData.getInstance().getDeviceDiagnosticAddress();
                        if (atcLocalMsg != null) {
                            for (Map.Entry<String, String> entry : atcLocalMsg.entrySet()) {
                                MqttOperation mqttOp = new MqttOperation(null, false, "AtcBroker",
                                        null, entry.getValue(), "QoS_1","","",entry.getKey(),"",da,true, (short)0, null);
                                lstMqttOpsPublish.add(mqttOp);
                            }
                        }

                        atcLocalMsg = mAtcConfig.getStringMap("localSubscribe");//<topicId,eventId>
                        if (atcLocalMsg != null) {
                            for (Map.Entry<String, String> entry : atcLocalMsg.entrySet()) {

                                MqttOperation mqttOp = new MqttOperation(null, false, "AtcBroker",
                                        null, entry.getValue(), "QoS_1","","",entry.getKey(),"",da,true, (short)0, null);
                                lstMqttOpsSubscribe.add(mqttOp);
                            }
                        }
                    } else { Log.w("ConfigurationManagerService", "Invalid broker for ATC!");}
                }

                for (OnlineServiceModel onlineService : onlineServiceListModel.getAll()) {
                    if (onlineService != null && onlineService.isEnabled()) {
                        List<MqttOperation> mqttOperations = onlineService.getMqttOperation();
                        short apnType = onlineService.getApnTypeForVAL();

                        if (mqttOperations != null && !mqttOperations.isEmpty()) {
                            for (MqttOperation mqttOperation : mqttOperations) {

                                CloudPusherJobConfigItem cloudPusherJobConfigItem = null;
                                CloudPusherMessageConfigItem cloudPusherMessageConfigItem = null;
                                AbstractOperationEntryType installedBase = null;

                                if (mCloudPusherJobConfig != null && mCloudPusherMessageConfig != null && isOCUServiceList) {
                                    cloudPusherJobConfigItem = mCloudPusherJobConfig.getConfigItem(onlineService.getServiceId(), mqttOperation.getOperationId());
                                    cloudPusherMessageConfigItem = mCloudPusherMessageConfig.getConfigItem(onlineService.getServiceId(), mqttOperation.getOperationId());
                                } else if (!isOCUServiceList) {
                                    installedBase = getOperationEntryFromNonOCUInstalledBase(onlineService.getServiceId(), mqttOperation.getOperationId(), diagnosisAddress);
                                }

                                String pubSubId = null;
                                String schema = null;

                                if (cloudPusherJobConfigItem != null) {
                                    pubSubId = cloudPusherJobConfigItem.getPubSubId();
                                    schema = cloudPusherJobConfigItem.getPayloadSchema();
                                } else if (cloudPusherMessageConfigItem != null && "MQTT".equals(cloudPusherMessageConfigItem.getProtocol())) {
                                    pubSubId = cloudPusherMessageConfigItem.getPubSubId();
                                    schema = cloudPusherMessageConfigItem.getPayloadSchema();
                                } else if (cloudPusherMessageConfigItem != null && mBackendType == SystemConfigData.BackendType.ATC) {
                                    pubSubId = cloudPusherMessageConfigItem.getServiceId() + cloudPusherMessageConfigItem.getOperationId();
                                    schema = cloudPusherMessageConfigItem.getPayloadSchema();
                                } else if (installedBase != null){
                                    pubSubId = getPubSubIdForOperationId(diagnosisAddress, onlineService.getServiceId(), mqttOperation.getOperationId());
                                    schema = installedBase.getPayloadSchema();
                                }

                                if (pubSubId != null) {
                                    mqttOperation.setPubSubId(pubSubId);
                                    mqttOperation.setDiagnosisAddress(diagnosisAddress);
                                    mqttOperation.setSchema(schema);
                                    mqttOperation.setBrokerId(mBackendType != SystemConfigData.BackendType.ATC ? mqttOperation.getBrokerId() : "AtcBroker");
                                    mqttOperation.setApnType(apnType);

                                    if (mBackendType == SystemConfigData.BackendType.ATC || mqttOperation.validate()) {
                                        if (cloudPusherMessageConfigItem != null || installedBase instanceof OperationEntryType) {
                                            lstMqttOpsPublish.add(mqttOperation);
                                        } else {
                                            lstMqttOpsSubscribe.add(mqttOperation);
                                        }
                                    } else {
                                        Log.e("ConfigurationManagerService", "invalid mqtt op for service id: " + onlineService.getServiceId() + " mqtt op id: " + mqttOperation.getOperationId());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            ((IMqttService) ServiceManager.getSystemServiceInterfaceEx("mqttService")).setMqttMessageConfig(mqttBrokerMap, lstMqttOpsPublish, lstMqttOpsSubscribe);
        } else {
            Log.d("ConfigurationManagerService", "No entry in the mCombinedServiceListMap found for mbbUserId: " + mCurrentUserMbbId);
        }
    }

    // This function verifies if the ServiceList was changed/manipulated by comparing the checksum saved in the SecureFileStore
    // with the computed checksum of the new ServiceList JSON.
    boolean checkServiceListIntegrity(String serviceListIBJsonContent) {
        String slChecksumFromSecureStorageKey = getServiceListChecksumSecureStoreKey();

        String slChecksumFromSecureStorage = mSecureFileStorage.loadData(slChecksumFromSecureStorageKey, String.class);
        if (slChecksumFromSecureStorage != null) {
            String slComputedChecksum;
            slComputedChecksum = computeServiceListChecksum(serviceListIBJsonContent);
            if (slChecksumFromSecureStorage.equals(slComputedChecksum)) { return true; }
        }
        return false;
    }

    private boolean deleteServiceListFile() {
        File fileToDelete = new File(Environment.getDataDirectory(), getOnlineServiceListFileName());
        if (fileToDelete.exists())
            return fileToDelete.delete();
        return true;
    }

    private void processServiceList(OnlineServiceListModel onlineServiceList) {
        calculateServiceStates();
        applyServiceListHttpConfiguration(onlineServiceList);
        applyServiceListMqttConfiguration();
    }

    private void applyServiceListHttpConfiguration(OnlineServiceListModel onlineServiceList) {
        if (onlineServiceList != null && onlineServiceList.size() > 0) {
            List<BrokerType> brokers = onlineServiceList.getBroker();
            if (brokers != null &&!brokers.isEmpty()) {

                for (BrokerType broker : brokers){
                    onlineServiceList.add(broker);

                    if (broker.hasUrl() && broker.hasId() && null != broker.getUrl()) {
                        mHostNameConfiguration.addHostName(broker.getUrl(), broker.getId());
                    }
                }
            }

            List<String> found = new ArrayList<>(); // <S-ID><O-ID>
            List<CloudPusherMessageConfigUrlItem> messageConfig = new ArrayList<>();
            for (OnlineServiceModel onlineService : onlineServiceList.getAll()) {
                List<HttpOperation> httpOperations = onlineService.getHttpOperation();
                if (onlineService.isEnabled() && httpOperations != null && !httpOperations.isEmpty()) {
                    for (HttpOperation httpOperation : httpOperations) {
                        CloudPusherMessageConfigItem serviceMessageConfig = mCloudPusherMessageConfig.getConfigItem(onlineService.getServiceId(), httpOperation.getOperationId());
                        if (serviceMessageConfig != null) {
                            messageConfig.add(new CloudPusherMessageConfigUrlItem(serviceMessageConfig, httpOperation));
                            found.add(onlineService.getServiceId() + httpOperation.getOperationId());
                        }
                        mHostNameConfiguration.addHostName(httpOperation.getUrl(), onlineService.getServiceId());
                    }
                }
            }

            for (CloudPusherMessageConfigItem messageConfigItem : mCloudPusherMessageConfig.getConfigList()) {
                // HTTP configs without a service id, or on ATC those not matched by the service list, are added without operation
                if ((messageConfigItem.getServiceId() == null || messageConfigItem.getServiceId().isEmpty()
                        || (mBackendType == SystemConfigData.BackendType.ATC && !found.contains(messageConfigItem.getServiceId() + messageConfigItem.getOperationId()))) &&
                    "HTTP".equals(messageConfigItem.getProtocol())) {
                    messageConfig.add(new CloudPusherMessageConfigUrlItem(messageConfigItem, null));
                }
            }
            ((ICloudPusher) ServiceManager.getSystemServiceInterfaceEx("cloudPusherService")).setHttpMessageConfig(messageConfig, null);
        }
    }

    // read service lists from file and apply the one of this device
    private OnlineServiceListModel readServiceListFromFile(String mbbUserId) {
        File serviceListFile = new File(Environment.getDataDirectory(), getOnlineServiceListFileName());

        // read service list from file
        FileInputStream istream = null;
        OnlineServiceListModel onlineServiceList = null;
        String slJson = null;
        Map<String, OnlineServiceListModel> userCombinedSL = null;

        if (serviceListFile.exists()) {
            try {
                OnlineServiceListModelJsonConverter converter = new OnlineServiceListModelJsonConverter();
                slJson = new String(Files.readAllBytes(serviceListFile.toPath()));
                CombinedServiceListModel modelSL = (CombinedServiceListModel) converter.fromJsonString(slJson);
                if (modelSL != null) {
                    userCombinedSL = modelSL.getCombinedServiceList();
                }
                Log.d("ConfigurationManagerService", "readServiceListFromFile: successfully read from " + serviceListFile.getName());
            } catch (IOException e) {
                Log.e("ConfigurationManagerService", "Cannot read online service lists: " + serviceListFile.getPath(), e);
                serviceListFile.delete();
                return null;
            } finally {
                if (istream != null) {
                    try {
                        istream.close();
                    } catch (IOException e) {
                        Log.d("ConfigurationManagerService", "error closing input stream ", e);
                    }
                }
            }
        }
        if (userCombinedSL == null){
            mActiveCompleteServiceListMap.clear();
            return null;
        }

        if (mBackendType == SystemConfigData.BackendType.ATC || checkServiceListIntegrity(slJson) ) {
            boolean serviceListFound = false;
            for (String diagnosticAddress : userCombinedSL.keySet()) {
                OnlineServiceListModel onlineSL = userCombinedSL.get(diagnosticAddress);
                if (diagnosticAddress.equals(mDeviceDiagAddress)){
                    mActiveCompleteServiceListMap.clear();
                    mActiveCompleteServiceListMap.putAll(userCombinedSL);
                    processServiceList(onlineSL);
                    onlineServiceList = onlineSL;
                    serviceListFound = true;
                }

                for (OnlineServiceModel onlineService : onlineSL.getAll()) {
                    addHostName(onlineService.getServiceId(), onlineService.getHttpOperation());

                    if (null != onlineService.getUrl() && !onlineService.getUrl().isEmpty()) {
                        mHostNameConfiguration.addHostName(onlineService.getUrl(), onlineService.getServiceId());
                        checkAndSaveHostnames(onlineService.getUrl());
                    }
                }
            }
            if (!serviceListFound){
                Log.i("ConfigurationManagerService", "readServiceListFromFile(): invalid service list: " + slJson);
            }
            publishCaimanSetHttpHostUrlsInd();
        } else {
            Log.i("ConfigurationManagerService", "Service list integrity is not kept!");
        }

        return onlineServiceList;
    }
}
