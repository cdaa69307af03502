package coreservices.configuration;
import coreservices.cloud.config.CloudPusherJobConfig;
import coreservices.cloud.config.CloudPusherJobConfigItem;
import coreservices.cloud.config.CloudPusherMessageConfig;
import coreservices.cloud.config.CloudPusherMessageConfigItem;
import coreservices.cloud.config.jsonconverter.CloudPusherJobConfigJsonConverter;
import coreservices.codec.Codec;
import coreservices.models.InstalledBaseCollectionTypeJsonConverter;
import coreservices.models.OnlineServiceListModel;
import coreservices.provisioning.IProvisioningManager;

import domain.backend.mbb.v1.binders.BinderException;
import domain.backend.mbb.v1.models.ProtobufHelperV21M0B0;
import domain.backend.mbb.v1.models.ValidationException;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.AbstractOperationEntryType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.JobEntryType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.OperationEntryType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.PayloadFormatType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.ServiceEntryType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBaseCollectionType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBasePutRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBaseType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.ServiceListType;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import mitetec.app.Service;
import mitetec.os.Bundle;
import mitetec.os.Environment;
import mitetec.telephony.TelephonyManager;
import mitetec.util.Log;

public class ConfigurationManagerService extends Service {
    private final boolean mIsEnabledXmlGzipEncoding = SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.BE_ENCODING_XML_GZIP);
    
    private Configuration mConfiguration = null;
    
    private Bundle mPlaceholders;
    
    private final Map<String, OnlineServiceListModel> mActiveCompleteServiceListMap = new HashMap<>();
    private IProvisioningManager mProvisioningManager;
    
    private boolean mReadOnlineServiceConfigurationReady = false;
    
    private String mInstalledBaseFile = "InstalledBase.json";

    private InstalledBaseCollectionType mOCUInstalledBase;
    private InstalledBaseCollectionType mCombinedInstalledBase;
    private CloudPusherJobConfig mCloudPusherJobConfig;
    private CloudPusherMessageConfig mCloudPusherMessageConfig;
    private List<String> mCloudPusherServiceConfig;
    private final String mDeviceDiagAddress;
   
    
    private void readInstalledBase() throws IOException {
        if (!mReadOnlineServiceConfigurationReady) {
            readOnlineServiceConfiguration();
        }

        FileInputStream fileInputStream = null;

        try {
            final File file = new File(Environment.getConfigDirectory(), mInstalledBaseFile);
            fileInputStream = new FileInputStream(file);
            final DataInputStream dataInputStream = new DataInputStream(fileInputStream);

            mOCUInstalledBase = readOCUInstalledBase(dataInputStream);

            if(mOCUInstalledBase == null || mOCUInstalledBase.getInstalledBase() == null
                    || mOCUInstalledBase.getInstalledBase().isEmpty()){
                throw new IOException("File is empty or does not contain an InstalledBase");
            }
            InstalledBaseType installedBase = mOCUInstalledBase.getInstalledBase().get(0);

            installedBase.getEcuCapability().setSwVersion(mPlaceholders.getString("ecuSoftwareVersion"));
            installedBase.getEcuCapability().setPartNumber(mPlaceholders.getString("ecuPartNumber"));
            String msisdn = mPlaceholders.getString("msisdn");
            if (msisdn != null && msisdn.length() > 0) {
                installedBase.getWakeup().setMsisdn(msisdn);
            }
            installedBase.getWakeup().setIccid(mPlaceholders.getString("iccid"));
            installedBase.getWakeup().setImei(mPlaceholders.getString("imei"));
            installedBase.getWakeup().setImsi(mPlaceholders.getString("imsi"));
            installedBase.getWakeup().setEuiccid(mPlaceholders.getString("euiccid"));

            List<ServiceEntryType> serviceEntries = installedBase.getServiceEntry();
            if (serviceEntries == null) {
                serviceEntries = new ArrayList<>();
                installedBase.setServiceEntry(serviceEntries);
            }

            if (mCloudPusherServiceConfig != null && !mCloudPusherServiceConfig.isEmpty()) {
                for (String serviceId : mCloudPusherServiceConfig) {
                    ServiceEntryType serviceEntry = null;
                    for (ServiceEntryType se : serviceEntries) {
                        if (se.getId().equals(serviceId)) {
                            serviceEntry = se;
                        }
                    }

                    if (serviceEntry == null) {
                        serviceEntry = new ServiceEntryType();
                        serviceEntry.setId(serviceId);
                        serviceEntry.setServiceVersion("1.0");
                        serviceEntries.add(serviceEntry);
                    }
                }
            }

            if (mCloudPusherJobConfig != null) {
                final Collection<CloudPusherJobConfigItem> cloudPusherConfig = mCloudPusherJobConfig.getConfigList();
                if (cloudPusherConfig != null && !cloudPusherConfig.isEmpty()) {
                    for (CloudPusherJobConfigItem cloudPusherConfigItem : cloudPusherConfig) {
                        ServiceEntryType serviceEntry = null;
                        for (ServiceEntryType se : serviceEntries) {
                            if (se.getId().equals(cloudPusherConfigItem.getServiceId())) {
                                serviceEntry = se;
                            }
                        }

                        if (serviceEntry == null) {
                            serviceEntry = new ServiceEntryType();
                            serviceEntry.setId(cloudPusherConfigItem.getServiceId());
                            serviceEntry.setServiceVersion("1.0");
                            serviceEntries.add(serviceEntry);
                        }

                        List<JobEntryType> jobEntries = serviceEntry.getJobEntry();
                        if (jobEntries == null) {
                            jobEntries = new ArrayList<>();
                            serviceEntry.setJobEntry(jobEntries);
                        }

                        JobEntryType jobEntry = new JobEntryType();
                        jobEntry.setId(cloudPusherConfigItem.getOperationId());
                        jobEntry.setPayloadFormat(getPayloadFormat(cloudPusherConfigItem));
                        jobEntry.setPayloadSchema(cloudPusherConfigItem.getPayloadSchema());
                        jobEntry.setProtocol(cloudPusherConfigItem.getProtocol());

                        jobEntries.add(jobEntry);
                    }
                }
            }

            if (mCloudPusherMessageConfig != null) {
                final Collection<CloudPusherMessageConfigItem> cloudPusherConfig = mCloudPusherMessageConfig.getConfigList();
                if (cloudPusherConfig != null && !cloudPusherConfig.isEmpty()) {
                    for (CloudPusherMessageConfigItem cloudPusherConfigItem : cloudPusherConfig) {
                        // Checking for valid values. If a value is not available, don't add the property
                        if ((cloudPusherConfigItem.getServiceId() != null) && !cloudPusherConfigItem.getServiceId().isEmpty() &&
                            (cloudPusherConfigItem.getOperationId() != null) && !cloudPusherConfigItem.getOperationId().isEmpty() &&
                            !cloudPusherConfigItem.getOperationId().equalsIgnoreCase("x")) {
                            // service part handling
                            ServiceEntryType serviceEntry = null;
                            for (ServiceEntryType se : serviceEntries) {
                                if (se.getId().equals(cloudPusherConfigItem.getServiceId())) {
                                    serviceEntry = se;
                                }
                            }

                            if (serviceEntry == null) {
                                serviceEntry = new ServiceEntryType();
                                serviceEntry.setId(cloudPusherConfigItem.getServiceId());
                                serviceEntry.setServiceVersion("1.0");
                                serviceEntries.add(serviceEntry);
                            }

                            // operation part handling
                            List<OperationEntryType> operationEntries = serviceEntry.getOperationEntry();
                            if (operationEntries == null) {
                                operationEntries = new ArrayList<>();
                                serviceEntry.setOperationEntry(operationEntries);
                            }

                            boolean containingOperation = false;

                            for(OperationEntryType operationEntry : operationEntries) {
                                if ((operationEntry.getId() != null) &&
                                    operationEntry.getId().equals(cloudPusherConfigItem.getOperationId())) {
                                    containingOperation = true;
                                }
                            }

                            if (!containingOperation) { // Check to avoid duplicate operations
                                OperationEntryType operationEntry = new OperationEntryType();
                                operationEntry.setId(cloudPusherConfigItem.getOperationId());
                                operationEntry.setPayloadFormat(getPayloadFormat(cloudPusherConfigItem));
                                operationEntry.setPayloadSchema(cloudPusherConfigItem.getPayloadSchema());
                                operationEntry.setProtocol(cloudPusherConfigItem.getProtocol());

                                operationEntries.add(operationEntry);
                            }
                        }
                    }
                }
            }
            installedBase.setChecksum(calcInstalledBaseTypeChecksum(installedBase));
        } catch (IOException | BinderException | ValidationException e) {
            Log.e("ConfigurationManagerService", "Cannot read InstalledBase " + mInstalledBaseFile, e);
            System.out.println("E/ConfigurationManagerService: Cannot read InstalledBase "
                               + mInstalledBaseFile + "(" + e.getMessage() + ")");
            throw new IOException("Cannot read InstalledBase " + mInstalledBaseFile, e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    System.out.println("E/ConfigurationManagerService: Cannot close InstalledBase file "
                            + mInstalledBaseFile + "(" + e.getMessage() + ")");
                }
            }
        }
    }

    private PayloadFormatType getPayloadFormat(CloudPusherJobConfigItem cloudPusherConfigItem) {
        PayloadFormatType payloadFormatType = PayloadFormatType.fromString(cloudPusherConfigItem.getPayloadFormat());

        if (PayloadFormatType.EXI.equals(payloadFormatType) && mIsEnabledXmlGzipEncoding) {
            payloadFormatType = PayloadFormatType.XMLgz;
            Log.d("ConfigurationManagerService", "PayloadFormatType is changed to XMLgz");
        }
        return payloadFormatType;
    }

    /**
     * Sorts the installed base checksums by id, concatenates them and
     * calculates the sha1Hex Checksum of it
     * @return sha1Hex Checksum of the combined InstalledBase
     * @throws IOException Exception when the combined installedBase is null
     */
    private String calcCombinedInstalledBaseChecksum() throws IOException {
        String combinedIbChecksum = "";
        String combinedChecksums = combinedIbChecksum;

        if (mCombinedInstalledBase != null) {
            //Combine all checksums of installedBaseTypes
            TreeMap<String, String> sortedChecksumMap = new TreeMap<>();
            for (InstalledBaseType installedBase : mCombinedInstalledBase.getInstalledBase()) {
                sortedChecksumMap.put(installedBase.getId(), installedBase.getChecksum());
            }

            for (Map.Entry<String, String> entry : sortedChecksumMap.entrySet()) {
                combinedChecksums = combinedChecksums + entry.getValue();
                Log.d("ConfigurationManagerService","Sorted IB Checksums: DA = " + entry.getKey() + " , Checksum = " + entry.getValue());
            }

            combinedIbChecksum = Codec.sha1Hex(combinedChecksums);
            Log.d("ConfigurationManagerService", "Combined IB Checksum = " + combinedIbChecksum);
        } else {
            throw new IOException("Error in reading installed base: Installed base is null");
        }
        return combinedIbChecksum;
    }

    private InstalledBasePutRequest getInstalledBase() {
        InstalledBasePutRequest retVal = new InstalledBasePutRequest();
        retVal.setInstalledBaseCollection(mCombinedInstalledBase);

        return retVal;
    }

    private void setViwiInstalledBase(InstalledBaseCollectionType viwiInstalledBases) {
        try {
            mCombinedInstalledBase = new InstalledBaseCollectionType();
            final List<InstalledBaseType> installedBases = new ArrayList<InstalledBaseType>();
            if (mOCUInstalledBase == null) {
                readInstalledBase();
            }

            // Add the installed bases we got from the OCU
            for (InstalledBaseType ocuInstalledBase: mOCUInstalledBase.getInstalledBase()) {
                installedBases.add(ocuInstalledBase);
            }

            // Additionally add the installed bases we got from VIWI
            if (viwiInstalledBases != null) {

                final Path schemaPath = Paths.get(Environment.getConfigDirectory() + File.separator  + "schemas" + File.separator + "exi" + File.separator);

                for (InstalledBaseType viwiInstalledBase: viwiInstalledBases.getInstalledBase()) {
                    // Recalculate checksum, so we have valid checksums for new installed bases as well
                    viwiInstalledBase.setChecksum(calcInstalledBaseTypeChecksum(viwiInstalledBase));
                    installedBases.add(viwiInstalledBase);

                    if (viwiInstalledBase.getServiceEntry() != null) {
                        for (ServiceEntryType serviceEntry : viwiInstalledBase.getServiceEntry()) {
                            if (serviceEntry.getJobEntry() != null) {
                                Iterator<JobEntryType> jobEntryIterator = serviceEntry.getJobEntry().iterator();
                                while(jobEntryIterator.hasNext()) {
                                    final JobEntryType jobEntry = jobEntryIterator.next();
                                    final PayloadFormatType payloadFormatType = jobEntry.getPayloadFormat();

                                    if (null != payloadFormatType && payloadFormatType.equals(PayloadFormatType.EXI)) {
                                        if ((jobEntry.getPayloadSchema() == null) || !checkAndCorrectSchema(schemaPath, jobEntry)) {
                                            // Remove all jobs which have no available schema
                                            Log.w("ConfigurationManagerService", "No schema for job with operationId " + jobEntry.getId() + " in non-ocu installedBase found. Removing it from installedBase.");
                                            jobEntryIterator.remove();
                                        }
                                    } else {
                                      Log.w("ConfigurationManagerService", "No payload for job with operationId " + jobEntry.getId() + " in non-ocu installedBase found -> Set to installedBase");
                                    }
                                }
                            }

                            if (serviceEntry.getOperationEntry() != null) {
                                Iterator<OperationEntryType> operationEntryIterator = serviceEntry.getOperationEntry().iterator();
                                while(operationEntryIterator.hasNext()) {
                                    final OperationEntryType operationEntry = operationEntryIterator.next();
                                    final PayloadFormatType payloadFormatType = operationEntry.getPayloadFormat();

                                    if (null != payloadFormatType && payloadFormatType.equals(PayloadFormatType.EXI)) {
                                        if ((operationEntry.getPayloadSchema() == null) || !checkAndCorrectSchema(schemaPath, operationEntry)) {
                                            // Remove all operations which have no available schema
                                            Log.w("ConfigurationManagerService", "No schema for operation with operationId " + operationEntry.getId() + " in non-ocu installedBase found. Removing it from installedBase.");
                                            operationEntryIterator.remove();
                                        }
                                    } else {
                                        Log.w("ConfigurationManagerService", "No payload for operation with operationId " + operationEntry.getId() + " in non-ocu installedBase found -> Set in installedBase");
                                    }
                                }
                            }
                        }
                    }
                }
            }
            mCombinedInstalledBase.setInstalledBase(installedBases);

            Log.d("ConfigurationManagerService", "Combined Installed base: " + mCombinedInstalledBase);
        } catch (IOException e) {
            Log.e("ConfigurationManagerService", "Cannot read online service configuration", e);
        }
    }

    /**
     * This method checks and corrects if the job/operation schema is actually available in the schemas directory on the ecu.
     * @param schemaPath : The schema path on the ECU
     * @param operationEntry : The operation/job entry in which the schema should be corrected
     * @return returns true if correction of the schema in the operation/jobEntry was successful
     */
    private boolean checkAndCorrectSchema(Path schemaPath, AbstractOperationEntryType operationEntry) {
        if (operationEntry.getPayloadSchema() == null) {
            return false;
        }

        File file = new File(schemaPath.toString(), operationEntry.getPayloadSchema() + ".cxs");
        if (file.exists()) {
            operationEntry.setPayloadSchema(file.getName().substring(0, file.getName().lastIndexOf(".")));
            return true;
        }

        return false;
    }

    /**
     * Reads the InstalledBase collection of the OCU from the given stream
     * @throws IOException Exception when the read operation fails
     * @throws BinderException Exception when the json content cannot be converted
     * @throws ValidationException Exception when the json content is not valid
     */
    private InstalledBaseCollectionType readOCUInstalledBase(DataInputStream dataInputStream) throws IOException, BinderException, ValidationException {

        String jsonString = new BufferedReader(new InputStreamReader(dataInputStream)).lines()
                .collect(Collectors.joining("\n"));
        jsonString = jsonString.replace("$(timeStamp)","1970-01-01T00:00:00Z");

        InstalledBaseCollectionTypeJsonConverter jsonConverter = new InstalledBaseCollectionTypeJsonConverter();

        InstalledBaseCollectionType installedBaseCollection = (InstalledBaseCollectionType) jsonConverter.fromJsonString(jsonString);

        return installedBaseCollection;
    }

    /**
     * calculates the sha1Hex Checksum of the InstalledBaseType Object
     * @param installedBaseType InstalledBase of which the checksum should be generated
     * @return sha1Hex Checksum of the InstalledBaseType
     */
    private String calcInstalledBaseTypeChecksum(InstalledBaseType installedBaseType) {
        return Codec.sha1Hex(installedBaseType.toString());
    }
    
    private void readOnlineServiceConfiguration() {

        final TelephonyManager telephonyManager = new TelephonyManager(this);

        mPlaceholders = new Bundle();
        mPlaceholders.putString("vin", mConfiguration.getVehicle().getVIN());
        mPlaceholders.putString("ecuSoftwareVersion", mConfiguration.getVehicle().getEcuSoftwareVersion());
        mPlaceholders.putString("ecuPartNumber", mConfiguration.getVehicle().getEcuPartNumber());
        String msisdn = telephonyManager.getLine1Number();
        if (msisdn == null) {
            msisdn = "";
        }
        String iccid = telephonyManager.getSimSerialNumber();
        if (iccid == null) {
            iccid = "";
        }
        String imei = telephonyManager.getDeviceId();
        if (imei == null) {
            imei = "";
        }
        String imsi = telephonyManager.getSubscriberId();
        if (imsi == null) {
            imsi = "";
        }
        String euiccid = telephonyManager.getSimId();
        if (euiccid == null) {
            euiccid = "";
        }


        mPlaceholders.putString("msisdn", msisdn);
        mPlaceholders.putString("iccid", iccid);
        mPlaceholders.putString("imei", imei);
        mPlaceholders.putString("imsi", imsi);
        mPlaceholders.putString("euiccid", euiccid);

        mReadOnlineServiceConfigurationReady = true;
    }
    
    private OnlineServiceListModel readOnlineServices(String mbbUserId) {
        OnlineServiceListModel onlineServiceList = readServiceListAndSendToVAL(mbbUserId);

        if (null == onlineServiceList) {
            Log.d("ConfigurationManagerService", "Fetching SL from Provisioning Service");
            saveServiceList(mProvisioningManager.getBackendActivationList(ServiceListType.class), mbbUserId,
                    mDeviceDiagAddress);
            onlineServiceList = mActiveCompleteServiceListMap.get(mDeviceDiagAddress);
        }
        updateSubscriptions();
        return onlineServiceList;
    }
    
   

    private void readCloudJobConfiguration() throws IOException {
        try (final FileInputStream fileInputStream = new FileInputStream(SystemConfigData.getInstance().getCloudJobConfigFile())) {
            final DataInputStream dataInputStream = new DataInputStream(fileInputStream);

            CloudPusherJobConfigJsonConverter jsonConverter = new CloudPusherJobConfigJsonConverter();

            mCloudPusherJobConfig = (CloudPusherJobConfig)jsonConverter.fromJsonString(new BufferedReader(new InputStreamReader(dataInputStream))
                    .lines().collect(Collectors.joining("\n")));
        } catch (FileNotFoundException ex) {
            throw new IOException("Could not read CloudJobConfig", ex);
        }

        if (mCloudPusherJobConfig != null && mCloudPusherJobConfig.getConfigList() != null) {
            final Collection<CloudPusherJobConfigItem> configList = mCloudPusherJobConfig.getConfigList();
            final Iterator<CloudPusherJobConfigItem> iterator = configList.iterator();
            while (iterator.hasNext()) {
                final CloudPusherJobConfigItem jobConfigItem = iterator.next();
                if( mCloudPusherServiceConfig != null &&  ! mCloudPusherServiceConfig.contains(jobConfigItem.getServiceId())) {
                    iterator.remove();
                }
                final String payloadFormat = jobConfigItem.getPayloadFormat();
                if (payloadFormat != null && payloadFormat.length() > 0) {
                    final String schema = jobConfigItem.getPayloadSchema();
                    if (schema != null && schema.length() > 0) {
                        if (payloadFormat.equalsIgnoreCase(PayloadFormatType.EXI.toString())) {
                            File file = new File(Environment.getConfigDirectory() + File.separator
                                    + "schemas" + File.separator + "exi", schema + ".cxs");

                            if (!file.exists()) {
                                throw new IOException("File " + file.getAbsolutePath() + " does not exist!");
                            }
                        } else if (payloadFormat.equalsIgnoreCase(PayloadFormatType.ProtoBuf3.toString())) {

                            if(!ProtobufHelperV21M0B0.getAllProtoMap().containsKey(schema)){
                                throw new IOException("Protobuf3 entry for " + schema + " does not exist!");
                            }
                        }
                    }
                }
            }
        } else {
            throw new IOException("Could not read CloudJobConfig.json: Content is null");
        }
    }
}
