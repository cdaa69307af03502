/*
 * Shared HTTP vocabulary for the request handlers: header names and values, request method and
 * protocol version enums, and status codes extended with an internal 900–908 range for failures
 * that did not come from a server reply. StatusCode.getMessage maps that range to fixed texts and
 * falls back to Jetty's HttpStatus for every other code. Method.getValueOf and HttpVersion.parse
 * turn wire strings back into enum values, and they differ in how they treat unknown input: one
 * returns null, the other throws.
 */
package coreservices.net;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.http.HttpStatus;

public class Http {

    /**
     * Extends Jetty's HttpStatus so the standard constants and the internal 900-range codes are
     * reachable through one class.
     */
    public static class StatusCode extends HttpStatus {

        /**
         * Codes from 900 up lie above the 100–599 range defined for HTTP status codes, so they
         * cannot be confused with a real server reply.
         */
        public static final int INTERNAL_ERROR_900 = 900;
        public static final int TTL_TIMEOUT_901 = 901;
        public static final int RESPONSE_DECODE_ERROR_902 = 902;
        public static final int REPLACED_OBSOLETE_903 = 903;
        public static final int QUEUE_OVERFLOW_904 = 904;
        public static final int AUTH_TOKEN_INTERNAL_ERROR_905 = 905;
        public static final int ACCOUNT_INCOMPLETELY_ENROLLED_906 = 906;
        public static final int WRONG_PASSWORD_OR_NAME_907 = 907;
        public static final int MALFORMED_URL_908 = 908;

        /**
         * Hides HttpStatus.getMessage for the internal codes; e.g. 904 returns "Internal Error -
         * Queue overflow", while 404 falls through to Jetty's text.
         */
        public static String getMessage(final int code) {
            switch (code) {
                case INTERNAL_ERROR_900:
                    return "Internal Error";
                case TTL_TIMEOUT_901:
                    return "Internal Error - TTL Timeout";
                case RESPONSE_DECODE_ERROR_902:
                    return "Internal Error - Response decode error";
                case REPLACED_OBSOLETE_903:
                    return "Internal Error - Replaced obsolete";
                case QUEUE_OVERFLOW_904:
                    return "Internal Error - Queue overflow";
                case AUTH_TOKEN_INTERNAL_ERROR_905:
                    return "Internal Error - Auth Token";
                case ACCOUNT_INCOMPLETELY_ENROLLED_906:
                    return "Internal Error - Account incompletely enrolled";
                case WRONG_PASSWORD_OR_NAME_907:
                    return "Internal Error - Wrong password or name";
                case MALFORMED_URL_908:
                    return "Internal Error - Malformed URL";
                default:
                    return HttpStatus.getMessage(code);
            }
        }
    }

    /**
     * Constant header names; being compile-time constants they are usable as Http.Header.X without
     * an enclosing Http instance even though the class is not static.
     */
    public class Header {
        public final static String CONTENT_TYPE = "Content-Type";
        public final static String CONTENT_ENCODING = "Content-Encoding";
        public final static String CONTENT_LENGTH = "Content-Length";
        public final static String CONTENT_CHARSET = "Content-Charset";
        public final static String ACCEPT = "Accept";
        public final static String ACCEPT_ENCODING = "Accept-Encoding";
        public final static String ACCEPT_CHARSET = "Accept-Charset";
        public final static String ETAG = "ETag";
        public final static String IF_NONE_MATCH = "If-None-Match";
        public final static String HOST = "Host";
        public final static String CONNECTION = "Connection";
        public final static String X_NOTIFY = "X-NOTIFY";
        public final static String AUTHORIZATION = "Authorization";
        public final static String TYPE_MOSE = "X-MOSE";
        public static final String X_RELATED_JOBID = "X-RelatedJobId";
        public final static String SERVER = "Server";
        public final static String MOCK = "mock";
        public final static String AMP_API_KEY = "ampApiKey";
        public final static String REQUEST_ID = "requestId";
        public final static String VIN = "vin";
        public final static String TRANSFER_ENCODING = "Transfer-Encoding";
        public final static String KEEP_ALIVE = "Keep-Alive";
    }

    public class HeaderValue {
        public final static String TYPE_JSON = "application/json";
        /**
         * Only a prefix, not a complete media type such as text/plain.
         */
        public final static String TYPE_TEXT = "text/";
        public final static String ENCODING_EXI = "x-exi";
        public final static String ENCODING_GZIP = "gzip";
        public final static String ENCODING_BINARY = "binary";
        public final static String ENCODING_DEFLATE = "deflate";
        public final static String CHARSET_UTF8 = "utf-8";
        public static final String KEEP_ALIVE = "Keep-Alive";
        /**
         * Parameter name inside the Keep-Alive header value, combined as timeout=<seconds>, e.g.
         * timeout=60.
         */
        public static final String KEEP_ALIVE_TIMEOUT = "timeout";
        public final static String NOTIFY_SL = "SL";
        public final static String NOTIFY_JOBS = "JOBS";
        public final static String NOTIFY_OV = "OV";
        /**
         * Includes the trailing space so a token can be appended directly, as in "Bearer " +
         * token.
         */
        public final static String BEARER = "Bearer ";
        public final static String NGINX_OCU = "nginx-ocu";
        public final static String TLS_SANDBOX_OCU = "tls-sandbox-ocu";
        public final static String TYPE_OCTET = "application/octet-stream";
        public static final String CHUNKED = "chunked";
    }

    public final static String URL_SEPARATOR = "/";

    public enum Method {
        GET, POST, PUT, DELETE, HEAD;

        /**
         * Lookup table keyed by the exact enum name, filled once in the static block below.
         */
        private static final Map<String, Method> names = new HashMap<>();

        static {
            names.put(GET.name(), GET);
            names.put(POST.name(), POST);
            names.put(PUT.name(), PUT);
            names.put(DELETE.name(), DELETE);
            names.put(HEAD.name(), HEAD);
        }

        /**
         * Case-sensitive lookup that returns null for unknown names such as "get" or "PATCH",
         * unlike Enum.valueOf, which throws.
         */
        public static Method getValueOf(String name) {
            return names.get(name);
        }
    }

    /**
     * Protocol versions as written on the wire; toString returns that form, e.g. HTTP_1_1 prints
     * HTTP/1.1.
     */
    public enum HttpVersion {
        HTTP_0_9("HTTP/0.9"),
        HTTP_1_0("HTTP/1.0"),
        HTTP_1_1("HTTP/1.1"),
        HTTP_2("HTTP/2");

        private final String version;

        HttpVersion(String version) {
            this.version = version;
        }

        @Override
        public String toString() {
            return version;
        }

        /**
         * Exact-match inverse of toString; any other text, including "http/1.1", throws
         * IllegalArgumentException, and a null value throws NullPointerException from the string
         * switch.
         */
        public static HttpVersion parse(String value) {
            switch (value) {
                case "HTTP/0.9":
                    return HTTP_0_9;
                case "HTTP/1.0":
                    return HTTP_1_0;
                case "HTTP/1.1":
                    return HTTP_1_1;
                case "HTTP/2":
                    return HTTP_2;
                default:
                    throw new IllegalArgumentException("Unknown HTTP version");
            }
        }
    }
}
