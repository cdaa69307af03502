// Stand-in for the unit's apps that use the voice service (information call, roadside assistance, emergency call), as
// they call it through VoiceManagerProxy and the session, prompt and call interfaces: a line "app voice open <type>"
// opens a voice session of that type, "app voice prompt <id>" plays a prompt of VoiceServices.xml in it,
// "app voice call <number>" places a call in it, "app voice close" closes it (ending its call and prompt). What the
// voice service reports to the app's listeners is logged.
package standins.apps;

import coreservices.voice.IVoiceCall;
import coreservices.voice.IVoiceCallListener;
import coreservices.voice.IVoiceManager;
import coreservices.voice.IVoicePrompt;
import coreservices.voice.IVoicePromptListener;
import coreservices.voice.IVoiceSession;
import coreservices.voice.IVoiceSessionListener;

import mitetec.os.ServiceManager;
import mitetec.util.Log;

import standins.VehiclePeer;

public final class VoiceApp {
    private static final String LOG_TAG = "VoiceApp";

    /** Longest session and call the app asks for, in ms. */
    private static final int MAX_DURATION = 600000;

    // the session the app opened last
    private static IVoiceSession sSession;

    private VoiceApp() {
    }

    public static void install() {
        VehiclePeer.command("app voice", words -> run(words[0], (words.length > 1) ? words[1] : null));
    }

    private static void run(String action, String argument) {
        if ("open".equals(action)) {
            IVoiceManager voice = ServiceManager.getSystemServiceInterfaceEx("voiceService");
            sSession = voice.newVoiceSession(Integer.parseInt(argument), false);
            sSession.setListener(sSessionListener);
            Log.i(LOG_TAG, "opening session " + Integer.toHexString(sSession.getId()) + " of type " + argument);
            sSession.open(MAX_DURATION);
            return;
        }
        if (sSession == null) {
            throw new IllegalStateException("no voice session: app voice open <type> first");
        }
        if ("prompt".equals(action)) {
            IVoicePrompt prompt = sSession.newVoicePrompt(argument);
            prompt.setListener(sPromptListener);
            Log.i(LOG_TAG, "playing prompt " + argument + " as " + Integer.toHexString(prompt.getId()));
            prompt.play();
        } else if ("call".equals(action)) {
            IVoiceCall call = sSession.newVoiceCall();
            call.setListener(sCallListener);
            Log.i(LOG_TAG, "calling " + argument + " as " + Integer.toHexString(call.getId()));
            call.dial(argument, MAX_DURATION);
        } else if ("close".equals(action)) {
            Log.i(LOG_TAG, "closing session " + Integer.toHexString(sSession.getId()));
            sSession.close();
        } else {
            throw new IllegalArgumentException("unknown action " + action + " (open, prompt, call, close)");
        }
    }

    private static void report(String what, int id, String event) {
        Log.i(LOG_TAG, what + " " + Integer.toHexString(id) + " " + event);
    }

    private static final IVoiceSessionListener sSessionListener = new IVoiceSessionListener() {
        @Override
        public void onOpen(IVoiceSession session) {
            report("session", session.getId(), "open");
        }

        @Override
        public void onClose(IVoiceSession session, int reason) {
            report("session", session.getId(), "closed, reason " + reason);
        }
    };

    private static final IVoicePromptListener sPromptListener = new IVoicePromptListener() {
        @Override
        public void onPromptStateChanged(IVoicePrompt prompt, int state) {
            report("prompt", prompt.getId(), "state " + state);
        }

        @Override
        public void onAudioStateChanged(IVoicePrompt prompt, int state) {
            report("prompt", prompt.getId(), "audio state " + state);
        }

        @Override
        public void onPromptTerminated(IVoicePrompt prompt, int reason) {
            report("prompt", prompt.getId(), "terminated, reason " + reason);
        }
    };

    private static final IVoiceCallListener sCallListener = new IVoiceCallListener() {
        @Override
        public void onCallStateChanged(IVoiceCall call, int state, int subState) {
            report("call", call.getId(), "state " + state + ", sub-state " + subState);
        }

        @Override
        public void onCallTerminated(IVoiceCall call, int reason) {
            report("call", call.getId(), "terminated, reason " + reason);
        }

        @Override
        public void onAudioStateChanged(IVoiceCall call, int state) {
            report("call", call.getId(), "audio state " + state);
        }
    };
}
