// Stand-in for the modem's packet data side (MODEMCTRL APN configuration and data calls on the ModemControl channel)
// of the system ECU, as MobileNetworkConfigurationService talks to it. The modem keeps one APN profile and one data
// call per PDP (0 grey services, 1 colored services). A configuration request stores the profile and is answered with
// the APN the profile then holds: the requested one, unless the run locked the PDP's profile to another APN. A data
// call starts only on a configured PDP; it is answered at once and reported connected (5) once the network has set up
// the PDP context (CONNECT_DELAY_MS later); a stopped call is reported idle (0). The grey PDP's data call is the one
// ModemResponders reports in the modem's initial state.
package standins.peer;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import mitetec.util.Log;

import standins.VehiclePeer;

public final class ApnResponders {
    private static final String LOG_TAG = "ApnResponders";

    private static final int GREY_PDP = 0;
    private static final int CALL_IDLE = 0;
    private static final int CALL_CONNECTED = 5;
    /** Error code of a response the modem could not carry out. */
    private static final int ERROR = 1;
    /** Time the network takes to set up a PDP context. */
    private static final long CONNECT_DELAY_MS = 1000;

    private static final ScheduledExecutorService sNetwork = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "ApnResponders.network");
        thread.setDaemon(true);
        return thread;
    });

    /** APN of the profile per PDP, and the APN a locked profile keeps. */
    private static final Map<Integer, String> sApns = new ConcurrentHashMap<>();
    private static final Map<Integer, String> sLockedApns = new ConcurrentHashMap<>();

    private ApnResponders() {
    }

    public static void install() {
        sApns.clear();
        sLockedApns.clear();
        VehiclePeer.respond("MODEMCTRL_APN_CONFIG_SET_REQ", (id, req) -> {
            int pdpId = pdpId(req);
            String requested = text((byte[]) Fields.get(req, "fqdn"));
            String apn = sLockedApns.getOrDefault(pdpId, requested);
            if (apn != null) {
                sApns.put(pdpId, apn);
            }
            Log.d(LOG_TAG, "APN of PDP " + pdpId + ": " + apn + " (requested " + requested + ")");
            VehiclePeer.send("MODEMCTRL_APN_CONFIG_GET_SET_RESP", VehiclePeer.model("MODEMCTRL_APN_CONFIG_GET_SET_RESP",
                    "pdpId", (byte) pdpId, "fqdn", apn != null ? apn.getBytes(StandardCharsets.UTF_8) : null,
                    "errorCode", apn != null ? 0 : ERROR, "errorCause", 0));
        });
        VehiclePeer.respond("MODEMCTRL_DATA_START_CALL_REQ", (id, req) -> {
            int pdpId = pdpId(req);
            boolean configured = sApns.containsKey(pdpId);
            VehiclePeer.send("MODEMCTRL_DATA_START_CALL_RESP", VehiclePeer.model("MODEMCTRL_DATA_START_CALL_RESP",
                    "pdpId", (byte) pdpId, "errorCode", configured ? 0 : ERROR, "errorCause", 0));
            if (configured) {
                sNetwork.schedule(() -> sendCallState(pdpId, CALL_CONNECTED), CONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
            }
        });
        VehiclePeer.respond("MODEMCTRL_DATA_STOP_CALL_REQ", (id, req) -> {
            int pdpId = pdpId(req);
            VehiclePeer.send("MODEMCTRL_DATA_STOP_CALL_RESP", VehiclePeer.model("MODEMCTRL_DATA_STOP_CALL_RESP",
                    "pdpId", (byte) pdpId, "errorCode", 0, "errorCause", 0));
            sNetwork.execute(() -> sendCallState(pdpId, CALL_IDLE));
        });
    }

    /** Locks the PDP's profile: configuration requests leave it at this APN (null unlocks). */
    public static void lockApn(int pdpId, String apn) {
        if (apn == null) {
            sLockedApns.remove(pdpId);
        } else {
            sLockedApns.put(pdpId, apn);
        }
    }

    /** @return the APN the PDP's profile holds, or null */
    public static String apn(int pdpId) {
        return sApns.get(pdpId);
    }

    private static void sendCallState(int pdpId, int status) {
        if (pdpId == GREY_PDP) {
            ModemResponders.setDataCallStatus(status);
        } else {
            VehiclePeer.send("MODEMCTRL_DATA_CALL_STATE_IND", VehiclePeer.model("MODEMCTRL_DATA_CALL_STATE_IND",
                    "pdpId", (byte) pdpId, "status", status, "cause", 0));
        }
    }

    private static int pdpId(Object req) {
        return (int) Fields.getLong(req, "pdpId");
    }

    private static String text(byte[] bytes) {
        return (bytes != null && bytes.length > 0) ? new String(bytes, StandardCharsets.UTF_8) : null;
    }
}
