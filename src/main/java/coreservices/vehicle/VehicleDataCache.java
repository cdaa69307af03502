/*
 * Keeps the most recent message for a fixed allow-list of pub/sub signals, so callers can read the
 * last known value without waiting for the next publication. There are two independent stores. One
 * is keyed by id string: onMessage(channel, id, message) fills it and get(channel, id) reads it.
 * The other is keyed by PubSubTopic: onMessage(topic, message) fills it and get(topic) reads it.
 * Each onMessage stores only when its key is in the matching static allow-list, and a later
 * message for the same key replaces the earlier one. addPubSubTopicToCache can grow the topic
 * allow-list at runtime for every instance.
 */
package coreservices.vehicle;

import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;

/**
 * Each instance owns its two maps, while both allow-lists are static and shared by all instances.
 */
public class VehicleDataCache {
    

    
    /**
     * Ids whose messages the string-keyed store keeps, mixing PubSubId and SystemPubSubId
     * constants. Order has no effect, because lookups go through the set built from this array,
     * and a repeated entry would collapse there.
     */
    private static final PubSubId[] CACHE_PUBSUB_IDS = new PubSubId[] {
        PubSubId.Vehicle.VIN,
        PubSubId.Vehicle.IMMOBILIZER_VIN,
        PubSubId.Vehicle.ECU_SERIAL_NUMBER,
        PubSubId.Vehicle.ECU_SOFTWARE_VERSION,
        PubSubId.Vehicle.ECU_HARDWARE_VERSION,
        PubSubId.Vehicle.ECU_SOFTWARE_NAME,
        PubSubId.Vehicle.ECU_PART_NUMBER,
        PubSubId.Vehicle.CLAMP_30,
        PubSubId.Vehicle.CLAMP_31,
        PubSubId.Vehicle.CLAMP_15,
        PubSubId.Vehicle.CLAMP_S,
        PubSubId.Vehicle.CLAMP_INFOTAINMENT,
        PubSubId.Vehicle.INFOTAINMENT_DEACTIVATION,
        PubSubId.Vehicle.BATTERY_SHUTDOWN_LEVEL,
        PubSubId.Vehicle.TRANSPORT_MODE,
        PubSubId.Vehicle.TRANSPORT_PROTECTION,
        PubSubId.Vehicle.PRODUCTION_MODE,
        PubSubId.Vehicle.TIME,
        PubSubId.Vehicle.INSTRUMENTAL_CLUSTER_TIME,
        PubSubId.Vehicle.LANGUAGE,
        PubSubId.Vehicle.TEMPERATURE_UNIT,
        PubSubId.Vehicle.SPEED,
        PubSubId.Vehicle.MILEAGE,
        PubSubId.Vehicle.LOCATION,
        PubSubId.Vehicle.OUTDOOR_TEMPERATURE,
        PubSubId.RemoteVehicleTracking.PEARL_CHAIN,
        PubSubId.Vehicle.ENGINE_FUEL_TYPE_PRIMARY,
        PubSubId.Vehicle.ENGINE_FUEL_TYPE_SECONDARY,
        PubSubId.Vehicle.ENGINE_FUEL_TYPE_HYBRID,
        PubSubId.Vehicle.ENGINE_STATUS,
        PubSubId.Vehicle.FUEL_LEVEL,
        PubSubId.Vehicle.ESTIMATED_CRUISING_RANGE_COMBINED,
        PubSubId.Vehicle.ESTIMATED_CRUISING_RANGE_FIRST,
        PubSubId.Vehicle.ESTIMATED_CRUISING_RANGE_SECOND,
        PubSubId.Vehicle.LV_BATTERY_CHARGING_LEVEL,
        PubSubId.Vehicle.HV_BATTERY_CHARGING_LEVEL,
        PubSubId.Vehicle.PARKING_LIGHT_STATE,
        PubSubId.Vehicle.PARKING_BRAKE,
        PubSubId.Vehicle.FUEL_LEVEL_CALCULATED,
        PubSubId.Vehicle.BUS_SLEEP,
        PubSubId.Vehicle.DOOR_FIRST_ROW_LEFT,
        PubSubId.Vehicle.DOOR_FIRST_ROW_RIGHT,
        PubSubId.Vehicle.DOOR_SECOND_ROW_LEFT,
        PubSubId.Vehicle.DOOR_SECOND_ROW_RIGHT,
        PubSubId.Vehicle.ENGINE_HOOD,
        PubSubId.Vehicle.TRUNK_LID,
        PubSubId.Vehicle.FUEL_FILLER_FLAP,
        PubSubId.Vehicle.WINDOW_FIRST_ROW_LEFT,
        PubSubId.Vehicle.WINDOW_FIRST_ROW_RIGHT,
        PubSubId.Vehicle.WINDOW_SECOND_ROW_LEFT,
        PubSubId.Vehicle.WINDOW_SECOND_ROW_RIGHT,
        PubSubId.Vehicle.SUNROOF_FRONT,
        PubSubId.Vehicle.SUNROOF_REAR,
        PubSubId.Vehicle.CONVERTIBLE_TOP_OPEN,
        PubSubId.Vehicle.PASSENGER_FIRST_ROW_LEFT,
        PubSubId.Vehicle.PASSENGER_FIRST_ROW_MIDDLE,
        PubSubId.Vehicle.PASSENGER_FIRST_ROW_RIGHT,
        PubSubId.Vehicle.PASSENGER_SECOND_ROW_LEFT,
        PubSubId.Vehicle.PASSENGER_SECOND_ROW_MIDDLE,
        PubSubId.Vehicle.PASSENGER_SECOND_ROW_RIGHT,
        PubSubId.Vehicle.PASSENGER_THIRD_ROW_LEFT,
        PubSubId.Vehicle.PASSENGER_THIRD_ROW_MIDDLE,
        PubSubId.Vehicle.PASSENGER_THIRD_ROW_RIGHT,
        PubSubId.Vehicle.TYRE_FRONT_LEFT,
        PubSubId.Vehicle.TYRE_FRONT_RIGHT,
        PubSubId.Vehicle.TYRE_BACK_LEFT,
        PubSubId.Vehicle.TYRE_BACK_RIGHT,
        PubSubId.Vehicle.TYRE_SPARE_WHEEL,
        PubSubId.Vehicle.ANTI_THEFT_ALARM_ARMED,
        PubSubId.Vehicle.ANTI_THEFT_ALARM_ACTIVE,
        PubSubId.Vehicle.ANTI_THEFT_ALARM_SOURCE,
        PubSubId.Vehicle.GEARBOX_TYPE,
        PubSubId.Vehicle.AUTOMATIC_GEARBOX_MODE,
        PubSubId.Vehicle.ENGINE_GEAR,
        PubSubId.Vehicle.LONGITUDINAL_ACCELERATION,
        PubSubId.Vehicle.ACCELERATOR_PEDAL,
        PubSubId.Vehicle.CRUISE_CONTROL,
        PubSubId.ServiceKey.DATA,
        SystemPubSubId.Vehicle.OCRNA,
        SystemPubSubId.OnlineRemoteUpdate.ONLINE_UPDATE_STATUS,
        PubSubId.MobileKey.ACTIVE_KEY,
        PubSubId.MobileKey.MOBILE_KEY_SETUP,
        PubSubId.MobileKey.SMART_CARD_SETUP,
        SystemPubSubId.ModemInfo.INITIAL_STATE_RESP,
        SystemPubSubId.ModemInfo.DATA_CALL_STATE_APN1,
        SystemPubSubId.ModemInfo.DATA_CALL_STATE_APN2,
        SystemPubSubId.ModemInfo.RADIO_ACTIVE_RAT_IND,
        SystemPubSubId.ModemInfo.RADIO_NETWORK_PROVIDER_IND,
        SystemPubSubId.ModemInfo.RADIO_OPERATOR_IND,
        SystemPubSubId.ModemInfo.RADIO_REGISTERSTATE_IND,
        SystemPubSubId.ModemInfo.RADIO_SERVICE_STATE_IND,
        SystemPubSubId.ModemInfo.RADIO_SIGNAL_IND,
        PubSubId.Personalization.MIB_AVAILABILITY,
    };
    /**
     * Set copy of the array so onMessage can test membership without scanning. contains relies on
     * PubSubId equality and hashing, so an id string passes only when a freshly built PubSubId for
     * it equals one of the listed constants.
     */
    private static final HashSet CACHE_PUBSUB_SET = new HashSet<>(Arrays.asList(CACHE_PUBSUB_IDS));

    /**
     * Allow-list for the topic-keyed store, kept apart from the id list above even where names
     * match, such as VIN. It is static and mutable, because addPubSubTopicToCache inserts into it.
     */
    private static final HashSet<PubSubTopic> CACHE_PUBSUBTOPICS_SET = new HashSet<>(Arrays.asList(
            PubSubTopic.Vehicle.VIN,
            PubSubTopic.Vehicle.CLAMP_15,
            PubSubTopic.Vehicle.CLAMP_S,
            PubSubTopic.Vehicle.PARKING_BRAKE,
            PubSubTopic.Vehicle.PARKING_LIGHT_STATE,
            PubSubTopic.Vehicle.LV_BATTERY_CHARGING_LEVEL,
            PubSubTopic.Vehicle.DOOR_FIRST_ROW_LEFT,
            PubSubTopic.Vehicle.DOOR_FIRST_ROW_RIGHT,
            PubSubTopic.Vehicle.DOOR_SECOND_ROW_LEFT,
            PubSubTopic.Vehicle.DOOR_SECOND_ROW_RIGHT,
            PubSubTopic.Vehicle.TRUNK_LID,
            PubSubTopic.Vehicle.ENGINE_HOOD,
            PubSubTopic.Vehicle.WINDOW_FIRST_ROW_LEFT,
            PubSubTopic.Vehicle.WINDOW_FIRST_ROW_RIGHT,
            PubSubTopic.Vehicle.WINDOW_SECOND_ROW_LEFT,
            PubSubTopic.Vehicle.WINDOW_SECOND_ROW_RIGHT,
            PubSubTopic.Vehicle.SUNROOF_FRONT,
            PubSubTopic.Vehicle.MILEAGEWITHUNIT,
            PubSubTopic.Vehicle.ESTIMATED_CRUISING_RANGE_PRIMARY,
            PubSubTopic.Vehicle.ESTIMATED_CRUISING_RANGE_SECONDARY,
            PubSubTopic.BatteryChargeManagement.Vehicle.CHARGING_PROCESS_INFORMATION,
            PubSubTopic.RemotePreTripClimatisation.Vehicle.START_STOP_CLIMA_STATUS,
            PubSubTopic.RemotePreTripClimatisation.Vehicle.START_STOP_WINDOW_HEATING_STATUS,
            PubSubTopic.RemotePreTripClimatisation.Vehicle.ENABLE_DISABLE_CLIMA_WITHOUT_EXT_SUPPLY_STATUS,
            PubSubTopic.RemotePreTripClimatisation.Vehicle.PARK_HEATER_REMAINING_TIME,
            PubSubTopic.RemotePreTripClimatisation.Vehicle.PARK_HEATER_CLIMA_MODE,
            PubSubTopic.RemotePreTripClimatisation.Vehicle.PARK_HEATER_ERROR_REASON,
            PubSubTopic.RemotePreTripClimatisation.Vehicle.OUTDOOR_TEMPERATURE,
            PubSubTopic.RemotePreTripClimatisation.Vehicle.EXTENDED_CONDITIONING_CURRENT_STATE,
            PubSubTopic.RemotePreTripClimatisation.Vehicle.ADDITIONAL_WINDOW_HEATING_CURRENT_STATE,
            PubSubTopic.RemotePreTripClimatisation.Vehicle.EXTENDED_CONDITIONING_SETUP_STATUS,
            PubSubTopic.RemotePreTripClimatisation.Vehicle.UNLOCK_CLIMATING_SETUP_STATUS,
            PubSubTopic.RemotePreTripClimatisation.Vehicle.TARGET_TEMPERATURE_STATUS,
            SystemPubSubTopic.AccessPoint.WIFI_STA_CONNECTION_STATE,
            SystemPubSubTopic.CoreServiceManagemenet.DATA_PLAN_STATUS,
            SystemPubSubTopic.CoreServiceManagemenet.SIM_OPERATIONAL_STATUS,
            SystemPubSubTopic.AuthTimeService.AUTH_TIME_PACKAGE_REQ
    ));


    
    /**
     * Last message per id string. The channel is not part of the key, so the same id arriving on
     * two channels shares one slot and the later arrival wins.
     */
    private final Map<String, Object> mCache = new HashMap<>();

    /**
     * Last message per topic, holding only topics that were in CACHE_PUBSUBTOPICS_SET when their
     * message arrived.
     */
    private final Map<PubSubTopic, Object> mTopicCache = new HashMap<>();
    
    
    
    public VehicleDataCache() {
    }
    
    
    /**
     * Looks up by id only and ignores the channel. It returns null for an id never received, for
     * one not on the allow-list, and for a stored null, so callers cannot tell these cases apart.
     */
    public Object get(final String channel, final String id) {
        return mCache.get(id);
    }

    /**
     * Topic counterpart of the lookup above; null means no cached value.
     */
    public Object get(final PubSubTopic topic) {
        return mTopicCache.get(topic);
    }
    
    /**
     * A message whose id is not listed is dropped silently. For example, a message under the id
     * that equals PubSubId.Vehicle.SPEED is kept and returned by later get calls with that id,
     * while an unlisted id leaves the map unchanged.
     */
    public void onMessage(final String channel, final String id, final Object message) {
        if (CACHE_PUBSUB_SET.contains(new PubSubId(id))) {
            mCache.put(id, message);
        }
    }

    /**
     * The set is checked on each call, so a topic added later is cached only from its next message
     * on, never retroactively.
     */
    public void onMessage(final PubSubTopic topic, final Object message) {
        if (CACHE_PUBSUBTOPICS_SET.contains(topic)) {
            mTopicCache.put(topic, message);
        }
    }

    /**
     * Widens the shared allow-list for every instance. Adding a topic already present changes
     * nothing, and nothing here ever removes an entry.
     */
    public void addPubSubTopicToCache(PubSubTopic topic) {
        CACHE_PUBSUBTOPICS_SET.add(topic);
    }
}
