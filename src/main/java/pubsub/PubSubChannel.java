/*
 * Maps each channel to the handler context that serves it and to the channel name used within that
 * context. Constants built with one argument use their own enum name as channel name; those built
 * with two take the string form of a ChannelIntern value. All SYSTEM_ constants except SYSTEM_ICAS
 * share one context and differ only in channel name.
 */
package pubsub;

import coreservices.pubsub.ChannelIntern;

public enum PubSubChannel {
    /**
     * For example, CLOUD_MQTT gets context "mqttPubsub" and channel name "CLOUD_MQTT" through the
     * one-argument constructor.
     */
    CLOUD_MQTT("mqttPubsub"),
    CLOUD_HTTP("cloudPusherPubSub"),
    VEHICLE_VIWI("viwiPubsub"),
    /**
     * Two-argument constants take their channel name from ChannelIntern.toString, not from their
     * own identifier.
     */
    VEHICLE_VAL("vehicleService", ChannelIntern.VEHICLE_CHANNEL.toString()),
    VEHICLE_ARA("aracomServicePubSub", ChannelIntern.ARACOM_CHANNEL.toString()),
    VEHICLE_DIAG("diagAraServicePubSub", ChannelIntern.DIAGNOSTICS_CHANNEL.toString()),
    SYSTEM_ECALL("sysCompService", ChannelIntern.ECALL_AUX_CHANNEL.toString()),
    SYSTEM_ICAS("icasServicePubSub", ChannelIntern.ICAS_CHANNEL.toString()),
    SYSTEM_POWER("sysCompService", ChannelIntern.POWERMAN_CHANNEL.toString()),
    SYSTEM_MODEM("sysCompService", ChannelIntern.MODEMCTRL_CHANNEL.toString()),
    SYSTEM_CAIMAN("sysCompService", ChannelIntern.CAIMAN_CHANNEL.toString()),
    SYSTEM_VKMS("sysCompService", ChannelIntern.VKMSMAN_CHANNEL.toString()),
    SYSTEM_BASEBAND("sysCompService", ChannelIntern.BASEBAND_SYSTEM_CHANNEL.toString()),
    SYSTEM_BASEBAND_AUX("sysCompService", ChannelIntern.BASEBAND_AUX_SYSTEM_CHANNEL.toString()),
    SYSTEM_RTM("sysCompService", ChannelIntern.RTM_HOM_CHANNEL.toString()),
    SYSTEM_SFS("sysCompService", ChannelIntern.AUTHENTICATION_CHANNEL.toString()),
    SYSTEM_ETHERNET("sysCompService", ChannelIntern.ETHERMAN_CHANNEL.toString()),
    SYSTEM_WLAN("sysCompService", ChannelIntern.WLAN_CHANNEL.toString()),
    SYSTEM_ORU_FLASHER("sysCompService", ChannelIntern.ORU_FLASHER_CHANNEL.toString()),
    SYSTEM_SOCKS_GW("sysCompService", ChannelIntern.SOCKS_GW_CHANNEL.toString()),
    SYSTEM_SERVICE_ROUTER("sysCompService", ChannelIntern.SERVICE_ROUTER_CHANNEL.toString()),
    SYSTEM_IDS_MASTER("sysCompService", ChannelIntern.IDS_MASTER_CHANNEL.toString()),
    SYSTEM_MANIFEST_MANAGER("sysCompService", ChannelIntern.MANIFEST_MAN_CHANNEL.toString()),
    SYSTEM_MQTT_GW("sysCompService", ChannelIntern.MQTT_GW_CHANNEL.toString()),
    MOD_SYSTEM("modSystemPubSub"),
    /**
     * Has a null context while its channel name is still "MOD_NOT_SUPPORTED", so
     * getPubSubHandlerContext can return null.
     */
    MOD_NOT_SUPPORTED(null);

    private final String mPubSubHandlerContext;
    private final String mPubSubChannelName;

    PubSubChannel(final String context) {
        mPubSubHandlerContext = context;
        // name() is already set when an enum constructor runs, so the constant's identifier can
        // serve as channel name.
        mPubSubChannelName = name();
    }

    PubSubChannel(final String context, final String channel) {
        mPubSubHandlerContext = context;
        mPubSubChannelName = channel;
    }

    /**
     * Not unique: several constants return the same context, and only the channel name tells them
     * apart.
     */
    public String getPubSubHandlerContext() {
        return mPubSubHandlerContext;
    }

    public String getPubSubChannelName() {
        return mPubSubChannelName;
    }
}
