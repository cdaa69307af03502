/*
 * Gathers the names of shared preference stores, the keys kept in them and the byte widths of
 * packed configuration values, grouped into one static nested class per feature. Most groups
 * declare a SHARED_PREFS store name and then the keys read or written under that store, so callers
 * open the store named by a group's SHARED_PREFS and then use that group's keys. Several groups
 * name the same store, for example ConfigurationManager, Provisioner, RemoteVehicleStatus,
 * MobilityVehicleStatus, FunctionalDiags and RvtConfigurationStore, so the keys of those groups
 * share one namespace and must stay distinct. No methods are declared; the only values that can
 * change at run time are the fields declared without final, the contents of BACKEND_TYPES and the
 * elements of the pair arrays.
 */
package coreservices.diagnostics;

import java.util.ArrayList;

/**
 * Keep all the different shared preferences names so that there is no double usage
 *
 */
public class ShPrefName {

    /**
     * Same store name as the SHARED_PREFS of DrivingFollowUpTimeNames, both RemoteVehicleDisabling
     * groups and PrivacyMode, so keys from all of these groups land in one store and must not
     * repeat one another.
     */
    public static final String DEFAULT_SHARED_PREFS = "ConfigurationManager";

    /**
     * Width in bytes reserved for one phone number field, declared at top level rather than inside
     * one of the phone number groups below.
     */
    public static final int BYTESPERPHONENR = 15;

    /**
     * DIRTYFLAG and DIRTYNVM are top-level keys; unlike the grouped keys below, no SHARED_PREFS
     * constant in this class is declared beside them.
     */
    public static final String DIRTYFLAG = "DirtyFlagList";

    public static final String DIRTYNVM = "DirtyValuesNVM";


    public static final String ADAPTATION_NAME = "Adaptation_Code";

    public static final String DATASET_VERSION = "Dataset_Version";
    /**
     * Byte width declared beside DATASET_VERSION; it is a literal, so any change to the stored
     * layout needs this number updated by hand.
     */
    public static final int BYTESDATASETVERSION = 4;

    /**
     * A one-character String rather than a char, so it joins other strings by concatenation
     * without conversion.
     */
    public static final String DOT = ".";

    /**
     * Holds the literal text empty, not an empty string, so a check against this marker must
     * compare with this constant; testing for zero length does not match it.
     */
    public static final String INVALID_STRINGS = "empty";


    /**
     * Service Connectivity Functional Diagnostics
     */
    public static class FunctionalDiagsNames {
        /**
         * OnlineServiceFailedStepThresholdNames names the same FunctionalDiags store, so the
         * failure-threshold keys and the keys in this group share one namespace.
         */
        public static final String SHARED_PREFS = "FunctionalDiags";

        public static final String SUCCESS = "Success";
        public static final String FAILURE = "Failure";

        // last information about the process
        public static final String COUNTER = "_Counter_";
        public static final String COUNTER_DATE = "CounterDate";
        /**
         * ACT_STATE and the three LIC_ keys start with an underscore and have no trailing one,
         * while COUNTER carries underscores at both ends; these strings are fragments, and no text
         * in this class joins them into full keys.
         */
        public static final String ACT_STATE = "_ActState";
        public static final String LIC_YEAR = "_LicYear";
        public static final String LIC_MONTH = "_LicMonth";
        public static final String LIC_DAY = "_LicDay";

        //last n SUCCESS messages
        public static final String LAST_SUCCESS = "LastSuccess";
        /**
         * LAST_SUCCESS and SECOND_SUCCESS name two entries for the most recent success messages;
         * LAST_FAILURE and SECOND_FAILURE below mirror them for failures.
         */
        public static final String SECOND_SUCCESS = "SecondSuccess"; // must be as past of the class name

        //last n FAILURE messages
        public static final String LAST_FAILURE = "LastFailure";
        public static final String SECOND_FAILURE = "SecondFailure"; // must be as past of the class name

        /**
         * CODE, UTCTIME and DIAGTIME each open and close with an underscore, the same shape as
         * COUNTER, so each can sit between two other parts when joined into a longer key.
         */
        public static final String CODE = "_Code_";
        public static final String UTCTIME = "_UTCtime_";
        public static final String DIAGTIME = "_DiagTime_";
    }


    /**
     * Online Service Address
     */
    public static class BackendAddressNames {
        /**
         * OnlineServiceActivationThresholdNames also uses the Provisioner store, so its distance
         * and time keys live beside the hostname, selection, type, certificate and pairing-status
         * keys declared here.
         */
        public static final String SHARED_PREFS = "Provisioner";

        /**
         * Refers to END_BYTEHOSTNAME, which is declared further down; Java accepts this because
         * END_BYTEHOSTNAME is a constant variable whose value is inlined at compile time. Worked
         * value: the selection byte at index 0 plus hostname bytes 1 through 512 give 512 + 1 =
         * 513 bytes.
         */
        public final static int DATASIZE = BackendAddressNames.END_BYTEHOSTNAME + 1; //only 1 url

        public static final String HOSTNAME = "registrationUrl";
        public static final String SELECTION = "PrimaryBackendSelection";

        /**
         * TYPE is the key, while the three TYPE_ strings beside it are value constants written in
         * upper case; String.equals on them is case-sensitive.
         */
        public static final String  TYPE = "PrimaryBackendType";
        public static final String TYPE_MBB = "MBB";
        public static final String TYPE_AERIS = "AERIS";
        public static final String TYPE_WIRELESSCAR = "WIRELESSCAR";

        /**
         * Built with double-brace initialization: an anonymous ArrayList subclass whose instance
         * initializer adds the entries. It holds two of the three TYPE_ values, MBB at index 0 and
         * AERIS at index 1, and TYPE_WIRELESSCAR is not among them. final fixes only the
         * reference; add and remove still work on the list itself.
         */
        public static final ArrayList<String> BACKEND_TYPES = new ArrayList<String>() {{
            // add with an index works here because each index equals the list's size at that
            // moment, 0 and then 1; an index beyond the size would throw
            // IndexOutOfBoundsException.
            add(0, TYPE_MBB);
            add(1, TYPE_AERIS);
        }};


        public static final String CERTIFICATE = "rootCertificate";

        public static final String PREF_RNPSTATUS = "registerAndPairingStatus";
        public static final String PREF_FIRST_RNP_DONE = "firstRnPHasHappend";

        public static final String URLPREFIX = "https://";
        /**
         * The hostname occupies bytes START_BYTEHOSTNAME through END_BYTEHOSTNAME inclusive,
         * directly after the selection byte at BYTESELECTION.
         */
        public static final int END_BYTEHOSTNAME = 512;
        public static final int START_BYTEHOSTNAME = 1;
        /**
         * Index 0 of the block, ahead of the hostname range that starts at index 1.
         */
        public static final int BYTESELECTION = 0;
        /**
         * Inclusive range length: 512 - 1 + 1 = 512 bytes, where the + 1 counts both end points.
         * Moving either bound changes this value and DATASIZE together, since both are derived
         * from END_BYTEHOSTNAME.
         */
        public static final int BYTESFORHOSTNAME = END_BYTEHOSTNAME - START_BYTEHOSTNAME + 1;
        /**
         * Default selection held as the text "0" rather than an int, so it is stored and compared
         * as a string.
         */
        public static final String DEF_URL_SELECTION = "0";


    }


    /**
     * Online Service Activation Threshold
     */
    public static class OnlineServiceActivationThresholdNames {
        /**
         * Same Provisioner store as BackendAddressNames, so these two keys must not match any key
         * declared there.
         */
        public static final String SHARED_PREFS = "Provisioner";
        public static final int    BYTESMINAFTERKMS = 2;
        /**
         * Declared without final, so it is not a compile-time constant: callers read its current
         * value at run time and any code may reassign it. The other fields in this class declared
         * without final behave the same way.
         */
        public static       String DISTANCEFORACTIVATION = "KmUntilInitialization";
        public static       String TIMEFORACTIVATION = "MinutesAfterKmUntilInitialization";
    }


    /**
     * Moving Indicator Speed Threshold
     */
    public static class MovingIndicatorThresholdNames {
        /**
         * OprConfigurationStore is named by this group alone, so its single speed key has the
         * store to itself.
         */
        public static final String SHARED_PREFS = "OprConfigurationStore";
        public static       String PREF_SPEED = "MovingIndicatorThresholdSpeed";
        public static final int    BYTESPEED = 2;
    }


    /**
     * Pearl Chain Generation Criteria
     */
    public static class PearlChainGenerationCriteriaNames {
        public static final String SHARED_PREFS = "PearlChain";
        /**
         * Six values of two bytes each give 6 * 2 = 12, the value of
         * BYTESTOTALPEARLCHAINGENERATIONC; that total is written as a literal, so a change to
         * PREF_NR_VALS or to the per-value width needs it updated by hand.
         */
        public static final int         BYTESPERVALCGC = 2;  // 2 bytes per value (validity included)
        public static final int         BYTESTOTALPEARLCHAINGENERATIONC = 12; // 6 values per threshold
        /**
         * Six keys follow, matching this count: PREF_DISTANCE, PREF_HEADING, PREF_SPEED,
         * PREF_ALTITUDE, PREF_TIME and PREF_DEBOUNCE.
         */
        public static final int         PREF_NR_VALS = 6;

        public static final String PREF_DISTANCE = "distanceThreshold";
        public static final String PREF_HEADING = "headingThreshold";
        public static final String PREF_SPEED = "speedThreshold";
        public static final String PREF_ALTITUDE = "altitudeThreshold";
        public static final String PREF_TIME = "timeThreshold";

        /**
         * Field name and stored key differ: the key is positionJitter, so lookups must go through
         * this constant rather than a string built from the field name.
         */
        public static final String PREF_DEBOUNCE = "positionJitter";
    }


    /**
     * Driving Follow Up Time
     */
    public static class DrivingFollowUpTimeNames {
        /**
         * Points at the same ConfigurationManager store as DEFAULT_SHARED_PREFS, so
         * DrivingFollowUpTime shares its namespace with the other ConfigurationManager groups.
         */
        public static final String SHARED_PREFS = "ConfigurationManager";
        public static       String PREF_TIME = "DrivingFollowUpTime";
    }

    /**
     * Info Call Number (ICL)
     */
    public static class InfoCallNumberNames {
        /**
         * CSMConfigurationStore is named by this group alone; the primary number, the transfer
         * timer and the coding key all live in it.
         */
        public static final String SHARED_PREFS = "CSMConfigurationStore";
        public static       String ICL_PHONE_NUMBER = "icl_callCenterPhoneNumber";
        public static final String CORESERVICES_VOICE_DATA_TRANSFER_FAILED_TIMER = "icl_crqmRequestTimeou";

        // coding
        public static final String CODING_INFORMATION_CALL = "InformationCall_Telematik_Dienste";
    }

    /**
     * Info Call number for fallback (ICL)
     */
    public static class InfoCallBackupNumber{
        /**
         * The backup number lives in its own ICLPhoneNumbers store, apart from the primary number
         * kept in CSMConfigurationStore.
         */
        public static final String SHARED_PREFS = "ICLPhoneNumbers";
        public static final String ICL_BACKUP_PHONE_NUMBER = "icl_phoneNumber";

    }


    /**
     * Customer Service Phone Number (RSA Call)
     */
    public static class CustomerServicePhoneNumberNames {
        public static final String SHARED_PREFS = "RoadsideAssistancePhoneNumbers";
        /**
         * Declared without final, like the backup number key in the next group.
         */
        public static       String PREF_NUMBER = "roa_phoneNumberAutomatic";
    }


    /**
     * Customer Service Backup Phone Number (RSA Call)
     */
    public static class CustomerServiceBackupPhoneNumberNames {
        /**
         * Both customer service groups name RoadsideAssistancePhoneNumbers; their keys
         * roa_phoneNumberAutomatic and roa_phoneNumber differ, so the primary and backup numbers
         * are separate entries in one store.
         */
        public static final String SHARED_PREFS = "RoadsideAssistancePhoneNumbers";
        public static       String PREF_NUMBER = "roa_phoneNumber";
    }

    /*
     * Remote Speed Alert
     */
    public static class RemoteSpeedAlertNames {
        public static final String SHARED_PREFS = "SpeedAlert";
        /**
         * SpeedAlert is named by this group alone.
         */
        public static final String PREF_MIN_SPEED = "MinSpeedLimit";
    }


    /**
     * Remote Vehicle Disabling Voice Prompt
     */
    public static class RemoteVehicleDisablingVoicePromptNames {
        public static final String SHARED_PREFS = "ConfigurationManager";
        public static       String PREF_STATUS = "status";
        /**
         * Default of true declared without final, so reads see any value assigned to it at run
         * time, as with PREF_STATUS.
         */
        public static       boolean DEF_STATUS = true;
    }


    /**
     * Remote Vehicle Disabling Security Protocol
     */
    public static class RemoteVehicleDisablingSecurityProtocolNames {
        public static final String SHARED_PREFS = "ConfigurationManager";
        /**
         * Another key in the shared ConfigurationManager store.
         */
        public static       String PREF_PROTOCOL = "RVDS_protocol";
    }

    /**
     * Electric motor time signal Remote Vehicle Status Trigger
     */
    public static class RemoteVehicleStatusTriggerNames {
        /**
         * RearDoorConfigNames names the same RemoteVehicleStatus store, so the door-count and
         * rear-door keys sit beside the trigger keys declared here.
         */
        public static final String SHARED_PREFS = "RemoteVehicleStatus";
        /**
         * Five-byte block size for this trigger's packed data; DealerMaintenanceSchedulingNames
         * declares a block of the same size.
         */
        public static final int BYTESINRVSTR = 5;
        public static final int RESOLUTION = 5;     //in mins  // 0-> No activity, 1.5-> +-3, 2.5->+-5

        public static final String PREFS_CLAMP15_ON_START_DELAY = "clamp15OnStartDelay";
        public static final String PREFS_CLAMP15_OFF_START_DELAY = "clamp15OffStartDelay";
        public static final String PREFS_WAIT_FOR_BUS_SLEEP_ON_CLAMP15_OFF  = "waitForBusSleepOnClamp15Off";
        public static final String PREFS_CLAMP15_OFF_BUS_SLEEP_START_DELAY = "clamp15OffBusSleepStartDelay";
        /**
         * Field name and key differ here and in PREFS_RELOCK and PREFS_RELOCK_DELAY: the stored
         * keys are infotainmentDeactivationStart, doorStateChangedStart and
         * doorStateChangedStartDelay.
         */
        public static final String PREFS_BEM_ALERT_CHANGED = "infotainmentDeactivationStart";
        public static final String PREFS_RELOCK = "doorStateChangedStart";
        public static final String PREFS_RELOCK_DELAY = "doorStateChangedStartDelay";
        public static final String PREFS_CLAMP15_ON_START = "clamp15OnStart";
        public static final String PREFS_CLAMP15_OFF_START = "clamp15OffStart";


        // coding
        public static final String CODING_ELECTRIC_WINDOW_LIFT_FRONT = "electricWindowLiftFront";
        /**
         * The five CODING_ keys use readable words that differ from their field names, for example
         * CODING_SLIDING_SUNROOF_CU maps to sunroofControlUnit.
         */
        public static final String CODING_ELECTRIC_WINDOW_LIFT_REAR = "electricWindowLiftRear";
        public static final String CODING_TRUNK_LID_CU = "trunkLidControlUnit";
        public static final String CODING_SLIDING_SUNROOF_CU = "sunroofControlUnit";
        public static final String CODING_CONVERTIBLE_ROOF_CU = "convertibleTopControlUnit";


        /**
         * The same key string is declared in DealerMaintenanceSchedulingNames and
         * RoadAssistanceNames; each of the three groups names a different store, so the three
         * entries do not overwrite one another.
         */
        public static final String PREF_KEY_REQ_TIMEOUT = "ServiceKeyRequestTimeout";
    }


    /**
     * Dealer Maintenance Scheduling (DMS)
     */
    public static class DealerMaintenanceSchedulingNames {

        public static final String SHARED_PREFS = "DealerMaintenanceScheduling";             // The DMS is a part of RemoteVehicleStatus
        /**
         * Bytes 1 through 2 inclusive, two bytes, inside the five-byte block given by BYTESINDMS.
         */
        public static final int START_SOTVTRIGGERTIME = 1;
        public static final int END_SOTVTRIGGERTIME = 2;
        public static final int BYTESINDMS = 5;

        public static final String PREFS_ALERT_CHANGED_ENABLED = "dms_alertChangedEnabled";
        public static final String PREFS_TIME_OIL_UPDATE = "dms_activationBeforeService";
        public static final String PREFS_OTV_TRIGGER_TIMER = "otvTriggerTimer";
        public static final String PREFS_SERVICE_REMINDER_TIME = "serviceReminderTime";
        public static final String PREFS_PRE_SERVICE_REMINDER = "preServiceReminder";


        /**
         * Same key as in RemoteVehicleStatusTriggerNames, but kept in the
         * DealerMaintenanceScheduling store.
         */
        public static final String PREF_KEY_REQ_TIMEOUT = "ServiceKeyRequestTimeout";

    }


    // starts hybrid coding (Rm coding)
    /**
     * Remote battery charging management - threshold
     */
    public static class RemoteBatteryChargingManagementNames {
        public static final String SHARED_PREFS = "eMob";            // this is an e-mobility coding
        /**
         * The three keys of this group are single-letter strings and are declared without final.
         */
        public static       String PREF_THRESHOLD = "Z";
        public static       String PREF_STEPBELOWTHRESHOLD = "X";               // the name of the bytes are not relevant at all, just the prefs name
        public static       String PREF_STEPSABOVETHRESHOLD = "Y";
    }


    public static class SupressClimatisationSettingsNames {
        /**
         * Shares the RemoteAuxiliaryHeating store with SupressClimatisationTemperatureNames; the
         * four report keys across both groups are distinct strings.
         */
        public static final String SHARED_PREFS = "RemoteAuxiliaryHeating";            // this is an e-mobility coding
        public static       String CLIMA_SETTINGS_REPORT_ENABLED = "climaSettingsReportEnabled";
        public static       String SUPRESS_CLIMA_SETTINGS_REPORT_ENABLED = "supressClimaSettingsReportEnabled";
    }


    public static class SupressClimatisationTemperatureNames {
        public static final String SHARED_PREFS = "RemoteAuxiliaryHeating";            // this is an e-mobility coding
        public static       String CLIMATISATION_TEMPERATURE_REPORT_ENABLED = "climaTemperatureReportEnabled";
        /**
         * The key spells supressclima with a lowercase c, unlike the capital C in
         * supressClimaSettingsReportEnabled; lookups are case-sensitive, so the exact text must be
         * used.
         */
        public static       String SUPPRESS_CLIMATISATION_TEMPERATURE_REPORT_ENABLED = "supressclimaTemperatureReportEnabled";
    }


    public static class RTMRequestCycleTimeNames {
        public static final String SHARED_PREFS = "RealTimeMonitoringService";
        /**
         * The key is the bare word time; RealTimeMonitoringService is named by no other group, so
         * no other key here shares its namespace.
         */
        public static       String PREF_TIME = "time";
    }


    /**
     * Fuel Tank Capacity
     */
    public static class FuelTankCapacityNames {
        /**
         * MobilityVehicleStatus is also the store of DigitalKeyNames and
         * ServiceKeyRequestTimeoutNames.
         */
        public static final String SHARED_PREFS = "MobilityVehicleStatus";
        public static       String PREF_CAPACITY = "FuelTank_capacity";
    }


    /**
     * Voice Connection Timeouts
     */
    public static class VoiceConnectionTimeoutsNames {
        public static final String SHARED_PREFS = "VoiceService";
        /**
         * PREFS below has six entries, the same count as this value.
         */
        public static final int BYTESINVCT = 6;
        /**
         * Index of the first IGNORE entry in PREFS; index 5 holds a second IGNORE that this
         * constant does not name.
         */
        public static final int POSITIONIGNORE = 3;

        public static final String CORESERVICES_VOICE_CALL_FAILED_TIMER = "callFailedTimer";
        public static final String CORESERVICES_VOICE_WAIT_TONE_TIMER = "waitToneTimer";
        public static final String CORESERVICES_VOICE_REDIAL_ATTEMPTS = "redialAttempts";
        public static final String CORESERVICES_VOICE_REDIAL_TIMER = "redialTimer";

        /**
         * The four timer keys sit at indices 0, 1, 2 and 4, with the text IGNORE at indices 3 and
         * 5; IGNORE is a plain string, not one of the key constants, and the order of the array is
         * fixed by its initializer.
         */
        public static final String[] PREFS = {CORESERVICES_VOICE_CALL_FAILED_TIMER,
                CORESERVICES_VOICE_WAIT_TONE_TIMER,
                CORESERVICES_VOICE_REDIAL_ATTEMPTS,
                "IGNORE",
                CORESERVICES_VOICE_REDIAL_TIMER,
                "IGNORE"};
    }


    /**
     * Other Communication Parameters
     */
    public static class CommunicationParametersNames {
        /**
         * CommunicationParamsDiag is named by this group alone.
         */
        public static final String SHARED_PREFS = "CommunicationParamsDiag";
        public static final String CRQM_REQUEST_TIMEOUT = "icl_crqmRequestTimeout";
    }


    // coding
    /**
     * System Configuration
     */

    public static class SystemConfiguration {
        /**
         * SystemConfiguration is named by this group alone; its four keys are coding values.
         */
        public static final String SHARED_PREFS = "SystemConfiguration";

        public static final String CODING_BRAND = "brand";
        public static final String CODING_COUNTRY = "country";
        public static final String CODING_PLATFORM = "platform";

        public static final String CODING_BAP_RSI_DATA_TRANSMISSION = "BAP_RSI_data_transmission";
    }


    /**
     * Geo Fencing Configuration
     */
    public static class GeoFencingNames {
        public static final String SHARED_PREFS = "Geofencing";
        /**
         * Max and min values share this payload at four bytes each: 4 + 4 = 8.
         */
        public static final int MAXMIN_PAYLOAD = 8;      //max corresponds to the 4 byte


        public static final String PREF_AREA_1ST_RADIUS_MAX = "Area1stRadiusMax";
        public static final String PREF_AREA_1ST_RADIUS_MIN = "Area1stRadiusMin";
        /**
         * Each pair array lists the max key at index 0 and the min key at index 1, and the five
         * arrays after it keep the same order. The array fields are not final, and their elements
         * can be replaced.
         */
        public static String[] PREF_AREA_1ST_RADIUS = {PREF_AREA_1ST_RADIUS_MAX, PREF_AREA_1ST_RADIUS_MIN};

        public static final String PREF_AREA_2ND_RADIUS_MAX = "Area2ndRadiusMax";
        public static final String PREF_AREA_2ND_RADIUS_MIN = "Area2ndRadiusMin";
        public static String[] PREF_AREA_2ND_RADIUS = {PREF_AREA_2ND_RADIUS_MAX, PREF_AREA_2ND_RADIUS_MIN};

        public static final String PREF_AREA_WIDTH_MAX = "AreaWidthMax";
        public static final String PREF_AREA_WIDTH_MIN = "AreaWidthMin";
        public static String[] PREF_AREA_WIDTH = {PREF_AREA_WIDTH_MAX, PREF_AREA_WIDTH_MIN};

        public static final String PREF_AREA_HEIGHT_MAX = "AreaHeightMax";
        public static final String PREF_AREA_HEIGHT_MIN = "AreaHeightMin";
        public static String[] PREF_AREA_HEIGHT = {PREF_AREA_HEIGHT_MAX, PREF_AREA_HEIGHT_MIN};

        public static final String PREF_AREA_LONGITUDE_MAX = "AreaLongitudeMax";
        public static final String PREF_AREA_LONGITUDE_MIN = "AreaLongitudeMin";
        public static String[] PREF_AREA_LONGITUDE = {PREF_AREA_LONGITUDE_MAX, PREF_AREA_LONGITUDE_MIN};

        public static final String PREF_AREA_LATITUDE_MAX = "AreaLatitudeMax";
        public static final String PREF_AREA_LATITUDE_MIN = "AreaLatitudeMin";
        public static String[] PREF_AREA_LATITUDE = {PREF_AREA_LATITUDE_MAX, PREF_AREA_LATITUDE_MIN};

    }


    /**
     * Remote Vehicle Tracking Mileage Trigger Configuration
     */
    public static class RemoteVehicleTrackingMileageTriggerNames {
        public static final String SHARED_PREFS = "RvtConfigurationStore";
        /**
         * Max and min values share this payload at two bytes each: 2 + 2 = 4.
         */
        public static final int MAXMIN_PAYLOAD = 4;      //max corresponds to the 2 byte


        public static final String RVT_MILEAGE_TRIGGER_MAXIMUM = "Remote_Vehicle_Tracking_Mileage_Trigger_Maximum";
        public static final String RVT_MILEAGE_TRIGGER_MINIMUM = "Remote_Vehicle_Tracking_Mileage_Trigger_Minimum";

        /**
         * Index 0 holds the maximum key and index 1 the minimum key, the same order as the
         * geofencing pairs.
         */
        public static String[] RVT_MILEAGE_TRIGGER = {RVT_MILEAGE_TRIGGER_MAXIMUM, RVT_MILEAGE_TRIGGER_MINIMUM};
    }


    /**
     * Remote Vehicle Tracking Time Trigger Configuration
     */
    public static class RemoteVehicleTrackingTimeTriggerNames {
        /**
         * Same RvtConfigurationStore as the mileage group; the time keys differ from the mileage
         * keys only by the word Time in place of Mileage.
         */
        public static final String SHARED_PREFS = "RvtConfigurationStore";
        public static final int MAXMIN_PAYLOAD = 4;       //max corresponds to the 2 byte


        public static final String RVT_TIME_TRIGGER_MAXIMUM = "Remote_Vehicle_Tracking_Time_Trigger_Maximum";
        public static final String RVT_TIME_TRIGGER_MINIMUM = "Remote_Vehicle_Tracking_Time_Trigger_Minimum";

        /**
         * Maximum at index 0, minimum at index 1, as in RVT_MILEAGE_TRIGGER.
         */
        public static String[] RVT_TIME_TRIGGER = {RVT_TIME_TRIGGER_MAXIMUM, RVT_TIME_TRIGGER_MINIMUM};
    }


    /**
     * Rear Door Configuration
     */
    public static class RearDoorConfigNames {

        //coding
        public static final String SHARED_PREFS = "RemoteVehicleStatus";
        /**
         * Keys stored in the RemoteVehicleStatus store, beside the trigger keys of
         * RemoteVehicleStatusTriggerNames.
         */
        public static final String PREFS_DOOR_COUNT = "doorCount";
        public static final String PREFS_REAR_DOOR_CONTROL_UNIT = "rearDoorControlUnit";

        /**
         * The four lower-camel field names equal their key strings.
         */
        public static final String leftRearDoor = "leftRearDoor";
        public static final String rightRearDoor = "rightRearDoor";
        public static final String leftRearDoorControlModule = "leftRearDoorControlModule";
        public static final String rightRearDoorControlModule = "rightRearDoorControlModule";

    }


    public static class DigitalKeyNames {
        public static final String SHARED_PREFS = "MobilityVehicleStatus";
        public static       String PREF_DIGITAL_KEY = "mobileKeySetup";
        /**
         * Default true, declared without final like PREF_DIGITAL_KEY.
         */
        public static       boolean DEF_DIGITAL_KEY = true;
    }


    public static class OnlineServiceFailedStepThresholdNames {
        /**
         * Same FunctionalDiags store as FunctionalDiagsNames.
         */
        public static final String SHARED_PREFS = "FunctionalDiags";
        public static final int    BYTESPERSTEP = 2;
        /**
         * Sixteen bytes at BYTESPERSTEP, two bytes each, give room for 16 / 2 = 8 step values.
         */
        public static final int    BYTESINONLINESFST = 16;
        /**
         * Computed from the ConnectionSteps enum when this class is initialized, so it is not a
         * compile-time constant and follows the enum's number of values; values() builds a new
         * array each time it is called.
         */
        public static final int    NR_STEPS = ConnectionSteps.values().length;    // that is how many steps we have registered (including OK)

        /**
         * Starts with an underscore, the same shape as the suffix keys in FunctionalDiagsNames,
         * which share this store.
         */
        public static final String FAILED_STEP_THRESHOLD = "_FailureThreshold";
    }


    public static class ServiceKeyRequestTimeoutNames {
        public static final String SHARED_PREFS = "MobilityVehicleStatus";
        /**
         * The field is PREF_TIMER, but the stored key is keyInfoTimeout.
         */
        public static final String PREF_TIMER = "keyInfoTimeout";
    }


    /**
     * RoadAssistance Configuration
     */
    public static class RoadAssistanceNames {
        /**
         * RoadsideAssistance is a separate store from RoadsideAssistancePhoneNumbers, which the
         * customer service phone groups use.
         */
        public static final String SHARED_PREFS                     = "RoadsideAssistance";
        public static final String BAP_PROTOCOL_GEN                 = "roa_bap_generation";
        public static final String VOICE_PROMPT_STATE               = "roa_dev_voicePromptsEnabled";
        /**
         * Same field name as in InfoCallNumberNames but a different key, roa_dev_requestTimeout,
         * in a different store.
         */
        public static final String CORESERVICES_VOICE_DATA_TRANSFER_FAILED_TIMER = "roa_dev_requestTimeout";
        /**
         * Default voice prompt state; unlike the defaults in DigitalKeyNames and
         * RemoteVehicleDisablingVoicePromptNames, it is final.
         */
        public static final boolean DEFAULT_VOICE_PROMPT_STATE      = true;

        // Coding
        public static final String CODING_ROA_MAINTENANCE_SCHEDULING = "roa_installation";

        /**
         * Same key string as in RemoteVehicleStatusTriggerNames and
         * DealerMaintenanceSchedulingNames, kept here in the RoadsideAssistance store.
         */
        public static final String PREF_KEY_REQ_TIMEOUT = "ServiceKeyRequestTimeout";
    }



    /**
     * Hazard System Information
     */
    public static class HazardInformationNames{

        //SharedPrefs
        public static final String SHARED_PREFS = "LHD_Parameters";
        public static final String MAIN_FUNCTION = "globalLhdAvailable";
        //Msrmnts
        public static final String ACCIDENT = "ACCIDENT"; //12Bytes
        public static final String BREAKDOWN = "BREAKDOWN"; //14Bytes
        public static final String TRACCIONLOSS = "TRACCIONLOSS"; //16Bytes
        public static final String LINE_OF_SIGHT_OBSTRUCTION = "LINE_OF_SIGHT_OBSTRUCTION"; //30Bytes
        public static final String AQUAPLANING = "AQUAPLANING"; //12Bytes

        //Coding also MainFunction
        public static final String CODING_RAIN_LIGHT_SENSOR = "rain_light_sensor";
        /**
         * The three coding keys are lowercase with underscores, unlike most of the individual
         * values below.
         */
        public static final String CODING_TRANSMISSION_TYPE = "transmission_type";
        public static final String CODING_PREDICTIVE_ROUTE_DATA = "predictive_route_data";

        //Individual Values
        public static final String AccelTimeThreshold = "tractionlossAccelerationDuration";
        /**
         * Field names often differ from their keys: AccidentCancelThreshold is stored under
         * accidentCancellationDuration, so keys must be taken from these constants and never
         * rebuilt from field names.
         */
        public static final String AccidentCancelThreshold = "accidentCancellationDuration";
        public static final String AccidentQualityeCall = "accidentQualityEcall";
        public static final String AccidentQualityMan_eCall = "accidentQualityManualEcall";
        public static final String AccidentQualityUSM = "accidentQualityUSM";
        /**
         * AccidentTimeThreshold is one of the entries whose key equals its field name; because the
         * naming is mixed, each entry has to be checked on its own.
         */
        public static final String AccidentTimeThreshold = "AccidentTimeThreshold";
        public static final String ActivationTimeABS_incycles = "tractionlossActivationDurationABS";
        public static final String ActivationTimeASR_incycles = "tractionlossActivationDurationASR";
        public static final String ActivationTimeFogDriver = "obscuredViewActivationDurationFogDriver";
        public static final String ActivationTimePrecipitationDriver = "obscuredViewActivationDurationPrecipitationDriver";
        public static final String ActivationTimePrecipitationSensor = "obscuredViewActivationDurationPrecipitationSensor";
        public static final String BlockingTimeHMI = "blockingTimeHMI";
        public static final String BlockingTimeObscuredView = "obscuredViewBlockingDuration";
        /**
         * The _inmin and _incycles markers appear in field names, but only some keys keep them:
         * BlockingTimeObstructedViewDisplay_inmin keeps its marker, while
         * ActivationTimeABS_incycles maps to tractionlossActivationDurationABS.
         */
        public static final String BlockingTimeObstructedViewDisplay_inmin = "BlockingTimeObstructedViewDisplay_inmin";
        public static final String BlockingTimeTractionloss = "tractionlossBlockingDuration";
        public static final String BlockingTimeTractionlossDisplay_inmin = "BlockingTimeTractionlossDisplay_inmin";
        public static final String BrakingTimeThreshold = "tractionlossBrakingDuration";
        public static final String BreakdownCancellationThreshold = "breakdownCancelTimeThreshold";
        public static final String BreakdownHistoryTime = "breakdownSpeedHistoryTime";
        public static final String BreakdownQuality = "breakdownQuality";
        public static final String BreakdownSpeedTime = "breakdownSpeedTime";
        public static final String DeactivateActionManager = "DeactivateActionManager";
        public static final String DeactivateUrbanIfUnknown = "DeactivateUrbanIfUnknown";
        public static final String DeactivateByIgnoreEvent = "tractionlossDeactivateByIgnoredData";
        public static final String DeactivateBySteeringAngle = "tractionlossDeactivateBySteeringAngle";
        public static final String DeactivateDetectionAccident = "accidentDeactivateDetection";
        public static final String DeactivateDetectionAccidentUrban = "accidentDeactivateDetectionUrban";
        public static final String DeactivateDetectionBreakdown = "breakdownDeactivateDetection";
        public static final String DeactivateDetectionObscuredView = "obscuredViewDeactivateDetection";
        public static final String DeactivateDetectionObscuredViewUrban = "obscuredViewDeactivateDetectionUrban";
        public static final String DeactivateDetectionsUrban = "globalDeactivateDetectionsUrban";
        public static final String DeactivateDetectionTractionloss = "tractionlossDeactivateDetection";
        public static final String DeactivateDisplayMFUrban = "DeactivateDisplayMFUrban";
        public static final String DeactivateInterpretationMF = "DeactivateInterpretationMF";
        /**
         * DetectionBreakdownUrban and DetectionTractionlossUrban lack Deactivate in their field
         * names, but their keys contain it.
         */
        public static final String DetectionBreakdownUrban = "breakdownDeactivateDetectionUrban";
        public static final String DetectionTractionlossUrban = "tractionlossDeactivateDetectionUrban";
        /**
         * Three numbered sets, 1 to 3, each made of a speed threshold, a maximum display distance
         * and a minimum display distance, with keys equal to their field names.
         */
        public static final String DisplaydistanceSpeedThreshold1 = "DisplaydistanceSpeedThreshold1";
        public static final String DisplaydistanceSpeedThreshold2 = "DisplaydistanceSpeedThreshold2";
        public static final String DisplaydistanceSpeedThreshold3 = "DisplaydistanceSpeedThreshold3";
        public static final String DisplaystorageTimeThreshold_inmin = "DisplaystorageTimeThreshold_inmin";
        public static final String DisplayTimeHMI = "DisplayTimeHMI";
        public static final String DoorThreshold = "DoorThreshold";
        public static final String DT = "DT";
        public static final String HighSpeedSteeringWheelAngle = "tractionlossHighSpeedSteeringWheelAngle";
        public static final String IgnoreHighSteeringAngleData = "tractionlossIgnoreHighSteeringAngleData";
        public static final String InterpretationMFQualityThreshold = "InterpretationMFQualityThreshold";
        public static final String InterpretationMFSpeedThreshold = "InterpretationMFSpeedThreshold";
        public static final String MaxAccThreshold = "tractionlossMaxAccelerationThreshold";
        public static final String MaxDecThreshold = "tractionlossMaxDecelerationThreshold";
        public static final String MaxDisplayDistance1 = "MaxDisplayDistance1";
        public static final String MaxDisplayDistance2 = "MaxDisplayDistance2";
        public static final String MaxDisplayDistance3 = "MaxDisplayDistance3";
        public static final String MaximumIgnoredData = "tractionlossMaximumIgnoredData";
        public static final String MaxSteeringSpeed = "tractionlossMaxSteeringSpeed";
        public static final String MaxSteeringWheelAngle = "tractionlossMaxSteeringWheelAngle";
        public static final String MinAccPedalValue = "tractionlossAcceleratorPedalThreshold";
        public static final String MinAccThreshold = "tractionlossMinAccelerationThreshold";
        public static final String MinBreakdownSpeedThreshold = "breakdownMinSpeedThreshold";
        public static final String MinDecThreshold = "tractionlossMinDecelerationThreshold";
        public static final String MinDisplayDistance1 = "MinDisplayDistance1";
        public static final String MinDisplayDistance2 = "MinDisplayDistance2";
        public static final String MinDisplayDistance3 = "MinDisplayDistance3";
        public static final String MinPressureValue = "tractionlossBrakePressureThreshold";
        /**
         * Six obscured-view quality keys, high and low for each of the driver precipitation,
         * driver fog and sensor precipitation cases.
         */
        public static final String ObscuredViewQualityHighDrv = "obscuredViewQualityHighPrecipitationDriver";
        public static final String ObscuredViewQualityHighDrvFog = "obscuredViewQualityHighFogDriver";
        public static final String ObscuredViewQualityHighSensor = "obscuredViewQualityHighPrecipitationSensor";
        public static final String ObscuredViewQualityLowDrv = "obscuredViewQualityLowPrecipitationDriver";
        public static final String ObscuredViewQualityLowDrvFog = "obscuredViewQualityLowFogDriver";
        public static final String ObscuredViewQualityLowSensor = "obscuredViewQualityLowPrecipitationSensor";
        public static final String ObscuredViewSpeedThreshold = "obscuredViewQualitySpeedThreshold";
        public static final String ObscuredViewSpeedThresholdMax = "obscuredViewMaxSpeedPrecipitation";
        public static final String ObscuredViewSpeedThresholdMaxFog = "obscuredViewMaxSpeedFog";
        public static final String ObscuredViewStopSpeed = "ObscuredViewStopSpeed";
        public static final String ParkingBrakeThreshold = "ParkingBrakeThreshold";
        public static final String ParkingGearThreshold = "ParkingGearThreshold";
        public static final String PlankThresholdAcceleratorpedal = "tractionlossPlankAcceleratorPedalThreshold";
        public static final String PlankThresholdBrakepressure = "tractionlossPlankBrakePressureThreshold";
        public static final String PlankThresholdSpeed = "tractionlossPlankSpeedThreshold";
        public static final String ProbabilityABS = "tractionlossProbabilityABS";
        public static final String ProbabilityASR = "tractionlossProbabilityASR";
        public static final String ProbabilityTemperature = "tractionlossProbabilityTemperature";
        public static final String RLSInstalled = "obscuredViewRlsInstalled";
        public static final String SeatbeltbuckleThreshold = "breakdownReductionTimeSeatBeltBuckle";
        public static final String SlicknessInfoThreshold = "SlicknessInfoThreshold";
        public static final String StandingTimeThreshold = "breakdownInitialStandingTimeThreshold";
        public static final String TerminalThreshold = "TerminalThreshold";
        public static final String ThresholdTemperature = "tractionlossTemperatureThreshold";
        /**
         * TractionlossQuality maps to tractionlossQualityABS, although its field name carries no
         * ABS marker.
         */
        public static final String TractionlossQuality = "tractionlossQualityABS";
        public static final String UseAlternativeBrakePressureSignal = "tractionlossUseAlternativeBrakePressureSignal";
        public static final String VehicleBreakdownSpeed = "VehicleBreakdownSpeed";
        public static final String VehicleStopSpeed = "VehicleStopSpeed";
        public static final String WiperLevel = "obscuredViewWiperLevelSensor";
        public static final String WiperLevelDrv = "obscuredViewWiperLevelDriver";
        public static final String OutputTime_inms = "OutputTime_inms";
        /**
         * Dummy0 to Dummy4 each map to a key equal to the field name.
         */
        public static final String Dummy0 = "Dummy0";
        public static final String Dummy1 = "Dummy1";
        public static final String Dummy2 = "Dummy2";
        public static final String Dummy3 = "Dummy3";
        public static final String Dummy4 = "Dummy4";


    }


    /**
     * Personalization Service
     */
    public static class PersonalizationNames {
        /**
         * PersonalizationService is named by this group alone, so the PSO_ and CODING_ keys below
         * share one namespace.
         */
        public static final String SHARED_PREFS = "PersonalizationService";

        //dirty time per step defaults
        public static final int MAX_WAITFORIAAUSERID_TIME_STEP = 50;
        /**
         * The step defaults are plain ints with no unit given in this class.
         */
        public static final int ACTIVE_PARTICIPANT_MOVEMENT_DELAY_STEP = 50;
        public static final int T_DIRTY_INIT_STEP = 10;

        //outsourcing default time per step
        public static final int MAX_OUTSOURCE_TIME_STEP = 5;
        public static final int MAX_STORAGE_TIME_STEP = 5;

        /**
         * Default false, final, unlike the non-final boolean defaults in some other groups.
         */
        public static final boolean DEF_IGNORE_BAP_SCERROR = false;

        public static final String PSO_MAX_WAITFORBAP_TIME = "Max_Wait_For_BAP_Time";
        public static final String PSO_MAX_STORAGE_TIME = "Max_Storage_Time";
        public static final String PSO_MAX_OUTSOURCE_TIME = "Max_Outsource_Time";
        public static final String PSO_DOWNLOAD_BEFORE_CHANGE = "Download_Before_Change";
        public static final String PSO_N_DIRTY = "N_Dirty";
        public static final String PSO_T_DIRTY_INIT = "T_Dirty_Init";
        public static final String PSO_T_DIRTY_ADDED = "T_Dirty_Added";
        /**
         * The field says MAX, but the key Wait_For_HMI_Time carries no Max_ prefix, unlike
         * Max_Wait_For_BAP_Time.
         */
        public static final String PSO_MAX_WAITFORHMI_TIME = "Wait_For_HMI_Time";

        public static final String PSO_MAX_SYNCHRONIZATION_PERIOD = "par_MaxPeriodForSync";    // in seconds
        public static final String PSO_IMPORT_ACTIVESLOT = "Import_activeSlot";
        /**
         * Equal to CODING_AVAILABLE_SLOTS_IN_AP, so both names address one entry in this store.
         */
        public static final String PSO_AVAILABLE_SLOTS = "available_slots_in_active_participants";
        public static final String PSO_IGNORE_BAP_STORAGE_COMMUNICATION_ERROR = "par_ignore_BAP_communication_error_einlagerung";
        /**
         * Equal to CODING_IGNORE_BAP_OUT_COMM_ERROR, so both names address one entry.
         */
        public static final String PSO_IGNORE_BAP_OUTSOURCING_COMMUNICATION_ERROR = "ignore_bap_outsourcing_communication_error";

        /**
         * Equal to CODING_PERSONALIZATION_VERSION, so both names address one entry.
         */
        public static final String PSO_PERSONALIZATION_VERSION = "personalization_version";
        public static final String PSO_ACTIVE_PARTICIPANT_MOVEMENT_DELAY = "par_TimerAnfahrtATNE";
        public static final String PSO_MAX_WAITFORIAAUSERID_TIME = "par_WaitForIAAUserIDInfo";
        
        //Coding
        public static final String CODING_PERSONALIZATION_VERSION = "personalization_version";
        /**
         * CODING_ACTIVE_ERGONOMICS and CODING_IGNORE_BAP_FATAL_COMM_ERROR have no PSO_ counterpart
         * with the same key in this group.
         */
        public static final String CODING_ACTIVE_ERGONOMICS = "active_participant_ergonomics_in_vehicle";
        public static final String CODING_IGNORE_BAP_OUT_COMM_ERROR = "ignore_bap_outsourcing_communication_error";
        public static final String CODING_IGNORE_BAP_FATAL_COMM_ERROR = "ignore_bap_pso2_fatal_communication_error";
        public static final String CODING_AVAILABLE_SLOTS_IN_AP = "available_slots_in_active_participants";
        
    }


    /**
     * Identification, Authorisation & Authentication
     */
    public static class IdentificationAuthorisationAuthenticationNames {
        /**
         * IAA is named by this group alone.
         */
        public static final String SHARED_PREFS = "IAA";

        //coding defaults
        public static final boolean DEF_INIT_USR_CHANGE = false;
        /**
         * The seven DEF_ values appear in the same order as the seven IAA_ coding keys below, for
         * example this value sits in the same position as IAA_AUTHENTICATION_LEVEL_VALID_TIME.
         */
        public static final int DEF_AUTH_LVL_VALID_TIME = 30;
        public static final boolean DEF_DIS_USR_PIC = true;
        public static final int DEF_KEY_DET_MODE = 0;
        public static final int DEF_KEY_DET_TIME_WINDOW = 5;
        public static final boolean DEF_USR_MGMT = true;
        public static final boolean DEF_PERM_SEC_MODE = true;

        //coding
        public static final String IAA_BCM_INITIAL_USER_CHANGE = "BCM_Initial_User_Switch";
        /**
         * The key text PostRunMode_Duration differs from the field name.
         */
        public static final String IAA_AUTHENTICATION_LEVEL_VALID_TIME = "PostRunMode_Duration";
        public static final String IAA_DISPLAY_USER_PICTURE = "Display_User_Picture";
        public static final String IAA_DEFAULT_KEY_DETECTION_MODE = "Default_Key_Detection_Mode";
        public static final String IAA_KEY_DETECTION_TIME_WINDOW  = "Key_Detection_Time_Window";
        /**
         * The key starts with a space; lookups are exact, so any code must use this constant
         * rather than retyping the text.
         */
        public static final String IAA_USER_MANAGEMENT            = " IAA_User_Management";
        public static final String IAA_PERMANENT_SECURITY_MODE    = "Permanent_Security_Mode";

        // Real measurements processed by the CC
        public static final String MSRMNTID_IAA_USER_PICTURE_STATUS      = "UserPictureStatus";
        /**
         * The MSRMNTID_ keys are short words without the IAA prefix that their field names carry.
         */
        public static final String MSRMNTID_IAA_USER_ROLE                = "UserRole";
        public static final String MSRMNTID_IAA_AUTHENTICATION_LEVEL     = "AuthenticationLevel";
        public static final String MSRMNTID_IAA_SECURITY_MODE            = "SecurityMode";
        public static final String MSRMNTID_IAA_LOCAL_SECURE_PIN_STATUS  = "LocalSecurePINStatus";
        public static final String MSRMNTID_IAA_TOKEN_EXPIRATION_DATE    = "TokenExpirationDate";
        public static final String MSRMNTID_IAA_TOKEN_STATUS             = "TokenStatus";
        public static final String MSRMNTID_IAA_ACTIVE_MBB_ID            = "ActiveMBBId";
    }


    /**
     * Function On Demand
     */
    public static class FunctionOnDemandNames {
        public static final String SHARED_PREFS = "FunctionOnDemand";
        public static final String FUNCTION_ON_DEMAND_SET_PRODUCTDATA = "Set_Product_Data";
    }


    /**
     * REM
     */
    public static class REMNames {
        public static final String SHARED_PREFS = "REM";
        public static final String CODING_DRIVER_ASSISTANCE_SYSTEM_DATA_REPORT = "driver_assistance_system_data_report";
        /**
         * Both FRONT_RADAR keys contain a period as part of the key text.
         */
        public static final String FRONT_RADAR_ENABLED = "Front_Radar_REM_RRSD.State";
        public static final String FRONT_RADAR_OUTPUT_ENABLED = "Front_Radar_REM_RRSD.RRSD_Data_Output";

        public static final String LIFETIME_PULL_DATA = "Lifetime_of_PULL_data";
        public static final String LOWEST_SPEED_INIT = "Lowest_speed_for_Init";
        public static final String SAMPLERATE_POSITION_SIGNAL = "Samplerate_for_Position_signal";
        public static final String PSEUDO_ID = "PseudoID";
        public static final String RESERVED  = "Reserved_Bitfeld";

    }


    public static class APNnames {
        /**
         * Two sets of three keys, password, user and APN; the second set uses the bare names
         * ApnPassword, ApnUser and Apn.
         */
        public static final String SHARED_PREFS = "MobileNetworkParameters_Diag";
        public static final String PWD_CUSTOMER_PAID_CONNECTION = "ApnPasswordCustomerPaid";
        public static final String USRNAME_CUSTOMER_PAID_CONNECTION = "ApnUserCustomerPaid";
        public static final String MOBILE_PHONE_NETWORK_CUSTOMER_PAID_CONNECTION = "ApnCustomerPaid";
        public static final String PWD_VW_PAID_CONNECTION = "ApnPassword";
        public static final String USRNAME_VW_PAID_CONNECTION = "ApnUser";
        public static final String MOBILE_PHONE_NETWORK_VW_PAID_CONNECTION = "Apn";
    }

    public static class PrivacyMode {
        /**
         * Another group in the shared ConfigurationManager store.
         */
        public static final String  SHARED_PREFS = "ConfigurationManager";
        public static final int PRIVACYMODE_LEN = 5;
        public static final int PRIVACYMODE_CU_LEN = 2;

        public static final String DEFAULT_SETTINGS_DATACOLLECTOR_ANONYMOUS_GUEST = "default_datacollector_settings_privacymode";
        public static final String CUSTOMER_SETTINGS_DATACOLLECTOR = "customized_datacollector_settings_privacymode";

        public static final String DEFAULT_SETTINGS_SERVICES_ANONYMOUS_GUEST = "default_services_settings_privacymode";
        public static final String APPLY_SERVICES_SETTINGS_ANONYMOUS_GUEST = "services_settings_privacymode_unknownuser";

        public static final String APPLY_INTEREST_CAMPAIGNS_ANONYMOUS_GUEST = "settings_privacymode_unknownuser_interested_campaigns";
        public static final String APPLY_CONSENT_CAMPAIGNS_ANONYMOUS_GUEST = "settings_privacymode_unknownuser_consent_campaigns";

        public static final String CUSTOMER_SETTINGS_SERVICES = "customized_services_settings_privacymode";

    }

    public static class PrivacyMarkets {
        /**
         * PrivacyMarkets and PrivacySettings both name ConfigurationManagerMod4, so their four
         * keys share one namespace.
         */
        public static final String SHARED_PREFS = "ConfigurationManagerMod4";

        public static final String DEFAULT_PRIVACY_VALUE = "default_privacy_value";
        public static final String DEFAULT_PRIVACY_SIM_MODE = "default_privacy_sim_mode";
    }

    public static class PrivacySettings{
        public static final String SHARED_PREFS = "ConfigurationManagerMod4";

        public static final String FLIGHT_MODE = "flight_mode";
        public static final String FLEET_CAR_MODE = "fleet_car_mode";
    }

    public static class RemoteHotspotConfigurationModBuffer {
        public static final String SHARED_PREFS = "RemoteHotspotConfigurationModBuffer";
        public static final String LCNS_INSTALLED = "LCNSInstalled";
    }

    public static class DeveloperMode {
        /**
         * Both developer-mode keys live in the LocationManager store, which no other group names.
         */
        public static final String SHARED_PREFS = "LocationManager";

        public static final String STATUS = "DeveloperModeStatus";
        public static final String GNSS_POSITION_DEBUG_TRACES = "locationTracingAllowed";

    }

    public static class AuthenticTimeService {
        public static final String SHARED_PREFS = "AuthenticTime";

        // sharedPrefs
        public static final String AUTHENTIC_TIME_LAST_FAILED_BACKEND_REQUEST = "Authentic_time_last_failed_backend_request";
        public static final String AUTHENTIC_TIME_LAST_VALID_BACKEND_REQUEST = "Authentic_time_last_valid_backend_request";
        public static final String LAST_VALID_TIMESTAMP_FROM_BACKEND = "Last_valid_timestamp_from_backend";
        public static final String CURRENT_TIME_USED_FOR_BACKEND_REQUEST = "Current_time_used_for_backend_request";
        public static final String CHALLENGE_USED_FOR_REQUEST = "Challenge_used_for_request";
        public static final String BACKEND_RESPONSE_CODE = "Backend_response_code";
        public static final String RECORD_DATA_ID_FIELD_NAME = "Authentic_time_last_client_package";
        /**
         * The key ends with a trailing space; lookups are exact, so it must be matched through
         * this constant.
         */
        public static final String CLAMP15_SINCE_LAST_SYNC = "Counter_kl15_since_last_sync ";
        public static final String DEFAULT_TIMESTAMP_HYPHENS = "--------------------"; // 20 times "-"
        public static final String DEFAULT_CHALLENGE = "--------------------------------"; // 32 times "-"
        public static final int DEFAULT_BACKEND_RESPONSE_CODE = 65535;
        public static final int DEFAULT_CLAMP15_COUNTER_VALUE = 255;
        /**
         * The Unix epoch instant in ISO 8601 form, with Z marking UTC.
         */
        public static final String DEFAULT_TIMESTAMP_DATE = "1970-01-01T00:00:00Z";

    }
}
