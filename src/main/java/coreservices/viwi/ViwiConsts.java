package coreservices.viwi;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Holds shared constants only. Time values carry their unit in the name: SEC means seconds and MS
 * means milliseconds.
 */
public final class ViwiConsts {
	public static final int DEFAULT_VIWI_CONNECTOR_PORT = 9773;
	public static final String DEFAULT_VIWI_CONNECTOR_SCHEME = "http";
	public static final String DEFAULT_VIWI_SOCKET_SCHEME = "ws";

	public static final String X_SWID_HEADER = "X-SWID";
	public static final String MOD4_USER_AGENT_TAG = "MOD4CSJAVA";

	public static final String DEFAULT_VIWI_HOST_IPV4 = "127.0.0.1";

	/**
	 * Kept in brackets so it can be used directly as a host, the same form ViwiServer builds for
	 * the device IPv6 address.
	 */
	public static final String DEFAULT_VIWI_HOST_IPV6 = "[::1]";

	public static final String DEFAULT_VIWI_JSON_CONVERTER_PACKAGE_NAME = "coreservices.viwi.jsonconverter";

	/**
	 * Used as the idle timeout of each Jetty connector: 30000 ms is 30 seconds.
	 */
	public static final long DEFAULT_VIWI_SERVER_TIMEOUT_MS = 30000;


	/*
	Definition of available ports for vehicle
	 */
	public static final int DEFAULT_MIB_REGISTRY_PORT = 9799;
	/**
	 * The default time out of a request in seconds if no other time out has been set
	 */
	public static final long REQUEST_TIMEOUT_SEC = 30;
	public static final long REQUEST_FAILED_TIMEOUT_SEC = 1;
	/**
	 * The default time out of a subscription in seconds if no other time out has been set
	 */
	public static final long SUBSCRIBE_TIMEOUT_SEC = 5;
	public static final long SUBSCRIBE_FAILED_TIMEOUT_SEC = 1;
	public static final long SOCKET_MSG_TIMEOUT_SEC = 10;
	/**
	 * Max timeout time for request in client
	 */
	public static final long REQUEST_CLIENT_TIMEOUT_SEC = 9;
	/**
	 * Discard token after six seconds
	 */
	public static final long TOKEN_TIMEOUT_SEC = 6;
	public static final long TOKEN_TIMEOUT_SUBSCRIBE_SEC = 1;
	public static final int JOB_CACHE_SIZE = 100;
	/**
	 * The default time out of a socket send in seconds if no other time out has been set.
	 */
	public static final long SOCKET_SEND_TIMEOUT_SEC = 2;

	/**
	 * The time interval in seconds how often services are registered on the service registry.
	 */
	public static final long SERVICE_REGISTRATION_TIMER_INTERVAL_SEC = 10;

	/**
	 * The time in seconds to be blocked before a capabilities can be sent again even it is changed meanwhile
	 */
	public static final long NOTIFY_CAPABILITIES_TIME_SEC = 5;

	/**
	 * The standard max number of web socket connection
	 */
	public static final int MAX_WEB_SOCKET_NUMBER = 100;

	public static final UUID ROOT_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");

	public static final String VERSION_1_6_0 ="1.6.0";
	public static final String VERSION_1_8_1 ="1.8.1";

	/**
	 * These use underscores, the same form as package segments such as v2_0_0, while the VERSION_
	 * constants above use dots.
	 */
	public static final String VIWI_SERVICE_V1_0 = "v1_0";
	public static final String VIWI_SERVICE_V2_0_1 = "v2_0_1";
	public static final String VIWI_SERVICE_V2_0 = "v2_0";
	public static final String VIWI_SERVICE_V2_0_0 = "v2_0_0";
	public static final String VIWI_SERVICE_V0_2_0 = "v0_2_0";

    public static final String VIWI_API_STRING = "api/v";

    public static final String VIWI_RESPONSE_ERROR_MESSAGE_400 = "Bad Request";
	public static final String VIWI_RESPONSE_ERROR_MESSAGE_404 = "Element (UUID) not found";
	public static final String VIWI_RESPONSE_ERROR_MESSAGE_404_NOT_IMP = "Not Implemented";
	public static final String VIWI_RESPONSE_ERROR_MESSAGE_404_NOT_FOUND = "Element (UUID) not found or wrong query-parameters inside URL";

	public static final String VIWI_RESPONSE_ERROR_MESSAGE_404_SUB_INVALID = "Subscription uri invalid";

	public static final String VIWI_RESPONSE_ERROR_MESSAGE_410 = "Gone";
    public static final String VIWI_RESPONSE_ERROR_MESSAGE_500 = "Internal Server Error: Json Converter / Response Type";
    public static final String VIWI_RESPONSE_ERROR_MESSAGE_503 = "Service Unavailable: No Response Data";
	public static final String ON_CHANGE_UUID_NAME = "uuid";
	public static final String ON_CHANGE_RESOURCE_NAME = "changedMap";
	public static final String ON_CHANGE_URI_NAME = "uri";
	public static final String OPERATION_ID_VEHICLE_STATUS = "vehicleState";

	/**
	 * Arrays.asList gives a fixed-size list, so add or remove throws
	 * UnsupportedOperationException.
	 */
	public static final List<String> MOD4NotImplementedPathElements = Arrays.asList("$id", "$spec", "$accessrights");

	public static final String VIWI_RESPONSE_HTTP_HEADER ="#Meta#ResponseHttpHeader";

	public static final Set<String> VALID_ELEMENT_PARAMETERS = new HashSet<String>(Arrays.asList("$expand", "$fields"));

	/**
	 * NOT_IMPLEMENTED_PARAMETERS is a format string that expects exactly one %s argument, such as
	 * the offending path element.
	 */
	public class Messages{
	    public static final String NOT_IMPLEMENTED_PARAMETERS = "Request path contains '%s' and it is not implemented";
	    public static final String DELETE_NOT_ALLOWED_MESSAGE = "DELETE is not allowed on this service";
        public static final String PUT_NOT_ALLOWED_MESSAGE = "PUT is not allowed on this service";
        public static final String POST_NOT_ALLOWED_MESSAGE = "POST is not allowed on this service";
        public static final String NOT_IMPLEMENTED_MESSAGE = "Not Implemented";
        public static final String ONE_SORTBY_PROPERTY_SUPPORTED_MESSAGE = "Only one $sortby property supported for this resource";
    }

	/**
	 * Besides the HTTP verbs, this also covers SUBSCRIBE and UNSUBSCRIBE.
	 */
	public static enum RequestMethods{
		GET ,
		POST,
		PUT,
		DELETE,
		SUBSCRIBE,
		UNSUBSCRIBE;

		/**
		 * Filled once by the static block below, with the exact constant names as keys.
		 */
		private static final Map<String, RequestMethods> names = new HashMap<>();

		static {
			names.put(GET.name(), GET);
			names.put(POST.name(), POST);
			names.put(PUT.name(), PUT);
			names.put(DELETE.name(), DELETE);
			names.put(SUBSCRIBE.name(), SUBSCRIBE);
			names.put(UNSUBSCRIBE.name(), UNSUBSCRIBE);
		}

		/**
		 * Unlike valueOf, this returns null instead of throwing for unknown or null names.
		 * Matching is case-sensitive, so "get" gives null.
		 */
		public static RequestMethods getValueOf(String name){
			return RequestMethods.names.get(name);
		}
	}

	private final Map<String, String> mViwiServiceClassMap = new HashMap<>();

}
