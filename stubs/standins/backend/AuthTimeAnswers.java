// Part of the backend stand-in (standins.Backend): the MBB authentic time service (authtime_v1, requestTimestamp) that
// coreservices.authtime.AuthenticTimeService asks for the vehicle. The unit sends the vehicle's challenge, key id, minimum
// time and RTC time in the query of the operation's URL (the service list URL carries the placeholders, see QUERY);
// the backend answers the timestamp container: its current UTC time bound to the challenge and key id of the request
// (400 without a challenge).
package standins.backend;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;

import standins.Backend;

public final class AuthTimeAnswers {

    public static final String OPERATION_ID = "requestTimestamp";
    /** The query of the operation's URL in the service list; the unit fills in the request's data. */
    public static final String QUERY = "challenge={challenge}&keyId={keyId}&minTimestamp={min_timestamp}"
            + "&rtcTimestamp={rtc_timestamp}";

    private AuthTimeAnswers() {
    }

    public static void install() {
        Backend.handle(OPERATION_ID, request -> {
            Map<String, String> query = request.getQueryParameters();
            String challenge = query.get("challenge");
            if (challenge == null || challenge.isEmpty()) {
                return Backend.Reply.status(400);
            }
            String container = "timestamp=" + Instant.now() + ";challenge=" + challenge + ";keyId="
                    + query.getOrDefault("keyId", "");
            return Backend.Reply.bytes(200, "text/plain", container.getBytes(StandardCharsets.UTF_8));
        });
    }

    /** The service list URL of an operation: the timestamp operation's URL with QUERY, the others unchanged. */
    public static String withQuery(String url, String operationId) {
        return OPERATION_ID.equals(operationId) ? url + (url.contains("?") ? "&" : "?") + QUERY : url;
    }
}
