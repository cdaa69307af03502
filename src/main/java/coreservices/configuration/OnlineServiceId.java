package coreservices.configuration;

/**
 * Id of an online service as used in the backend service list (e.g. "communicationConf_v1").
 */
public class OnlineServiceId {
    public static final OnlineServiceId ANTI_THEFT_ALARM = new OnlineServiceId("dwap_v1");
    public static final OnlineServiceId CAR_FINDER = new OnlineServiceId("carfinder_v1");
    public static final OnlineServiceId COMMUNICATION_CONF = new OnlineServiceId("communicationConf_v1");
    public static final OnlineServiceId DEALER_MAINTENANCE_SCHEDULING = new OnlineServiceId("dealermaintenance_v1");
    public static final OnlineServiceId ECALL = new OnlineServiceId("ecall_v1");
    public static final OnlineServiceId ERA_GLONASS = new OnlineServiceId("eraglonass_v1");
    public static final OnlineServiceId EUECALL = new OnlineServiceId("euecall_v1");
    public static final OnlineServiceId FLEET_PRIVACY_MANAGEMENT = new OnlineServiceId("fleetprivacymanagement_v1");
    public static final OnlineServiceId FUNCTION_ON_DEMAND = new OnlineServiceId("fod_v1");
    public static final OnlineServiceId GEOFENCING = new OnlineServiceId("geofence_v1");
    public static final OnlineServiceId LOCAL_SERVICE_STATE = new OnlineServiceId("localservicestate_v1");
    public static final OnlineServiceId MOBILE_KEY = new OnlineServiceId("mobilekey_v1");
    public static final OnlineServiceId ONLINE_REMOTE_UPDATE = new OnlineServiceId("oru_v1");
    public static final OnlineServiceId OPERATOR_SERVICE = new OnlineServiceId("infocall_v1");
    public static final OnlineServiceId PERSONALIZATION = new OnlineServiceId("personalization_v1");
    public static final OnlineServiceId POWER_MANAGEMENT_STOPMODE = new OnlineServiceId("powermanagementstopmode_v1");
    public static final OnlineServiceId PRESENCE = new OnlineServiceId("presence_v1");
    public static final OnlineServiceId PRIMARY_USER = new OnlineServiceId("primaryuser_v1");
    public static final OnlineServiceId REMOTE_AUXILIARY_HEATING = new OnlineServiceId("rheating_v1");
    public static final OnlineServiceId REMOTE_BATTERY_CHARGING = new OnlineServiceId("rbatterycharge_v1");
    public static final OnlineServiceId REMOTE_DEPARTURE_TIME_PROGRAMMING = new OnlineServiceId("rdeparturetimer_v1");
    public static final OnlineServiceId REMOTE_HONK_AND_FLASH = new OnlineServiceId("rhonkflash_v1");
    public static final OnlineServiceId REMOTE_LOCK_UNLOCK = new OnlineServiceId("rlu_v1");
    public static final OnlineServiceId REMOTE_PRETRIP_CLIMATISATION = new OnlineServiceId("rclima_v1");
    public static final OnlineServiceId REMOTE_TRIP_STATISTICS = new OnlineServiceId("trip_statistic_v1");
    public static final OnlineServiceId REMOTE_VEHICLE_STATUS = new OnlineServiceId("statusreport_v1");
    public static final OnlineServiceId REMOTE_VEHICLE_TRACKING = new OnlineServiceId("vehicletracking_v1");
    public static final OnlineServiceId ROADSIDE_ASSISTANCE = new OnlineServiceId("roadsideassistance_v1");
    public static final OnlineServiceId ROADSIDE_ASSISTANCE_AUTOMATIC = new OnlineServiceId("roadsideassistanceautomatic_v1");
    public static final OnlineServiceId SPEED_ALERT = new OnlineServiceId("speedalert_v1");
    public static final OnlineServiceId USER_LIST_SERVICE = new OnlineServiceId("userlist_v1");
    public static final OnlineServiceId VEHICLE_USERS = new OnlineServiceId("vehicleusers_v2");

    private final String mId;

    public OnlineServiceId(String id) {
        mId = id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OnlineServiceId && mId.equals(((OnlineServiceId) o).mId);
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    @Override
    public String toString() {
        return mId;
    }
}
