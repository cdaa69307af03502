// Stand-in for the modem control (MODEMCTRL_* on the ModemControl channel) and the baseband's audio management (voice
// sessions, prompts, calls and the media player on the BasebandSystem/BasebandAuxSystem channels) of the system ECU,
// as TelephonyServiceImpl, MediaPlayerServiceImpl and VoiceManagerService talk to them.
// The modem keeps a SIM, the radio (service state, access technology, operator) and the data call of the first APN,
// as the run sets them (default: a SIM of operator 262/01, in service on LTE, data connected); its answers are computed
// from that state and the requests. A call dials (state 1) and is answered by the far end (state 2) unless the
// destination is no phone number or the radio has no service (then it ends NOT_REACHABLE); a stop request ends it as
// LOCAL_ENDED, the run can end it from the far end. A typed MODEMCTRL_VOICE_CALL_STATE_IND or MODEMCTRL_SIM_INFO_IND
// line sets the call state or the SIM as the line gives it (and reaches the unit). The baseband opens and closes the
// sessions it is asked for, gives the audio to the prompts and calls of open sessions, and plays a prompt file for as
// long as its AMR-WB frames last (20 ms each), or reports that it cannot read or decode it.
package standins.peer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import mitetec.util.Log;

import standins.VehiclePeer;

public final class ModemResponders {
    private static final String LOG_TAG = "ModemResponders";

    /** Time the far end rings before it answers a call. */
    private static final long ANSWER_DELAY_MS = 200;

    private static final String AMR_WB_MAGIC = "#!AMR-WB\n";
    /** Size in bytes (header byte included) of an AMR-WB storage frame by frame type 0..15; 0: not allowed. */
    private static final int[] AMR_WB_FRAME_SIZES = {18, 24, 33, 37, 41, 47, 51, 59, 61, 6, 0, 0, 0, 0, 1, 1};

    /** Call states and termination reasons of MODEMCTRL_VOICE_CALL_STATE_IND. */
    private static final int CALL_IDLE = 0;
    private static final int CALL_DIALING = 1;
    private static final int CALL_ACTIVE = 2;
    private static final int TERM_NOT_REACHABLE = 1;
    private static final int TERM_LOCAL_ENDED = 3;
    private static final int TERM_REMOTE_ENDED = 4;

    /** MediaPlayerState values: done, file not readable, file not decodable. */
    private static final int PLAYER_DONE = 1;
    private static final int PLAYER_IO_ERROR = 2;
    private static final int PLAYER_FORMAT_ERROR = 3;

    private static final ScheduledExecutorService sTimer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "ModemResponders.timer");
        thread.setDaemon(true);
        return thread;
    });

    // SIM and radio as the run sets them
    private static volatile String sImei = "351234567890128";
    private static volatile String sImeisv = "35123456789012";
    private static volatile String sIccid = "8949012345678901234";
    private static volatile String sEuiccid = "";
    private static volatile String sImsi = "262011234567890";
    private static volatile String sPhoneNumber = "+4915112345678";
    private static volatile String sOperatorName = "Test Network";
    private static volatile int sServiceState = 0;
    private static volatile int sActiveRat = 3;
    private static volatile boolean sRoaming = false;
    private static volatile int sDataCallStatus = 5;

    // the one voice call of the modem
    private static final Object sCallLock = new Object();
    private static String sCallDestination;
    private static int sCallState = CALL_IDLE;
    private static ScheduledFuture<?> sAnswer;

    // baseband: open sessions (id -> type) and the file the media player is playing
    private static final Map<Long, Long> sSessions = new ConcurrentHashMap<>();
    private static final Object sPlayerLock = new Object();
    private static ScheduledFuture<?> sPlaying;

    private ModemResponders() {
    }

    public static void install() {
        synchronized (sCallLock) {
            sCallState = CALL_IDLE;
            sCallDestination = null;
        }
        sSessions.clear();

        // ----- modem control
        VehiclePeer.respond("MODEMCTRL_INITIAL_STATE_REQ", (id, model) -> sendInitialState());
        // "backend sms <from> <text>": the backend wakes the unit by SMS (e.g. to pull its jobs)
        VehiclePeer.command("backend sms", words ->
                receiveSms(words[0], String.join(" ", Arrays.copyOfRange(words, 1, words.length))));
        VehiclePeer.respond("MODEMCTRL_SMS_SEND_REQ", (id, model) -> {
            String destination = text((byte[]) Fields.get(model, "destAdress"));
            int errorCode = (sServiceState != 0) ? 2 : (isPhoneNumber(destination) ? 0 : 1);
            Log.d(LOG_TAG, "SMS to " + destination + ": error code " + errorCode);
            VehiclePeer.send("MODEMCTRL_SMS_SEND_RESP", VehiclePeer.model("MODEMCTRL_SMS_SEND_RESP",
                    "errorCode", errorCode));
        });
        VehiclePeer.respond("MODEMCTRL_VOICE_START_CALL_IND", (id, model) ->
                startCall(text((byte[]) Fields.get(model, "destAdress"))));
        VehiclePeer.respond("MODEMCTRL_VOICE_STOP_CALL_IND", (id, model) -> endCall(TERM_LOCAL_ENDED));
        // a typed call state (e.g. "callState=0 termReason=4": the far end hangs up) is the modem's call state
        VehiclePeer.command("MODEMCTRL_VOICE_CALL_STATE_IND", words -> {
            Object model = VehiclePeer.model("MODEMCTRL_VOICE_CALL_STATE_IND", VehiclePeer.values(words, 0));
            setCallState((int) Fields.getLong(model, "callState"), (int) Fields.getLong(model, "termReason"));
        });
        // a typed SIM info is the SIM the modem holds from then on
        VehiclePeer.command("MODEMCTRL_SIM_INFO_IND", words -> {
            Object model = VehiclePeer.model("MODEMCTRL_SIM_INFO_IND", VehiclePeer.values(words, 0));
            sEuiccid = text((char[]) Fields.get(model, "euiccid"));
            sIccid = text((char[]) Fields.get(model, "iccid"));
            sImsi = text((char[]) Fields.get(model, "imsi"));
            sPhoneNumber = text((char[]) Fields.get(model, "phoneNum"));
            VehiclePeer.send("MODEMCTRL_SIM_INFO_IND", model);
        });

        // ----- baseband: sessions, audio for prompts and calls, media player
        VehiclePeer.respond("VoiceSessionOpening", (id, model) -> {
            long session = Fields.getLong(model, "id");
            long type = Fields.getLong(model, "type");
            sSessions.put(session, type);
            sendSessionState(session, 1, type);
        });
        VehiclePeer.respond("VoiceSessionClosing", (id, model) -> {
            long session = Fields.getLong(model, "id");
            Long type = sSessions.remove(session);
            if (type != null) {
                sendSessionState(session, 0, 0);
            }
        });
        VehiclePeer.respond("VoicePromptPlaying", (id, model) ->
                VehiclePeer.send("VoicePromptAudioState", audioState("VoicePromptAudioState", model)));
        VehiclePeer.respond("VoiceCallDialing", (id, model) ->
                VehiclePeer.send("VoiceCallAudioState", audioState("VoiceCallAudioState", model)));
        VehiclePeer.respond("MediaPlayerStart", (id, model) -> play((String) Fields.get(model, "id")));
        VehiclePeer.respond("MediaPlayerStop", (id, model) -> {
            synchronized (sPlayerLock) {
                if (sPlaying != null && sPlaying.cancel(false)) {
                    sPlaying = null;
                    sendPlayerState(PLAYER_DONE);
                }
            }
        });
    }

    // ====== what the run sets =====================================================================

    /** Puts another SIM in (identity as the SIM reports it) and reports it with MODEMCTRL_SIM_INFO_IND. */
    public static void setSim(String iccid, String imsi, String phoneNumber) {
        sIccid = iccid;
        sImsi = imsi;
        sPhoneNumber = phoneNumber;
        VehiclePeer.send("MODEMCTRL_SIM_INFO_IND", VehiclePeer.model("MODEMCTRL_SIM_INFO_IND",
                "euiccidLen", sEuiccid.length(), "euiccid", sEuiccid.toCharArray(),
                "iccidLen", iccid.length(), "iccid", iccid.toCharArray(),
                "imsiLen", imsi.length(), "imsi", imsi.toCharArray(),
                "mccLen", 3, "mcc", simMcc().toCharArray(), "mncLen", 2, "mnc", simMnc().toCharArray(),
                "phoneNumLen", phoneNumber.length(), "phoneNum", phoneNumber.toCharArray()));
    }

    /** Changes the radio service state (0 in service) and reports it with MODEMCTRL_RADIO_SERVICE_STATE_IND. */
    public static void setServiceState(int serviceState) {
        sServiceState = serviceState;
        VehiclePeer.send("MODEMCTRL_RADIO_SERVICE_STATE_IND", VehiclePeer.model("MODEMCTRL_RADIO_SERVICE_STATE_IND",
                "state", serviceState));
    }

    /** Changes the state of the data call of the first APN (5 connected) and reports it. */
    public static void setDataCallStatus(int status) {
        sDataCallStatus = status;
        VehiclePeer.send("MODEMCTRL_DATA_CALL_STATE_IND", VehiclePeer.model("MODEMCTRL_DATA_CALL_STATE_IND",
                "pdpId", (byte) 0, "status", status, "cause", 0));
    }

    /** An SMS arrives from the given address: MODEMCTRL_SMS_RECEIVED_IND. */
    public static void receiveSms(String originatingAddress, String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        VehiclePeer.send("MODEMCTRL_SMS_RECEIVED_IND", VehiclePeer.model("MODEMCTRL_SMS_RECEIVED_IND",
                "msgClass", 1, "origAdressLen", originatingAddress.length(),
                "origAdress", originatingAddress.toCharArray(), "textLen", body.length, "text", body,
                "dataLen", 0, "data", new byte[0]));
    }

    /** The far end hangs up the current call. */
    public static void hangUpRemotely() {
        endCall(TERM_REMOTE_ENDED);
    }

    // ====== modem ===============================================================================

    private static void sendInitialState() {
        String opMcc = simMcc();
        String opMnc = simMnc();
        byte[] opName = sOperatorName.getBytes(StandardCharsets.UTF_8);
        VehiclePeer.send("MODEMCTRL_INITIAL_STATE_RESP", VehiclePeer.model("MODEMCTRL_INITIAL_STATE_RESP",
                "state", sServiceState, "registerState", (sServiceState == 0) ? 1 : 0, "activeRat", sActiveRat,
                "roaming", sRoaming ? 1 : 0, "pdp1State", sDataCallStatus,
                "greyAPNConfigured", sDataCallStatus == 5, "coloredAPNConfigured", false,
                "euiccidLen", sEuiccid.length(), "euiccid", sEuiccid.toCharArray(),
                "iccidLen", sIccid.length(), "iccid", sIccid.toCharArray(),
                "imsiLen", sImsi.length(), "imsi", sImsi.toCharArray(),
                "imeiLen", sImei.length(), "imei", sImei.toCharArray(),
                "imeisvLen", sImeisv.length(), "imeisv", sImeisv.toCharArray(),
                "simMccLen", 3, "simMcc", simMcc().toCharArray(), "simMncLen", 2, "simMnc", simMnc().toCharArray(),
                "phoneNumLen", sPhoneNumber.length(), "phoneNum", sPhoneNumber.toCharArray(),
                "opNameLen", opName.length, "opName", opName,
                "opMccLen", 3, "opMcc", opMcc.getBytes(StandardCharsets.US_ASCII),
                "opMncLen", opMnc.length(), "opMnc", opMnc.getBytes(StandardCharsets.US_ASCII)));
    }

    /** MCC and MNC of the SIM's home network: the first 3 and the next 2 digits of the IMSI. */
    private static String simMcc() {
        return sImsi.substring(0, 3);
    }

    private static String simMnc() {
        return sImsi.substring(3, 5);
    }

    private static void startCall(String destination) {
        synchronized (sCallLock) {
            if (sCallState != CALL_IDLE) {
                Log.w(LOG_TAG, "call to " + destination + " ignored: a call to " + sCallDestination + " is active");
                return;
            }
            sCallDestination = destination;
            sendCallState(CALL_DIALING, 0);
            if (sServiceState != 0 || !isPhoneNumber(destination)) {
                sendCallState(CALL_IDLE, TERM_NOT_REACHABLE);
            } else {
                sAnswer = sTimer.schedule(() -> {
                    synchronized (sCallLock) {
                        if (sCallState == CALL_DIALING) {
                            sendCallState(CALL_ACTIVE, 0);
                        }
                    }
                }, ANSWER_DELAY_MS, TimeUnit.MILLISECONDS);
            }
        }
    }

    private static void endCall(int reason) {
        synchronized (sCallLock) {
            if (sCallState != CALL_IDLE) {
                setCallState(CALL_IDLE, reason);
            }
        }
    }

    /** The call takes this state: the far end's pending answer is cancelled. */
    private static void setCallState(int callState, int termReason) {
        synchronized (sCallLock) {
            if (sAnswer != null) {
                sAnswer.cancel(false);
            }
            sendCallState(callState, termReason);
        }
    }

    private static void sendCallState(int callState, int termReason) {
        sCallState = callState;
        VehiclePeer.send("MODEMCTRL_VOICE_CALL_STATE_IND", VehiclePeer.model("MODEMCTRL_VOICE_CALL_STATE_IND",
                "callState", callState, "termReason", termReason));
    }

    private static boolean isPhoneNumber(String address) {
        return address != null && address.matches("\\+?[0-9]{2,20}");
    }

    private static String text(byte[] bytes) {
        return (bytes != null) ? new String(bytes, StandardCharsets.UTF_8) : null;
    }

    private static String text(char[] chars) {
        return (chars != null) ? new String(chars) : "";
    }

    // ====== baseband ============================================================================

    private static void sendSessionState(long session, int state, long arg) {
        VehiclePeer.send("VoiceSessionState", VehiclePeer.model("VoiceSessionState", "id", session, "state", state,
                "arg", arg));
    }

    /** The audio for a prompt or call: granted (1) in an open session, else none (0). */
    private static Object audioState(String msgId, Object control) {
        long session = Fields.getLong(control, "sessionId");
        return VehiclePeer.model(msgId, "sessionId", session, "id", Fields.getLong(control, "id"),
                "state", sSessions.containsKey(session) ? 1 : 0);
    }

    private static void play(String path) {
        long duration;
        try {
            duration = amrWbDuration(Files.readAllBytes(Paths.get(path)));
        } catch (IOException | RuntimeException e) {
            Log.w(LOG_TAG, "cannot read prompt " + path + ": " + e);
            sendPlayerState(PLAYER_IO_ERROR);
            return;
        }
        if (duration < 0) {
            Log.w(LOG_TAG, "prompt " + path + " is no AMR-WB file");
            sendPlayerState(PLAYER_FORMAT_ERROR);
            return;
        }
        Log.d(LOG_TAG, "playing " + path + " (" + duration + " ms)");
        synchronized (sPlayerLock) {
            if (sPlaying != null) {
                sPlaying.cancel(false);
            }
            sPlaying = sTimer.schedule(() -> {
                synchronized (sPlayerLock) {
                    sPlaying = null;
                }
                sendPlayerState(PLAYER_DONE);
            }, duration, TimeUnit.MILLISECONDS);
        }
    }

    /** Play time in ms of an AMR-WB storage file, or -1 if it is none. */
    private static long amrWbDuration(byte[] file) {
        byte[] magic = AMR_WB_MAGIC.getBytes(StandardCharsets.US_ASCII);
        if (file.length < magic.length
                || !new String(file, 0, magic.length, StandardCharsets.US_ASCII).equals(AMR_WB_MAGIC)) {
            return -1;
        }
        long frames = 0;
        for (int pos = magic.length; pos < file.length; frames++) {
            int size = AMR_WB_FRAME_SIZES[(file[pos] >> 3) & 0x0F];
            if (size == 0 || pos + size > file.length) {
                return -1;
            }
            pos += size;
        }
        return frames * 20;
    }

    private static void sendPlayerState(int state) {
        VehiclePeer.send("MediaPlayerState", VehiclePeer.model("MediaPlayerState", "value", state));
    }
}
