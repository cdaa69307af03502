package pubsub;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A pub/sub topic. There is one instance per name: {@link #getPubSubTopic} returns the existing
 * topic for a known name. The handler of a topic is configured by its name in the
 * PubSubTopicToChannel configuration ({@link SystemPubSubTopic}); the module's own topics are in
 * {@link SystemPubSubTopic}, the public ones below.
 */
public class PubSubTopic implements PubSubMsgId {

    /** The channel a topic is declared for. */
    public enum Channel {
        UNDEFINED,
        CLOUD_ATC, CLOUD_HTTP, CLOUD_MQTT,
        SYS_CAIMAN, SYS_DIAG, SYS_ECALL, SYS_ETHERNET, SYS_ICAS, SYS_IDS_MASTER, SYS_MANIFEST_MANAGER, SYS_MOD,
        SYS_MQTT_GW, SYS_SERVICEROUTER, SYS_SOCKSGW, SYS_VKMS,
        VEH_ARA, VEH_BAP, VEH_VAL, VEH_VAL_ARA, VEH_VIWI
    }

    /** The direction of a topic's messages as seen from this module: IN received, OUT sent. */
    public enum Direction {
        IN, OUT, ALL
    }

    private static final Map<String, PubSubTopic> sTopics = new ConcurrentHashMap<>();

    private final String mName;
    Channel mChannel;
    Direction mDirection;
    boolean mEnabled = true;
    int mSubscriptionCount = 0;
    Set<Integer> mClusterSet = null;

    private PubSubTopic(String name, Channel channel, Direction direction) {
        mName = name;
        mChannel = channel;
        mDirection = direction;
    }

    /**
     * Returns the topic of the given name, creating it on first use. A topic first created with an
     * UNDEFINED channel (from the configuration) takes the channel and direction of its declaration.
     */
    public static PubSubTopic getPubSubTopic(String name, Channel channel, Direction direction) {
        synchronized (sTopics) {
            PubSubTopic topic = sTopics.get(name);
            if (topic == null) {
                topic = new PubSubTopic(name, channel, direction);
                sTopics.put(name, topic);
            } else if (topic.mChannel == Channel.UNDEFINED && channel != Channel.UNDEFINED) {
                topic.mChannel = channel;
                topic.mDirection = direction;
            }
            return topic;
        }
    }

    /**
     * @return the topic of the given name, or null if there is none
     */
    public static PubSubTopic getExistingPubSubTopic(String name) {
        return (name != null) ? sTopics.get(name) : null;
    }

    @Override
    public String toString() {
        return mName;
    }

    public static class Vehicle {

        private Vehicle() {
        }

        public static final PubSubTopic CLAMP_15 =
                getPubSubTopic("Clamp15", Channel.VEH_VAL, Direction.IN);
        public static final PubSubTopic CLAMP_S =
                getPubSubTopic("ClampS", Channel.VEH_VAL, Direction.IN);
        public static final PubSubTopic DOOR_FIRST_ROW_LEFT =
                getPubSubTopic("DoorFirstRowLeft", Channel.VEH_VAL, Direction.IN);
        public static final PubSubTopic DOOR_FIRST_ROW_RIGHT =
                getPubSubTopic("DoorFirstRowRight", Channel.VEH_VAL, Direction.IN);
        public static final PubSubTopic DOOR_SECOND_ROW_LEFT =
                getPubSubTopic("DoorSecondRowLeft", Channel.VEH_VAL, Direction.IN);
        public static final PubSubTopic DOOR_SECOND_ROW_RIGHT =
                getPubSubTopic("DoorSecondRowRight", Channel.VEH_VAL, Direction.IN);
        public static final PubSubTopic ENGINE_HOOD =
                getPubSubTopic("EngineHood", Channel.VEH_VAL, Direction.IN);
        public static final PubSubTopic ESTIMATED_CRUISING_RANGE_PRIMARY =
                getPubSubTopic("EstimatedCruisingRangePrimary", Channel.VEH_VAL, Direction.IN);
        public static final PubSubTopic ESTIMATED_CRUISING_RANGE_SECONDARY =
                getPubSubTopic("EstimatedCruisingRangeSecondary", Channel.VEH_VAL, Direction.IN);
        public static final PubSubTopic LANGUAGE =
                getPubSubTopic("Language", Channel.VEH_VAL, Direction.ALL);
        public static final PubSubTopic LV_BATTERY_CHARGING_LEVEL =
                getPubSubTopic("LVBatteryChargingLevel", Channel.VEH_VAL, Direction.IN);
        public static final PubSubTopic MILEAGEWITHUNIT =
                getPubSubTopic("MileageWithUnit", Channel.VEH_VAL, Direction.IN);
        public static final PubSubTopic PARKING_BRAKE =
                getPubSubTopic("ParkingBrake", Channel.VEH_VAL, Direction.IN);
        public static final PubSubTopic PARKING_LIGHT_STATE =
                getPubSubTopic("ParkingLightState", Channel.VEH_VAL, Direction.IN);
        public static final PubSubTopic SUNROOF_FRONT =
                getPubSubTopic("SunroofFront", Channel.VEH_VAL, Direction.IN);
        public static final PubSubTopic TIME_STATUS =
                getPubSubTopic("TimeStatus", Channel.VEH_VAL, Direction.IN);
        public static final PubSubTopic TRUNK_LID =
                getPubSubTopic("TrunkLid", Channel.VEH_VAL, Direction.IN);
        public static final PubSubTopic VIN =
                getPubSubTopic("VIN", Channel.VEH_VAL, Direction.IN);
        public static final PubSubTopic WINDOW_FIRST_ROW_LEFT =
                getPubSubTopic("WindowFirstRowLeft", Channel.VEH_VAL, Direction.IN);
        public static final PubSubTopic WINDOW_FIRST_ROW_RIGHT =
                getPubSubTopic("WindowFirstRowRight", Channel.VEH_VAL, Direction.IN);
        public static final PubSubTopic WINDOW_SECOND_ROW_LEFT =
                getPubSubTopic("WindowSecondRowLeft", Channel.VEH_VAL, Direction.IN);
        public static final PubSubTopic WINDOW_SECOND_ROW_RIGHT =
                getPubSubTopic("WindowSecondRowRight", Channel.VEH_VAL, Direction.IN);
    }

    public static class BatteryChargeManagement {

        private BatteryChargeManagement() {
        }

        public static class Vehicle {

            private Vehicle() {
            }

            public static final PubSubTopic CHARGING_PLUG_A =
                    getPubSubTopic("ChargingPlugA", Channel.VEH_VIWI, Direction.IN);
            public static final PubSubTopic CHARGING_PROCESS_INFORMATION =
                    getPubSubTopic("ChargingProcessInformation", Channel.VEH_VIWI, Direction.IN);
            public static final PubSubTopic IMMEDIATE_ACTIONS =
                    getPubSubTopic("ImmediateActions", Channel.VEH_VIWI, Direction.ALL);
            public static final PubSubTopic IMMEDIATE_CHARGING_OPTIONS =
                    getPubSubTopic("ImmediateChargingOptions", Channel.VEH_VIWI, Direction.ALL);
            public static final PubSubTopic NOTIFICATIONS =
                    getPubSubTopic("ChargingNotifications", Channel.VEH_VIWI, Direction.IN);
        }
    }

    public static class RemoteProfileAndTimer {

        private RemoteProfileAndTimer() {
        }

        public static class Vehicle {

            private Vehicle() {
            }

            public static final PubSubTopic CREATE_HV_CHARGING_PROFILE =
                    getPubSubTopic("CreateHVChargingProfile", Channel.VEH_VIWI, Direction.OUT);
            public static final PubSubTopic DELETE_HV_CHARGING_PROFILE =
                    getPubSubTopic("DeleteHVChargingProfile", Channel.VEH_VIWI, Direction.OUT);
            public static final PubSubTopic HV_CHARGING_PROFILES =
                    getPubSubTopic("HVChargingProfiles", Channel.VEH_VIWI, Direction.IN);
            public static final PubSubTopic HV_NEXT_CHARGING_TIMER =
                    getPubSubTopic("HVNextChargingTimer", Channel.VEH_VIWI, Direction.IN);
            public static final PubSubTopic SETTINGS =
                    getPubSubTopic("ProfileAndTimerSettings", Channel.VEH_VIWI, Direction.IN);
            public static final PubSubTopic UPDATE_HV_CHARGING_PROFILE =
                    getPubSubTopic("UpdateHVChargingProfile", Channel.VEH_VIWI, Direction.OUT);
        }
    }

    public static class RemotePreTripClimatisation {

        private RemotePreTripClimatisation() {
        }

        public static class Vehicle {

            private Vehicle() {
            }

            public static final PubSubTopic ADDITIONAL_WINDOW_HEATING_CURRENT_STATE =
                    getPubSubTopic("AdditionalWindowHeatingCurrentState", Channel.VEH_VAL, Direction.IN);
            public static final PubSubTopic ENABLE_DISABLE_CLIMA_WITHOUT_EXT_SUPPLY_STATUS =
                    getPubSubTopic("EnableDisableClimaWithoutExtSupplyStatus", Channel.VEH_VAL, Direction.IN);
            public static final PubSubTopic EXTENDED_CONDITIONING_CURRENT_STATE =
                    getPubSubTopic("ExtendedConditioningCurrentState", Channel.VEH_VAL, Direction.IN);
            public static final PubSubTopic EXTENDED_CONDITIONING_SETUP_STATUS =
                    getPubSubTopic("ExtendedConditioningSetupStatus", Channel.VEH_VAL, Direction.IN);
            public static final PubSubTopic OUTDOOR_TEMPERATURE =
                    getPubSubTopic("OutdoorTemperature", Channel.VEH_VAL, Direction.IN);
            public static final PubSubTopic PARK_HEATER_CLIMA_MODE =
                    getPubSubTopic("ParkHeaterClimaMode", Channel.VEH_VAL, Direction.IN);
            public static final PubSubTopic PARK_HEATER_ERROR_REASON =
                    getPubSubTopic("ParkHeaterErrorReason", Channel.VEH_VAL, Direction.IN);
            public static final PubSubTopic PARK_HEATER_REMAINING_TIME =
                    getPubSubTopic("ParkHeaterRemainingTime", Channel.VEH_VAL, Direction.IN);
            public static final PubSubTopic START_STOP_CLIMA_STATUS =
                    getPubSubTopic("StartStopClimaStatus", Channel.VEH_VAL, Direction.IN);
            public static final PubSubTopic START_STOP_WINDOW_HEATING_STATUS =
                    getPubSubTopic("StartStopWindowHeatingStatus", Channel.VEH_VAL, Direction.IN);
            public static final PubSubTopic TARGET_TEMPERATURE_STATUS =
                    getPubSubTopic("TargetTemperatureStatus", Channel.VEH_VAL, Direction.IN);
            public static final PubSubTopic UNLOCK_CLIMATING_SETUP_STATUS =
                    getPubSubTopic("UnlockClimatingSetupStatus", Channel.VEH_VAL, Direction.IN);
        }
    }

    public static class VehicleHealthReport {

        private VehicleHealthReport() {
        }

        public static class Vehicle {

            private Vehicle() {
            }

            public static final PubSubTopic INSPECTION_DUE_IN_DISTANCE =
                    getPubSubTopic("InspectionDueInDistance", Channel.VEH_VIWI, Direction.IN);
            public static final PubSubTopic INSPECTION_DUE_IN_TIME =
                    getPubSubTopic("InspectionDueInTime", Channel.VEH_VIWI, Direction.IN);
            public static final PubSubTopic OIL_DUE_IN_DISTANCE =
                    getPubSubTopic("OilDueInDistance", Channel.VEH_VIWI, Direction.IN);
            public static final PubSubTopic OIL_DUE_IN_TIME =
                    getPubSubTopic("OilDueInTime", Channel.VEH_VIWI, Direction.IN);
        }
    }

    public static class PlugAndCharge {

        private PlugAndCharge() {
        }

        public static class Vehicle {

            private Vehicle() {
            }

            public static final PubSubTopic RETRIEVE_CERTIFICATE_REQUEST =
                    getPubSubTopic("RetrieveCertificateRequest", Channel.VEH_VIWI, Direction.OUT);
            public static final PubSubTopic RETRIEVE_CERTIFICATE_RESPONSE =
                    getPubSubTopic("RetrieveCertificateResponse", Channel.VEH_VIWI, Direction.IN);
            public static final PubSubTopic STORE_CERTIFICATE =
                    getPubSubTopic("StoreCertificate", Channel.VEH_VIWI, Direction.OUT);
        }
    }

    public static class Diagnostics {

        private Diagnostics() {
        }

        public static final PubSubTopic DIAGMGR_JAVA_ROUTINE_REQ =
                getPubSubTopic("DIAGMGR_JAVA_ROUTINE_REQ", Channel.SYS_DIAG, Direction.IN);
        public static final PubSubTopic DIAGMGR_JAVA_ROUTINE_RESP =
                getPubSubTopic("DIAGMGR_JAVA_ROUTINE_RESP", Channel.SYS_DIAG, Direction.OUT);
    }
}
