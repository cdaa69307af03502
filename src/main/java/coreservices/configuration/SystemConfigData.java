/*
 * Loads the system-wide settings once, from the SystemConfiguration file in the root config
 * directory and from the SystemData store, and exposes the values derived from them: immobilizer
 * state, backend type, log level and log file, feature flags, a simulated VIN, the IPv6 address,
 * and the parsed ViWi and default APN configurations. The constructor reads everything in a fixed
 * order, and feature flags must be parsed before the VIN simulation, the ViWi port shift and the
 * APN config, because all three depend on them. The service configuration is parsed on first
 * request and then cached, and the backend type can fall back to provisioner preferences. The
 * other getters either return values fixed at construction or read the configuration file again on
 * each call.
 */
package coreservices.configuration;

import coreservices.configuration.jsonconverter.DefaultApnConfigJsonConverter;
import coreservices.configuration.type.DefaultApnConfig;
import coreservices.io.ConfigFile;
import coreservices.viwi.configuration.ViwiServiceConfiguration;
import coreservices.viwi.configuration.ViwiSystemConfiguration;
import coreservices.viwi.configuration.jsonconverter.ViwiSystemConfigurationJsonConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mitetec.app.PreferencesImpl;
import mitetec.content.SharedPreferences;
import mitetec.os.Environment;
import mitetec.os.ServiceManager;
import mitetec.util.Log;

import org.eclipse.jetty.util.ajax.JSON;

public class SystemConfigData {

    private static final String LOG_TAG = "SystemConfigData";

    /**
     * UNKNOWN is stored when the backendType key is missing or invalid, and getBackendType then
     * resolves it from preferences, so callers never receive UNKNOWN.
     */
    public enum BackendType {
        MBB, ATC, UNKNOWN, WIRELESSCAR
    }

    public enum FeatureFlags {
        // To enable access to mod3 even though mod4 is enabled
        VIWI_SERVICE_APN_MANAGEMENT_MOD3,
        // To enable access to mod4
        VIWI_SERVICE_APN_MANAGEMENT_MOD4,
        // To enable access to mod4 Registry
        VIWI_SERVICE_REGISTRY_MOD4,
        // To enable SimpleViwiClient
        VIWI_CLIENT,
        // To enable VTTL Master flow
        VTTL_MASTER,
        // To enable OCU specific flows
        VEHICLE_CONNECTOR_OCU,
        // To enable OCU specific flows of the 2nd source
        VEHICLE_CONNECTOR_OCU_2ND_SRC,
        // To enable ICAS specific flows
        VEHICLE_CONNECTOR_ICAS,
        // To enable reduced creation of key's and TrustStore's to speed up Integration Tests
        CREATE_KEY_AND_TRUSTORE_FOR_INTEGRATION_TESTS,
        // To enable simulated OCU specific flows
        PROVISIONER_OCU,
        // To inhibit BE registration if registration status is RegistrationDone
        DISABLE_RNP_REGISTRATION_DONE,
        // To inhibit BE registration if registration status is RegistrationNotSupported
        DISABLE_RNP_REGISTRATION_NOT_SUPPORTED,
        // To enable simulated OCU with simplified registration (MOD3)
        DISABLE_RNP_REGISTRATION_MOD3,
        // To bypass CP to avoid mixing with actual vehicle data
        DIAGNOSTICS_BYPASS_CP_RESPONSE,
        // To enable ECall emergency on EU region
        EU_ECALL_ALWAYS_ON,
        // To enable OKVS user check
        OKVS_USER_CHECK,
        // To disable IAA_NOT_PUBLISH user to vehicle
        IAA_NOT_PUBLISH_USER_TO_VEHICLE,
        // To enable SSO id as MBBid
        IAA_SSOID_AS_MBBID,
        // Turn on privacy related checks at FPM
        PRIVACY_FPM_ENFORCED,
        // To enable SOCKS Proxy
        SOCKS_ENABLED,
        // To enable LGI
        LGI,
        // To inhibit all ORU popups
        ORU_SILENT,
        // To allow on the vehicle only registration services to access VIWI
        VIWI_SERVICE_ACTIVE_ON_REGISTRATION_ONLY,
        // To get/set the network connectivity flag via the transaction connection state
        USE_TRANSACTION_CONNECTION_STATE,
        // Diagnosis scenarios
        DIAGNOSIS_OCU3,
        DIAGNOSIS_OCU4,
        DIAGNOSIS_ICAS1,
        // Optimise JVM startup time
        JVM_CRAM_OPTIMISATION,
        // Enable usage of Viwi Token Service for authorisation of Viwi client
        USE_VIWI_TOKEN_SERVICE,
        // Enable XML-EXI encoding (true->EXI, false->XML)
        BE_ENCODING_XML_EXI,
        // Enable GZIP compression (only applicable for XML)
        BE_ENCODING_XML_GZIP,
        // Enable Preference commit on trigger
        PREFERENCE_COMMIT_ON_TRIGGER,
        // For FOD detection, load event from the diagnostics map (dataSource:diagnostics) instead of job system
        LOAD_FOD_FROM_DIAGNOSTICS,

        ;

        /**
         * Returns null instead of throwing for an unknown name, and also for a null name, since
         * the NullPointerException is caught too. This lets the constructor skip unrecognised flag
         * strings.
         */
        public static FeatureFlags getValueof(String setFeatureFlag) {
            try {
                return FeatureFlags.valueOf(setFeatureFlag);
            } catch (Exception e) {
                Log.w(LOG_TAG, "No Enum found with the given name : " + setFeatureFlag + "\n Error:" + e.getMessage());
                return null;
            }
        }

    }

    /**
     * Each level carries an int from 0 (VERBOSE) to 4 (ERROR), in declaration order, and
     * toMitetecLogLevel returns it.
     */
    public enum LogLevel {
        // @formatter:off
        //@formatter:off
        VERBOSE(0),
        DEBUG(1),
        INFO(2),
        WARN(3),
        ERROR(4);
        //@formatter:on
        private final int mLogLevel;

        LogLevel(int logLevel) {
            mLogLevel = logLevel;
        }

        public int toMitetecLogLevel() {
            return mLogLevel;
        }
        //@formatter:on
    }

    private static final String SYSTEM_CONFIGURATION_NAME = "SystemConfiguration";
    private static final String SYSTEM_DATA_NAME = "SystemData";
    private static final String VIN_SIMULATION_NAME = "VinSimulation";
    private static final String VIN_NAME = "VIN";
    private static final String CONFIG_PATH_NAME = "config";
    private static final String DATA_PATH_NAME = "data";
    /**
     * The only two immobilizer values treated as defaults; any other value, including an empty or
     * missing one, keeps the immobilizer on.
     */
    private static final String IMMO_RND_DEFAULT_OFF_NAME = "defaultOff";
    private static final String IMMO_RND_DEFAULT_ON_NAME = "defaultOn";
    private static final String IMMO_DEFAULT_APPLIED_NAME = "immoDefaultSet";
    private static final String IMMOBILZER_NAME = "immobilizer";
    private static final String IMMOBILZER_FILE_NAME = "immobilizer.txt";
    private static final String CLOUD_MSG_CONFIG_FILE_NAME = "CloudMessageConfig.json";
    private static final String CLOUD_JOB_CONFIG_FILE_NAME = "CloudJobConfig.json";
    private static final String CLOUD_QUEUE_CONFIG_FILE_NAME = "CloudQueueConfig.json";
    private static final String SERVICE_CONFIG_FILE_NAME = "ServiceConfiguration.json";
    private static final String PUBSUBTOPIC_TO_CHANNEL_FILE_NAME = "PubSubTopicToChannel.json";
    private static final String VIWI_MSG_CONFIG_FILE_NAME = "ViwiMessageConfig.json";
    private static final String VIWI_SYSTEM_CONFIG_FILE_NAME = "ViwiSystemConfiguration.json";
    private static final String WAKEUP_TABLE_CONFIG_FILE_NAME = "WakeupManagementConfig.json";
    private static final String DEFAULT_APN_CONFIG_FILE_NAME = "DefaultApnConfig.json";
    private static final String BACKEND_TYPE_NAME = "backendType";
    private static final String DEBUG_LEVEL_NAME = "debugLevel";
    private static final String LOG_FILE_NAME = "logFileName";
    private static final String DIAG_ADDR_NAME = "diagnosticAddress";
    private static final String VKMS_ENABLED_NAME = "vkmsEnabled";
    private static final String EVENT_LOG_FILE_NAME = "eventLogFileName";
    private static final String FEATURE_FLAGS = "featureFlags";
    /**
     * Returned by getDeviceDiagnosticAddress when the diagnosticAddress key is not configured.
     */
    private static final String DEFAULT_DIAG_ADDRESS = "0075";
    private static final String IPV6ADDRESS__NAME = "IpV6Address";
    private static final String MQTT_PUBLISH_DEFAULT_MAX_NUMBER_OF_RETRIES = "mqttPublishDefaultNumberOfRetries";
    private static final String MQTT_PUBLISH_DEFAULT_RETRY_INTERVAL = "mqttPublishDefaultRetryInterval";
    private static final String LENGTH_OF_SMALL_VEHICLE_USER_LIST = "lengthOfSmallVehicleUserList";

    private ConfigFile mSystemConfig;
    /**
     * Fixed at construction from the immobilizer key and the presence of the immobilizer file in
     * the data directory.
     */
    private final boolean mUseImmobilizer;
    private final File mConfigDirectory;
    private String mSimulateVin;
    private BackendType mBackendType;
    private LogLevel mLogLevel;

    private String mLogFileName;
    /**
     * Filled once in the constructor, in the order listed in the config; a duplicate entry adds a
     * second copy, which contains ignores.
     */
    private final List<FeatureFlags> mFeatureFlags = new ArrayList<>();
    private String mIpV6Address;

    private static SystemConfigData sInstance = null;
    private final ViwiSystemConfiguration mViwiSystemConfiguration;
    private final DefaultApnConfig mDefaultApnConfig;

    /**
     * Null until getServiceConfigurationMap first runs.
     */
    private Map<String, Object[]> mServiceConfigMap;

    /**
     * The first call runs the constructor, which does all the file reading, so that caller bears
     * the I/O cost; later calls reuse the same instance.
     */
    public static SystemConfigData getInstance() {
        if (null == sInstance) {
            sInstance = new SystemConfigData();
        }
        return sInstance;
    }

    private SystemConfigData() {
        mConfigDirectory = new File(Environment.getRootDirectory(), CONFIG_PATH_NAME);

        // Main settings source, read from the config directory under the root directory.
        mSystemConfig = new ConfigFile(SYSTEM_CONFIGURATION_NAME, mConfigDirectory.getAbsolutePath());

        // Opened without an explicit directory; it holds the immoDefaultSet marker and a fallback
        // log file name.
        ConfigFile systemData = new ConfigFile(SYSTEM_DATA_NAME);

        // check if immobilizerFlag is set in DLC (immoDefault***)
        String immoString = mSystemConfig.getStringValue(IMMOBILZER_NAME, "");
        // True when the value is neither defaultOff nor defaultOn. For example, "" gives true, so
        // the immobilizer is on regardless of the file, while "defaultOff" gives false and leaves
        // the decision to the file.
        boolean immobilizerFlag = !IMMO_RND_DEFAULT_OFF_NAME.equals(immoString) && !IMMO_RND_DEFAULT_ON_NAME.equals(immoString);

        if (!immobilizerFlag) {
            // check if the immobilizer default was already applied
            boolean defaultApplied = systemData.getBooleanValue(IMMO_DEFAULT_APPLIED_NAME, Boolean.valueOf(false));
            // Applies defaultOn only once: after immoDefaultSet is stored, later constructions
            // skip this block, so an immobilizer file removed after the first run is not
            // recreated.
            if (!defaultApplied && IMMO_RND_DEFAULT_ON_NAME.equals(immoString)) {

                try {
                    // switch immobilizer on
                    new File(Environment.getDataDirectory(), IMMOBILZER_FILE_NAME).createNewFile();

                    // remember that the default was applied
                    systemData.setBooleanValue(IMMO_DEFAULT_APPLIED_NAME, true);
                    // Persists the marker. If createNewFile threw, the marker is never set and the
                    // default is tried again on the next construction.
                    systemData.commit();

                } catch (IOException e) {
                    // immobilizer not existing
                }
            }
        }

        // immobilizer is on unless a default is configured and the immobilizer file is missing
        mUseImmobilizer = immobilizerFlag || new File(Environment.getDataDirectory(), IMMOBILZER_FILE_NAME).exists();

        // SystemConfiguration takes precedence, and SystemData is consulted only when it gives an
        // empty name; empty from both means no file logging.
        mLogFileName = mSystemConfig.getStringValue(LOG_FILE_NAME, "");
        if (mLogFileName.isEmpty()) {
            mLogFileName = systemData.getStringValue(LOG_FILE_NAME, "");
        }
        Log.d(LOG_TAG, mLogFileName.isEmpty() ? "Not Logging into file." : "Logging into : " + mLogFileName);

        try {
            // A null value or a name that is not a BackendType constant raises an exception here,
            // which leaves UNKNOWN.
            mBackendType = Enum.valueOf(BackendType.class, mSystemConfig.getStringValue(BACKEND_TYPE_NAME));
        } catch (NullPointerException | IllegalArgumentException ex) {
            mBackendType = BackendType.UNKNOWN;
        }

        try {
            // Falls back to INFO and logs why when the value is null or not a LogLevel name.
            mLogLevel = Enum.valueOf(LogLevel.class, mSystemConfig.getStringValue(DEBUG_LEVEL_NAME));
        } catch (NullPointerException | IllegalArgumentException ex) {
            mLogLevel = LogLevel.INFO;
            Log.w(LOG_TAG, "could not read logLevel: " + ex.getMessage());
        }

        Log.i(LOG_TAG, "useImmobilizer: " + mUseImmobilizer + " backendType: " + mBackendType + " logLevel: " + mLogLevel);

        // No array means no flags set; each entry is cast to String and unknown names are dropped
        // by getValueof.
        Object[] setFeatureFlags = mSystemConfig.getArray(FEATURE_FLAGS);
        if (setFeatureFlags != null) {
            for (Object setFeatureFlag : setFeatureFlags) {
                FeatureFlags featureFlag = FeatureFlags.getValueof((String) setFeatureFlag);
                if (featureFlag != null) {
                    mFeatureFlags.add(featureFlag);
                }
            }
        }

        // The simulated VIN is read only for the OCU connector, from VinSimulation in the data
        // directory under the root directory.
        if (isFeatureFlagSet(FeatureFlags.VEHICLE_CONNECTOR_OCU)) {
            ConfigFile vin = new ConfigFile(VIN_SIMULATION_NAME, new File(Environment.getRootDirectory(), DATA_PATH_NAME).getAbsolutePath());
            mSimulateVin = vin.getStringValue(VIN_NAME);
        }

        // if the immoFlag is set, we do not want to simulate
        if (mUseImmobilizer || (null != mSimulateVin) && mSimulateVin.isEmpty()) {
            // Afterwards mSimulateVin is either null or a non-empty string, and it is always null
            // while the immobilizer is in use.
            mSimulateVin = null;
        }

        if (null != mSimulateVin) {
            Log.i(LOG_TAG, "Simulating VIN: " + mSimulateVin);
        }

        mIpV6Address = mSystemConfig.getStringValue(IPV6ADDRESS__NAME);

        // Must come after flag parsing, because the Mod3 port shift inside depends on
        // VIWI_SERVICE_REGISTRY_MOD4.
        mViwiSystemConfiguration = readViwiSystemConfiguration();

        // Also depends on the parsed flags: the APN file is read only when VEHICLE_CONNECTOR_OCU
        // is set, and otherwise the field stays null.
        mDefaultApnConfig = readDefaultApnConfig(new File(mConfigDirectory, DEFAULT_APN_CONFIG_FILE_NAME).toPath());
    }

    /**
     * Parses on the first call and caches the result. A failed read caches an empty map, so the
     * file is not retried for the rest of the process.
     */
    public Map<String, Object[]> getServiceConfigurationMap() {
        if (mServiceConfigMap == null) {
            mServiceConfigMap = readAndParseServiceConfiguration();
        }

        return mServiceConfigMap;
    }

    private Map<String, Object[]> readAndParseServiceConfiguration() {
        Map<String, Object[]> serviceConfigMap;
        try {
            String content = new String(Files.readAllBytes(getServiceConfigFile().toPath()), StandardCharsets.UTF_8);
            // Jetty's JSON parser produces a Map for a JSON object, and JSON arrays come back as
            // Object[], which matches the declared value type.
            serviceConfigMap = (Map<String, Object[]>) JSON.parse(content);
        } catch (Exception ex) {
            // Any read or parse failure lands here and yields an empty, mutable map instead of
            // null.
            System.out.println("E/SystemConfigDataCould not read service configuration file " + ex.getMessage());
            serviceConfigMap = new HashMap<>();
        }
        return serviceConfigMap;
    }


    /**
     * @return true if the immobilizer is enabled
     */
    public boolean useImmobilizer() {
        return mUseImmobilizer;
    }

    /**
     * Only the UNKNOWN case consults the Provisioner preference PrimaryBackendType: "AERIS" maps
     * to ATC, "WIRELESSCAR" to WIRELESSCAR, and anything else, including the "MBB" default, to
     * MBB.
     */
    public BackendType getBackendType() {
        if (mBackendType == BackendType.UNKNOWN) {
            // obtain the value from the provisioner preferences
            SharedPreferences pref = PreferencesImpl.getSharedPreference("Provisioner");
            String type = pref.getString("PrimaryBackendType", "MBB");
            BackendType backendType;
            switch (type) {
                case "AERIS":
                    backendType = BackendType.ATC;
                    break;
                case "WIRELESSCAR":
                    backendType = BackendType.WIRELESSCAR;
                    break;
                case "MBB":
                default:
                    backendType = BackendType.MBB;
            }
            // Until diagnosticService is registered, nothing is cached and every call reads the
            // preference again, so the result can change between calls.
            if (ServiceManager.getSystemService("diagnosticService") != null) {
                // cache the value only once the diagnostic service is available
                mBackendType = backendType;
            }
            Log.i(LOG_TAG, " backendType: " + backendType);
            return backendType;
        }
        return mBackendType;
    }

    /**
     * @return the current log level
     */
    public LogLevel getLogLevel() {
        return mLogLevel;
    }

    /**
     * Only replaces the stored value returned by getLogLevel; nothing else is reconfigured here.
     */
    public void setLogLevel(LogLevel logLevel) {
        mLogLevel = logLevel;
        Log.i(LOG_TAG, "setting logLevel to; " + mLogLevel);
    }

    public String getLogFileName() {
        return mLogFileName;
    }

    public String getEventLogFileName() {
        // Read from the configuration file on every call, with no default value.
        return mSystemConfig.getStringValue(EVENT_LOG_FILE_NAME);
    }

    public boolean isFeatureFlagSet(FeatureFlags flag) {
        // Linear search over the parsed flags; a flag missing from the config, or unrecognised
        // there, reads as false.
        return mFeatureFlags.contains(flag);
    }

    /**
     * The config file getters only build paths inside the config directory and do not check that
     * the files exist.
     */
    public File getCloudMessageConfigFile() {
        return new File(mConfigDirectory, CLOUD_MSG_CONFIG_FILE_NAME);
    }

    public File getCloudJobConfigFile() {
        return new File(mConfigDirectory, CLOUD_JOB_CONFIG_FILE_NAME);
    }

    public File getCloudQueueConfigFile() {
        return new File(mConfigDirectory, CLOUD_QUEUE_CONFIG_FILE_NAME);
    }

    public File getPubSubTopicToChannelFile() {
        return new File(mConfigDirectory, PUBSUBTOPIC_TO_CHANNEL_FILE_NAME);
    }

    public File getViwiMessageConfigFile() {
        return new File(mConfigDirectory, VIWI_MSG_CONFIG_FILE_NAME);
    }

    public File getViwiSystemConfigurationFile() {
        return new File(mConfigDirectory, VIWI_SYSTEM_CONFIG_FILE_NAME);
    }

    public File getWakeupTableConfigurationFile() {
        return new File(mConfigDirectory, WAKEUP_TABLE_CONFIG_FILE_NAME);
    }

    public String getDeviceDiagnosticAddress() {
        return mSystemConfig.getStringValue(DIAG_ADDR_NAME, DEFAULT_DIAG_ADDRESS);
    }

    public boolean isVkmsEnabled() {
        return mSystemConfig.getBooleanValue(VKMS_ENABLED_NAME);
    }

    public String getSimulateVin() {
        return mSimulateVin;
    }

    public String getIpV6Address() {
        return mIpV6Address;
    }

    public int getMqttPublishDefaultMaxRetries() {
        // Defaults to 5 when the key is absent.
        return mSystemConfig.getIntValue(MQTT_PUBLISH_DEFAULT_MAX_NUMBER_OF_RETRIES, Integer.valueOf(5));
    }

    public int getMqttPublishDefaultRetryInterval() {
        // Defaults to 1000 when the key is absent.
        return mSystemConfig.getIntValue(MQTT_PUBLISH_DEFAULT_RETRY_INTERVAL, Integer.valueOf(1000));
    }

    public int getLengthOfSmallVehicleUserList() {
        // Defaults to 0 when the key is absent.
        return mSystemConfig.getIntValue(LENGTH_OF_SMALL_VEHICLE_USER_LIST, Integer.valueOf(0));
    }

    /**
     * Null when the ViWi system configuration could not be read or parsed.
     */
    public ViwiSystemConfiguration getViwiSystemConfiguration() {
        return mViwiSystemConfiguration;
    }

    /**
     * Null unless VEHICLE_CONNECTOR_OCU is set and the APN file was read successfully.
     */
    public DefaultApnConfig getDefaultApnConfig() {
        return mDefaultApnConfig;
    }

    private File getServiceConfigFile() {
        return new File(mConfigDirectory, SERVICE_CONFIG_FILE_NAME);
    }

    private ViwiSystemConfiguration readViwiSystemConfiguration() {
        String fileContent;
        ViwiSystemConfiguration viwiSystemConfiguration = null;

        try {
            // Decoded with the platform default charset, whereas the service configuration is read
            // explicitly as UTF-8.
            fileContent = new String(Files.readAllBytes(getViwiSystemConfigurationFile().toPath()));
            ViwiSystemConfigurationJsonConverter jsonConverter = new ViwiSystemConfigurationJsonConverter();
            viwiSystemConfiguration = jsonConverter.fromJsonString(fileContent);

        } catch (FileNotFoundException ex) {
            Log.e(LOG_TAG, "ERROR: Could not read viwiSystemConfiguration " + ex);
            return null;
        } catch (IOException ex) {
            Log.e(LOG_TAG, "ERROR: Cannot open the file: " + getViwiSystemConfigurationFile() + " Error message: " + ex);
        }

        // Reached with null after a read error or when the converter yields null; in both cases
        // the stored configuration stays null and the port shift is skipped.
        if (viwiSystemConfiguration == null) {
            Log.e(LOG_TAG, "ERROR: Could not read " + VIWI_SYSTEM_CONFIG_FILE_NAME + ": Content is null");
            return null;
        }

        // Shift the Mod3 service ports so that Mod3 and Mod4 services can run in parallel
        changePortNumbersForMod3(viwiSystemConfiguration);
        return viwiSystemConfiguration;
    }

    /**
     * Changes the port number for Mod3
     */
    private void changePortNumbersForMod3(ViwiSystemConfiguration viwiSystemConfiguration) {

        // Without the Mod4 registry flag, each service port is raised by 20000 (for example 1234
        // becomes 21234), and the server services map is updated under the service key. Each call
        // shifts again, and the constructor makes exactly one call.
        if (!isFeatureFlagSet(SystemConfigData.FeatureFlags.VIWI_SERVICE_REGISTRY_MOD4)) {
            for (ViwiServiceConfiguration viwiService : viwiSystemConfiguration.getViwiServices()) {
                viwiService.setServerPort(viwiService.getServerPort() + 20000);
                viwiSystemConfiguration.getViwiServerServicesMap().put(viwiService.getService(), viwiService.getServerPort());
            }
        }
    }

    private DefaultApnConfig readDefaultApnConfig(Path configFilePath) {
        DefaultApnConfig defaultApnConfig = null;

        // Without the OCU flag the file is never opened and null is returned.
        if (mFeatureFlags.contains(SystemConfigData.FeatureFlags.VEHICLE_CONNECTOR_OCU)) {
            try {

                String fileContent = new String(Files.readAllBytes(configFilePath));
                DefaultApnConfigJsonConverter jsonConverter = new DefaultApnConfigJsonConverter();
                // Read errors are logged and leave the result null, so callers of
                // getDefaultApnConfig must handle null.
                defaultApnConfig = (DefaultApnConfig) jsonConverter.fromJsonString(fileContent);

            } catch (FileNotFoundException ex) {
                Log.e(LOG_TAG, "ERROR: Could not read defaultApnConfig " + ex);
            } catch (IOException ex) {
                Log.e(LOG_TAG, "ERROR: Cannot open the file: " + configFilePath + " Error message: " + ex);
            }
        }

        return defaultApnConfig;
    }
}
