/*
 * Keeps a fixed registry of pub/sub channels that pairs each channel name with a numeric id and
 * each id with a shared Channel instance. Names and ids are private constants, and the public
 * Channel constants for the services listed here are built from those names. The Vehicle, Cloud,
 * Logging, Diagnostics, System, ECallAux, WlanNative and AraCom channel constants are inherited
 * from Channel. A static block fills two lookup tables once, when the class loads, and fromId,
 * toId and getId only read them. To turn a name into its Channel, call toId and pass the result to
 * fromId.
 */
package coreservices.pubsub;

import java.util.HashMap;
import java.util.Map;

public class ChannelIntern extends Channel {

   /**
    * Each name is used twice: it builds the matching public Channel constant and it is the key in
    * sNameToIdMappings. Changing one string therefore changes both.
    */
   private static final String POWERMAN_CHANNEL_NAME = "PowerManager";
   private static final String MODEMCTRL_CHANNEL_NAME = "ModemControl";
   private static final String CAIMAN_CHANNEL_NAME = "CaiManager";
   private static final String VKMSMAN_CHANNEL_NAME = "VKMSman";
   private static final String BASEBAND_SYSTEM_CHANNEL_NAME = "BasebandSystem";
   private static final String BASEBAND_AUX_SYSTEM_CHANNEL_NAME = "BasebandAuxSystem";
   private static final String AUTHENTICATION_CHANNEL_NAME = "AuthenticationDaemon";
   private static final String RTM_HOM_CHANNEL_NAME = "RtmHom";
   private static final String ETHERMAN_CHANNEL_NAME = "EtherManager";
   private static final String ORU_FLASHER_CHANNEL_NAME = "OruFlasher";
   private static final String SOCKS_GW_CHANNEL_NAME = "SocksGateway";
   private static final String SERVICE_ROUTER_CHANNEL_NAME = "ServiceRouter";
   private static final String IDS_MASTER_CHANNEL_NAME = "IdsMaster";
   private static final String MANIFEST_MAN_CHANNEL_NAME = "ManifestManager";
   private static final String MQTT_GW_CHANNEL_NAME = "MqttGateway";
   protected static final String ICAS_SYSTEM_CHANNEL_NAME = "IcasSystem";
  
   /**
    * The ids are not contiguous, because 4 and 9 to 11 are never assigned. fromId returns null for
    * those values, so a caller cannot assume that every number from 0 to 26 names a channel.
    */
   private static final int VEHICLE_CHANNEL_ID = 0;
   private static final int CLOUD_CHANNEL_ID = 1;
   private static final int LOGGING_CHANNEL_ID = 2;
   private static final int DIAGNOSTICS_CHANNEL_ID = 3;
   private static final int POWERMAN_CHANNEL_ID = 5;
   private static final int MODEMCTRL_CHANNEL_ID = 6;
   private static final int CAIMAN_CHANNEL_ID = 7;
   private static final int VKMSMAN_CHANNEL_ID = 8;
   private static final int BASEBAND_SYSTEM_CHANNEL_ID = 12;
   private static final int BASEBAND_AUX_SYSTEM_CHANNEL_ID = 13;
   private static final int ECALL_AUX_CHANNEL_ID = 14;
   private static final int RTM_HOM_CHANNEL_ID = 15;
   private static final int AUTHENTICATION_CHANNEL_ID = 16;
   private static final int ETHERMAN_CHANNEL_ID = 17;
   private static final int WLAN_CHANNEL_ID = 18;
   private static final int ORU_FLASHER_CHANNEL_ID = 19;
   private static final int ARACOM_CHANNEL_ID = 20;
   private static final int SOCKS_GW_CHANNEL_ID = 21;
   private static final int SERVICE_ROUTER_CHANNEL_ID = 22;
   private static final int IDS_MASTER_CHANNEL_ID = 23;
   private static final int MANIFEST_MAN_CHANNEL_ID = 24;
   private static final int MQTT_GW_CHANNEL_ID = 25;
   private static final int ICAS_CHANNEL_ID = 26;

   /**
    * This id sits outside the 0 to 26 range, and the name table maps the plain literal "System" to
    * it rather than a _NAME constant.
    */
   private static final int MOD_SYSTEM_CHANNEL_ID = 99;

   /**
    * Each constant is created once, during class initialization, and fromId hands it out. Every
    * lookup of the same id therefore returns this same instance.
    */
   public static final Channel POWERMAN_CHANNEL = new Channel(POWERMAN_CHANNEL_NAME);
   public static final Channel MODEMCTRL_CHANNEL = new Channel(MODEMCTRL_CHANNEL_NAME);
   public static final Channel CAIMAN_CHANNEL = new Channel(CAIMAN_CHANNEL_NAME);
   public static final Channel VKMSMAN_CHANNEL = new Channel(VKMSMAN_CHANNEL_NAME);
   public static final Channel BASEBAND_SYSTEM_CHANNEL = new Channel(BASEBAND_SYSTEM_CHANNEL_NAME);
   public static final Channel BASEBAND_AUX_SYSTEM_CHANNEL = new Channel(BASEBAND_AUX_SYSTEM_CHANNEL_NAME);
   public static final Channel RTM_HOM_CHANNEL = new Channel(RTM_HOM_CHANNEL_NAME);
   public static final Channel AUTHENTICATION_CHANNEL = new Channel(AUTHENTICATION_CHANNEL_NAME);
   public static final Channel ETHERMAN_CHANNEL = new Channel(ETHERMAN_CHANNEL_NAME);
   public static final Channel ORU_FLASHER_CHANNEL = new Channel(ORU_FLASHER_CHANNEL_NAME);
   public static final Channel SOCKS_GW_CHANNEL = new Channel(SOCKS_GW_CHANNEL_NAME);
   public static final Channel SERVICE_ROUTER_CHANNEL = new Channel(SERVICE_ROUTER_CHANNEL_NAME);
   public static final Channel IDS_MASTER_CHANNEL = new Channel(IDS_MASTER_CHANNEL_NAME);
   public static final Channel MANIFEST_MAN_CHANNEL = new Channel(MANIFEST_MAN_CHANNEL_NAME);
   public static final Channel MQTT_GW_CHANNEL = new Channel(MQTT_GW_CHANNEL_NAME);
   public static final Channel ICAS_CHANNEL = new Channel(ICAS_SYSTEM_CHANNEL_NAME);
  
   /**
    * Keyed by channel name and filled in the static block below. A name absent here makes toId and
    * getId return -1.
    */
   protected static final Map<String, Integer> sNameToIdMappings = new HashMap<String, Integer>();
  
   /**
    * Keyed by the int ids above, autoboxed to Integer. fromId reads this map and yields null for
    * an id that was never put.
    */
   public static final Map<Integer, Channel> sIdToChannelMappings = new HashMap<Integer, Channel>();
  
   static {
      // Java runs static initializers in text order, and it initializes the superclass Channel
      // before this class. Both orders are needed so that every Channel constant stored below,
      // local or inherited, is already non-null.
      sNameToIdMappings.put("Vehicle", VEHICLE_CHANNEL_ID);
      sNameToIdMappings.put("Cloud", CLOUD_CHANNEL_ID);
      sNameToIdMappings.put("Logging", LOGGING_CHANNEL_ID);
      sNameToIdMappings.put("Diagnostics", DIAGNOSTICS_CHANNEL_ID);
      // The literal "System" maps to 99, so toId("System") gives 99 and fromId(99) gives
      // MOD_SYSTEM_CHANNEL.
      sNameToIdMappings.put("System", MOD_SYSTEM_CHANNEL_ID);
      sNameToIdMappings.put("ECallAux", ECALL_AUX_CHANNEL_ID);
      sNameToIdMappings.put(POWERMAN_CHANNEL_NAME, POWERMAN_CHANNEL_ID);
      sNameToIdMappings.put(MODEMCTRL_CHANNEL_NAME, MODEMCTRL_CHANNEL_ID);
      sNameToIdMappings.put(CAIMAN_CHANNEL_NAME, CAIMAN_CHANNEL_ID);
      sNameToIdMappings.put(VKMSMAN_CHANNEL_NAME, VKMSMAN_CHANNEL_ID);
      sNameToIdMappings.put(BASEBAND_SYSTEM_CHANNEL_NAME, BASEBAND_SYSTEM_CHANNEL_ID);
      sNameToIdMappings.put(BASEBAND_AUX_SYSTEM_CHANNEL_NAME, BASEBAND_AUX_SYSTEM_CHANNEL_ID);
      // ECallAux is handled as an special case
      sNameToIdMappings.put(RTM_HOM_CHANNEL_NAME, RTM_HOM_CHANNEL_ID);
      sNameToIdMappings.put(AUTHENTICATION_CHANNEL_NAME, AUTHENTICATION_CHANNEL_ID);
      sNameToIdMappings.put(ETHERMAN_CHANNEL_NAME, ETHERMAN_CHANNEL_ID);
      sNameToIdMappings.put("WlanNative", WLAN_CHANNEL_ID);
      sNameToIdMappings.put(ORU_FLASHER_CHANNEL_NAME, ORU_FLASHER_CHANNEL_ID);
      sNameToIdMappings.put("AraCom", ARACOM_CHANNEL_ID);
      sNameToIdMappings.put(SOCKS_GW_CHANNEL_NAME, SOCKS_GW_CHANNEL_ID);
      sNameToIdMappings.put(SERVICE_ROUTER_CHANNEL_NAME, SERVICE_ROUTER_CHANNEL_ID);
      sNameToIdMappings.put(IDS_MASTER_CHANNEL_NAME, IDS_MASTER_CHANNEL_ID);
      sNameToIdMappings.put(MANIFEST_MAN_CHANNEL_NAME, MANIFEST_MAN_CHANNEL_ID);
      sNameToIdMappings.put(MQTT_GW_CHANNEL_NAME, MQTT_GW_CHANNEL_ID);
      sNameToIdMappings.put(ICAS_SYSTEM_CHANNEL_NAME, ICAS_CHANNEL_ID);
      
      // Mirrors the name table entry for entry, so fromId(toId(name)) gives a Channel for every
      // name put above. For example, "PowerManager" gives 5 and 5 gives POWERMAN_CHANNEL.
      sIdToChannelMappings.put(VEHICLE_CHANNEL_ID, VEHICLE_CHANNEL);
      sIdToChannelMappings.put(CLOUD_CHANNEL_ID, CLOUD_CHANNEL);
      sIdToChannelMappings.put(LOGGING_CHANNEL_ID, LOGGING_CHANNEL);
      sIdToChannelMappings.put(DIAGNOSTICS_CHANNEL_ID, DIAGNOSTICS_CHANNEL);
      sIdToChannelMappings.put(MOD_SYSTEM_CHANNEL_ID, MOD_SYSTEM_CHANNEL);
      sIdToChannelMappings.put(ECALL_AUX_CHANNEL_ID, ECALL_AUX_CHANNEL);
      sIdToChannelMappings.put(POWERMAN_CHANNEL_ID, POWERMAN_CHANNEL);
      sIdToChannelMappings.put(MODEMCTRL_CHANNEL_ID, MODEMCTRL_CHANNEL);
      sIdToChannelMappings.put(CAIMAN_CHANNEL_ID, CAIMAN_CHANNEL);
      sIdToChannelMappings.put(VKMSMAN_CHANNEL_ID, VKMSMAN_CHANNEL);
      sIdToChannelMappings.put(BASEBAND_SYSTEM_CHANNEL_ID, BASEBAND_SYSTEM_CHANNEL);
      sIdToChannelMappings.put(BASEBAND_AUX_SYSTEM_CHANNEL_ID, BASEBAND_AUX_SYSTEM_CHANNEL);
      // ECallAux is handled as an special case
      sIdToChannelMappings.put(RTM_HOM_CHANNEL_ID, RTM_HOM_CHANNEL);
      sIdToChannelMappings.put(AUTHENTICATION_CHANNEL_ID, AUTHENTICATION_CHANNEL);
      sIdToChannelMappings.put(ETHERMAN_CHANNEL_ID, ETHERMAN_CHANNEL);
      sIdToChannelMappings.put(WLAN_CHANNEL_ID, WLAN_CHANNEL);
      sIdToChannelMappings.put(ORU_FLASHER_CHANNEL_ID, ORU_FLASHER_CHANNEL);
      sIdToChannelMappings.put(ARACOM_CHANNEL_ID, ARACOM_CHANNEL);
      sIdToChannelMappings.put(SOCKS_GW_CHANNEL_ID, SOCKS_GW_CHANNEL);
      sIdToChannelMappings.put(SERVICE_ROUTER_CHANNEL_ID, SERVICE_ROUTER_CHANNEL);
      sIdToChannelMappings.put(IDS_MASTER_CHANNEL_ID, IDS_MASTER_CHANNEL);
      sIdToChannelMappings.put(MANIFEST_MAN_CHANNEL_ID, MANIFEST_MAN_CHANNEL);
      sIdToChannelMappings.put(MQTT_GW_CHANNEL_ID, MQTT_GW_CHANNEL);
      sIdToChannelMappings.put(ICAS_CHANNEL_ID, ICAS_CHANNEL);
   }

   public ChannelIntern(String channelName) {
      super(channelName);
   }

   /**
    * Returns the shared Channel for an id, or null for an id not in the table, such as 4 or -1. A
    * caller needs a null check before using the result.
    */
   public static Channel fromId(int id) {
      return sIdToChannelMappings.get(id);
   }

   /**
    * Returns -1 rather than null for an unknown name, because the result is a primitive int. A
    * null name also gives -1, since HashMap allows a null key lookup. For example,
    * toId("PowerManager") returns 5 and toId("Unknown") returns -1.
    */
   public static int toId(String name) {
      return sNameToIdMappings.getOrDefault(name, -1);
   }

   /**
    * Looks up the inherited mChannelName through toId, so an instance whose name is not in the
    * table reports -1 instead of failing.
    */
   public int getId() {
      return toId(mChannelName);
   }
}
