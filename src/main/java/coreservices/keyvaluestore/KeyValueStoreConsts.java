/*
 * Holds the constants that the key value store code shares: numeric result codes paired with log
 * messages, the size limits that KeyValStorage.updateKey checks, HTTP-style response codes that
 * KeyValueStoreUtil turns into status and message, the items URI, and message texts for backend
 * reports. It also defines string-valued enums for owner, the new job flag and device type. All
 * members are static; nothing here holds mutable state except SERVICEID.
 */
package coreservices.keyvaluestore;

/**
 * The constants used withing the KVS Core service.
 *
 */
public class KeyValueStoreConsts {

	/**
	 * The underscores are only digit separators, so this value is 40, ONL_KVS_042 is 42 and so on;
	 * each code has a matching text starting with its tag.
	 */
	public static final int ONL_KVS_040 = 4_0;
	public static final String ONL_KVS_040_MSG = "Onl_KVS_040 Bad KV-Store Client Request";

	public static final int ONL_KVS_042 = 4_2;
	public static final String ONL_KVS_042_MSG = "Onl_KVS_42 Customer not logged-in";

	public static final int ONL_KVS_044 = 4_4;
	public static final String ONL_KVS_044_MSG = "Onl_KVS_44 Not Found";

	public static final int ONL_KVS_046 = 4_6;
	public static final String ONL_KVS_046_MSG = "Onl_KVS_46 Payload Too Large";

	public static final int ONL_KVS_050 = 5_0;
	public static final String ONL_KVS_050_MSG = "Onl_KVS_50 Backend Service Unavailable or Time-out";

	public static final int ONL_KVS_052 = 5_2;
	public static final String ONL_KVS_052_MSG = "Onl_KVS_052 Backend Authentication Fails";

	/**
	 * Its value is 666, the same literal KeyValStorage.updateKey returns for an empty uuid or null
	 * item.
	 */
	public static final int ONL_KVS_666 = 6_6_6;
	public static final String ONL_KVS_666_MSG = "Onl_KVS_666 Internal Error";

	public static final int ONL_KVS_070 = 7_0;
	public static final String ONL_KVS_070_MSG = "Onl_KVS_070 Cannot subscribe to MQTT topic at the broker";

	public static final int ONL_KVS_072 = 7_2;
	public static final String ONL_KVS_072_MSG = "Onl_KVS_072 Authorization to MQTT Broker fails";

	public static final int ONL_KVS_074 = 7_4;
	public static final String ONL_KVS_074_MSG = "Onl_KVS_074 Erroneous KV-Store Client Handle";

	/**
	 * Zero is the success result of KeyValStorage.updateKey.
	 */
	public static final int ONL_KVS_000 = 0;
	public static final String ONL_KVS_000_MSG = "Onl_KVS_000";

	/**
	 * KeyValStorage.updateKey rejects a key name shorter than 1 or longer than 50 characters with
	 * ONL_KVS_046, so a 51-character name fails.
	 */
	public static final int MIN_KEY_SIZE = 1;

	public static final int MAX_KEY_SIZE = 50;

	/**
	 * Value length may range from 0 to 3500 characters, so an empty string is accepted; a null
	 * value skips the length check entirely.
	 */
	public static final int MIN_VALUE_SIZE = 0;

	public static final int MAX_VALUE_SIZE = 3500;

	public static final String DEFAULT_USER = "#anonymousGuest#";

	public static final int BACKEND_GETREQUEST_TIMEOUT_SECONDS = 5;

	public static final String ERROR_STATUS = "error";

	public static final String OK_STATUS = "ok";

	/**
	 * This matches the prefix that KeyValueStoreUtil.buildNewKvsItemObjFromJob writes literally
	 * when it builds an item uri.
	 */
	public static final String KVS_ITEMS_URI = "/onlinekvs/items/";

	/**
	 * Unlike the other members this is neither public nor final, so code in the same package can
	 * reassign it.
	 */
	static String SERVICEID = "onlinekvs_v1";

	/**
	 * KeyValueStoreUtil.createResponseFromUpdateKeyCode rewrites this code to
	 * RESPONSECODE_NOK_TIMEOUT and reports it as a gateway timeout.
	 */
	public static final int RESPONSECODE_NOK_ERROR = 0;

	public static final int RESPONSECODE_OK = 200;

	public static final int RESPONSECODE_OK_CREATED = 201;

	public static final int RESPONSECODE_NOK_KEYORUSEREMPTY = 400;

	public static final int RESPONSECODE_NOK_WRONGUSER = 403;

	public static final int RESPONSECODE_NOK_INVALID = 404;

	public static final int RESPONSECODE_NOK_TIMEOUT = 504;

	public static final String MSG_OK_TO_BE = "Data processed as expected to ViWi client";

	public static final String MSG_OK_1_TO_BE = "Data processed as expected to ViWi client";

	public static final String MSG_NOK_WRONG_USER_TO_BE = "Wrong user in car";

	public static final String MSG_NOK_NO_VIWI_SUBSCRIBER_TO_BE = "No ViWi subscriber in vehicle";

	public static final String MSG_NOK_FORWARDING_ERR_TO_BE = "ViWi forwarding error";

	public static final String MSG_NOK_DISCARDED_TO_BE = "Discarded update, local timestamp is more recent than updatedOn from notification, device created newer value locally";

	public static final String MSG_NOK_DISCARDED_TO_BE_SAME_TIME = "Discarded update, local timestamp is equal to updatedOn from notification, device's value was not changed";

	public static final String MSG_OK_CLIENT_UPDATE_TO_BE = "Discarded update because client created updated itself";

	/**
	 * Each enum constant carries the lower-case string stored in item fields, read through value()
	 * or type().
	 */
	public static enum Owner {
		USER("user"), ONLINESERVICE("onlineservice");

		private final String value;

		private Owner(String s) {
			value = s;
		}

		public String value() {
			return value;
		}

	}

	public static enum NewJobFromBackend {
		TRUE("true"), FALSE("false");

		private final String value;

		private NewJobFromBackend(String s) {
			value = s;
		}

		public String value() {
			return value;
		}

	}

	public static enum DeviceType {
		VEHICLE("vehicle"), APP("app");

		private final String type;

		private DeviceType(String t) {
			type = t;
		}

		public String type() {
			return type;
		}

	}

}
