// Part of the backend stand-in (standins.Backend): the identity provider's token endpoints (mbboauth_v1, idp_v1) that
// coreservices.token.TokenService posts its forms to. Each answer is the OAuth JSON {access_token, expires_in
// [, refresh_token][, id_token]} computed from the form: the tokens name the grant, scope, audience and subject they
// were issued for and carry a serial number, so every request gets a new token.
package standins.backend;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.util.ajax.JSON;

import standins.Backend;

public final class TokenAnswers {

    private static final AtomicInteger sSerial = new AtomicInteger();
    private static volatile long sLifetimeSec = 3600;

    private TokenAnswers() {
    }

    /**
     * Plugs the answers of the token operations (by their pub/sub ids in CloudMessageConfig.json).
     */
    public static void install() {
        Backend.handle("AccessTokenRequest", request -> tokenAnswer(form(request)));
        Backend.handle("AccessGrantTokenClientRequest", request -> tokenAnswer(form(request)));
        Backend.handle("AccessGrantTokenUserRequest", request -> tokenAnswer(form(request)));
        Backend.handle("UserLoginRequest", request -> tokenAnswer(form(request)));
        Backend.handle("UserLoginTokenExchangeRequest", request -> tokenAnswer(form(request)));
        Backend.handle("UserProfileTokenExchangeRequest", request -> tokenAnswer(form(request)));
        Backend.handle("BadgeProfileTokenExchangeRequest", request -> tokenAnswer(form(request)));
        Backend.handle("TokenRevocationRequest", request -> Backend.Reply.status(form(request).containsKey("token") ? 200 : 400));
    }

    /**
     * The lifetime (expires_in, seconds) of the tokens issued from now on.
     */
    public static void setLifetime(long seconds) {
        sLifetimeSec = seconds;
    }

    private static Backend.Reply tokenAnswer(Map<String, String> form) {
        String grant = form.getOrDefault("grant_type", "");
        Map<String, Object> answer = new LinkedHashMap<>();
        int serial = sSerial.incrementAndGet();
        String subject = null;
        if ("password".equals(grant)) {
            if (isEmpty(form.get("username")) || isEmpty(form.get("password"))) {
                return Backend.Reply.status(400);
            }
            subject = "portal-" + form.get("username");
        } else if (grant.endsWith(":token-exchange")) {
            String exchanged = subjectOf(form.get("subject_token"));
            if (exchanged == null) {
                return Backend.Reply.status(400);
            }
            subject = exchanged.startsWith("portal-") ? "mbb-" + exchanged.substring("portal-".length()) : exchanged;
        } else if ("refresh_token".equals(grant) || (grant.isEmpty() && form.containsKey("refresh_token"))) {
            subject = subjectOf(form.get("refresh_token"));
            if (subject == null) {
                return Backend.Reply.status(401);
            }
        } else if (!"client_credentials".equals(grant)) {
            return Backend.Reply.status(400);
        }
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("grant", grant);
        claims.put("scope", form.get("scope"));
        claims.put("aud", form.get("audience"));
        claims.put("sub", subject);
        claims.put("jti", serial);
        answer.put("access_token", jwt(claims));
        answer.put("expires_in", sLifetimeSec);
        if (subject != null) {
            Map<String, Object> refresh = new HashMap<>();
            refresh.put("sub", subject);
            refresh.put("jti", serial);
            answer.put("refresh_token", jwt(refresh));
            Map<String, Object> id = new HashMap<>();
            id.put("sub", subject);
            answer.put("id_token", jwt(id));
        }
        return Backend.Reply.json(answer);
    }

    private static Map<String, String> form(Backend.Request request) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String field : new String(request.getBody(), StandardCharsets.UTF_8).split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(field.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String jwt(Map<String, Object> claims) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(JSON.toString(claims).getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /** @return the "sub" claim of a token the identity provider issued, or null */
    @SuppressWarnings("unchecked")
    static String subjectOf(String jwt) {
        String[] parts = (jwt != null) ? jwt.split("\\.") : new String[0];
        if (parts.length < 2) {
            return null;
        }
        try {
            Object claims = JSON.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            Object sub = (claims instanceof Map) ? ((Map<String, Object>) claims).get("sub") : null;
            return (sub != null) ? sub.toString() : null;
        } catch (IllegalArgumentException | IllegalStateException ex) {
            return null;
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
