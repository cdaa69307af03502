package coreservices.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import coreservices.pubsub.Channel;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mitetec.os.ServiceManager;
import mitetec.telephony.SystemEcuRun;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.VehiclePeer;
import standins.peer.Fields;

/**
 * The voice service with the baseband and the modem played by the system peer, driven through its binder
 * as the online-service apps drive it, with the shipped VoiceServices.xml and voice prompts.
 */
public class VoiceManagerServiceTest {

    private static final long TIMEOUT = 3000;

    @BeforeClass
    public static void startVoice() throws Exception {
        SystemEcuRun.start("telephonyService", "mediaPlayerService", "voiceService");
    }

    @AfterClass
    public static void stopVoice() {
        SystemEcuRun.stop();
    }

    @Test
    public void sessionPlaysPromptOfVehicleLanguageAndItsCallEndsWithIt() throws Exception {
        // the vehicle's language: 0 = de-DE
        VehiclePeer.send("Language", VehiclePeer.model("Language", "value", 0, "state", 0));
        for (int i = 0; i < 50 && new Messenger().get(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.LANGUAGE) == null; i++) {
            Thread.sleep(50);
        }
        Recorder recorder = new Recorder();
        IVoiceSession session = newSession(1, recorder);
        assertNotNull(VehiclePeer.await("VoiceSessionOpening", TIMEOUT));
        assertEquals("open", recorder.next());
        VehiclePeer.clear("MediaPlayerStart");

        IVoicePrompt prompt = session.newVoicePrompt("7");
        prompt.setListener(recorder.prompt());
        prompt.play();

        Object start = VehiclePeer.await("MediaPlayerStart", TIMEOUT);
        assertTrue((String) Fields.get(start, "id"),
                ((String) Fields.get(start, "id")).endsWith("/voice-prompts/de-DE/connecting_to_ROA_7.awb"));
        assertEquals("prompt audio 1", recorder.next());
        assertEquals("prompt state 1", recorder.next());
        assertEquals("prompt state 0", recorder.next());
        assertEquals("prompt terminated 0", recorder.next());

        IVoiceCall call = session.newVoiceCall();
        call.setListener(recorder.call());
        call.dial("+4915112345678", 600000);

        Object dialing = VehiclePeer.await("VoiceCallDialing", TIMEOUT);
        assertEquals(4L, Fields.getLong(dialing, "priority")); // "call" priority of the infoCall in VoiceServices.xml
        Object dial = VehiclePeer.await("MODEMCTRL_VOICE_START_CALL_IND", TIMEOUT);
        assertEquals("+4915112345678", new String((byte[]) Fields.get(dial, "destAdress"), StandardCharsets.UTF_8));
        assertEquals("call audio 1", recorder.next());
        assertEquals("call state 3 -1", recorder.next());
        assertEquals("call state 2 -1", recorder.next());

        VehiclePeer.clear("MODEMCTRL_VOICE_STOP_CALL_IND");
        session.close();
        assertEquals((long) session.getId(), Fields.getLong(VehiclePeer.await("VoiceSessionClosing", TIMEOUT), "id"));
        assertNotNull(VehiclePeer.await("MODEMCTRL_VOICE_STOP_CALL_IND", TIMEOUT));
        assertEquals("close 0", recorder.next());
    }

    @Test
    public void promptWithoutFileReportsError() throws Exception {
        Recorder recorder = new Recorder();
        IVoiceSession session = newSession(1, recorder);
        assertEquals("open", recorder.next());
        VehiclePeer.clear("MediaPlayerStart");
        VehiclePeer.clear("VoicePromptState");

        IVoicePrompt prompt = session.newVoicePrompt("99");
        prompt.setListener(recorder.prompt());
        prompt.play();

        assertEquals("prompt audio 1", recorder.next());
        assertEquals("prompt state 2", recorder.next());
        assertEquals("prompt terminated 1", recorder.next());
        Object state = VehiclePeer.await("VoicePromptState", TIMEOUT);
        assertEquals(2L, Fields.getLong(state, "state"));
        assertNull(VehiclePeer.await("MediaPlayerStart", 500));
        session.close();
    }

    private static IVoiceSession newSession(int type, Recorder recorder) {
        IVoiceManager voice = ServiceManager.getSystemServiceInterfaceEx("voiceService");
        IVoiceSession session = voice.newVoiceSession(type, false);
        session.setListener(recorder.session());
        session.open(600000);
        return session;
    }

    /** The listeners of an app: they record what the voice service reports, in order. */
    private static class Recorder {
        private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<>();

        String next() throws InterruptedException {
            return mEvents.poll(TIMEOUT, TimeUnit.MILLISECONDS);
        }

        IVoiceSessionListener session() {
            return new IVoiceSessionListener() {
                @Override
                public void onOpen(IVoiceSession session) {
                    mEvents.add("open");
                }

                @Override
                public void onClose(IVoiceSession session, int reason) {
                    mEvents.add("close " + reason);
                }
            };
        }

        IVoicePromptListener prompt() {
            return new IVoicePromptListener() {
                @Override
                public void onPromptStateChanged(IVoicePrompt prompt, int state) {
                    mEvents.add("prompt state " + state);
                }

                @Override
                public void onAudioStateChanged(IVoicePrompt prompt, int state) {
                    mEvents.add("prompt audio " + state);
                }

                @Override
                public void onPromptTerminated(IVoicePrompt prompt, int reason) {
                    mEvents.add("prompt terminated " + reason);
                }
            };
        }

        IVoiceCallListener call() {
            return new IVoiceCallListener() {
                @Override
                public void onCallStateChanged(IVoiceCall call, int state, int subState) {
                    mEvents.add("call state " + state + " " + subState);
                }

                @Override
                public void onCallTerminated(IVoiceCall call, int reason) {
                    mEvents.add("call terminated " + reason);
                }

                @Override
                public void onAudioStateChanged(IVoiceCall call, int state) {
                    mEvents.add("call audio " + state);
                }
            };
        }
    }
}
