/*
 * Keeps capability objects in memory, keyed by UUID, and builds from them, and from job and
 * operation entries, one InstalledBaseType record per diagnostic address.
 * setInstalledBaseCapability parses a dotted capability name into fields of that record. The job
 * and operation setters file their entries under per-service entries of the same record. The map,
 * the collection and the notification timer are shared state of a lazily created singleton, and
 * several methods are synchronized on it. Each successful job or operation change restarts a
 * five-second one-shot timer, so a burst of changes produces one notifyCapabilitiesChanged call to
 * the configuration service. getValidateInstalledBaseCollection adds checksums, validates the
 * model and, when the dirty flag is set, writes capabilities, job entries and operation entries to
 * JSON files.
 */
package coreservices.viwi;

import coreservices.codec.Codec;
import coreservices.configuration.IConfigurationManagerIntern;
import coreservices.configuration.SystemConfigData;

import domain.backend.mbb.v1.models.ValidationException;
import domain.backend.mbb.v1.models.core.proto.WireMessageV1M1B0;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.BackendInfoType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.EcuCapability;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.JobEntryType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.OperationEntryType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.PayloadFormatType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.ServiceEntryType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.AudiT0Realm;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.AudiT11Realm;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.AudiT1Realm;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.AudiT21Realm;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.AudiT22Realm;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.AuthType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.BASIC;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.BEARER;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.CERTIFICATE;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.DIGEST;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.MethodsType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.RealmsType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.T11CAIRealm;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.T1CAIRealm;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.DiagnosticAddressesType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.FirmwareUpdateType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBaseCollectionType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBaseType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.OnlineRevisionType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.ResType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.ServiceInformationType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.SupportsMQTTType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.ValueType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.VersionNumberType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.VersionNumbersType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.VkmsType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import mitetec.os.ServiceManager;
import mitetec.util.Log;

import viwi.backendjobs.v1_0.models.JobEntryObject;
import viwi.backendjobs.v1_0.models.OperationEntryObject;
import viwi.backendjobs.v1_0.models.PayloadFormat;
import viwi.backendjobs.v1_0.models.Protocol;
import viwi.capabilitiesmanagement.v1_0.jsonconverter.CapabilityObjectJsonConverter;
import viwi.capabilitiesmanagement.v1_0.models.CapabilityObject;
import viwi.common.v1_0.ViwiResource;

/**
 * @ingroup viwi
 */
public class ViwiServiceCapabilitiesManagementData extends Observable {

    private static final String LOG_TAG = ViwiServiceCapabilitiesManagementData.class.getSimpleName();

    /**
     * Created on the first getInstance call; the constructor is private, so every caller shares
     * this one capability map, installed-base collection and timer.
     */
    private static ViwiServiceCapabilitiesManagementData instance = null;

    /**
     * Capabilities keyed by the UUID from getCapabilityObjectUuid. The map starts as a
     * ConcurrentHashMap, but restoreCapabilitiesAndNotifyConfigManager replaces it with whatever
     * Map the JSON reader returns. getCapabilityObjectMap hands out this live reference.
     */
    private Map<String, CapabilityObject> mCapabilitiesMap;

    /**
     * Holds one InstalledBaseType per diagnostic address, with the address as its id. The set
     * methods fill it in place, and renewInstalledBaseCollectionFromCapabilities replaces it with
     * a freshly built one.
     */
    private InstalledBaseCollectionType mInstalledBaseCollection;

    /**
     * Namespace for all capability UUIDs, derived from the root UUID and the capability resource's
     * service id concatenated with its resource id.
     */
    private static final UUID NAMESPACE_CAPABILITIES = ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID, ViwiResource.CSM_CAPABILITY.getServiceId() + ViwiResource.CSM_CAPABILITY.getResourceId());

    /**
     * Base path of the capability resource; createMbbTestCapabilities appends a UUID directly to
     * it to form each capability's URI.
     */
    private static final String CAPABILITIES_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_CAPABILITY);

    /**
     * File name used both for reading at restore time and for writing in
     * saveCapabilitiesToJsonFile, always together with mCapJsonConverter.
     */
    private static final String CAPABILITIES_FILE = "ViwiCapabilities.json";

    private IConfigurationManagerIntern mConfigManager;

    /**
     * Lowercase keys matched with String.contains against the lowercased service id and the
     * dot-separated parts of a capability name. Because matching is by substring, the order of the
     * if-else chain in setInstalledBaseCapability decides which key wins when a part contains
     * several of them.
     */
    private static final String ECUCAPABILITY = "ecucapability";
    private static final String ECUGENERATION = "ecugeneration";
    private static final String PARTNUMBER = "partnumber";
    private static final String SWVERSION = "swversion";
    private static final String ONLINEREVISION = "onlinerevision";
    private static final String FIRMWAREUPDATE = "firmwareupdate";
    private static final String SERVICEVERSION = "serviceversion";
    private static final String DIFFVERSION = "diffversion";
    private static final String FLASHMANAGER = "flashmanager";
    private static final String DIAGNOSTICADDRESS = "diagnosticaddress";
    private static final String VKMS = "vkms";
    /**
     * Compared with equalsIgnoreCase, so values such as TRUE or False are accepted for the vkms
     * and supportsMQTT capabilities, while yes or 1 are rejected.
     */
    private static final String TRUE = "true";
    private static final String FALSE = "false";
    private static final String RES = "res";
    /**
     * Single letters tested with contains on the second part of a res capability name; x is tested
     * before y.
     */
    private static final String X = "x";
    private static final String Y = "y";
    private static final String AUTHENTICATION = "authentication";
    private static final String METHODS = "methods";
    private static final String SUPPORTSMQTT = "supportsmqtt";
    private static final String DIGEST = "digest";
    private static final String BASIC = "basic";
    private static final String CERTIFICATE = "certificate";
    private static final String BEARER = "bearer";
    private static final String AUDIT0REALM = "audit0realm";
    private static final String AUDIT1REALM = "audit1realm";
    private static final String AUDIT11REALM = "audit11realm";
    private static final String AUDIT21REALM = "audit21realm";
    private static final String AUDIT22REALM = "audit22realm";
    private static final String T1CAIREALM = "t1cairealm";
    private static final String T11CAIREALM = "t11cairealm";
    /**
     * Version written into the ServiceInformationType each time a capability from a service other
     * than ecuCapability is stored.
     */
    private static final String SERVICE_INFORMATION_VERSION = "2.0";
    private static final String MQTT_VERSION = "3.11"; //Version of the MQTT protocol being utilized.
    /**
     * Matched against the lowercased first part of names in the format
     * versionNumber.<ServiceId>.<value name>; the other two parts keep their case.
     */
    private static final String VERSION_NUMBER = "versionnumber";
    /**
     * Unlike the keys above, these two are compared case-sensitively with equals against the
     * second and third name parts. For this truststore service id, the container-version name is
     * the only value name accepted.
     */
    private static final String TP_TRUSTSTORE_SERVICE_ID = "tptruststore_v1";
    private static final String TP_CERT_CONTAINER_VERSION = "tptCertContainerVersion";
    /**
     * A job or operation payload schema equal to this, ignoring case, makes the setters leave
     * payload format and schema untouched.
     */
    private static final String NONE_PAYLOAD_SCHEMA = "none";

    /**
     * Read once in the constructor. When the flag is set, every job and operation entry with a
     * real payload schema is stored as PayloadFormatType.XMLgz, whatever format was requested.
     */
    private final boolean mIsEnabledXmlGzipEncoding;

    /**
     * Passed to the JSON read and write helpers so the capability file is parsed into and written
     * from CapabilityObject values.
     */
    private final CapabilityObjectJsonConverter mCapJsonConverter;

    /**
     * Debounce timer for the configuration-service notification. It is non-null only while a
     * notification is pending, and it is cleared by its own task, by startNotifyCapabilitiesTimer
     * before rescheduling, and by stopNotifyCapabilitiesTimer.
     */
    private Timer mNotifyCapabilitiesTimer = null;
    private TimerTask mNotifyCapabilitiesTimerTask = null;

    /**
     * Used for JSON file access and for host-system checks in the job and operation methods;
     * setInstalledBaseCapability builds a separate local instance for its checks.
     */
    private final ViwiServiceUtil mViwiServiceUtil;

    /**
     * Dirty flag set through setInstalledBaseDataChanged. getValidateInstalledBaseCollection
     * writes the three JSON files only while it is true, and then clears it.
     */
    private boolean mInstalledBaseDataChanged;

    /**
     * Private so that only getInstance creates it. The gzip feature flag is sampled here once, so
     * this instance never sees a later change of that flag.
     */
    private ViwiServiceCapabilitiesManagementData() {
        mCapabilitiesMap = new ConcurrentHashMap<>();
        mInstalledBaseCollection = new InstalledBaseCollectionType();
        mInstalledBaseDataChanged = false;

        mIsEnabledXmlGzipEncoding = SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.BE_ENCODING_XML_GZIP);

        mCapJsonConverter = new CapabilityObjectJsonConverter();

        mViwiServiceUtil = new ViwiServiceUtil();
    }

    /**
     * Lazy singleton creation. The method is synchronized on the class, so two threads making the
     * first call cannot each build their own instance.
     */
    public static synchronized ViwiServiceCapabilitiesManagementData getInstance() {
        if (instance == null) {
            instance = new ViwiServiceCapabilitiesManagementData();
        }
        return instance;
    }

    /**
     * Restore the capabilities and send notify to ConfigManager
     */
    public void restoreCapabilitiesAndNotifyConfigManager() {
        // Loads the file and replays each capability into the installed base first. Then any
        // pending delayed notification is cancelled in favour of an immediate one, so the
        // configuration service is told once, right after the restore.
        Log.d(LOG_TAG, "Restore Capabilities and send notification  to ConfigManagerd");
        // The helper returns a plain Object. Anything other than a Map leaves the current map and
        // installed base untouched, and the immediate notification below is still sent.
        Object readViwiData = mViwiServiceUtil.getViwiDataFromJsonFile(CAPABILITIES_FILE, mCapJsonConverter);
        if (readViwiData instanceof Map) {
            // Replaces the map instead of merging into it. The installed-base collection is not
            // reset, so the replayed capabilities are written on top of the records it already
            // holds.
            mCapabilitiesMap = (Map<String, CapabilityObject>) readViwiData;
            for (Entry<String, CapabilityObject> entry : mCapabilitiesMap.entrySet()) {
                String diagAddressFromCap = entry.getValue().getServiceHostSystem();
                // Each capability's host system is passed to the backend jobs data before the
                // capability is copied into the installed base. A capability that
                // setInstalledBaseCapability rejects is still kept in the map, because its boolean
                // result is not checked here.
                ViwiServiceBackendJobsData.getInstance().setDiagAddressForOnlineState(diagAddressFromCap);
                //Store DAs and Capabilities in InstalledBase objects.
                setInstalledBaseCapability(entry.getValue());
            }
        }
        //Cancel timer which sends the notifyCapabilitiesChanged to ConfigManager
        stopNotifyCapabilitiesTimer();
        //Send notify to ConfigManager immediately
        getConfigManager().notifyCapabilitiesChanged();
    }
    
    public boolean isInstalledBaseDataChanged() {
        return mInstalledBaseDataChanged;
    }

    /**
     * Only logs and stores the flag. Marking data as changed makes the next successful
     * getValidateInstalledBaseCollection write the JSON files.
     */
    public void setInstalledBaseDataChanged(boolean dataChanged) {
        Log.d(LOG_TAG, "setInstalledBaseDataChanged: " + dataChanged);
        mInstalledBaseDataChanged = dataChanged;
    }

    /**
     * Get the Map with all capabilities.
     *
     * @return Map with all capabilities.
     */
    public Map<String, CapabilityObject> getCapabilityObjectMap() {
        // Returns the live map, not a copy, so a caller that puts or removes entries changes what
        // saveCapabilitiesToJsonFile writes and what the installed base is rebuilt from.
        return mCapabilitiesMap;
    }

    /**
     * Get a CapabilityObject.
     *
     * @param uuid Unique ID of the CapabilityObject.
     * @return CapabilityObject or null if the uuid does not exist.
     */
    public CapabilityObject getCapabilityObject(String uuid) {
        // A null uuid short-circuits to null; without this check the initial ConcurrentHashMap
        // would throw on a null key.
        return (uuid != null ? mCapabilitiesMap.get(uuid) : null);
    }

    /**
     * Get a list of all diagnosis addresses from capabilities.
     * @return List of DAs.
     */
    public synchronized List<String> getDiagAddressesFromCap() {
        // Uniqueness comes from a linear contains check, so n capabilities cost up to n squared
        // comparisons. The first occurrence in map iteration order is kept: capabilities on
        // addresses A, B, A yield [A, B]. Capabilities without a host system are skipped.
        List<String> daList = new ArrayList<>();
        for (Entry<String, CapabilityObject> entry : mCapabilitiesMap.entrySet()) {
            String da = entry.getValue().getServiceHostSystem();
            //Check if diagnosis address exists and is unique
            if ((null != da) && (!daList.contains(da))) {
                daList.add(da);
            }
        }
        return daList;
    }

    /**
     * Set and notify changes.
     * @param changedUuid Changed or removed (null) uuid.
     * @param resourceChanged Flag that indicates if the resource has changed
     * @param uri URI.
     */
    public void setAndNotifyChanges(String changedUuid, boolean resourceChanged, String uri) {
        // The message is a fresh HashMap, so a null uuid is stored as an ordinary value under the
        // key uuid instead of being rejected.
        Map<String, Object> messageMap = new HashMap<>();
        messageMap.put("uuid", changedUuid);
        messageMap.put("changedMap", resourceChanged);
        messageMap.put("uri", uri);
        // Observable delivers nothing unless setChanged is called first. notifyObservers then
        // clears the flag and calls each registered observer on the calling thread with
        // messageMap.
        setChanged(); // set changed flag
        notifyObservers(messageMap);
    }
    
    /**
     * Returns null if any part is null. Otherwise all three parts are lowercased and joined
     * without separators, then turned into a name-based UUID under NAMESPACE_CAPABILITIES. For
     * example, name PartNumber, address A1 and service ecuCapability give the input
     * partnumbera1ecucapability, so any case variant of the same triple yields the same id.
     */
    public String getCapabilityObjectUuid(String name, String diagnosisAddress, String serviceId) {
        if ((null != name) && (null != diagnosisAddress) && (null != serviceId)) {
            return ViwiUUIDType5.nameUUIDFromNamespaceAndString(
                NAMESPACE_CAPABILITIES, name.toLowerCase() + diagnosisAddress.toLowerCase() + serviceId.toLowerCase()).toString();
        } else {
            return null;
        }
    }

    /**
     * Returns the collection ready to send, or null when validation fails. Each entry gets a
     * checksum before validate runs, and the checksums are reset to null after a successful
     * validation, so the records carry no checksum between calls.
     */
    public synchronized InstalledBaseCollectionType getValidateInstalledBaseCollection() {
        // Collects the entry ids only for the log lines, including the one written on failure.
        StringBuilder daInfo = new StringBuilder();
        try {
            List<InstalledBaseType> installedBaseList = mInstalledBaseCollection.getInstalledBase();
            for (InstalledBaseType ecuInstalledBase : installedBaseList) {
                // The checksum is the hex SHA-1 of the entry's toString text, taken from
                // calcInstalledBaseTypeChecksum just before validation.
                ecuInstalledBase.setChecksum(calcInstalledBaseTypeChecksum(ecuInstalledBase));
                daInfo.append(ecuInstalledBase.getId()).append(" ");
            }
            // Throws ValidationException when the model is incomplete. Control then jumps to the
            // catch, so nothing is saved, the dirty flag stays set for a later attempt, and the
            // caller gets null.
            mInstalledBaseCollection.validate();
            Log.i(LOG_TAG, "InstalledBase check PASS: Entries created for DAs " + daInfo);
            //Now remove the checksum again to restore the original object
            for (InstalledBaseType ecuInstalledBase : installedBaseList) {
                ecuInstalledBase.setChecksum(null);
            }
            // Files are written only after a successful validation and only when the data is
            // flagged as changed. Each failed save is logged but does not stop the other saves or
            // the return of the collection, and the flag is cleared even if a save failed.
            if (isInstalledBaseDataChanged()) {
                Log.d(LOG_TAG, "Store Capabilities, JobEntries and OperationEntries to File");
                if (!ViwiServiceBackendJobsData.getInstance().saveJobEntriesToJsonFile()) {
                    Log.e(LOG_TAG, "Job entries cannot be stored");
                }
                if (!ViwiServiceBackendJobsData.getInstance().saveOperationEntriesToJsonFile()) {
                    Log.e(LOG_TAG, "Operation entries cannot be stored");
                }
                if (!saveCapabilitiesToJsonFile()) {
                    Log.e(LOG_TAG, "Capabilities cannot be stored");
                }
                setInstalledBaseDataChanged(false);
            }
        } catch(domain.backend.mbb.v1.models.ValidationException e) {
            Log.e(LOG_TAG, "InstalledBase check ERROR: Capability " + e.getMessage() + " is missing from MIB/TM. No Data stored. No InstalledBase set for DAs " + daInfo);
            return null;
        }
        return mInstalledBaseCollection;
    }

    /**
     * Discards the current collection and replays every capability, then every job entry, then
     * every operation entry from the backend jobs data. The first item that fails ends the rebuild
     * with false and leaves the collection partly filled. Each successful job or operation replay
     * restarts the notification timer, so a rebuild that includes such entries ends in one delayed
     * notification.
     */
    public boolean renewInstalledBaseCollectionFromCapabilities() {
        // If getInstalledBase returns null on the new collection, the set methods create the list
        // on demand.
        mInstalledBaseCollection = new InstalledBaseCollectionType();
        for (Entry<String, CapabilityObject> entry : mCapabilitiesMap.entrySet()) {
            if (!setInstalledBaseCapability(entry.getValue())) {
                return false;
            }
        }
        for (Entry<String, JobEntryObject> entry : ViwiServiceBackendJobsData.getInstance().getJobEntryObjectMap().entrySet()) {
            if (!setInstalledBasedJobEntry(entry.getValue())) {
                return false;
            }
        }
        for (Entry<String, OperationEntryObject> entry : ViwiServiceBackendJobsData.getInstance().getOperationEntryObjectMap().entrySet()) {
            if (!setInstalledBasedOperationEntry(entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Set the InstalledBaseCollection by Name, parse the name and set the values from capabilityObject
     * to the object model.
     * 
     * @param capabilityObject Object that contains all necessary information.
     * @return Return value whether the capability could be set in the model or not.
     */
    public final synchronized boolean setInstalledBaseCapability(CapabilityObject capabilityObject) {
        // Stays null unless a record with the same id already exists. Together with
        // ecuInstalledBaseIndex, it decides at the end whether the record still has to be appended
        // to the collection.
        InstalledBaseType ecuInstalledBase = null;
        EcuCapability ecuCapability = null;
        int ecuInstalledBaseIndex = -1;
        
        if (null == capabilityObject) {
            Log.d(LOG_TAG, "capabilityObject is null");
            return false;
        }
        
        // The host system is the diagnostic address and becomes the record id. It is matched
        // case-sensitively below, while the job and operation setters match it with
        // equalsIgnoreCase.
        String diagnosisAddressKey = capabilityObject.getServiceHostSystem();
        if ((null == diagnosisAddressKey) || (diagnosisAddressKey.isEmpty())) {
            Log.d(LOG_TAG, "Not valid capability: ServiceHostSystem");
            return false;
        }
        
        String serviceIdString = capabilityObject.getServiceId();
        if ((null == serviceIdString) || (serviceIdString.isEmpty())) {
            Log.d(LOG_TAG, "Not valid capability: ServiceId");
            return false;
        }
        
        String informationKey = capabilityObject.getName();
        if ((null == informationKey) || (informationKey.isEmpty())) {
            Log.d(LOG_TAG, "Not valid capability: Name");
            return false;
        }
        
        // An empty value passes here; only the versionNumber branch rejects an empty value later.
        String capabilityValue = capabilityObject.getValue();
        if (null == capabilityValue) {
            Log.d(LOG_TAG, "No capability value");
            return false;
        }

        //Check if HostSystem and ServiceId exist
        ViwiServiceUtil viwiServiceUtil = new ViwiServiceUtil();
        // An unknown host system or service id returns false before any record is looked up or
        // created, and no log line is written at this point.
        if (!viwiServiceUtil.isServiceHostSystemValid(diagnosisAddressKey)) {
            return false;
        }
        if (!viwiServiceUtil.isServiceIdValid(serviceIdString)) {
            return false;  
        }

        try {
            
            // The model may hold a null list, so the list is created before the search.
            if (mInstalledBaseCollection.getInstalledBase() == null) {
                mInstalledBaseCollection.setInstalledBase(new ArrayList<InstalledBaseType>());
            }
            List<InstalledBaseType> ecuInstalledBaseList = mInstalledBaseCollection.getInstalledBase();
            // Finds the existing record by exact id. The found object is edited in place, so its
            // index only serves as a marker that the record is already in the list.
            for (InstalledBaseType savedEcuInstalledBase : ecuInstalledBaseList) {
                String id = savedEcuInstalledBase.getId();
                //Search only in one List for the diagnosticaddress
                if ((null != id) && (id.contentEquals(diagnosisAddressKey))) {
                    ecuCapability = savedEcuInstalledBase.getEcuCapability();
                    ecuInstalledBase = savedEcuInstalledBase;
                    ecuInstalledBaseIndex = ecuInstalledBaseList.indexOf(savedEcuInstalledBase);
                    break;
                }
            }
            // A missing record is built here but stays detached from the list. It is appended at
            // the very end, only after the parsing below succeeded, so a rejected capability does
            // not leave an empty record behind for a new address.
            if (null == ecuInstalledBase) {
                ecuInstalledBase = new InstalledBaseType();
                ecuInstalledBase.setId(diagnosisAddressKey);
                Log.d(LOG_TAG, "Create new ecuInstalledBase for " + diagnosisAddressKey);
            }
            // An existing record that has no EcuCapability also gets one here, keyed by the same
            // address.
            if (null == ecuCapability) {
                ecuCapability = new EcuCapability();
                ecuCapability.setDiagnosticAddress(diagnosisAddressKey);
                ecuInstalledBase.setEcuCapability(ecuCapability);
            }
            
            // The vkms, authentication, methods and realms containers are created on every call,
            // even for capabilities that touch none of them. Any record this method writes
            // therefore carries them, possibly empty.
            VkmsType ecuVkms = ecuInstalledBase.getVkms();
            if (null == ecuVkms) {
                ecuVkms = new VkmsType();
                ecuInstalledBase.setVkms(ecuVkms);
            }
            
            AuthType ecuAuthentication = ecuInstalledBase.getAuthentication();
            if (null == ecuAuthentication) {
                ecuAuthentication = new AuthType();
                ecuInstalledBase.setAuthentication(ecuAuthentication);
            }
            
            MethodsType ecuMethods = ecuAuthentication.getMethods();
            if (null == ecuMethods) {
                ecuMethods = new MethodsType();
                ecuAuthentication.setMethods(ecuMethods);
                ecuInstalledBase.setAuthentication(ecuAuthentication);
            }
            
            RealmsType ecuRealms = ecuAuthentication.getRealms();
            if (null == ecuRealms) {
                ecuRealms = new RealmsType();
                ecuAuthentication.setRealms(ecuRealms);
                ecuInstalledBase.setAuthentication(ecuAuthentication);
            }

            //Set capabilities from ServiceId ecuCapability
            if (serviceIdString.toLowerCase().contains(ECUCAPABILITY)) {
                // Splits on literal dots. For example, authentication.methods.BEARER gives three
                // parts, and their lowercased forms select the nested branches below.
                String[] informationSplitArray = informationKey.split("\\."); //Split element from any dot
                if (informationSplitArray.length > 0) {
                    String firstInformationSplit = informationSplitArray[0].toLowerCase(); // = first splitted information element
                    // Branches are tried in this order and each uses contains, so the first key
                    // found anywhere in the first part wins. A first part such as swVersionX still
                    // counts as swversion.
                    if (firstInformationSplit.contains(ECUGENERATION)) {
                        ecuInstalledBase.setECUGeneration(capabilityValue);
                    } else if (firstInformationSplit.contains(PARTNUMBER)) {
                        ecuCapability.setPartNumber(capabilityValue);
                    } else if (firstInformationSplit.contains(SWVERSION)) {
                        ecuCapability.setSwVersion(capabilityValue);
                    } else if (firstInformationSplit.contains(ONLINEREVISION)) {
                        // A new OnlineRevisionType replaces any previous one, while firmwareupdate
                        // and res reuse the objects they already have.
                        OnlineRevisionType ecuOnlineRevision = new OnlineRevisionType();
                        ecuOnlineRevision.setRev(capabilityValue);
                        ecuInstalledBase.setOnlineRevision(ecuOnlineRevision);
                    } else if (firstInformationSplit.contains(FIRMWAREUPDATE)) {
                        FirmwareUpdateType ecuFirmwareUpdate = ecuInstalledBase.getFirmwareUpdate();
                        if (ecuFirmwareUpdate == null) {
                            ecuFirmwareUpdate = new FirmwareUpdateType();
                            ecuInstalledBase.setFirmwareUpdate(ecuFirmwareUpdate);
                        }
                        // firmwareupdate needs a second part. For example,
                        // firmwareUpdate.flashManager with value V sets the flash manager to V. A
                        // bare firmwareUpdate name is rejected, but only after the empty
                        // FirmwareUpdateType above was already attached to the record.
                        if (informationSplitArray.length > 1) {
                            String secondInformationSplit = informationSplitArray[1].toLowerCase();
                            if (secondInformationSplit.contains(SERVICEVERSION)) {
                                ecuFirmwareUpdate.setServiceVersion(capabilityValue);
                            } else if (secondInformationSplit.contains(DIFFVERSION)) {
                                ecuFirmwareUpdate.setDiffVersion(capabilityValue);
                            } else if (secondInformationSplit.contains(FLASHMANAGER)) {
                                ecuFirmwareUpdate.setFlashManager(capabilityValue);
                            } else if (secondInformationSplit.contains(DIAGNOSTICADDRESS)) {
                                DiagnosticAddressesType ecuDiagnosticAddresses = ecuFirmwareUpdate.getDiagnosticAddresses();
                                if (ecuDiagnosticAddresses == null) {
                                    ecuDiagnosticAddresses = new DiagnosticAddressesType();
                                    ecuFirmwareUpdate.setDiagnosticAddresses(ecuDiagnosticAddresses );
                                }
                                List<String> diagnosticAddresses = ecuDiagnosticAddresses.getDiagnosticAddress();
                                if (diagnosticAddresses == null) {
                                    diagnosticAddresses = new ArrayList<String>();
                                    ecuDiagnosticAddresses.setDiagnosticAddress(diagnosticAddresses);
                                }
                                // Addresses are appended, not replaced, so two capabilities
                                // firmwareUpdate.diagnosticAddress with values A and B leave the
                                // list [A, B].
                                diagnosticAddresses.add(capabilityValue);
                                ecuFirmwareUpdate.setDiagnosticAddresses(ecuDiagnosticAddresses);
                            } else {
                                Log.d(LOG_TAG, "Firmwareupdate key element not found: " + secondInformationSplit);
                                return false;
                            }
                        } else {
                            Log.d(LOG_TAG, "Not valid firmwareupdate key: " + informationKey);
                            return false;
                        }
                    } else if (firstInformationSplit.contains(VKMS)) {
                        // Only true or false, in any case, are accepted, so Boolean.valueOf below
                        // never turns some other word into false.
                        if (TRUE.equalsIgnoreCase(capabilityValue) || FALSE.equalsIgnoreCase(capabilityValue)) {
                            ecuVkms.setUpdateOfAsymmetricKeysOnly(Boolean.valueOf(capabilityValue));
                        } else {
                            Log.d(LOG_TAG, "VKMS key value is not a boolean type: " + capabilityValue);
                            return false;
                        }
                    } else if (firstInformationSplit.contains(RES)) {
                        // This res check comes after vkms and before authentication, so any first
                        // part containing res, such as resolution, lands here if no earlier key
                        // matched. The second part is then required.
                        if (informationSplitArray.length > 1) {
                            ResType ecuRes = ecuInstalledBase.getRes();
                            if (ecuRes == null) {
                                ecuRes = new ResType();
                                ecuInstalledBase.setRes(ecuRes);
                            }
                            String secondInformationSplit = informationSplitArray[1].toLowerCase();
                            // res.x sets Xres and res.y sets Yres. A second part that contains
                            // both letters counts as x, because x is tested first.
                            if (secondInformationSplit.contains(X)) {
                                ecuRes.setXres(capabilityValue);
                            } else if (secondInformationSplit.contains(Y)) {
                                ecuRes.setYres(capabilityValue);
                            } else {
                                Log.d(LOG_TAG, "Res key element not found: " + secondInformationSplit);
                                return false;
                            }
                        } else {
                            Log.d(LOG_TAG, "Not valid res key: " + informationKey);
                            return false;
                        }
                    } else if (firstInformationSplit.contains(AUTHENTICATION)) {
                        if (informationSplitArray.length > 1) {
                            String secondInformationSplit = informationSplitArray[1].toLowerCase();
                            // The method comes from the third part, and only its presence is
                            // recorded: authentication.methods.BEARER with any value installs an
                            // empty BEARER object, and the value is never read. A name with only
                            // the two parts authentication.methods changes nothing and still
                            // returns true.
                            if (secondInformationSplit.contains(METHODS)) {
                                if (informationSplitArray.length > 2) {
                                    String thirdInformationSplit = informationSplitArray[2].toLowerCase();
                                    if (thirdInformationSplit.contains(DIGEST)) {
                                        ecuMethods.setDIGEST(new DIGEST());
                                    } else if (thirdInformationSplit.contains(BASIC)) {
                                        ecuMethods.setBASIC(new BASIC());
                                    } else if (thirdInformationSplit.contains(CERTIFICATE)) {
                                        ecuMethods.setCERTIFICATE(new CERTIFICATE());
                                    } else if (thirdInformationSplit.contains(BEARER)) {
                                        ecuMethods.setBEARER(new BEARER());
                                    } else {
                                        Log.d(LOG_TAG, "Authentication methods key element not found: " + thirdInformationSplit);
                                        return false;
                                    }
                                }
                            } else if (secondInformationSplit.contains(AUDIT0REALM)) {
                                // Realm entries need only two parts and, like methods, record only
                                // presence; the capability value is not read for any realm.
                                ecuRealms.setAudiT0Realm(new AudiT0Realm());
                            } else if (secondInformationSplit.contains(AUDIT1REALM)) {
                                ecuRealms.setAudiT1Realm(new AudiT1Realm());
                            } else if (secondInformationSplit.contains(AUDIT11REALM)) {
                                ecuRealms.setAudiT11Realm(new AudiT11Realm());
                            } else if (secondInformationSplit.contains(AUDIT21REALM)) {
                                ecuRealms.setAudiT21Realm(new AudiT21Realm());
                            } else if (secondInformationSplit.contains(AUDIT22REALM)) {
                                ecuRealms.setAudiT22Realm(new AudiT22Realm());
                            } else if (secondInformationSplit.contains(T1CAIREALM)) {
                                ecuRealms.setT1CAIRealm(new T1CAIRealm());
                            } else if (secondInformationSplit.contains(T11CAIREALM)) {
                                ecuRealms.setT11CAIRealm(new T11CAIRealm());
                            } else {
                                Log.d(LOG_TAG, "Authentication key element not found: " + secondInformationSplit);
                                return false;
                            }
                            
                        } else {
                            Log.d(LOG_TAG, "Not valid authentication key: " + informationKey);
                            return false;
                        }
                    } else if (firstInformationSplit.contains(SUPPORTSMQTT)) {
                        // TRUE installs a fresh entry with the fixed MQTT version and a wire
                        // message version taken from the class name. WireMessageV1M1B0 with its
                        // WireMessage prefix removed gives V1M1B0. FALSE removes the entry.
                        if (TRUE.equalsIgnoreCase(capabilityValue)) {
                            String wireMessageVersion = WireMessageV1M1B0.class.getSimpleName().replaceFirst("WireMessage", "");
                            SupportsMQTTType supportsMqtt = new SupportsMQTTType();
                            supportsMqtt.setMqttVersion(MQTT_VERSION);
                            supportsMqtt.setWireMessageVersion(wireMessageVersion);
                            ecuInstalledBase.setSupportsMQTT(supportsMqtt);
                        } else if (FALSE.equalsIgnoreCase(capabilityValue)) {
                            ecuInstalledBase.setSupportsMQTT(null); //remove entry
                        } else {
                            Log.d(LOG_TAG, "SUPPORTSMQTT key value is not a boolean type: " + capabilityValue);
                            return false;
                        }
                    } else if (firstInformationSplit.contains(VERSION_NUMBER)) {
                        // split expected: versionNumber.<ServiceId>.<value name>
                        if (informationSplitArray.length > 1) {
                            // Service id and value name keep their original case. The empty checks
                            // below matter because split keeps inner empty parts: versionNumber..x
                            // gives an empty service id and is rejected.
                            String versionServiceId = informationSplitArray[1]; //second informationSplit is ServiceId
                            if (informationSplitArray.length > 2) { //third informationSplit is valueName
                                String versionValueName = informationSplitArray[2];
                                if ((null == versionServiceId) || (versionServiceId.isEmpty())) {
                                    Log.w(LOG_TAG, "VERSION_NUMBER ServiceId is empty or not set");
                                    return false;
                                } else {
                                    if ((null == versionValueName) || (versionValueName.isEmpty())) {
                                        Log.w(LOG_TAG, "VERSION_NUMBER Value name is empty or not set");
                                        return false;
                                    } else {
                                        if (capabilityValue.isEmpty()) {
                                            Log.w(LOG_TAG, "VERSION_NUMBER Value is empty or not set");
                                            return false;
                                        } else {
                                            //check for 'tptruststore_v1' and 'tptCertContainerVersion'
                                            if (TP_TRUSTSTORE_SERVICE_ID.equals(versionServiceId) && !TP_CERT_CONTAINER_VERSION.equals(versionValueName)) {
                                                Log.w(LOG_TAG, "VERSION_NUMBER Wrong format -> use versionNumber.tptruststore_v1.tptCertContainerVersion");
                                                return false;
                                            }
                                            //Create VersionNumberType
                                            ValueType newValue = new ValueType();
                                            newValue.setName(versionValueName);
                                            newValue.setPrimitiveTypeValue(capabilityValue);
                                            List<ValueType> newValueList = new ArrayList<>();
                                            newValueList.add(newValue);
                                            VersionNumberType newVersionNumberType = new VersionNumberType();
                                            newVersionNumberType.setServiceID(versionServiceId);
                                            newVersionNumberType.setValue(newValueList);
                                            Log.d(LOG_TAG, "Create new IB VersionNumberType: ServiceId = " + versionServiceId + " - Name = " + versionValueName + " - Value = " + capabilityValue);
                                            //Get existing VersionNumbers
                                            VersionNumbersType versionNumbers = ecuInstalledBase.getVersionNumbers();
                                            if (versionNumbers == null) {
                                                versionNumbers = new VersionNumbersType();
                                            }
                                            List<VersionNumberType> versionTypeList = versionNumbers.getVersionNumber();
                                            if (versionTypeList == null) {
                                                versionTypeList = new ArrayList<>();
                                                versionNumbers.setVersionNumber(versionTypeList);
                                            }
                                            //Search for old VersionNumberType with same ServiceId
                                            Iterator<VersionNumberType> it = versionTypeList.iterator();
                                            VersionNumberType versionNumberElement;
                                            while (it.hasNext()) {
                                                versionNumberElement = it.next();
                                                if (versionServiceId.equalsIgnoreCase(versionNumberElement.getServiceID())) {
                                                    //Remove old VersionNumberType
                                                    it.remove();
                                                    Log.d(LOG_TAG, "Delete old VersionNumberType: ServiceId = " + versionServiceId);
                                                }
                                            }
                                            //Add new VersionNumberType
                                            versionTypeList.add(newVersionNumberType);
                                            ecuInstalledBase.setVersionNumbers(versionNumbers);
                                            Log.d(LOG_TAG, "Update IB VersionNumber");
                                        }
                                    }
                                }
                            } else {
                                Log.w(LOG_TAG, "VERSION_NUMBER value name is missing: versionNumber.<ServiceId>.<value name>");
                                return false;
                            }
                        } else {
                            Log.w(LOG_TAG, "VERSION_NUMBER ServiceId is missing: versionNumber.<ServiceId>.<value name>");
                            return false;
                        }
                    } else {
                        // Any other first part rejects the capability. For an existing record, the
                        // containers created above stay attached.
                        Log.d(LOG_TAG, "Capability key not found: " + informationKey);
                        return false;
                    }
                }
            //Set other capabilities
            } else {
                // Capabilities of other services are stored as backend info named
                // address.serviceId.name, for example A1.svc1.speed, with the value kept as a
                // primitive string.
                String newBackendInfoName = diagnosisAddressKey + "." + serviceIdString + "." + informationKey;
                BackendInfoType backendInfoType = null;
                List<BackendInfoType> backendInfoList = null;
                int backendInfoListEntryIndex = -1;
                // Each record has a single ServiceInformationType. Its name is overwritten with
                // the current service id below, so it names the service of the last capability
                // written through this branch.
                ServiceInformationType serviceInformationType = ecuInstalledBase.getServiceInformation();
                if (null == serviceInformationType) {
                    serviceInformationType = new ServiceInformationType();
                }
                //Search in ServiceInformationType if key is found to replace old BackendInfo
                String serviceInfoName = serviceInformationType.getName();
                // Existing backend entries are reused only when the stored name contains this
                // service id. Otherwise the list stays null, and a new list holding only this
                // entry replaces the old one: svc1 followed by svc2 keeps just the svc2 entry,
                // while two svc1 capabilities both remain. The labeled break leaves the whole
                // block at the first matching name.
                search: if ((null != serviceInfoName) && (serviceInfoName.contains(serviceIdString))) {
                    backendInfoList = serviceInformationType.getBackendInfo();
                    if (null == backendInfoList) {
                        backendInfoList = new ArrayList<BackendInfoType>();
                    }
                    for (BackendInfoType element : backendInfoList) {
                        String storeBackendInfoName = element.getName();
                        if ((null != storeBackendInfoName) && (storeBackendInfoName.contentEquals(newBackendInfoName))) {
                            backendInfoType = element;
                            backendInfoListEntryIndex = backendInfoList.indexOf(element);
                            break search;
                        }
                    }
                }
                if (null == backendInfoType) {
                    backendInfoType = new BackendInfoType();
                }
                backendInfoType.setName(newBackendInfoName);
                backendInfoType.setPrimitiveTypeValue(capabilityValue);
                if (null == backendInfoList) {
                    backendInfoList = new ArrayList<BackendInfoType>();
                }
                // A matching entry is written back at its index as the same, updated object;
                // anything else is appended.
                if (backendInfoListEntryIndex < 0) { //new Entry
                    backendInfoList.add(backendInfoType);
                } else { //replace Entry
                    backendInfoList.set(backendInfoListEntryIndex, backendInfoType);
                }
                serviceInformationType.setBackendInfo(backendInfoList);
                serviceInformationType.setName(serviceIdString);
                serviceInformationType.setVersion(SERVICE_INFORMATION_VERSION);
                ecuInstalledBase.setServiceInformation(serviceInformationType);
            }
            
            // Only this step links a new record into the collection; every return before it leaves
            // a new address unrecorded.
            if (ecuInstalledBaseIndex < 0) { //if new diagnostics address entry then add to list
                mInstalledBaseCollection.getInstalledBase().add(ecuInstalledBase);
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "Error in setInstalledBaseCollection", e);
            return false;
        }
        
        // Unlike the job and operation setters, this method starts no notification timer on
        // success.
        Log.d(LOG_TAG, "setInstalledBaseCollection: " + capabilityObject.getServiceHostSystem() + " " + capabilityObject.getServiceId() + " " + capabilityObject.getName() + " : '" + capabilityValue + "'");
        return true;
    }

    /**
     * Create an jobEntry in installedBaseCollection and create or replace the entry by name.
     * 
     * @param jobEntryObject Object that contains all necessary information.
     * @return Return value whether the jobEntry could be set in the installedBaseCollection model or not.
     */
    public synchronized boolean setInstalledBasedJobEntry(JobEntryObject jobEntryObject) {
        // Files the job under its host-system record and then under the service entry with the
        // job's service id, replacing a job of the same name or appending a new one. A missing
        // record, service entry or list is created along the way. On success, the five-second
        // notification timer is restarted, so a run of job updates leads to one configuration
        // notification after the last of them.
        InstalledBaseType ecuInstalledBase = null;
        ServiceEntryType serviceEntry = null;
        JobEntryType jobEntry = null;
        int serviceEntryIndex = -1;
        int jobEntryIndex = -1; //for replace an entry
        int ecuInstalledBaseIndex = -1;
        //Check if mandatory elements are there
        if (null == jobEntryObject) {
            Log.w(LOG_TAG, "JobEntry cannot be set: JobEntryObject is null");
            return false;
        }
        // All six fields must be non-null; unlike in setInstalledBaseCapability, an empty string
        // passes these checks.
        if (null == jobEntryObject.getServiceHostSystem()) {
            Log.w(LOG_TAG, "JobEntry cannot be set: ServiceHostSystem is null");
            return false;
        }
        if (null == jobEntryObject.getServiceId()) {
            Log.w(LOG_TAG, "JobEntry cannot be set: ServiceId is null");
            return false;
        }
        if (null == jobEntryObject.getName()) {
            Log.w(LOG_TAG, "JobEntry cannot be set: Name is null");
            return false;
        }
        if (null == jobEntryObject.getPayloadFormat()) {
            Log.w(LOG_TAG, "JobEntry cannot be set: PayloadFormat is null");
            return false;
        }
        if (null == jobEntryObject.getPayloadSchema()) {
            Log.w(LOG_TAG, "JobEntry cannot be set: PayloadSchema is null");
            return false;
        }
        if (null == jobEntryObject.getProtocol()) {
            Log.w(LOG_TAG, "JobEntry cannot be set: Protocol is null");
            return false;
        }
        //Check if HostSystem exists
        if (!mViwiServiceUtil.isServiceHostSystemValid(jobEntryObject.getServiceHostSystem())) {
            return false;
        }
        try {
            if (mInstalledBaseCollection.getInstalledBase() == null) {
                mInstalledBaseCollection.setInstalledBase(new ArrayList<InstalledBaseType>());
            }
            List<InstalledBaseType> ecuInstalledBaseList = mInstalledBaseCollection.getInstalledBase();
            for (InstalledBaseType savedEcuInstalledBase : ecuInstalledBaseList) {
                String diagnosisAddress = savedEcuInstalledBase.getId();
                // The address match ignores case, so a job for a1 lands in the record created by a
                // capability for A1.
                if ((null != diagnosisAddress) && (diagnosisAddress.equalsIgnoreCase(jobEntryObject.getServiceHostSystem()))) {
                    ecuInstalledBase = savedEcuInstalledBase; // = found ecuBase
                    ecuInstalledBaseIndex = ecuInstalledBaseList.indexOf(savedEcuInstalledBase);
                    break;
                }
            }
            if (null == ecuInstalledBase) { // = new ecuBase
                ecuInstalledBase = new InstalledBaseType();
                ecuInstalledBase.setId(jobEntryObject.getServiceHostSystem()); // = DiagnosticAddress
                Log.d(LOG_TAG, "Create new ecuInstalledBase for " + jobEntryObject.getServiceHostSystem());
            }
            if (null == ecuInstalledBase.getServiceEntry()) {
                ecuInstalledBase.setServiceEntry(new ArrayList<ServiceEntryType>());
            }
            //Search in ServiceEntry List
            List<ServiceEntryType> serviceEntryList = ecuInstalledBase.getServiceEntry();
            for (ServiceEntryType element : serviceEntryList) {
                String serviceEntryId = element.getId();
                // Service entry ids and job ids are compared case-sensitively with contentEquals.
                if ((null != serviceEntryId) && (serviceEntryId.contentEquals(jobEntryObject.getServiceId()))) {
                    serviceEntry = element;
                    serviceEntryIndex = serviceEntryList.indexOf(element);
                    break;
                }
            }
            if (null == serviceEntry) { // = new ServiceEntry
                serviceEntry = new ServiceEntryType();
            }
            //Search in JobEntry List
            List<JobEntryType> jobEntryList = serviceEntry.getJobEntry();
            if (null == jobEntryList) {
                jobEntryList = new ArrayList<JobEntryType>();
                serviceEntry.setJobEntry(jobEntryList);
            }
            for (JobEntryType element : jobEntryList) {
                String jobEntryId = element.getId();
                if ((null != jobEntryId) && (jobEntryId.contentEquals(jobEntryObject.getName()))) {
                    jobEntry = element;
                    jobEntryIndex = jobEntryList.indexOf(element);
                    break;
                }
            }
            // A replaced job reuses the found object. With the none schema, it therefore keeps the
            // payload format and schema set by an earlier call instead of clearing them.
            if (null == jobEntry) { // = new JobEntry
                jobEntry = new JobEntryType();
            }
            jobEntry.setId(jobEntryObject.getName());
            // The protocol is stored as its toString text, and the payload format is mapped by
            // name through PayloadFormatType.fromString. A name it does not know returns false
            // before a new entry is added to any list.
            jobEntry.setProtocol(jobEntryObject.getProtocol().toString());
            PayloadFormatType payloadFormatType = PayloadFormatType.fromString(jobEntryObject.getPayloadFormat().toString());
            if (null != payloadFormatType) {
                String payloadSchema = jobEntryObject.getPayloadSchema();
                if (NONE_PAYLOAD_SCHEMA.equalsIgnoreCase(payloadSchema)) {
                    Log.w(LOG_TAG, "setInstalledBasedJobEntry:  PayloadSchema is " + payloadSchema + ", ignore Payload settings");
                } else {
                    // With the gzip feature flag, the requested format is overridden: EXI becomes
                    // XMLgz. The schema is kept as given.
                    if (mIsEnabledXmlGzipEncoding) {
                        payloadFormatType = PayloadFormatType.XMLgz;
                        Log.d(LOG_TAG, "PayloadFormatType is changed to XMLgz");
                    }
                    jobEntry.setPayloadFormat(payloadFormatType);
                    jobEntry.setPayloadSchema(payloadSchema);
                }
            } else {
                Log.w(LOG_TAG, "JobEntry cannot be set: PayloadFormatType is not valid");
                return false;
            }
            if (jobEntryIndex < 0) { //new Entry
                jobEntryList.add(jobEntry); 
            } else { //replace Entry
                jobEntryList.set(jobEntryIndex, jobEntry);
            }
            Log.d(LOG_TAG, "setJobEntry: " + jobEntry.toString());
            // The service version is fixed at 1.0 for every service entry written here, replacing
            // any earlier value.
            serviceEntry.setId(jobEntryObject.getServiceId());
            //Add ServiceVersion
            serviceEntry.setServiceVersion("1.0");

            // Linking goes from inner to outer: the job into the service entry, the service entry
            // into the record, then a new record into the collection. A new record therefore
            // appears only once it is fully populated.
            if (serviceEntryIndex < 0) { //new Entry
                serviceEntryList.add(serviceEntry);
            } else { //replace Entry
                serviceEntryList.set(serviceEntryIndex, serviceEntry);
            }
            if (ecuInstalledBaseIndex < 0) { //if new diagnostics address entry then add to list
                mInstalledBaseCollection.getInstalledBase().add(ecuInstalledBase);
            }
        } catch (Exception e) {
            // Any exception is logged and returns false, and the notification timer is not
            // restarted.
            Log.e(LOG_TAG, "Error in setJobEntry", e);
            return false;
        }
        //Notify changes
        startNotifyCapabilitiesTimer();
        return true;
    }

    /**
     * Delete an jobEntry from installedBaseCollection.
     * 
     * @param jobEntryObject Object that contains all necessary information.
     * @return Return value if jobEntry could be deleted or not.
     */
    public synchronized boolean deleteInstalledBasedJobEntry(JobEntryObject jobEntryObject) {
        // Walks the same path as the setter but creates nothing: a missing list, record, service
        // entry or job returns false. After removing the job, it drops the service entry when no
        // jobs and no operations remain, while the host-system record itself is kept. On success,
        // the notification timer is restarted.
        InstalledBaseType ecuInstalledBase = null;
        ServiceEntryType serviceEntry = null;
        JobEntryType jobEntry = null;
        int jobEntryIndex = -1;
        int serviceEntryIndex = -1;
        //Check if mandatory elements are there
        if (null == jobEntryObject) {
            Log.w(LOG_TAG, "JobEntry cannot be deleted: JobEntryObject is null");
            return false;
        }
        // Payload fields are not needed for deletion; host system, service id and name are enough
        // to identify the job.
        if (null == jobEntryObject.getServiceHostSystem()) {
            Log.w(LOG_TAG, "JobEntry cannot be deleted: ServiceHostSystem is null");
            return false;
        }
        if (null == jobEntryObject.getServiceId()) {
            Log.w(LOG_TAG, "JobEntry cannot be deleted: ServiceId is null");
            return false;
        }
        if (null == jobEntryObject.getName()) {
            Log.w(LOG_TAG, "JobEntry cannot be deleted: Name is null");
            return false;
        }
        //Check if HostSystem exists
        if (!mViwiServiceUtil.isServiceHostSystemValid(jobEntryObject.getServiceHostSystem())) {
            return false;
        }
        try {
            List<InstalledBaseType> ecuInstalledBaseList = mInstalledBaseCollection.getInstalledBase();
            // A null or empty list means there is nothing to delete, and this is reported as
            // failure.
            if ((null == ecuInstalledBaseList) || (ecuInstalledBaseList.isEmpty())) {
                Log.w(LOG_TAG, "deleteJobEntry is false: No installedBase List");
                return false;
            }
            for (InstalledBaseType savedEcuInstalledBase : ecuInstalledBaseList) {
                String diagnosisAddress = savedEcuInstalledBase.getId();
                if ((null != diagnosisAddress) && (diagnosisAddress.equalsIgnoreCase(jobEntryObject.getServiceHostSystem()))) {
                    ecuInstalledBase = savedEcuInstalledBase; // = found ecuBase
                    break;
                }
            }
            if (null == ecuInstalledBase) {
                Log.w(LOG_TAG, "deleteJobEntry is false: DiagnosticAddress not found " + jobEntryObject.getServiceHostSystem());
                return false;
            }
            List<ServiceEntryType> serviceEntryList = ecuInstalledBase.getServiceEntry();
            if (null == serviceEntryList) {
                Log.w(LOG_TAG, "deleteJobEntry is false: ServiceEntryList is null");
                return false;
            }
            //Search in ServiceEntry List
            for (ServiceEntryType element : serviceEntryList) {
                String serviceEntryId = element.getId();
                if ((null != serviceEntryId) && (serviceEntryId.contentEquals(jobEntryObject.getServiceId()))) {
                    serviceEntry = element;
                    serviceEntryIndex = serviceEntryList.indexOf(element);
                    break;
                }
            }
            if (null == serviceEntry) {
                Log.w(LOG_TAG, "deleteJobEntry is false: ServiceEntry not found " + jobEntryObject.getServiceId());
                return false;
            }
            List<JobEntryType> jobEntryList = serviceEntry.getJobEntry();
            if (null == jobEntryList) {
                Log.w(LOG_TAG, "deleteJobEntry is false: No jobEntry List");
                return false;
            }
            //Search in JobEntry List
            for (JobEntryType element : jobEntryList) {
                String jobEntryId = element.getId();
                if ((null != jobEntryId) && (jobEntryId.contentEquals(jobEntryObject.getName()))) {
                    jobEntry = element;
                    jobEntryIndex = jobEntryList.indexOf(element);
                    break;
                }
            }
            if (null == jobEntry) {
                Log.w(LOG_TAG, "deleteJobEntry is false: No jobEntry found");
                return false;
            }
            if (jobEntryIndex >= 0) { //delete Entry
                jobEntryList.remove(jobEntryIndex);
                Log.d(LOG_TAG, "deleteJobEntry: " + jobEntry.toString());
                //if there are no Job and Operation Entries, delete the ServiceEntry
                List<OperationEntryType> operationEntryList = serviceEntry.getOperationEntry();
                // The service entry goes only when this removal emptied the job list and no
                // operations exist. For example, removing the second of two jobs under a service
                // without operations deletes the service entry too.
                if (jobEntryList.isEmpty() && ((null == operationEntryList) || (operationEntryList.isEmpty()))) {
                    if (serviceEntryIndex >= 0) { //delete ServiceEntry
                        Log.d(LOG_TAG, "delete Service: " + serviceEntry.getId());
                        serviceEntryList.remove(serviceEntryIndex);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error in deleteJobEntry", e);
            return false;
        }
        //Notify changes
        startNotifyCapabilitiesTimer();
        return true;
    }

    /**
     * Create an operationEntry in installedBaseCollection and create or replace the entry by name.
     * 
     * @param operationEntryObject Object that contains all necessary information.
     * @return Return value whether the operationEntry could be set in the installedBaseCollection model or not.
     */
    public synchronized boolean setInstalledBasedOperationEntry(OperationEntryObject operationEntryObject) {
        // Works like setInstalledBasedJobEntry, but for operation entries: the same record and
        // service-entry lookup, the same payload rules and XMLgz override, the same fixed service
        // version and the same timer restart on success.
        InstalledBaseType ecuInstalledBase = null;
        ServiceEntryType serviceEntry = null;
        OperationEntryType operationEntry = null;
        int serviceEntryIndex = -1;
        int operationEntryIndex = -1; //for replace an entry
        int ecuInstalledBaseIndex = -1;
        //Check if mandatory elements are there
        if (null == operationEntryObject) {
            Log.w(LOG_TAG, "OperationEntry cannot be set: OperationEntryObject is null");
            return false;
        }
        if (null == operationEntryObject.getServiceHostSystem()) {
            Log.w(LOG_TAG, "OperationEntry cannot be set: ServiceHost is null");
            return false;
        }
        if (null == operationEntryObject.getServiceId()) {
            Log.w(LOG_TAG, "OperationEntry cannot be set: ServiceId is null");
            return false;
        }
        if (null == operationEntryObject.getName()) {
            Log.w(LOG_TAG, "OperationEntry cannot be set: Name is null");
            return false;
        }
        if (null == operationEntryObject.getPayloadFormat()) {
            Log.w(LOG_TAG, "OperationEntry cannot be set: PayloadFormat is null");
            return false;
        }
        if (null == operationEntryObject.getPayloadSchema()) {
            Log.w(LOG_TAG, "OperationEntry cannot be set: PayloadSchema is null");
            return false;
        }
        if (null == operationEntryObject.getProtocol()) {
            Log.w(LOG_TAG, "OperationEntry cannot be set: Protocol is null");
            return false;
        }
        //Check if HostSystem exists
        if (!mViwiServiceUtil.isServiceHostSystemValid(operationEntryObject.getServiceHostSystem())) {
            return false;
        }
        try {
            if (mInstalledBaseCollection.getInstalledBase() == null) {
                mInstalledBaseCollection.setInstalledBase(new ArrayList<InstalledBaseType>());
            }
            List<InstalledBaseType> ecuInstalledBaseList = mInstalledBaseCollection.getInstalledBase();
            for (InstalledBaseType savedEcuInstalledBase : ecuInstalledBaseList) {
                String diagnosisAddress = savedEcuInstalledBase.getId();
                if ((null != diagnosisAddress) && (diagnosisAddress.equalsIgnoreCase(operationEntryObject.getServiceHostSystem()))) {
                    ecuInstalledBase = savedEcuInstalledBase; // = found ecuBase
                    ecuInstalledBaseIndex = ecuInstalledBaseList.indexOf(savedEcuInstalledBase);
                    break;
                }
            }
            if (null == ecuInstalledBase) { // = new ecuBase
                ecuInstalledBase = new InstalledBaseType();
                ecuInstalledBase.setId(operationEntryObject.getServiceHostSystem()); // = DiagnosticAddress
                Log.d(LOG_TAG, "Create new ecuInstalledBase for " + operationEntryObject.getServiceHostSystem());
            }
            if (null == ecuInstalledBase.getServiceEntry()) {
                ecuInstalledBase.setServiceEntry(new ArrayList<ServiceEntryType>());
            }
            //Search in ServiceEntry List
            List<ServiceEntryType> serviceEntryList = ecuInstalledBase.getServiceEntry();
            for (ServiceEntryType element : serviceEntryList) {
                String serviceEntryId = element.getId();
                if ((null != serviceEntryId) && (serviceEntryId.contentEquals(operationEntryObject.getServiceId()))) {
                    serviceEntry = element;
                    serviceEntryIndex = serviceEntryList.indexOf(element);
                    break;
                }
            }
            if (null == serviceEntry) { // = new ServiceEntry
                serviceEntry = new ServiceEntryType();
            }
            //Search in OperationEntry List
            List<OperationEntryType> operationEntryList = serviceEntry.getOperationEntry();
            // A service entry created by this method has no job list. The delete methods treat a
            // null job list as empty when deciding whether to remove the service entry.
            if (null == operationEntryList) {
                operationEntryList = new ArrayList<OperationEntryType>();
                serviceEntry.setOperationEntry(operationEntryList);
            }
            for (OperationEntryType element : operationEntryList) {
                String operationEntryId = element.getId();
                if ((null != operationEntryId) && (operationEntryId.contentEquals(operationEntryObject.getName()))) {
                    operationEntry = element;
                    operationEntryIndex = operationEntryList.indexOf(element);
                    break;
                }
            }
            if (null == operationEntry) { // = new OperationEntry
                operationEntry = new OperationEntryType();
            }
            operationEntry.setId(operationEntryObject.getName());
            operationEntry.setProtocol(operationEntryObject.getProtocol().toString());
            PayloadFormatType payloadFormatType = PayloadFormatType.fromString(operationEntryObject.getPayloadFormat().toString());
            if (null != payloadFormatType) {
                String payloadSchema = operationEntryObject.getPayloadSchema();
                // As with jobs, the none schema leaves payload format and schema unset on a new
                // entry and unchanged on a reused one.
                if (NONE_PAYLOAD_SCHEMA.equalsIgnoreCase(payloadSchema)) {
                    Log.w(LOG_TAG, "setInstalledBasedOperationEntry:  PayloadSchema is " + payloadSchema + ", ignore Payload settings");
                } else {
                    if (mIsEnabledXmlGzipEncoding) {
                        payloadFormatType = PayloadFormatType.XMLgz;
                        Log.d(LOG_TAG, "PayloadFormatType is changed to XMLgz");
                    }
                    operationEntry.setPayloadFormat(payloadFormatType);
                    operationEntry.setPayloadSchema(payloadSchema);
                }
            } else {
                Log.w(LOG_TAG, "OperationEntry cannot be set: PayloadFormatType is not valid");
                return false;
            }
            if (operationEntryIndex < 0) { //new Entry
                operationEntryList.add(operationEntry);
            } else { //replace Entry
                operationEntryList.set(operationEntryIndex, operationEntry);
            }
            Log.d(LOG_TAG, "setOperationEntry: " + operationEntry.toString());
            serviceEntry.setId(operationEntryObject.getServiceId());
            //Add ServiceVersion
            serviceEntry.setServiceVersion("1.0");

            if (serviceEntryIndex < 0) { //new Entry
                serviceEntryList.add(serviceEntry);
            } else { //replace Entry
                serviceEntryList.set(serviceEntryIndex, serviceEntry);
            }
            // A record created for a new address is appended only after its service entry has been
            // linked in.
            if (ecuInstalledBaseIndex < 0) { //if new diagnostics address entry then add to list
                mInstalledBaseCollection.getInstalledBase().add(ecuInstalledBase);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error in setOperationEntry", e);
            return false;
        }
        //Notify changes
        startNotifyCapabilitiesTimer();
        return true;
    }

    /**
     * Delete an operationEntry from installedBaseCollection.
     * 
     * @param operationEntryObject Object that contains all necessary information.
     * @return Return value if operationEntry could be deleted or not.
     */
    public synchronized boolean deleteInstalledBasedOperationEntry(OperationEntryObject operationEntryObject) {
        // Works like deleteInstalledBasedJobEntry, but for operation entries. It removes the
        // service entry once its operation list is empty and it has no jobs, keeps the host-system
        // record, and restarts the notification timer on success.
        InstalledBaseType ecuInstalledBase = null;
        ServiceEntryType serviceEntry = null;
        OperationEntryType operationEntry = null;
        int operationEntryIndex = -1;
        int serviceEntryIndex = -1;
        //Check if mandatory elements are there
        if (null == operationEntryObject) {
            Log.w(LOG_TAG, "OperationEntry cannot be deleted: OperationEntryObject is null");
            return false;
        }
        if (null == operationEntryObject.getServiceHostSystem()) {
            Log.w(LOG_TAG, "OperationEntry cannot be deleted: ServiceHost is null");
            return false;
        }
        if (null == operationEntryObject.getServiceId()) {
            Log.w(LOG_TAG, "OperationEntry cannot be deleted: ServiceId is null");
            return false;
        }
        if (null == operationEntryObject.getName()) {
            Log.w(LOG_TAG, "OperationEntry cannot be deleted: Name is null");
            return false;
        }
        //Check if HostSystem exists
        if (!mViwiServiceUtil.isServiceHostSystemValid(operationEntryObject.getServiceHostSystem())) {
            return false;
        }
        try {
            List<InstalledBaseType> ecuInstalledBaseList = mInstalledBaseCollection.getInstalledBase();
            if ((null == ecuInstalledBaseList) || (ecuInstalledBaseList.isEmpty())) {
                Log.w(LOG_TAG, "deleteOperationEntry is false: No installedBase List");
                return false;
            }
            for (InstalledBaseType savedEcuInstalledBase : ecuInstalledBaseList) {
                String diagnosisAddress = savedEcuInstalledBase.getId();
                if ((null != diagnosisAddress) && (diagnosisAddress.equalsIgnoreCase(operationEntryObject.getServiceHostSystem()))) {
                    ecuInstalledBase = savedEcuInstalledBase; // = found ecuBase
                    break;
                }
            }
            if (null == ecuInstalledBase) {
                Log.w(LOG_TAG, "deleteOperationEntry is false: DiagnosticAddress not found " + operationEntryObject.getServiceHostSystem());
                return false;
            }
            List<ServiceEntryType> serviceEntryList = ecuInstalledBase.getServiceEntry();
            if (null == serviceEntryList) {
                Log.w(LOG_TAG, "deleteOperationEntry is false: ServiceEntryList is null");
                return false;
            }
            //Search in ServiceEntry List
            for (ServiceEntryType element : serviceEntryList) {
                String serviceEntryId = element.getId();
                if ((null != serviceEntryId) && (serviceEntryId.contentEquals(operationEntryObject.getServiceId()))) {
                    serviceEntry = element;
                    serviceEntryIndex = serviceEntryList.indexOf(element);
                    break;
                }
            }
            if (null == serviceEntry) {
                Log.w(LOG_TAG, "deleteOperationEntry is false: ServiceEntry not found " + operationEntryObject.getServiceId());
                return false;
            }
            List<OperationEntryType> operationEntryList = serviceEntry.getOperationEntry();
            if (null == operationEntryList) {
                Log.w(LOG_TAG, "deleteOperationEntry is false: No jobEntry List");
                return false;
            }
            //Search in OperationEntry List
            for (OperationEntryType element : operationEntryList) {
                String operationEntryId = element.getId();
                if ((null != operationEntryId) && (operationEntryId.contentEquals(operationEntryObject.getName()))) {
                    operationEntry = element;
                    operationEntryIndex = operationEntryList.indexOf(element);
                    break;
                }
            }
            if (null == operationEntry) {
                Log.w(LOG_TAG, "deleteOperationEntry is false: No operationEntry found");
                return false;
            }
            if (operationEntryIndex >= 0) { //delete Entry
                operationEntryList.remove(operationEntryIndex);
                Log.d(LOG_TAG, "deleteOperationEntry: " + operationEntry.toString());
                //if there are no Job and Operation Entries, delete the ServiceEntry
                List<JobEntryType> jobEntryList = serviceEntry.getJobEntry();
                // Checked after the removal, so a service entry that still has jobs survives even
                // when its last operation is gone.
                if (operationEntryList.isEmpty() && ((null == jobEntryList) || (jobEntryList.isEmpty()))) {
                    if (serviceEntryIndex >= 0) { //delete ServiceEntry
                        Log.d(LOG_TAG, "delete Service: " + serviceEntry.getId());
                        serviceEntryList.remove(serviceEntryIndex);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error in deleteOperationEntry", e);
            return false;
        }
        //Notify changes
        startNotifyCapabilitiesTimer();
        return true;
    }

    /**
     * Builds a fixed set of ecuCapability capabilities and three jobs for one address, storing
     * each capability both in the map and in the installed base, and stops with false at the first
     * item that fails. The capabilities come from a HashMap with no defined order, so after a
     * failure the set of capabilities already applied can vary.
     */
    public boolean createMbbTestCapabilities(String diagnosisAddress) {
        // A null or empty address falls back to the fixed default on the next line.
        if ((null == diagnosisAddress) || (diagnosisAddress.isEmpty())) {
            diagnosisAddress = "005F"; //Default=MBB
        }
        //Set some ECU Capabilities
        Map<String, String> mibKeyValueMap = new HashMap<String, String>();
        mibKeyValueMap.put("ecugeneration", "MIB3OI");
        mibKeyValueMap.put("partNumber", "3G5035816");
        mibKeyValueMap.put("swVersion", "S079");
        // For method and realm keys only the name matters; setInstalledBaseCapability never reads
        // their values.
        mibKeyValueMap.put("authentication.methods.BEARER", "BEARER");
        mibKeyValueMap.put("authentication.AudiT0Realm", "T0");
        mibKeyValueMap.put("vkms.updateOfAsymetricKeysOnly", "TRUE");
        mibKeyValueMap.put("res.x", "640");
        mibKeyValueMap.put("res.y", "480");
        mibKeyValueMap.put("supportsMQTT", "TRUE");
        mibKeyValueMap.put("vkms.updateOfAsymetricKeysOnly", "TRUE");

        for (Entry<String, String> entry :  mibKeyValueMap.entrySet()) {
            CapabilityObject capabilityObject = new CapabilityObject();
            capabilityObject.setServiceHostSystem(diagnosisAddress);
            // The lowercased id contains ecucapability, so every capability here takes the
            // structured branch of setInstalledBaseCapability.
            String serviceId = "ecuCapability";
            capabilityObject.setServiceId(serviceId);
            capabilityObject.setName(entry.getKey());
            capabilityObject.setValue(entry.getValue());
            // The id is derived from name, address and service, so a second call for the same
            // address overwrites the same map keys instead of adding new ones.
            String uuid = getCapabilityObjectUuid(entry.getKey(), diagnosisAddress, serviceId);
            capabilityObject.setId(uuid);
            // The URI is the capability resource path with the UUID appended directly.
            capabilityObject.setUri(CAPABILITIES_URI + uuid);
            //Save Capabilitiy
            mCapabilitiesMap.put(uuid, capabilityObject);
            //Set Capabilities to InstalledBase
            boolean result = setInstalledBaseCapability(capabilityObject);
            // The map entry is already stored when the installed-base step fails, so a false
            // return can leave a capability in the map that the installed base lacks.
            if (!result) {
                return false;
            }
        }
        //Set Job Entries to InstalledBase
        //Create UpdateTruststoreJob
        JobEntryObject jobEntryObject1 = new JobEntryObject();
        jobEntryObject1.setServiceId("updatetruststore");
        jobEntryObject1.setServiceHostSystem(diagnosisAddress);
        jobEntryObject1.setName("updateTruststoreJob");
        // EXI is requested, but with the gzip feature flag the setter stores XMLgz instead.
        jobEntryObject1.setPayloadFormat(PayloadFormat.EXI);
        jobEntryObject1.setPayloadSchema("updateTruststoreJob_v1_0_0");
        jobEntryObject1.setProtocol(Protocol.MQTT);
        boolean result = setInstalledBasedJobEntry(jobEntryObject1);
        if (!result) {
            return false;
        }
        //Create UpdateJob
        JobEntryObject jobEntryObject2 = new JobEntryObject();
        // This job and the next share the service id uota_v1, so they end up as two job entries in
        // one service entry.
        jobEntryObject2.setServiceId("uota_v1");
        jobEntryObject2.setServiceHostSystem(diagnosisAddress);
        jobEntryObject2.setName("updateJob");
        jobEntryObject2.setPayloadFormat(PayloadFormat.EXI);
        jobEntryObject2.setPayloadSchema("updateJob_v1_0_1");
        jobEntryObject2.setProtocol(Protocol.MQTT);
        result = setInstalledBasedJobEntry(jobEntryObject2);
        if (!result) {
            return false;
        }
        //Create CancelUpdateJob
        JobEntryObject jobEntryObject3 = new JobEntryObject();
        jobEntryObject3.setServiceId("uota_v1");
        jobEntryObject3.setServiceHostSystem(diagnosisAddress);
        jobEntryObject3.setName("cancelUpdateJob");
        jobEntryObject3.setPayloadFormat(PayloadFormat.EXI);
        jobEntryObject3.setPayloadSchema("cancelUpdateJob_v1_0_1");
        jobEntryObject3.setProtocol(Protocol.MQTT);
        result = setInstalledBasedJobEntry(jobEntryObject3);
        if (!result) {
            return false;
        }
        // Every failing path has returned false earlier, so result is true here.
        return result;
    }

    /**
     * Writes the whole live map through the converter and returns the helper's success flag. It is
     * synchronized on the instance, so it does not interleave with the synchronized set and delete
     * methods.
     */
    public synchronized boolean saveCapabilitiesToJsonFile() {
        return mViwiServiceUtil.saveViwiDataToJsonFile(CAPABILITIES_FILE, mCapJsonConverter, mCapabilitiesMap);
    }

    /**
     * Public entry to the debounced notification, giving callers outside this class the same
     * five-second coalescing as the job and operation setters.
     */
    public synchronized void notifyCapabilitiesChanged() {
        startNotifyCapabilitiesTimer();
    }

    /**
     * Cancel plus purge drops a pending notification before a new one is scheduled. A call at 0 s
     * and another at 3 s therefore produce a single notification at about 8 s.
     */
    private void startNotifyCapabilitiesTimer() {
        //Cancel a running timer
        if (null != mNotifyCapabilitiesTimer) {
            mNotifyCapabilitiesTimer.cancel();
            mNotifyCapabilitiesTimer.purge();
            mNotifyCapabilitiesTimer = null;
        }
        //Start new timer
        Log.d(LOG_TAG, "startNotifyCapabilitiesTimer for 5sec");
        // A daemon timer, so a pending notification does not keep the process alive. A new Timer
        // is needed for each schedule because a cancelled Timer refuses new tasks.
        mNotifyCapabilitiesTimer = new Timer(true);
        mNotifyCapabilitiesTimerTask = new TimerTask() {

            @Override
            public void run() {
                // Runs on the timer thread. The null check skips the call once the field has been
                // cleared, and after notifying, the task disposes of its own timer so the field
                // reads null again.
                if (null != mNotifyCapabilitiesTimer) {
                    getConfigManager().notifyCapabilitiesChanged();
                    Log.d(LOG_TAG, "notifyCapabilitiesChanged");
                    mNotifyCapabilitiesTimer.cancel();
                    mNotifyCapabilitiesTimer.purge();
                    mNotifyCapabilitiesTimer = null;
                }
            }
        };
        // Scheduled to run once, not repeatedly; the delay is given in milliseconds.
        mNotifyCapabilitiesTimer.schedule(mNotifyCapabilitiesTimerTask, 5000); //once after 5sec
    }

    /**
     * Called before an immediate notification. Cancel and purge discard the pending task, and the
     * null field tells startNotifyCapabilitiesTimer that nothing is pending.
     */
    private void stopNotifyCapabilitiesTimer() {
        if (null != mNotifyCapabilitiesTimer) {
            Log.d(LOG_TAG, "Stop NotifyCapabilitiesTimer");
            mNotifyCapabilitiesTimer.cancel();
            mNotifyCapabilitiesTimer.purge();
            mNotifyCapabilitiesTimer = null;
        }
    }

    /**
     * The checksum depends only on the entry's toString text, hashed to hex SHA-1 by
     * Codec.sha1Hex.
     */
    private String calcInstalledBaseTypeChecksum(InstalledBaseType installedBaseType) {
        return Codec.sha1Hex(installedBaseType.toString());
    }

    /**
     * Looked up by service name on first use and cached in the field, so later calls reuse the
     * same interface object.
     */
    private IConfigurationManagerIntern getConfigManager() {
        if (mConfigManager == null) {
            mConfigManager = (IConfigurationManagerIntern) ServiceManager.getSystemServiceInterfaceEx("configurationService");
        }
        return mConfigManager;
    }

}
