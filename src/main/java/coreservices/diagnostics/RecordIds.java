/*
 * Holds the numeric ids of diagnostic records, datasets, states and error codes used by the Java
 * services, and links configuration property keys to the record that carries them. recordMap is
 * filled once, when the class is initialised. Each key is an "Owner.property" string, and many
 * keys can point to one record id. setAdaptRecordIds builds ADAPT_RECORD_IDS from a fixed base
 * list plus groups chosen by SystemConfigData feature flags, and caps the total at 64. Until that
 * method completes successfully, ADAPT_RECORD_IDS stays null.
 */
package coreservices.diagnostics;

import coreservices.configuration.SystemConfigData;
import coreservices.diagnostics.measurementblock.OnlineServiceConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Collection of Record IDs to be used by Java Services
 */
public class RecordIds
{
    /**
     * Id of the DTC component
     */
    public static final short DTC_COMPONENTID = 0x07;
    /**
     * Id of the Record 'DatasetIds' dataSet Id for LgiRecordData
     */
    public static final long DIAGMGR_DATASETID_LGI = 194;
    /**
     * Id of the Record 'DatasetIds' dataSet Id for RemRecordData
     */
    public static final long DIAGMGR_DATASETID_REM = 193;
    /**
     * All dataset record ids: add new ids here
     */
    public static List<Long> DATASET_RECORD_IDS = Stream.of(
        DIAGMGR_DATASETID_LGI, 
        DIAGMGR_DATASETID_REM).collect(Collectors.toList());

    /**
     * Ids of the online service connection state and mod state records
     */
    public static final long ONLINESVC_CONNECTION_STATE = 9434;
    /**
     * Comes right after ONLINESVC_CONNECTION_STATE (9434), so the connection and mod state records
     * are the adjacent ids 9434 and 9435.
     */
    public static final long ONLINESVC_MOD_STATE = 9435;

    // 0 0 : NO_USER_ACTIVE
	// 0 1 : CURRENT_USER_ACTIVE
	// 1 0 : OTHER_USER_A
	// 1 1 : OTHER_USER_B
    public static final long IAA_USER_PICTURE_STATUS = 18641;
    // 0: UNKNOWN
	// 1: NOT_AUTHENTICATED
	// 2: RESTRICTED
	// 3: ADMINISTRATOR
    public static final long IAA_USER_ROLE = 18640;
    // 0: ZERO
	// 1: ONE
	// 2: TWO
	// 3: THREE
	// 4: FOUR
    public static final long IAA_AUTHENTICATION_LEVEL = 18639;
    // 0: OFF         Security mode off
	// 1: BASIC       Basic vehicle security mode
	// 2: LOCKED      Locked vehicle security mode
	// 3: EXTENDED    Extended vehicle security mode
    public static final long IAA_SECURITY_MODE = 18638;
    // 0: OFF          Local Data Security Pin off
	// 1: BASIC        Basic Local Data Security Pin
	// 2: LOCKED       Locked Local Data Security Pin
	// 3: EXTENDED     Extended Local Data Security Pin
    public static final long IAA_LOCAL_SECURITY_PIN_STATUS = 18637;
    public static final long IAA_TOKEN_EXPIRATION_DATE = 18636;
    // 0: APP_TOKEN_OK
	// 1: TOKEN_EXPIRED
	// 2: INVALID_TOKEN
    public static final long IAA_TOKEN_STATUS = 18635;
    /**
     * The IAA state ids form one run, counting down from IAA_USER_PICTURE_STATUS at 18641 to this
     * one at 18634, with no gaps in between.
     */
    public static final long IAA_ACTIVE_MBB_ID = 18634;

    // LastAuthenticationTime Backend Request Id
    public static final int AUTH_TIME_BACKEND_REQUEST_RECORD_DATA_ID_FAILURE = 0x15FE;
    /**
     * Success (0x15FD) and failure (0x15FE) differ by one. These constants are int, unlike the
     * long record ids above, and widen implicitly wherever a long is expected.
     */
    public static final int AUTH_TIME_BACKEND_REQUEST_RECORD_DATA_ID_SUCCESS = 0x15FD;
    /**
     * Stands apart from the success/failure pair in value, but is also an int.
     */
    public static final int AUTH_TIME_RECORD_DATA_ID_LAST_REQUEST = 0xB047;

    /**
     * Error codes of the PNC Java services
     */
    public static final int PNC_JAVA_SERVICE_REGISTRY_NOT_ATTAINABLE = 0x81A2E0;
    /**
     * The three PNC codes run consecutively from 0x81A2E0 to 0x81A2E2. These values are too large
     * for a short, which is why an int type is needed.
     */
    public static final int PNC_JAVA_DATA_BUS_SERVICE_NOT_AVAILABLE = 0x81A2E1;
    /**
     * The last of the consecutive PNC codes, one above PNC_JAVA_DATA_BUS_SERVICE_NOT_AVAILABLE.
     */
    public static final int PNC_JAVA_DATA_BUS_IMPLAUSIBLE = 0x81A2E2;

    /**
     * Error codes of the FOD SOME/IP data bus service
     */
    public static final int FOD_FOD_SOMEIP_DATA_BUS_SERVICE_NOT_AVAILABLE = 0x117C;
    /**
     * Sits between the two other FOD codes, so the group covers 0x117C, 0x117D and 0x117E in
     * order.
     */
    public static final int FOD_SOMEIP_DATA_BUS_SERVICE_ERROR_VALUE_RECEIVED = 0x117D;
    /**
     * The top of the FOD run. Its name repeats the FOD prefix, like the first code of the group.
     */
    public static final int FOD_FOD_SOMEIP_DATA_BUS_SERVICE_IMPLAUSIBLE = 0x117E;

    /**
     * Id of the record BackendAddress
     */
    public static final long BACKENDADDRESS = 169;

    /**
     * Id of the recod 'OnlineServiceActivationThreshold' 
     */
    public static final long ONLINE_SERVICE_ACTIVATION_THRESHOLD = 168;

    /**
     * Id of the record 'MovingIndicatorThreshold'
     */
    public static final long MOVING_INDICATOR_THRESHOLD = 167;

    /**
     * Id of the record Pearl Chain Generation Critera
     */
    public static final long PEARL_CHAIN_GENERATION_CRITERIA = 171;

    /**
     * Id of the record DrivingFollowUpTime
     */
    public static final long DRIVING_FOLLOW_UP_TIME = 175;

    /**
     * Id of the record InfoCallNumber
     */
    public static final long INFOCALLNUMBER = 154;

    /**
     * Id of the record InfoCallBackupNumber
     */
    public static final long INFOCALLBACKUPNUMBER = 153;

    /**
     * Id of the record  customer service phone number
     */
    public static final long CUSTOMER_SERVICE_PHONE_NUMBER = 178;

    /**
     * Id of the record  customer service back up phone number
     */
    public static final long CUSTOMER_SERVICE_BACKUP_PHONE_NUMBER = 179;

    /**
     * Id of the record 'RemoteSpeedAlert'
     */
    public static final long REMOTESPEEDALERT = 155;

    /**
     * Id of the record 'remoteVehicleDisablingVoicePrompt'
     */
    public static final long REMOTE_VEHICLE_DISABLING_VOICE_PROMPT = 177;

    /**
     * Id of the record 'remoteVehicleDisablingSecurityProtocol'
     */
    public static final long REMOTE_VEHICLE_DISABLING_SECURITY_PROTOCOL = 176;


    /**
     * Id of the record remote status trigger
     */
    public static final long REMOTE_VEHICLE_STATUS_TRIGGER = 156;

    /**
     * Id of the record dealer maintenance scheduling
     */
    public static final long DEALER_MAINTENANCE_SCHEDULING = 150;

    /**
     * Id of the record remote battery charging
     */
    public static final long REMOTE_BATTERY_CHARGING = 149;

    /**
     * Id of the record supress climatisation settings
     */
    public static final long SUPPRESS_CLIMATISATION_SETTINGS = 160;

    /**
     * Id of the record supress climatisation temperature
     */
    public static final long SUPPRESS_CLIMATISATION_TEMPERATURE = 161;

    /**
     * Id of the record remote telematic manager request cycle time
     */
    public static final long RTM_REQUEST_CYCLE_TIME = 159;

    /**
     * Id of the record FuelTankCapacity
     */
    public static final long FUEL_TANK_CAPACITY = 166;

    /**
     * Id of the all the voice related threasholds and timers
     */
    public static final long VOICE_CONNECTION_TIMEOUTS = 162;

    /**
     * Ids of the geofencing area parameters
     */
    public static final long GEOFENCING_AREA_FIRST_RADIUS = 143;
    /**
     * Each geofencing id is the target of both a Max key and a Min key in recordMap, so one record
     * carries both limits.
     */
    public static final long GEOFENCING_AREA_SECOND_RADIUS = 142;
    /**
     * Part of the descending run 143, 142, 141, 140, 139 that the width, height and longitude
     * records continue.
     */
    public static final long GEOFENCING_AREA_WIDTH = 141;
    /**
     * One step below the width record in that descending run.
     */
    public static final long GEOFENCING_AREA_HEIGHT = 140;
    /**
     * The last id of the descending run. Latitude does not continue it.
     */
    public static final long GEOFENCING_AREA_LONGITUDE = 139;
    /**
     * Latitude sits at 152, outside the 139 to 143 run used by the other five geofencing records.
     */
    public static final long GEOFENCING_AREA_LATITUDE = 152;

    /**
     * Ids of tracing service parameters
     */
    public static final long REMOTE_VEHICLE_TRACKING_MILEAGE_TRIGGER = 157;
    /**
     * Both tracking triggers (157 and 158) are each reached from a Maximum key and a Minimum key
     * in recordMap.
     */
    public static final long REMOTE_VEHICLE_TRACKING_TIME_TRIGGER = 158;

    /**
     * Id of the record rear door configuration
     */
    public static final long REAR_DOOR_CONFIG = 138;

    /**
     * Id of the record digital key
     */
    public static final long DIGITALKEY = 151;

    /**
     * Id of the record'OnlineServicesFailedStepThreshold'
     */
    public static final long ONLINE_SERVICES_FAILED_STEP_THRESHOLD = 170;

    /**
     * Id of the record RoadsideAssistance BAP Generation
     */
    public static final long ROADSIDE_ASSISTANCE_BAP_PROT_GENERATION = 210;

    /**
     * Id of the record RoadsideAssistance Voice Prompt
     */
    public static final long ROAD_ASSISTANCE_VOICE_PROMPT = 209;

    /**
     * Id of the record hazards mgr notification 
     */
    public static final long HAZARD_INFO_ACTIVATION_STATE = 199;

    /**
     * Id of the record iaa bcm user
     */
    public static final long IAA_BCM_INITIAL_USER_CHANGE = 231;

    /**
     * Id of the record PersonalizationService
     */
    public static final long PSO_MAX_WAITFORBAP_TIME = 238;
    /**
     * setAdaptRecordIds adds this storage time record in both the DIAGNOSIS_OCU3 group and the
     * DIAGNOSIS_ICAS1 group.
     */
    public static final long PSO_MAX_STORAGE_TIME = 237;
    public static final long PSO_MAX_OUTSOURCE_TIME = 236;
    /**
     * Only the DIAGNOSIS_OCU3 group of setAdaptRecordIds adds this record. The DIAGNOSIS_ICAS1
     * group leaves it out.
     */
    public static final long PSO_DOWNLOAD_BEFORE_CHANGE = 235;
    /**
     * The dirty counter and the two dirty timers (233, 234, 232) are added together by both flag
     * groups in setAdaptRecordIds.
     */
    public static final long PSO_N_DIRTY = 233;
    public static final long PSO_T_DIRTY_INIT = 234;
    public static final long PSO_T_DIRTY_ADDED = 232;
    /**
     * Reached from the "par_MaxPeriodForSync" key. Both the OCU3 and the ICAS1 groups add it to
     * the adaption set.
     */
    public static final long PSO_MAX_SYNCHRONIZATION_PERIOD = 252;
    /**
     * Only the DIAGNOSIS_ICAS1 group adds this record to the adaption set.
     */
    public static final long PSO_IMPORT_ACTIVESLOT = 314;
    public static final long PSO_FUNCTION_MASTER_PARAMETERS = 316;
    /**
     * Only the DIAGNOSIS_ICAS1 group adds this record. It is reached from the
     * "available_slots_in_active_participants" key.
     */
    public static final long PSO_AVAILABLE_SLOTS = 313;
    /**
     * Both the OCU3 and the ICAS1 groups add this record. The outsourcing counterpart at 315 is
     * added only by ICAS1.
     */
    public static final long PSO_IGNORE_BAP_STORAGE_COMMUNICATION_ERROR = 251;
    /**
     * Only the DIAGNOSIS_ICAS1 group adds this record to the adaption set.
     */
    public static final long PSO_IGNORE_BAP_OUTSOURCING_COMMUNICATION_ERROR = 315;
    /**
     * Only the DIAGNOSIS_ICAS1 group adds this record to the adaption set.
     */
    public static final long PSO_PERSONALIZATION_VERSION = 312;
    /**
     * Reached from the "par_TimerAnfahrtATNE" key, and added only by the DIAGNOSIS_OCU3 group.
     */
    public static final long PSO_ACTIVE_PARTICIPANT_MOVEMENT_DELAY = 250;
    
    /**
     * Reached from the "par_WaitForIAAUserIDInfo" key, and added only by the DIAGNOSIS_OCU3 group.
     */
    public static final long PSO_MAX_WAITFORIAAUSERID_TIME = 254;

    /**
     * Id for Function on Demand 
     */
    public static final long FUNCTION_ON_DEMAND_SET_PRODUCTDATA = 255;
    
    /**
     * Id of the record Max Wait Hmi
     */
    public static final long PSO_MAX_WAITFORHMI_TIME = 253;

    /**
     * Id of the record IAA
     */
    public static final long IAA_AUTHENTICATION_LEVEL_VALID_TIME = 246;
    /**
     * The five IAA records from 244 to 249 are added by both the OCU3 and the ICAS1 groups, so
     * they appear twice when both flags are set.
     */
    public static final long IAA_DISPLAY_USER_PICTURE = 248;
    public static final long IAA_DEFAULT_KEY_DETECTION_MODE = 247;
    public static final long IAA_KEY_DETECTION_TIME_WINDOW = 245;
    public static final long IAA_USER_MANAGEMENT = 244;
    public static final long IAA_PERMANENT_SECURITY_MODE = 249;

    // Customer paid connection for LGI Diag
    public static final long PWD_CUSTOMER_PAID_CONNECTION = 0x75;
    /**
     * These connection ids are written in hex. 0x70 to 0x75 are 112 to 117 in decimal, below every
     * decimal record id in this class, which starts at 138.
     */
    public static final long USRNAME_CUSTOMER_PAID_CONNECTION = 0x73;
    /**
     * Each of these six records is reached from exactly one MobileNetworkParameters_Diag key and
     * is always part of the adaption set.
     */
    public static final long MOBILE_PHONE_NETWORK_CUSTOMER_PAID_CONNECTION = 0x71;
    public static final long PWD_VW_PAID_CONNECTION = 0x74;
    public static final long USRNAME_VW_PAID_CONNECTION = 0x72;
    public static final long MOBILE_PHONE_NETWORK_VW_PAID_CONNECTION = 0x70;

    // Privacy mode for DataCollector Service
    public static final long PRIVACY_MODE_FACTORY_SETTINGS = 0x115;
    /**
     * 0x115 and 0x116 are 277 and 278 in decimal. Five ConfigurationManager keys map to the
     * factory record, but only two map to this customer record.
     */
    public static final long PRIVACY_MODE_CUSTOMER_SETTINGS = 0x116;
    //REM
    public static final long REM_FRONT_RADAR_ENABLED = 0x128;
    // Service Key Request Timeout
    public static final long SERVICE_KEY_REQUEST_TIMEOUT = 0x126;
    // Privacy Mode Location Tracing
    public static final long ACTIVATION_DEVELOPMENT_CAN_MESSAGES = 0x85;
    // CSM - Fleet Mode
    public static final long PRIVACY_MODE_PRIVACY_MARKETS = 0x132;
    /**
     * 0x131 and 0x132 are 305 and 306 in decimal. Only the DIAGNOSIS_OCU4 group adds these two
     * records to the adaption set.
     */
    public static final long PRIVACY_MODE_PRIVACY_SETTINGS = 0x131;

    /**
     * Id of the records that are to be maintained in the Adaption values set.
     * Populated from setAdaptRecordIds();
     */
    public static long[] ADAPT_RECORD_IDS;

    /**
     * A map of property name and corresponding record id
     */
    public static final HashMap<String, Long> recordMap = new HashMap<String, Long>() {
        {
            // The map is an anonymous HashMap subclass filled by an instance initialiser. A put
            // with an existing key replaces the older value, so each key keeps only its last id.
            put("Provisioner.registrationUrl", BACKENDADDRESS);
            put("Provisioner.PrimaryBackendSelection", BACKENDADDRESS);
            // The key is the owner prefix joined to a ShPrefName constant. Renaming that constant
            // changes the key that lookups must use.
            put("Provisioner." + ShPrefName.OnlineServiceActivationThresholdNames.DISTANCEFORACTIVATION, ONLINE_SERVICE_ACTIVATION_THRESHOLD);
            put("Provisioner." + ShPrefName.OnlineServiceActivationThresholdNames.TIMEFORACTIVATION, ONLINE_SERVICE_ACTIVATION_THRESHOLD);
            put("OprConfigurationStore." + ShPrefName.MovingIndicatorThresholdNames.PREF_SPEED, MOVING_INDICATOR_THRESHOLD);
            // All six PearlChain thresholds map to the single record 171, so a search from id back
            // to key finds six keys.
            put("PearlChain.distanceThreshold", PEARL_CHAIN_GENERATION_CRITERIA);
            put("PearlChain.headingThreshold", PEARL_CHAIN_GENERATION_CRITERIA);
            put("PearlChain.speedThreshold", PEARL_CHAIN_GENERATION_CRITERIA);
            put("PearlChain.altitudeThreshold", PEARL_CHAIN_GENERATION_CRITERIA);
            put("PearlChain.timeThreshold", PEARL_CHAIN_GENERATION_CRITERIA);
            put("PearlChain.positionJitter", PEARL_CHAIN_GENERATION_CRITERIA);

            put("ConfigurationManager." + ShPrefName.DrivingFollowUpTimeNames.PREF_TIME, DRIVING_FOLLOW_UP_TIME);
            put("CSMConfigurationStore." + ShPrefName.InfoCallNumberNames.ICL_PHONE_NUMBER, INFOCALLNUMBER);
            // The backup number comes from a literal ICLPhoneNumbers key, while the primary number
            // at 333 is built from a ShPrefName constant.
            put("ICLPhoneNumbers.icl_phoneNumber", INFOCALLBACKUPNUMBER);

            // If CustomerServicePhoneNumberNames.PREF_NUMBER and
            // CustomerServiceBackupPhoneNumberNames.PREF_NUMBER hold the same text, both puts
            // build the same key and the second one wins, leaving that key mapped to 179.
            put("RoadsideAssistancePhoneNumbers." + ShPrefName.CustomerServicePhoneNumberNames.PREF_NUMBER, CUSTOMER_SERVICE_PHONE_NUMBER);
            put("RoadsideAssistancePhoneNumbers." + ShPrefName.CustomerServiceBackupPhoneNumberNames.PREF_NUMBER, CUSTOMER_SERVICE_BACKUP_PHONE_NUMBER);

            put("SpeedAlert.MinSpeedLimit", REMOTESPEEDALERT);
            put("ConfigurationManager." + ShPrefName.RemoteVehicleDisablingVoicePromptNames.PREF_STATUS, REMOTE_VEHICLE_DISABLING_VOICE_PROMPT);
            put("ConfigurationManager." + ShPrefName.RemoteVehicleDisablingSecurityProtocolNames.PREF_PROTOCOL, REMOTE_VEHICLE_DISABLING_SECURITY_PROTOCOL);

            // Six RemoteVehicleStatus delay settings share the trigger record 156.
            put("RemoteVehicleStatus.clamp15OnStartDelay", REMOTE_VEHICLE_STATUS_TRIGGER);
            put("RemoteVehicleStatus.clamp15OffStartDelay", REMOTE_VEHICLE_STATUS_TRIGGER);
            put("RemoteVehicleStatus.waitForBusSleepOnClamp15Off", REMOTE_VEHICLE_STATUS_TRIGGER);
            put("RemoteVehicleStatus.clamp15OffBusSleepStartDelay", REMOTE_VEHICLE_STATUS_TRIGGER);
            put("RemoteVehicleStatus.infotainmentDeactivationStart", REMOTE_VEHICLE_STATUS_TRIGGER);
            put("RemoteVehicleStatus.doorStateChangedStart", REMOTE_VEHICLE_STATUS_TRIGGER);

            // Four DealerMaintenanceScheduling settings share record 150. The service key timeout
            // of this owner maps to a different record, further down.
            put("DealerMaintenanceScheduling.dms_alertChangedEnabled", DEALER_MAINTENANCE_SCHEDULING);
            put("DealerMaintenanceScheduling.otvTriggerTimer", DEALER_MAINTENANCE_SCHEDULING);
            put("DealerMaintenanceScheduling.serviceReminderTime", DEALER_MAINTENANCE_SCHEDULING);
            put("DealerMaintenanceScheduling.preServiceReminder", DEALER_MAINTENANCE_SCHEDULING);


            // The three eMob charging settings all map to record 149.
            put("eMob." + ShPrefName.RemoteBatteryChargingManagementNames.PREF_THRESHOLD, REMOTE_BATTERY_CHARGING);
            put("eMob." + ShPrefName.RemoteBatteryChargingManagementNames.PREF_STEPBELOWTHRESHOLD, REMOTE_BATTERY_CHARGING);
            put("eMob." + ShPrefName.RemoteBatteryChargingManagementNames.PREF_STEPSABOVETHRESHOLD, REMOTE_BATTERY_CHARGING);

            put("RemoteAuxiliaryHeating." + ShPrefName.SupressClimatisationSettingsNames.SUPRESS_CLIMA_SETTINGS_REPORT_ENABLED, SUPPRESS_CLIMATISATION_SETTINGS);
            put("RemoteAuxiliaryHeating." + ShPrefName.SupressClimatisationTemperatureNames.SUPPRESS_CLIMATISATION_TEMPERATURE_REPORT_ENABLED,  SUPPRESS_CLIMATISATION_TEMPERATURE);

            put("RealTimeMonitoringService." + ShPrefName.RTMRequestCycleTimeNames.PREF_TIME, RTM_REQUEST_CYCLE_TIME);
            put("MobilityVehicleStatus." + ShPrefName.FuelTankCapacityNames.PREF_CAPACITY, FUEL_TANK_CAPACITY);

            // Four VoiceService timers and one RoadsideAssistance request timeout share record
            // 162, so owners other than VoiceService read from it too.
            put("VoiceService.callFailedTimer", VOICE_CONNECTION_TIMEOUTS);
            put("VoiceService.waitToneTimer", VOICE_CONNECTION_TIMEOUTS);
            put("VoiceService.redialAttempts", VOICE_CONNECTION_TIMEOUTS);
            put("VoiceService.redialTimer", VOICE_CONNECTION_TIMEOUTS);
            put("RoadsideAssistance.roa_dev_requestTimeout", VOICE_CONNECTION_TIMEOUTS);

            // Each of the six geofencing dimensions has a Max key and a Min key, giving twelve
            // keys that point to six records.
            put("Geofencing.Area1stRadiusMax", GEOFENCING_AREA_FIRST_RADIUS);
            put("Geofencing.Area1stRadiusMin", GEOFENCING_AREA_FIRST_RADIUS);
            put("Geofencing.Area2ndRadiusMax", GEOFENCING_AREA_SECOND_RADIUS);
            put("Geofencing.Area2ndRadiusMin", GEOFENCING_AREA_SECOND_RADIUS);
            put("Geofencing.AreaWidthMax", GEOFENCING_AREA_WIDTH);
            put("Geofencing.AreaWidthMin", GEOFENCING_AREA_WIDTH);
            put("Geofencing.AreaHeightMax", GEOFENCING_AREA_HEIGHT);
            put("Geofencing.AreaHeightMin", GEOFENCING_AREA_HEIGHT);
            put("Geofencing.AreaLongitudeMax", GEOFENCING_AREA_LONGITUDE);
            put("Geofencing.AreaLongitudeMin", GEOFENCING_AREA_LONGITUDE);
            put("Geofencing.AreaLatitudeMax", GEOFENCING_AREA_LATITUDE);
            put("Geofencing.AreaLatitudeMin", GEOFENCING_AREA_LATITUDE);

            // Four RvtConfigurationStore keys map to two records, one Maximum key and one Minimum
            // key for each.
            put("RvtConfigurationStore.Remote_Vehicle_Tracking_Mileage_Trigger_Maximum", REMOTE_VEHICLE_TRACKING_MILEAGE_TRIGGER);
            put("RvtConfigurationStore.Remote_Vehicle_Tracking_Mileage_Trigger_Minimum", REMOTE_VEHICLE_TRACKING_MILEAGE_TRIGGER);
            put("RvtConfigurationStore.Remote_Vehicle_Tracking_Time_Trigger_Maximum", REMOTE_VEHICLE_TRACKING_TIME_TRIGGER);
            put("RvtConfigurationStore.Remote_Vehicle_Tracking_Time_Trigger_Minimum", REMOTE_VEHICLE_TRACKING_TIME_TRIGGER);

            // Two door keys and two door control module keys all map to the rear door record 138.
            put("RemoteVehicleStatus.leftRearDoor", REAR_DOOR_CONFIG);
            put("RemoteVehicleStatus.rightRearDoor", REAR_DOOR_CONFIG);
            put("RemoteVehicleStatus.leftRearDoorControlModule", REAR_DOOR_CONFIG);
            put("RemoteVehicleStatus.rightRearDoorControlModule", REAR_DOOR_CONFIG);

            put("MobilityVehicleStatus." + ShPrefName.DigitalKeyNames.PREF_DIGITAL_KEY, DIGITALKEY);

            // failure threshold of each online service connection step
            for (ConnectionSteps eachStep : ConnectionSteps.values()){
                // Adds one key for each ConnectionSteps value, all pointing to record 170. If two
                // steps produce the same name text, HashMap keeps a single entry, with the same
                // value either way.
                put("FunctionalDiags."+OnlineServiceConnection.getFailureThresholdStringName(eachStep), ONLINE_SERVICES_FAILED_STEP_THRESHOLD);
            }

            // The BAP generation and the voice prompt setting of RoadsideAssistance map to the
            // separate records 210 and 209.
            put("RoadsideAssistance.roa_bap_generation", ROADSIDE_ASSISTANCE_BAP_PROT_GENERATION);
            put("RoadsideAssistance.roa_dev_voicePromptsEnabled", ROAD_ASSISTANCE_VOICE_PROMPT);

            // The global switch and five hazard types share record 199. setAdaptRecordIds adds
            // that record only when the LGI flag is set.
            put("LHD_Parameters.globalLhdAvailable", HAZARD_INFO_ACTIVATION_STATE);
            put("LHD_Parameters.ACCIDENT", HAZARD_INFO_ACTIVATION_STATE);
            put("LHD_Parameters.BREAKDOWN", HAZARD_INFO_ACTIVATION_STATE);
            put("LHD_Parameters.TRACCIONLOSS", HAZARD_INFO_ACTIVATION_STATE);
            put("LHD_Parameters.LINE_OF_SIGHT_OBSTRUCTION", HAZARD_INFO_ACTIVATION_STATE);
            put("LHD_Parameters.AQUAPLANING", HAZARD_INFO_ACTIVATION_STATE);

            // The PersonalizationService keys map one-to-one onto PSO ids. Which of those ids
            // reach the adaption set depends on the OCU3 and ICAS1 flags.
            put("PersonalizationService.Download_Before_Change", PSO_DOWNLOAD_BEFORE_CHANGE);
            put("PersonalizationService.Max_Outsource_Time", PSO_MAX_OUTSOURCE_TIME);
            put("PersonalizationService.Max_Storage_Time", PSO_MAX_STORAGE_TIME);
            put("PersonalizationService.Max_Wait_For_BAP_Time", PSO_MAX_WAITFORBAP_TIME);
            put("PersonalizationService.N_Dirty", PSO_N_DIRTY);
            put("PersonalizationService.T_Dirty_Added", PSO_T_DIRTY_ADDED);
            put("PersonalizationService.T_Dirty_Init", PSO_T_DIRTY_INIT);

            // The key reads "Wait_For_HMI_Time" but maps to PSO_MAX_WAITFORHMI_TIME (253).
            put("PersonalizationService.Wait_For_HMI_Time", PSO_MAX_WAITFORHMI_TIME);
            put("PersonalizationService.par_MaxPeriodForSync",PSO_MAX_SYNCHRONIZATION_PERIOD);
            put("PersonalizationService.Import_activeSlot",PSO_IMPORT_ACTIVESLOT);
            put("PersonalizationService.available_slots_in_active_participants", PSO_AVAILABLE_SLOTS);  
            
            // The storage ("einlagerung") and outsourcing ignore-error settings map to 251 and
            // 315, two records that different flag groups add.
            put("PersonalizationService.par_ignore_BAP_communication_error_einlagerung", PSO_IGNORE_BAP_STORAGE_COMMUNICATION_ERROR); 
            put("PersonalizationService.ignore_bap_outsourcing_communication_error", PSO_IGNORE_BAP_OUTSOURCING_COMMUNICATION_ERROR);

            // The version record 312 and the movement delay 250 come from keys whose names differ
            // from their constants, so a search by constant name will not find these keys.
            put("PersonalizationService.personalization_version", PSO_PERSONALIZATION_VERSION);
            put("PersonalizationService.par_TimerAnfahrtATNE", PSO_ACTIVE_PARTICIPANT_MOVEMENT_DELAY);
            put("PersonalizationService.par_WaitForIAAUserIDInfo", PSO_MAX_WAITFORIAAUSERID_TIME);

            // The IAA keys map one-to-one onto IAA ids 231 and 244 to 249. Lookups must use each
            // key text exactly as written here, including any spaces.
            put("IAA.BCM_Initial_User_Switch", IAA_BCM_INITIAL_USER_CHANGE);
            put("IAA.PostRunMode_Duration", IAA_AUTHENTICATION_LEVEL_VALID_TIME);
            put("IAA.Display_User_Picture", IAA_DISPLAY_USER_PICTURE);
            put("IAA.Default_Key_Detection_Mode", IAA_DEFAULT_KEY_DETECTION_MODE);
            put("IAA.Key_Detection_Time_Window", IAA_KEY_DETECTION_TIME_WINDOW);
            put("IAA. IAA_User_Management", IAA_USER_MANAGEMENT);
            put("IAA.Permanent_Security_Mode", IAA_PERMANENT_SECURITY_MODE);

            // This record, 255, appears in the map but is not added by setAdaptRecordIds.
            put("FunctionOnDemand.Set_Product_Data", FUNCTION_ON_DEMAND_SET_PRODUCTDATA);

            // LGI Customer Paid Connection
            put("MobileNetworkParameters_Diag.ApnPasswordCustomerPaid", PWD_CUSTOMER_PAID_CONNECTION);
            // The customer-paid APN user, password and network keys each point to their own hex
            // id.
            put("MobileNetworkParameters_Diag.ApnUserCustomerPaid", USRNAME_CUSTOMER_PAID_CONNECTION);
            put("MobileNetworkParameters_Diag.ApnCustomerPaid", MOBILE_PHONE_NETWORK_CUSTOMER_PAID_CONNECTION);
            put("MobileNetworkParameters_Diag.ApnPassword", PWD_VW_PAID_CONNECTION);
            // The keys without a CustomerPaid suffix map to the 0x72 to 0x74 group.
            put("MobileNetworkParameters_Diag.ApnUser", USRNAME_VW_PAID_CONNECTION);
            put("MobileNetworkParameters_Diag.Apn", MOBILE_PHONE_NETWORK_VW_PAID_CONNECTION);

            //DataCollector Service for Privacy Mode
            put("ConfigurationManager.customized_datacollector_settings_privacymode", PRIVACY_MODE_CUSTOMER_SETTINGS);
            // Both the default and the customized data collector settings keys are mapped here, to
            // 277 and 278.
            put("ConfigurationManager.default_datacollector_settings_privacymode", PRIVACY_MODE_FACTORY_SETTINGS);
            //consent
            put("ConfigurationManager.default_services_settings_privacymode", PRIVACY_MODE_FACTORY_SETTINGS);
            // All consent keys for the unknown user map to the factory settings record 277, giving
            // it five keys in total.
            put("ConfigurationManager.services_settings_privacymode_unknownuser", PRIVACY_MODE_FACTORY_SETTINGS);
            put("ConfigurationManager.settings_privacymode_unknownuser_interested_campaigns", PRIVACY_MODE_FACTORY_SETTINGS);
            put("ConfigurationManager.settings_privacymode_unknownuser_consent_campaigns", PRIVACY_MODE_FACTORY_SETTINGS);
            //services
            put("ConfigurationManager.customized_services_settings_privacymode", PRIVACY_MODE_CUSTOMER_SETTINGS);
            
            // REM
            put("REM.Front_Radar_REM_RRSD.State", REM_FRONT_RADAR_ENABLED);    

            // Service Key Request Timeout
            //Dealer Maintenance Scheduling timeout
            put("DealerMaintenanceScheduling.ServiceKeyRequestTimeout", SERVICE_KEY_REQUEST_TIMEOUT);

            // Roadside Assistance timeout
            put("RoadsideAssistance.ServiceKeyRequestTimeout", SERVICE_KEY_REQUEST_TIMEOUT);

            // Remote Vehicle Status timeout
            put("RemoteVehicleStatus.ServiceKeyRequestTimeout", SERVICE_KEY_REQUEST_TIMEOUT);

            //Privacy Mode
            //Location Tracing Mode
            put("LocationManager.locationTracingAllowed", ACTIVATION_DEVELOPMENT_CAN_MESSAGES);
            //Developer Mode
            put("LocationManager.DeveloperModeStatus", ACTIVATION_DEVELOPMENT_CAN_MESSAGES);

            // CSM - Fleet Mode
            put("ConfigurationManagerMod4.default_privacy_value", PRIVACY_MODE_PRIVACY_MARKETS);
            // Two default privacy keys share 0x132, and the flight and fleet car mode keys share
            // 0x131.
            put("ConfigurationManagerMod4.default_privacy_sim_mode", PRIVACY_MODE_PRIVACY_MARKETS);
            put("ConfigurationManagerMod4.flight_mode", PRIVACY_MODE_PRIVACY_SETTINGS);
            put("ConfigurationManagerMod4.fleet_car_mode", PRIVACY_MODE_PRIVACY_SETTINGS);

        }
    };
    
    /**
     * Populates the record ids of the adaption values set, depending on the
     * enabled feature flags
     */
    public static void setAdaptRecordIds()
    {
        // A double-brace ArrayList keeps its order of adds and allows duplicates. The array is
        // built in that order: the base ids first, then the LGI, OCU3, OCU4 and ICAS1 groups.
        ArrayList<Long> allAdaptRecordIds = new ArrayList<Long>()
        {
            {
                // The unconditional part, from here to ACTIVATION_DEVELOPMENT_CAN_MESSAGES, adds
                // 44 ids, whatever flags are set.
                add(BACKENDADDRESS);
                add(ONLINE_SERVICE_ACTIVATION_THRESHOLD);

                add(MOVING_INDICATOR_THRESHOLD);
                add(PEARL_CHAIN_GENERATION_CRITERIA);
                add(DRIVING_FOLLOW_UP_TIME);
                add(INFOCALLNUMBER);
                add(INFOCALLBACKUPNUMBER);
                add(CUSTOMER_SERVICE_PHONE_NUMBER);
                add(CUSTOMER_SERVICE_BACKUP_PHONE_NUMBER);
                add(REMOTESPEEDALERT);

                add(REMOTE_VEHICLE_DISABLING_VOICE_PROMPT);
                add(REMOTE_VEHICLE_DISABLING_SECURITY_PROTOCOL);

                add(REMOTE_VEHICLE_STATUS_TRIGGER);

                add(DEALER_MAINTENANCE_SCHEDULING);
                add(REMOTE_BATTERY_CHARGING);
                add(SUPPRESS_CLIMATISATION_SETTINGS);
                add(SUPPRESS_CLIMATISATION_TEMPERATURE);
                add(RTM_REQUEST_CYCLE_TIME);
                add(FUEL_TANK_CAPACITY);

                add(VOICE_CONNECTION_TIMEOUTS);

                add(GEOFENCING_AREA_FIRST_RADIUS);

                add(GEOFENCING_AREA_SECOND_RADIUS);

                add(GEOFENCING_AREA_WIDTH);

                add(GEOFENCING_AREA_HEIGHT);

                add(GEOFENCING_AREA_LONGITUDE);

                add(GEOFENCING_AREA_LATITUDE);

                add(REMOTE_VEHICLE_TRACKING_MILEAGE_TRIGGER);
                add(REMOTE_VEHICLE_TRACKING_TIME_TRIGGER);
                add(REAR_DOOR_CONFIG);

                add(DIGITALKEY);
                // Record 170 is added once here, even though recordMap links it to one key per
                // connection step.
                add(ONLINE_SERVICES_FAILED_STEP_THRESHOLD);
                add(ROADSIDE_ASSISTANCE_BAP_PROT_GENERATION);
                add(ROAD_ASSISTANCE_VOICE_PROMPT);

                // Customer paid Connections for LGI
                add(PWD_CUSTOMER_PAID_CONNECTION);
                add(USRNAME_CUSTOMER_PAID_CONNECTION);
                add(MOBILE_PHONE_NETWORK_CUSTOMER_PAID_CONNECTION);
                add(PWD_VW_PAID_CONNECTION);
                add(USRNAME_VW_PAID_CONNECTION);
                add(MOBILE_PHONE_NETWORK_VW_PAID_CONNECTION);

                // Privacy Mode for DataCollector Service
                add(PRIVACY_MODE_FACTORY_SETTINGS);
                add(PRIVACY_MODE_CUSTOMER_SETTINGS);
                add(REM_FRONT_RADAR_ENABLED);
                add(SERVICE_KEY_REQUEST_TIMEOUT);
                // This is the 44th and last unconditional add. The flag blocks below are
                // independent if statements, not else-if, so several groups can be added together.
                add(ACTIVATION_DEVELOPMENT_CAN_MESSAGES);

                //HHS
                if(SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.LGI))
                {
                // Added only when the LGI feature flag is set, raising the count from 44 to 45.
                add(HAZARD_INFO_ACTIVATION_STATE); 
                }

                //OCU3
                if(SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.DIAGNOSIS_OCU3))
                {
                    // The OCU3 group adds 19 ids. With only this flag the list holds 44 + 19 = 63
                    // ids, and with LGI as well it holds 64.
                    add(IAA_BCM_INITIAL_USER_CHANGE);
                    add(IAA_AUTHENTICATION_LEVEL_VALID_TIME);
                    add(PSO_MAX_WAITFORBAP_TIME);
                    add(PSO_MAX_STORAGE_TIME);
                    add(PSO_MAX_OUTSOURCE_TIME);
                    add(PSO_DOWNLOAD_BEFORE_CHANGE);
                    add(PSO_N_DIRTY);
                    add(PSO_T_DIRTY_INIT);
                    add(PSO_T_DIRTY_ADDED);
                    add(PSO_MAX_WAITFORHMI_TIME);
                    add(PSO_MAX_SYNCHRONIZATION_PERIOD);
                    //acceptance of active participants
                    
                    add(PSO_IGNORE_BAP_STORAGE_COMMUNICATION_ERROR);
                    add(PSO_ACTIVE_PARTICIPANT_MOVEMENT_DELAY);
                    
                    add(PSO_MAX_WAITFORIAAUSERID_TIME);
                    add(IAA_DISPLAY_USER_PICTURE);
                    add(IAA_DEFAULT_KEY_DETECTION_MODE);
                    add(IAA_KEY_DETECTION_TIME_WINDOW);
                    add(IAA_USER_MANAGEMENT);
                    add(IAA_PERMANENT_SECURITY_MODE);
                }

                //OCU4
                if(SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.DIAGNOSIS_OCU4))
                {
                    // The OCU4 group adds just the two privacy ids, 0x132 and 0x131.
                    add(PRIVACY_MODE_PRIVACY_MARKETS);
                    add(PRIVACY_MODE_PRIVACY_SETTINGS);
                }

                //ICAS1
                if(SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.DIAGNOSIS_ICAS1))
                {
                    // The ICAS1 group adds 20 ids. Ten PSO ids and all five IAA ids from 244 to
                    // 249 also appear in the OCU3 group, so with both flags set those ids are
                    // added twice.
                    add(IAA_BCM_INITIAL_USER_CHANGE);
                    add(IAA_AUTHENTICATION_LEVEL_VALID_TIME);
                    add(PSO_MAX_WAITFORBAP_TIME);
                    add(PSO_MAX_STORAGE_TIME);
                    add(PSO_MAX_OUTSOURCE_TIME);
                    add(PSO_N_DIRTY);
                    add(PSO_T_DIRTY_INIT);
                    add(PSO_T_DIRTY_ADDED);
                    add(PSO_MAX_WAITFORHMI_TIME);
                    add(PSO_MAX_SYNCHRONIZATION_PERIOD);
                    add(PSO_IMPORT_ACTIVESLOT);
                    add(PSO_AVAILABLE_SLOTS);
                    add(PSO_IGNORE_BAP_STORAGE_COMMUNICATION_ERROR);
                    add(PSO_IGNORE_BAP_OUTSOURCING_COMMUNICATION_ERROR);
                    add(PSO_PERSONALIZATION_VERSION);
                    add(IAA_DISPLAY_USER_PICTURE);
                    add(IAA_DEFAULT_KEY_DETECTION_MODE);
                    add(IAA_KEY_DETECTION_TIME_WINDOW);
                    add(IAA_USER_MANAGEMENT);
                    add(IAA_PERMANENT_SECURITY_MODE);
                }
            }
        };
        // The check counts list entries, duplicates included, and allows exactly 64. For example,
        // the base 44 plus the 20 ICAS1 ids gives 64 and passes, while 44 + 1 (LGI) + 20 gives 65
        // and throws.
        if(allAdaptRecordIds.size() > 64){ 
            // The exception is thrown before ADAPT_RECORD_IDS is reassigned, so the field keeps
            // whatever array it held before, or stays null on a first call.
            throw new RuntimeException("Adaption Values Set Length is : " + allAdaptRecordIds.size() + " more than the max allowed: " +  64);
        }
        // A new array is made on every call. Code that kept a reference to the old array keeps
        // seeing the old ids.
        ADAPT_RECORD_IDS = new long[allAdaptRecordIds.size()];
        int idx = 0;
        // Copies the ids into the array in list order, unboxing each Long to a long; none of the
        // values added above is null.
        for (Long value : allAdaptRecordIds) {
            ADAPT_RECORD_IDS[idx] = value;
            idx++;
        }
    }
}
