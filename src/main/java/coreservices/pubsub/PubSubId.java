package coreservices.pubsub;

import pubsub.PubSubMsgId;

/**
 * The id of a message on a channel. Ids with the same string are equal.
 *
 * The ids of the public messages are held in static fields, grouped in nested classes; the
 * module's own ids are in {@link SystemPubSubId}.
 */
public class PubSubId implements PubSubMsgId {

    private final String mId;

    public PubSubId(String id) {
        mId = id;
    }

    /**
     * @return the id for the given string, or null for null
     */
    public static PubSubId getPubSubId(String id) {
        return (id != null) ? new PubSubId(id) : null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PubSubId && mId.equals(((PubSubId) other).mId);
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    @Override
    public String toString() {
        return mId;
    }

    public static class AuthenticTime {

        private AuthenticTime() {
        }

        public static final PubSubId CURRENT_TIME = getPubSubId("AuthenticTimeCurrentTime");
    }

    public static class DealerMaintenanceScheduling {

        private DealerMaintenanceScheduling() {
        }

        public static final PubSubId BACKEND_TRIGGER = getPubSubId("TriggerDealerMaintenanceJob");
        public static final PubSubId DEALER_MAINTENANCE_SCHEDULING_DATA = getPubSubId("DealerMaintenanceSchedulingData");
    }

    public static class DestinationAndTourImport {

        private DestinationAndTourImport() {
        }

        public static final PubSubId IMPORT_POI = getPubSubId("ImportPOI");
    }

    public static class Diagnostics {

        private Diagnostics() {
        }

        public static final PubSubId ACTUATOR_TEST_ONLINE_CONNECTION = getPubSubId("ActuatorTestOnlineConnection");
        public static final PubSubId ACTUATOR_TEST_RESULT = getPubSubId("ActuatorTestResult");
        public static final PubSubId DIAGMGR_JAVA_SET_DTC_STATUS = getPubSubId("DIAGMGR_JAVA_SET_DTC_STATUS");
        public static final PubSubId REQUEST = getPubSubId("DiagnosticsRequest");
        public static final PubSubId RESPONSE = getPubSubId("DiagnosticsResponse");
    }

    public static class Geofencing {

        private Geofencing() {
        }

        public static final PubSubId ACTIVATION = getPubSubId("ActivateGeoFencing");
        public static final PubSubId DEACTIVATION = getPubSubId("DeactivateGeoFencing");
        public static final PubSubId ERROR = getPubSubId("GeofencingError");
    }

    public static class MobileKey {

        private MobileKey() {
        }

        public static final PubSubId ACTIVE_KEY = getPubSubId("MobileKeyActiveKey");
        public static final PubSubId MOBILE_KEY_SETUP = getPubSubId("MobileKeySetup");
        public static final PubSubId SMART_CARD_SETUP = getPubSubId("SmartCardSetup");
    }

    public static class Monitorings {

        private Monitorings() {
        }

        public static final PubSubId GEOFENCING = getPubSubId("MonitoringGeofencing");
        public static final PubSubId SPEED_ALERT = getPubSubId("MonitoringSpeedAlert");
        public static final PubSubId VALET_ALERT = getPubSubId("MonitoringValetAlert");
    }

    public static class Personalization {

        private Personalization() {
        }

        public static final PubSubId MIB_AVAILABILITY = getPubSubId("MibAvailability");
    }

    public static class PowerManager {

        private PowerManager() {
        }

        public static final PubSubId WAKEUP_SMS_RECEIVED = getPubSubId("WakeupSmsReceived");
    }

    public static class RemoteBatteryChargeManagement {

        private RemoteBatteryChargeManagement() {
        }

        public static final PubSubId CLOUD_ALLOW_AUTOMATIC_PLUG_UNLOCK = getPubSubId("RbcAllowAutomaticPlugUnlockJob");
        public static final PubSubId CLOUD_ALLOW_WIRELESS_CHARGING = getPubSubId("AllowWirelessChargingJob");
        public static final PubSubId CLOUD_CHARGE_MODE_SELECTION = getPubSubId("ChargingModeSelectionJob");
        public static final PubSubId CLOUD_GET_ALL_CHARGING_REPORT = getPubSubId("GetAllChargingReport");
        public static final PubSubId CLOUD_GET_BATTERY_STATE_REPORT = getPubSubId("GetBatteryStateReport");
        public static final PubSubId CLOUD_RESET_REMOTE_BATTERY_CHARGING_TO_DEFAULT = getPubSubId("ResetRemoteBatteryChargingToDefault");
        public static final PubSubId CLOUD_SET_BATTERY_CHARGING_SETTINGS = getPubSubId("SetBatteryChargingSettings");
        public static final PubSubId CLOUD_START_BATTERY_CHARGING = getPubSubId("StartBatteryCharging");
        public static final PubSubId CLOUD_STOP_BATTERY_CHARGING = getPubSubId("StopBatteryCharging");
    }

    public static class RemoteDepartureTime {

        private RemoteDepartureTime() {
        }

        public static final PubSubId GET_ALL_DEPARTURE_TIME_REPORT = getPubSubId("GetAllDepartureTimeReport");
        public static final PubSubId RESET_REMOTE_DEPARTURE_TIME_TO_DEFAULT = getPubSubId("ResetRemoteDepartureTimeToDefault");
        public static final PubSubId SET_DEPARTURE_TIMERS_AND_PROFILES = getPubSubId("SetDepartureTimersAndProfiles");
        public static final PubSubId SET_DEPARTURE_TIME_BASIC_SETTINGS = getPubSubId("SetDepartureTimeBasicSettings");
    }

    public static class RemoteHonkAndFlash {

        private RemoteHonkAndFlash() {
        }

        public static final PubSubId ACTIVATE_HONK_AND_FLASH = getPubSubId("ActivateHonkAndFlash");
    }

    public static class RemoteHotspotConfiguration {

        private RemoteHotspotConfiguration() {
        }

        public static final PubSubId WLAN_HOTSPOT_CONFIG_CONTROL = getPubSubId("WlanHotspotConfigControl");
        public static final PubSubId WLAN_HOTSPOT_CONFIG_STATUS = getPubSubId("WlanHotspotConfigStatus");
    }

    public static class RemoteLockUnlock {

        private RemoteLockUnlock() {
        }

        public static final PubSubId BACKEND_LOCK_RESULT = getPubSubId("RemoteLockResult");
        public static final PubSubId LOCK_JOB = getPubSubId("RemoteLockJob");
        public static final PubSubId UNLOCK_JOB = getPubSubId("RemoteUnlockJob");
    }

    public static class RemotePretripClimatisation {

        private RemotePretripClimatisation() {
        }

        public static final PubSubId CLOUD_GET_ALL_CLIMATISATION_SETTINGS_REPORT = getPubSubId("GetAllClimatisationSettingsReport");
        public static final PubSubId CLOUD_RESET_REMOTE_PRE_TRIP_CLIMA_TO_DEFAULT = getPubSubId("ResetRemotePreTripClimaToDefault");
        public static final PubSubId CLOUD_SET_CLIMATISATION_SETTING = getPubSubId("SetClimatisationSettings");
        public static final PubSubId CLOUD_START_CLIMATISATION = getPubSubId("StartClimatisation");
        public static final PubSubId CLOUD_START_WINDOW_HEATING = getPubSubId("StartWindowHeating");
        public static final PubSubId CLOUD_STOP_CLIMATISATION = getPubSubId("StopClimatisation");
        public static final PubSubId CLOUD_STOP_WINDOW_HEATING = getPubSubId("StopWindowHeating");
    }

    public static class RemoteVehicleStatus {

        private RemoteVehicleStatus() {
        }

        public static final PubSubId VEHICLE_STATUS = getPubSubId("VehicleStatus");
        public static final PubSubId VEHICLE_STATUS_REQUEST = getPubSubId("SendVehicleStatus");
    }

    public static class RemoteVehicleTracking {

        private RemoteVehicleTracking() {
        }

        public static final PubSubId CLOUD_ACTIVATE_VEHICLE_TRACKING = getPubSubId("ActivateVehicleTracking");
        public static final PubSubId CLOUD_DEACTIVATE_VEHICLE_TRACKING = getPubSubId("DeactivateVehicleTracking");
        public static final PubSubId CLOUD_VEHICLE_TRACKING_ERROR = getPubSubId("VehicleTrackingError");
        public static final PubSubId PEARL_CHAIN = getPubSubId("PearlChain");
    }

    public static class RoadsideAssistance {

        private RoadsideAssistance() {
        }

        public static final PubSubId BACKEND_TRIGGER = getPubSubId("TriggerBreakdownCallJob");
    }

    public static class ServiceKey {

        private ServiceKey() {
        }

        public static final PubSubId DATA = getPubSubId("ServiceKeyData");
    }

    public static class SpeedAlert {

        private SpeedAlert() {
        }

        public static final PubSubId ACTIVATION = getPubSubId("ActivateSpeedAlert");
        public static final PubSubId DEACTIVATION = getPubSubId("DeactivateSpeedAlert");
        public static final PubSubId ERROR = getPubSubId("SpeedAlertError");
    }

    public static class ValetAlert {

        private ValetAlert() {
        }

        public static final PubSubId GEOFENCING_ERROR = getPubSubId("ValetAlertGeofencingError");
        public static final PubSubId SPEED_ALERT_ERROR = getPubSubId("ValetAlertSpeedAlertError");
    }

    public static class Vehicle {

        private Vehicle() {
        }

        public static final PubSubId ACCELERATOR_PEDAL = getPubSubId("AcceleratorPedal");
        public static final PubSubId ANTI_THEFT_ALARM_ACTIVE = getPubSubId("AntiTheftAlarmActive");
        public static final PubSubId ANTI_THEFT_ALARM_ARMED = getPubSubId("AntiTheftAlarmArmed");
        public static final PubSubId ANTI_THEFT_ALARM_SOURCE = getPubSubId("AntiTheftAlarmSource");
        public static final PubSubId AUTOMATIC_GEARBOX_MODE = getPubSubId("AutomaticGearboxMode");
        public static final PubSubId BATTERY_SHUTDOWN_LEVEL = getPubSubId("BatteryShutdownLevel");
        public static final PubSubId BUS_SLEEP = getPubSubId("BusSleep");
        public static final PubSubId CLAMP_15 = getPubSubId("Clamp15");
        public static final PubSubId CLAMP_30 = getPubSubId("Clamp30");
        public static final PubSubId CLAMP_31 = getPubSubId("Clamp31");
        public static final PubSubId CLAMP_INFOTAINMENT = getPubSubId("ClampInfotainment");
        public static final PubSubId CLAMP_S = getPubSubId("ClampS");
        public static final PubSubId CONVERTIBLE_TOP_OPEN = getPubSubId("ConvertibleTopOpen");
        public static final PubSubId CRUISE_CONTROL = getPubSubId("CruiseControl");
        public static final PubSubId DOOR_FIRST_ROW_LEFT = getPubSubId("DoorFirstRowLeft");
        public static final PubSubId DOOR_FIRST_ROW_RIGHT = getPubSubId("DoorFirstRowRight");
        public static final PubSubId DOOR_SECOND_ROW_LEFT = getPubSubId("DoorSecondRowLeft");
        public static final PubSubId DOOR_SECOND_ROW_RIGHT = getPubSubId("DoorSecondRowRight");
        public static final PubSubId ECU_HARDWARE_VERSION = getPubSubId("EcuHardwareVersion");
        public static final PubSubId ECU_PART_NUMBER = getPubSubId("EcuPartNumber");
        public static final PubSubId ECU_SERIAL_NUMBER = getPubSubId("EcuSerialNumber");
        public static final PubSubId ECU_SOFTWARE_NAME = getPubSubId("EcuSoftwareName");
        public static final PubSubId ECU_SOFTWARE_VERSION = getPubSubId("EcuSoftwareVersion");
        public static final PubSubId ENGINE_FUEL_TYPE_HYBRID = getPubSubId("EngineFuelTypeHybrid");
        public static final PubSubId ENGINE_FUEL_TYPE_PRIMARY = getPubSubId("EngineFuelTypePrimary");
        public static final PubSubId ENGINE_FUEL_TYPE_SECONDARY = getPubSubId("EngineFuelTypeSecondary");
        public static final PubSubId ENGINE_GEAR = getPubSubId("EngineGear");
        public static final PubSubId ENGINE_HOOD = getPubSubId("EngineHood");
        public static final PubSubId ENGINE_STATUS = getPubSubId("EngineStatus");
        public static final PubSubId ESTIMATED_CRUISING_RANGE_COMBINED = getPubSubId("EstimatedCruisingRangeCombined");
        public static final PubSubId ESTIMATED_CRUISING_RANGE_FIRST = getPubSubId("EstimatedCruisingRangeFirst");
        public static final PubSubId ESTIMATED_CRUISING_RANGE_SECOND = getPubSubId("EstimatedCruisingRangeSecond");
        public static final PubSubId FUEL_FILLER_FLAP = getPubSubId("FuelFillerFlap");
        public static final PubSubId FUEL_LEVEL = getPubSubId("FuelLevel");
        public static final PubSubId FUEL_LEVEL_CALCULATED = getPubSubId("FuelLevelCalculated");
        public static final PubSubId GEARBOX_TYPE = getPubSubId("GearboxType");
        public static final PubSubId HV_BATTERY_CHARGING_LEVEL = getPubSubId("HVBatteryChargingLevel");
        public static final PubSubId IMMOBILIZER_VIN = getPubSubId("ImmobilizerVIN");
        public static final PubSubId INFOTAINMENT_DEACTIVATION = getPubSubId("InfotainmentDeactivation");
        public static final PubSubId INSTRUMENTAL_CLUSTER_TIME = getPubSubId("InstrumentClusterTime");
        public static final PubSubId LANGUAGE = getPubSubId("Language");
        public static final PubSubId LOCATION = getPubSubId("Location");
        public static final PubSubId LONGITUDINAL_ACCELERATION = getPubSubId("LongitudinalAcceleration");
        public static final PubSubId LV_BATTERY_CHARGING_LEVEL = getPubSubId("LVBatteryChargingLevel");
        public static final PubSubId MILEAGE = getPubSubId("Mileage");
        public static final PubSubId OUTDOOR_TEMPERATURE = getPubSubId("OutdoorTemperature");
        public static final PubSubId PARKING_BRAKE = getPubSubId("ParkingBrake");
        public static final PubSubId PARKING_LIGHT_STATE = getPubSubId("ParkingLightState");
        public static final PubSubId PASSENGER_FIRST_ROW_LEFT = getPubSubId("PassengerFirstRowLeft");
        public static final PubSubId PASSENGER_FIRST_ROW_MIDDLE = getPubSubId("PassengerFirstRowMiddle");
        public static final PubSubId PASSENGER_FIRST_ROW_RIGHT = getPubSubId("PassengerFirstRowRight");
        public static final PubSubId PASSENGER_SECOND_ROW_LEFT = getPubSubId("PassengerSecondRowLeft");
        public static final PubSubId PASSENGER_SECOND_ROW_MIDDLE = getPubSubId("PassengerSecondRowMiddle");
        public static final PubSubId PASSENGER_SECOND_ROW_RIGHT = getPubSubId("PassengerSecondRowRight");
        public static final PubSubId PASSENGER_THIRD_ROW_LEFT = getPubSubId("PassengerThirdRowLeft");
        public static final PubSubId PASSENGER_THIRD_ROW_MIDDLE = getPubSubId("PassengerThirdRowMiddle");
        public static final PubSubId PASSENGER_THIRD_ROW_RIGHT = getPubSubId("PassengerThirdRowRight");
        public static final PubSubId PRODUCTION_MODE = getPubSubId("ProductionMode");
        public static final PubSubId SPEED = getPubSubId("Speed");
        public static final PubSubId SUNROOF_FRONT = getPubSubId("SunroofFront");
        public static final PubSubId SUNROOF_REAR = getPubSubId("SunroofRear");
        public static final PubSubId TEMPERATURE_UNIT = getPubSubId("TemperatureUnit");
        public static final PubSubId TIME = getPubSubId("Time");
        public static final PubSubId TRANSPORT_MODE = getPubSubId("TransportMode");
        public static final PubSubId TRANSPORT_PROTECTION = getPubSubId("TransportProtection");
        public static final PubSubId TRUNK_LID = getPubSubId("TrunkLid");
        public static final PubSubId TYRE_BACK_LEFT = getPubSubId("TyreBackLeft");
        public static final PubSubId TYRE_BACK_RIGHT = getPubSubId("TyreBackRight");
        public static final PubSubId TYRE_FRONT_LEFT = getPubSubId("TyreFrontLeft");
        public static final PubSubId TYRE_FRONT_RIGHT = getPubSubId("TyreFrontRight");
        public static final PubSubId TYRE_SPARE_WHEEL = getPubSubId("TyreSpareWheel");
        public static final PubSubId VIN = getPubSubId("VIN");
        public static final PubSubId WINDOW_FIRST_ROW_LEFT = getPubSubId("WindowFirstRowLeft");
        public static final PubSubId WINDOW_FIRST_ROW_RIGHT = getPubSubId("WindowFirstRowRight");
        public static final PubSubId WINDOW_SECOND_ROW_LEFT = getPubSubId("WindowSecondRowLeft");
        public static final PubSubId WINDOW_SECOND_ROW_RIGHT = getPubSubId("WindowSecondRowRight");
    }

    public static class VehicleHealthReport {

        private VehicleHealthReport() {
        }

        public static final PubSubId CONFIGURATION = getPubSubId("ConfigureVehicleHealthReport");
        public static final PubSubId REQUEST = getPubSubId("RequestVehicleHealthReport");
    }

    public static class VoiceService {

        private VoiceService() {
        }

        public static final PubSubId INFO_CALL_TRIGGER = getPubSubId("InfoCallTrigger");
    }
}
