package coreservices.pubsub;

/**
 * A pub/sub channel, identified by its name. Channels with the same name are equal.
 */
public class Channel {

    public static final Channel VEHICLE_CHANNEL = new Channel("Vehicle");
    public static final Channel CLOUD_CHANNEL = new Channel("Cloud");
    public static final Channel LOGGING_CHANNEL = new Channel("Logging");
    public static final Channel DIAGNOSTICS_CHANNEL = new Channel("Diagnostics");
    public static final Channel MOD_SYSTEM_CHANNEL = new Channel("System");
    public static final Channel ECALL_AUX_CHANNEL = new Channel("ECallAux");
    public static final Channel WLAN_CHANNEL = new Channel("WlanNative");
    public static final Channel ARACOM_CHANNEL = new Channel("AraCom");
    public static final Channel VIWI_CHANNEL = new Channel("Viwi");

    protected String mChannelName;

    public Channel(String channelName) {
        mChannelName = channelName;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Channel && mChannelName.equals(((Channel) other).mChannelName);
    }

    @Override
    public int hashCode() {
        return mChannelName.hashCode();
    }

    @Override
    public String toString() {
        return mChannelName;
    }
}
