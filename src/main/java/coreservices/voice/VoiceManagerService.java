/*
 * Runs a background service that hands out voice sessions through a binder and drives each
 * session's service, call and prompt by exchanging pub/sub messages with the baseband. onCreate
 * loads the timer settings, selects and reads the voice services configuration, and subscribes the
 * message listeners; this must finish before any call or prompt is built, because their
 * constructors read that configuration. Sessions live in mVoiceSessions under their id, and every
 * incoming message is routed through that map to the session's current child. Calls dial and
 * redial through a phone call once audio is ready, prompts play through one shared media player,
 * and an mHandler timer ends calls ten minutes after clamp 15 goes off.
 */
package coreservices.voice;

import coreservices.diagnostics.codingvalues.CodingConstants;
import coreservices.io.ConfigFile;
import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;

import domain.vehicle.v1.models.StatefulBool;
import domain.vehicle.v1.models.StatefulUInt8;
import domain.vehicle.v1.models.VoiceCallAudioState;
import domain.vehicle.v1.models.VoiceCallControl;
import domain.vehicle.v1.models.VoiceCallState;
import domain.vehicle.v1.models.VoicePromptAudioState;
import domain.vehicle.v1.models.VoicePromptControl;
import domain.vehicle.v1.models.VoicePromptState;
import domain.vehicle.v1.models.VoiceServiceCallback;
import domain.vehicle.v1.models.VoiceServiceControl;
import domain.vehicle.v1.models.VoiceServiceState;
import domain.vehicle.v1.models.VoiceSessionControl;
import domain.vehicle.v1.models.VoiceSessionState;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mitetec.content.Intent;
import mitetec.content.SharedPreferences;
import mitetec.media.MediaPlayer;
import mitetec.os.Bundle;
import mitetec.os.Environment;
import mitetec.os.Handler;
import mitetec.os.IBinder;
import mitetec.os.ServiceManager;
import mitetec.telephony.CellLocation;
import mitetec.telephony.PhoneCall;
import mitetec.telephony.PhoneStateListener;
import mitetec.telephony.ServiceState;
import mitetec.telephony.SignalStrength;
import mitetec.telephony.TelephonyManager;
import mitetec.util.Log;

/**
 * Owns the shared mutable state of the voice stack (session map, single media player, clamp 15
 * flag and timer, settings read in onCreate); the inner classes reach that state directly through
 * the outer instance rather than through parameters.
 */
public class VoiceManagerService extends mitetec.app.Service {
    private static final String LOG_TAG = "VoiceService";
    /**
     * Keys of the JSON configuration: the platforms array holds objects with a platform name and a
     * brandnames array, each brand object holds a brand name and a configurations array, and each
     * configuration object holds a country and a configFile name.
     */
    private static final String PLATFORMS_TAG = "platforms";
    private static final String PLATFORM_TAG = "platform";
    private static final String BRANDNAMES_TAG = "brandnames";
    private static final String BRAND_TAG = "brand";
    private static final String CONFIGURATIONS_TAG = "configurations";
    private static final String COUNTRY_TAG = "country";
    private static final String CONFIG_FILE_TAG = "configFile";
    /**
     * A platform, brand or country entry with this value matches whatever value is currently
     * coded.
     */
    private static final String ALL_TAG = "ALL";
    /**
     * Preference files and keys from which Call reads its fallback number for redialing: the ICL
     * entry for session type 1, the roadside assistance entry for session type 2.
     */
    private static final String ROA_CONFIG_PREFS_NAME = "RoadsideAssistancePhoneNumbers";
    private static final String ROA_PHONE_NUMBER = "roa_phoneNumber";
    private static final String ICL_CONFIG_PREFS_NAME = "ICLPhoneNumbers";
    private static final String ICL_PHONE_NUMBER = "icl_phoneNumber";

    /**
     * Puts the low 16 bits of the counter under a fixed 0x10000 bit, so every id lies in
     * 0x10000..0x1FFFF: counter 1 gives 0x10001 and counter -1 gives 0x1FFFF. Sessions, services,
     * calls and prompts each use their own counter, so objects of different kinds can carry the
     * same id value.
     */
    private static int createIdFromCounter(short counter) {
        return 0x10000 | (counter & 0xFFFF);
    }

    /**
     * Binder wrapping mImplementation; returned from onBind and published to the service manager
     * under the name voiceService.
     */
    private final IBinder mBinder;
    /**
     * Runs the clamp 15 off timer and the redial timers; both are posted with delays in
     * milliseconds and cancelled through removeCallbacks with the same runnable instance that was
     * posted.
     */
    private final Handler mHandler = new Handler();

    /**
     * Contains the session identifier counter.
     */
    private static short sSessionIdCounter = -1;

    /**
     * Contains the service identifier counter.
     */
    private static short sServiceIdCounter = -1;

    /**
     * Contains the call identifier counter.
     */
    private static short sCallIdCounter = -1;

    /**
     * Contains the prompt identifier counter.
     */
    private static short sPromptIdCounter = -1;

    /**
     * Enables/disables debug mode.
     */
    private static boolean DEBUG = true;

    /**
     * Contains the default locale to be used if no voice prompts for the
     * current language exist.
     */
    private static final String DEFAULT_LOCALE = "en-US";
    
    /**
     * Contains the mapping between the vehicle language identifiers and the
     * actual locales.
     */
    private static final Map LOCALES;

    /**
     * Contains the generic file name of the service configuration file.
     * <p>
     * The file is loaded from the config directory.
     */
    private static final String CONFIGURATION_FILE_NAME = "VoiceServicesConfig.json";

    /**
     * Generic services configuration file in the config directory, used unless the JSON file names
     * a more specific one for the current platform, brand and country.
     */
    private static final String VOICE_SERVICES_GENERIC_FILE_NAME = "VoiceServices.xml";

    /**
     * Defines the default value for the "call failed" timer in seconds.
     */
    private static final int CALL_FAILED_TIMER_DEFAULT = 30;
    /**
     * Defines the default value for the "wait tone" timer in seconds.
     */
    private static final int WAIT_TONE_TIMER_DEFAULT = 30;
    /**
     * Defines the default value for the number of redial attempts.
     */
    private static final int REDIAL_ATTEMPTS_DEFAULT = 0;
    /**
     * Defines the default value for the "redial" timer in seconds.
     */
    private static final int REDIAL_TIMER_DEFAULT = 2;
    
    /**
     * Contains the "call failed" timer in seconds.
     */
    private int mCallFailedTimer;
    /**
     * Contains the "wait tone" timer in seconds.
     */
    private int mWaitToneTimer;
    /**
     * Contains the number of redial attempts.
     * A value different from 0 enables redialing after a call failed or
     * wait tone timeout.
     */
    private int mRedialAttempts;
    /**
     * Contains the time in seconds to elapse until the next redial attempt occurs.
     */
    private int mRedialTimer;

    /**
     * Registered sessions keyed by their integer id; entries are added in newVoiceSession and
     * removed only when a session state 0 message arrives for a session that has a listener. Every
     * message listener finds its target here through the session id carried in the message.
     */
    private final HashMap mVoiceSessions;
    /**
     * One player shared by every prompt of every session, so only one prompt can play at a time;
     * Prompt.onReady treats a busy player as a failure.
     */
    private final MediaPlayer mMediaPlayer;
    /**
     * Relative directory of the prompt files, taken from the start intent and joined to the root
     * directory in Prompt.getPath.
     */
    private String mVoicePromptsDirectory;
    private TelephonyManager mTelephonyManager;
    /**
     * Pending clamp 15 off timer, or null when none is posted; each place that posts a timer first
     * checks for null, so at most one timer is pending.
     */
    private Clamp15OffRunnable mClamp15OffRunnable;
    /**
     * Stays false until a clamp 15 value with state 0 has been read, so sessions created before
     * that start the off timer.
     */
    private boolean mIsClamp15On;
    /**
     * Created in onCreate; every publish and every current-value read of this class goes through
     * it.
     */
    private Messenger mMessenger;
    /**
     * Null until onCreate has read the configuration; the Call and Prompt constructors and
     * Prompt.getPath dereference it.
     */
    private Configuration mConfiguration = null;

    /**
     * Timeout after CLAMP 15 is turned off in milliseconds.
     * <p>
     * When it expires, active calls are terminated.
     */
    private static final int TIMEOUT_AFTER_CLAMP15_OFF = 600000;

    /**
     * Instance field initializers run before this body, so mImplementation and the listener fields
     * already exist when the binder is built here.
     */
    public VoiceManagerService() {
        mVoiceSessions = new HashMap();
        mMediaPlayer = new MediaPlayer();
        // Bind cross-process implementation
        mBinder = new VoiceManagerProxy(mImplementation).asBinder();
    }

    /**
     * Identifier counters restart at 1 on every creation, so the first session, service, call and
     * prompt after onCreate each get id 0x10001.
     */
    @Override
    public void onCreate() {
        // Initialize identifier counters
        sSessionIdCounter = 1;
        sServiceIdCounter = 1;
        sCallIdCounter = 1;
        sPromptIdCounter = 1;
        // Restore the configuration from the local store
        SharedPreferences preferences = getSharedPreferences("VoiceService", 0);
        // The timers are stored in seconds and multiplied by 1000 where they are used; the default
        // call failed timer of 30 becomes 30000 ms in PhoneCall.
        mCallFailedTimer = preferences.getInt("callFailedTimer", CALL_FAILED_TIMER_DEFAULT);
        mWaitToneTimer = preferences.getInt("waitToneTimer", WAIT_TONE_TIMER_DEFAULT);
        // With the default of 0 attempts, Call never loads a redial counter or fallback number, so
        // failed calls are never redialed.
        mRedialAttempts = preferences.getInt("redialAttempts", REDIAL_ATTEMPTS_DEFAULT);
        mRedialTimer = preferences.getInt("redialTimer", REDIAL_TIMER_DEFAULT);

        // Platform, brand and country codes come from the system configuration preferences
        // (platform defaults to 0xff, the others to 0); CodingConstants turns each into a name,
        // and a null name skips the specific lookup below.
        preferences = getSharedPreferences("SystemConfiguration", 0);
        int val = preferences.getInt("platform", 0xff);
        String platformString = CodingConstants.getPlatformName(val);
        val = preferences.getInt("brand", 0);
        String brandString = CodingConstants.getBrandName(val);
        val = preferences.getInt("country", 0);
        String countryString = CodingConstants.getCountryName(val);

        // Starts as the generic file name and is replaced only by a non-empty configFile from a
        // matching JSON entry.
        String vsFileName = VOICE_SERVICES_GENERIC_FILE_NAME;
        //Try to read specific file, if available.
        try {
            // Any exception from here to the end of the try block, including the IOExceptions
            // thrown for a malformed JSON file and a ClassCastException from a non-string
            // configFile, lands in the catch block and ends the process.
            ConfigFile configFile = new ConfigFile(CONFIGURATION_FILE_NAME, Environment.getConfigDirectory().getPath());
            //Proceed only when the ConfigFile has content and all diagnostic values are known.
            if (!configFile.isEmpty() && platformString != null && brandString != null && countryString != null) {
                // A missing platforms array counts as a malformed file and aborts startup instead
                // of falling back to the generic file.
                Object[] platformNames = configFile.getArray(PLATFORMS_TAG);
                if (platformNames == null) {
                    String errorMessage = "Wrongly formatted voice services configuration file " + CONFIGURATION_FILE_NAME;
                    Log.e(LOG_TAG, errorMessage);
                    throw new IOException(errorMessage);
                }
                //Go through "platform" entries
                for (Object platform : platformNames) {
                    if (platform instanceof Map) {
                        Map platformMap = (Map) platform;
                        // An entry matches when its name equals the current name or ALL; array
                        // elements that are not maps are skipped.
                        if (ALL_TAG.equals(platformMap.get(PLATFORM_TAG))
                                || platformString.equals(platformMap.get(PLATFORM_TAG))) {
                            // getArrayFromMap throws when brandnames is absent or not an array, so
                            // every matching platform entry must carry one.
                            Object[] brandNames = getArrayFromMap( platformMap, BRANDNAMES_TAG);
                            for (Object brand : brandNames) {
                                if (brand instanceof Map) {
                                    Map brandMap = (Map) brand;
                                    if (ALL_TAG.equals(brandMap.get(BRAND_TAG))
                                                          || brandString.equals(brandMap.get(BRAND_TAG))) {
                                        Object[] configurations = getArrayFromMap(brandMap, CONFIGURATIONS_TAG);
                                        for (Object configuration : configurations) {
                                            if (configuration instanceof Map) {
                                                Map configurationMap = (Map) configuration;
                                                if (ALL_TAG.equals(configurationMap.get(COUNTRY_TAG))
                                                    || countryString.equals(configurationMap.get(COUNTRY_TAG))) {
                                                    // A configFile value that is not a String throws
                                                    // ClassCastException here, which is fatal through
                                                    // the outer catch.
                                                    String object = (String) configurationMap.get(CONFIG_FILE_TAG);
                                                    //Proceed only when specific file for current platform, brand and country available.
                                                    if (object != null && !object.isEmpty()) {
                                                        // The loops never break, so when several entries
                                                        // match, the last match in file order wins: an
                                                        // ALL/ALL/ALL entry followed by a specific one
                                                        // selects the specific file, while the reverse order
                                                        // selects the ALL file. Matches with an empty or
                                                        // absent configFile leave the earlier choice in
                                                        // place.
                                                        vsFileName = object;
                                                        Log.d(LOG_TAG, "Using brand/market specfic voice services configuration " + vsFileName);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // An empty JSON file or an unknown platform, brand or country keeps the generic
                // file name.
                Log.w(LOG_TAG, "Platform/Brand/Market specific Voice Services configuration not possible, missing or unknown diagnostic value or " + CONFIGURATION_FILE_NAME);
            }

            // Open service configuration file
            File file = new File(Environment.getConfigDirectory(), vsFileName);
            // The chosen file must exist; a missing specific file is not replaced by the generic
            // one but ends startup.
            if (file.exists() == false) {
                // Something went wrong
                String errorMessage = "Voice service configuration not found: " + vsFileName;
                Log.e(LOG_TAG, errorMessage);
                throw new RuntimeException(errorMessage);
            }

            ConfigurationReader configurationReader = new ConfigurationReader();
            // ConfigurationReader signals an unreadable file by returning null, which is handled
            // as fatal too.
            Configuration configuration = configurationReader.read(file);
            if (configuration == null) {
                // Something went wrong
                String errorMessage = "Invalid voice service configuration: " + vsFileName;
                Log.e(LOG_TAG, errorMessage);
                throw new RuntimeException(errorMessage);
            }
            // Assigned only after the read succeeded.
            mConfiguration = configuration;
        } catch (Exception e) {
            // The stack trace is rendered into a string so the single log line carries it before
            // the runtime exits with status -1.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Log.e(LOG_TAG, e.getMessage()+": "+sw.toString());
            //Die
            mitetec.os.Runtime.getRuntime().exit(-1, "Cannot start voice services: " + e.getMessage());
        }

        // Subscriptions and the binder registration come after the configuration load, so no
        // client can create a call or prompt while mConfiguration is still null.
        mMessenger = new Messenger(this);
        // The current clamp 15 value is read once here; it is taken only when its state is 0,
        // otherwise mIsClamp15On stays false until the vehicle listener sees a valid update.
        StatefulBool clamp15 = (StatefulBool) mMessenger.get(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.CLAMP_15);
        if (clamp15 != null && 0 == clamp15.getState()) {
            mIsClamp15On = clamp15.getValue();
        }

        // Incoming state and control messages are taken from BASEBAND_SYSTEM_CHANNEL, while every
        // outgoing message of this class goes to BASEBAND_AUX_SYSTEM_CHANNEL.
        mMessenger.subscribe(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.CLAMP_15, mVehicleChannelListener);        
        mMessenger.subscribe(ChannelIntern.BASEBAND_SYSTEM_CHANNEL, SystemPubSubId.Voice.Session.STATE, mVoiceSessionStateMessageListener);
        mMessenger.subscribe(ChannelIntern.BASEBAND_SYSTEM_CHANNEL, SystemPubSubId.Voice.Service.CALLBACK, mVoiceServiceCallbackMessageListener);
        mMessenger.subscribe(ChannelIntern.BASEBAND_SYSTEM_CHANNEL, SystemPubSubId.Voice.Call.TERMINATION, mVoiceCallTerminationMessageListener);
        mMessenger.subscribe(ChannelIntern.BASEBAND_SYSTEM_CHANNEL, SystemPubSubId.Voice.Call.AUDIO_STATE, mVoiceCallAudioStateMessageListener);
        mMessenger.subscribe(ChannelIntern.BASEBAND_SYSTEM_CHANNEL, SystemPubSubId.Voice.Prompt.TERMINATION, mVoicePromptTerminationMessageListener);
        mMessenger.subscribe(ChannelIntern.BASEBAND_SYSTEM_CHANNEL, SystemPubSubId.Voice.Prompt.AUDIO_STATE, mVoiceAudioStateMessageListener);
        // The telephony listener only logs; it does not touch sessions, calls or prompts.
        mTelephonyManager = new TelephonyManager(this);
        // Service state, signal strengths, call state and data connection state
        mTelephonyManager.listen(mPhoneStateListener, 353);

        // Publish service to service manager
        ServiceManager.addService("voiceService", mBinder);
    }

    /**
     * Prompt file paths depend on mVoicePromptsDirectory, so prompts resolve against the directory
     * of the most recent start intent; each start command overwrites it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read the voice prompts directory from the launcher intent
        mVoicePromptsDirectory = intent.getStringExtra("voicePromptsDirectory");
        return 0;
    }

    /**
     * Withdraws the binder first so no new sessions arrive, then stops and releases the shared
     * player and removes every subscription from onCreate using the same listener instances.
     */
    @Override
    public void onDestroy() {
        // Remove service registration from service manager
        ServiceManager.removeService("voiceService");
        // A playing prompt is stopped before the player is released.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
        mMediaPlayer.release();
        mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.CLAMP_15, mVehicleChannelListener);        
        mMessenger.unsubscribe(ChannelIntern.BASEBAND_SYSTEM_CHANNEL, SystemPubSubId.Voice.Session.STATE, mVoiceSessionStateMessageListener);
        mMessenger.unsubscribe(ChannelIntern.BASEBAND_SYSTEM_CHANNEL, SystemPubSubId.Voice.Service.CALLBACK, mVoiceServiceCallbackMessageListener);
        mMessenger.unsubscribe(ChannelIntern.BASEBAND_SYSTEM_CHANNEL, SystemPubSubId.Voice.Call.TERMINATION, mVoiceCallTerminationMessageListener);
        mMessenger.unsubscribe(ChannelIntern.BASEBAND_SYSTEM_CHANNEL, SystemPubSubId.Voice.Call.AUDIO_STATE, mVoiceCallAudioStateMessageListener);
        mMessenger.unsubscribe(ChannelIntern.BASEBAND_SYSTEM_CHANNEL, SystemPubSubId.Voice.Prompt.TERMINATION, mVoicePromptTerminationMessageListener);
        mMessenger.unsubscribe(ChannelIntern.BASEBAND_SYSTEM_CHANNEL, SystemPubSubId.Voice.Prompt.AUDIO_STATE, mVoiceAudioStateMessageListener);
        // An event mask of 0 ends the telephony callbacks requested in onCreate.
        mTelephonyManager.listen(mPhoneStateListener, 0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Entry point reached through the binder. The session is registered in mVoiceSessions before
     * its proxy is returned, so session messages can find it. If clamp 15 is already off and no
     * timer is pending, the new session starts the ten minute off timer, the same timer the
     * vehicle listener starts when clamp 15 turns off while sessions exist.
     */
    private final IVoiceManager mImplementation = new IVoiceManager() {
        @Override
        public IVoiceSession newVoiceSession(int type, boolean autoStart) {
            Session vs = new Session(type, autoStart);
            mVoiceSessions.put(vs.getId(), vs);
            if (!mIsClamp15On && mClamp15OffRunnable == null) {
                mClamp15OffRunnable = new Clamp15OffRunnable();
                mHandler.postDelayed(mClamp15OffRunnable, TIMEOUT_AFTER_CLAMP15_OFF);
                Log.d(LOG_TAG, "session request although clamp15 off, start timer");
            }
            return new VoiceSessionProxy(vs);
        }
    };

    /**
     * Holds at most one current service, call and prompt under one session id. open and close
     * publish OPENING and CLOSING and do nothing when repeated, thanks to mIsOpen; the baseband
     * answers with session state messages handled in mVoiceSessionStateMessageListener.
     */
    private class Session implements IVoiceSession {
        private static final int SESSION_TIMEOUT = 5400000; // 90 min. session timeout

        private final int mId;
        private final int mType;
        private final boolean mAutoStart;
        private IVoiceSessionListener mListener;
        private Service mService;
        private Call mCall;
        private Prompt mPrompt;
        private boolean mIsOpen;

        public Session(int type, boolean autoStart) {
            mIsOpen = false;
            // Post-increment, so the first session after onCreate uses counter 1 and gets id
            // 0x10001.
            mId = createIdFromCounter(sSessionIdCounter++);
            mType = type;
            mAutoStart = autoStart;
        }

        @Override
        public boolean setListener(IVoiceSessionListener listener) {
            mListener = listener;
            return true;
        }

        /**
         * Uses the 90 minute default limit.
         */
        public void open() {
            open(SESSION_TIMEOUT);
        }

        @Override
        public void open(int maxSessionDuration) {
            // A second open before close publishes nothing.
            if (!mIsOpen) {
                mIsOpen = true;
                Log.d(LOG_TAG, "Opening voice session: " + Integer.toHexString(mId));

                VoiceSessionControl vsc = new VoiceSessionControl();
                vsc.setId(mId);
                vsc.setType((short) mType);
                vsc.setAutoStart(mAutoStart);
                vsc.setTimeout(maxSessionDuration);
                mMessenger.publish(ChannelIntern.BASEBAND_AUX_SYSTEM_CHANNEL, SystemPubSubId.Voice.Session.OPENING, vsc);
            }
        }

        @Override
        public void close() {
            // Children are torn down before CLOSING is published, so the call termination and the
            // service release go out ahead of the session closing message.
            if (mIsOpen) {
                mIsOpen = false;
                Log.d(LOG_TAG, "Closing voice session: " + Integer.toHexString(mId));

                // Terminate call and release resources
                if (mCall != null) {
                    // Terminates with reason 0; clearing the listener afterwards stops later phone
                    // events of this call from reaching the client.
                    mCall.terminate();
                    mCall.setListener(null);
                    mCall = null;
                }

                // Terminate prompt and release resources
                if (mPrompt != null) {
                    // When nothing is playing, Prompt.terminate reports the state and publishes
                    // TERMINATION itself.
                    mPrompt.terminate();
                    mPrompt = null;
                }

                // Terminate service and release resources
                if (mService != null) {
                    mService.release();
                    mService = null;
                }
                VoiceSessionControl vsc = new VoiceSessionControl();
                vsc.setId(mId);
                vsc.setType((short) mType);
                vsc.setAutoStart(mAutoStart);
                // Closing sends timeout 0 and otherwise repeats the fields of the opening message.
                vsc.setTimeout(0L);
                mMessenger.publish(ChannelIntern.BASEBAND_AUX_SYSTEM_CHANNEL, SystemPubSubId.Voice.Session.CLOSING, vsc);
            }
        }

        @Override
        public int getId() {
            return mId;
        }

        @Override
        public int getType() {
            return mType;
        }

        @Override
        public boolean isAutoStart() {
            return mAutoStart;
        }

        /**
         * Each new* method replaces the current child, so getService, getCall, getPrompt and the
         * message listeners reach only the most recently created one.
         */
        @Override
        public IVoiceService newVoiceService() throws IllegalStateException {
            mService = new Service(this);
            return new VoiceServiceProxy(mService);
        }

        @Override
        public IVoiceCall newVoiceCall() throws IllegalStateException {
            mCall = new Call(this);
            return new VoiceCallProxy(mCall);
        }

        @Override
        public IVoicePrompt newVoicePrompt(String voicePromptId) throws IllegalStateException {
            // The requested name may be swapped for the interrupt prompt inside the Prompt
            // constructor.
            mPrompt = new Prompt(this, voicePromptId);
            return new VoicePromptProxy(mPrompt);
        }

        /**
         * Accessors used by the message listeners and by Prompt to reach the current children;
         * each may return null.
         */
        Service getService() {
            return mService;
        }

        Call getCall() {
            return mCall;
        }

        Prompt getPrompt() {
            return mPrompt;
        }
    };

    /**
     * Publishes acquisition, release, state and action result messages for one session and
     * receives actions through mVoiceServiceCallbackMessageListener, which calls this object's
     * listener.
     */
    private class Service implements IVoiceService {
        private final int mId;
        private final IVoiceSession mSession;
        private IVoiceServiceListener mListener;
        private int mState;
        private int mServiceType;

        public Service(IVoiceSession session) {
            mState = 0;
            mServiceType = 0;
            mId = createIdFromCounter(sServiceIdCounter++);
            mSession = session;
        }

        @Override
        public boolean setListener(IVoiceServiceListener listener) {
            mListener = listener;
            return true;
        }

        @Override
        public void acquire(int serviceTypes) throws IllegalStateException {
            Log.d(LOG_TAG, "acquire called");
            VoiceServiceControl vsc = new VoiceServiceControl();
            vsc.setId(mId);
            vsc.setSessionId(mSession.getId());
            // serviceTypes is narrowed to short in the message but kept in full in mServiceType,
            // which setState later tests for bit 8.
            vsc.setArg1((short) serviceTypes);
            Log.d(LOG_TAG, "acquire called - Set type: " + serviceTypes);
			mServiceType = serviceTypes;
            mMessenger.publish(ChannelIntern.BASEBAND_AUX_SYSTEM_CHANNEL, SystemPubSubId.Voice.Service.ACQUISITION, vsc);
        }

        @Override
        public void release() throws IllegalStateException {
            // Publishes RELEASE only; mState and mServiceType keep their values.
            VoiceServiceControl vsc = new VoiceServiceControl();
            vsc.setId(mId);
            vsc.setSessionId(mSession.getId());
            mMessenger.publish(ChannelIntern.BASEBAND_AUX_SYSTEM_CHANNEL, SystemPubSubId.Voice.Service.RELEASE, vsc);
        }

        @Override
        public void setState(int state, int transmissionState) throws IllegalStateException {
            // Stored before publishing, so getState returns the last requested state, not a
            // confirmed one.
            mState = state;
            Log.d(LOG_TAG, "setState called");
            VoiceServiceState vst = new VoiceServiceState();
            vst.setId(mId);
            vst.setSessionId(mSession.getId());
			
			// Type stays 0 when the state is 0 and for session types other than 1 and 2. Otherwise
			// session type 1 gives 3, and session type 2 gives 2 when the acquired types include
			// bit 8 and 1 when they do not: after acquire(0x0C) setState(1, t) publishes type 2,
			// after acquire(0x04) it publishes type 1.
			short serviceStateType = 0;
			if (state != 0) //if service state is not undefined
			{
			    // Derive the service state type from the session type and the acquired service types
				if (1 == mSession.getType()) {
                    serviceStateType = 3;
                } else if (2 == mSession.getType()) {
                    if ((mServiceType & 8) != 0) {
                        serviceStateType = 2;
                    } else {
                        serviceStateType = 1;
                    }
				}
            } 
            vst.setType(serviceStateType);
            // State and transmission state are narrowed to short.
            vst.setState((short) state);			
            vst.setTransmissionState((short) transmissionState);
            mMessenger.publish(ChannelIntern.BASEBAND_AUX_SYSTEM_CHANNEL, SystemPubSubId.Voice.Service.STATE, vst);
        }

        @Override
        public int getState() throws IllegalStateException {
            return mState;
        }

        @Override
        public void setActionResult(int result) {
            Log.d(LOG_TAG, "setActionResult called");
            VoiceServiceControl vsc = new VoiceServiceControl();
            vsc.setId(mId);
            vsc.setSessionId(mSession.getId());
            // The result is narrowed to short and sent in arg1.
            vsc.setArg1((short) result);
            mMessenger.publish(ChannelIntern.BASEBAND_AUX_SYSTEM_CHANNEL, SystemPubSubId.Voice.Service.RESULT, vsc);
        }

        @Override
        public void revoke() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    };

    /**
     * Tracks one phone call of a session. dial only announces the call; the phone call is placed
     * in onReady once the call audio state reaches 1. The PhoneCall callback then maps phone
     * states to call states, publishes them, redials after timeouts and finally reports the end
     * once through onCallTerminated.
     */
    private class Call implements IVoiceCall {
        
        /** 1 hour in milliseconds. */
        private static final int DURATION_1H = 3600000;
        
        private final int mId;
        private final IVoiceSession mSession;
        private IVoiceCallListener mListener;
        /**
         * Created in onReady; while it is null, terminate finishes the call at once instead of
         * hanging up.
         */
        private PhoneCall mPhoneCall;
        /**
         * Non-null only between a failed attempt and the start of the delayed redial.
         */
        private RedialRunnable mRedialRunnable;
        /**
         * mDestinationAddress is the number passed to dial, mFallbackAddress the optional stored
         * number, and mCurrentAddress the number dialed last; redialing alternates between the
         * first two.
         */
        private String mDestinationAddress;
        private String mFallbackAddress;
        private String mCurrentAddress;
        /**
         * Passed unchanged to PhoneCall; dial without a duration uses one hour.
         */
        private int mMaxCallDuration = 0;
        private int mState;
        private short mPriority;
        private int mInquiryTimeout;
        private int mHoldTimeout;
        private boolean mHasTerminated = false;
        /**
         * Stays -1 until an end state has been mapped by toDisconnectReason.
         */
        private int mDisconnectReason = -1;
        /**
         * Reason reported to the listener; set by terminate and replaced by 1 when an end has a
         * disconnect reason other than 0.
         */
        private int mTerminationReason = 0;
        /**
         * Set when terminate starts; with mHasTerminated it makes terminate run once and blocks
         * redialing.
         */
        private boolean mIsTerminating;
        /**
         * Remaining redial attempts, loaded from mRedialAttempts only when that is positive.
         */
        private int mRedialCounter = 0;
        /**
         * Set when an established call has ended; used to replace the abort
         * prompts by the call interrupt prompt.
         * */
        private boolean mActiveCallTerminated = false;

        public Call(IVoiceSession session) {
            mPriority = 0;
            mId = createIdFromCounter(sCallIdCounter++);
            mSession = session;
            mState = 0;
            // Fallback numbers are read only when redialing is enabled and only for session types
            // 1 and 2; other types keep a null fallback and redial only the destination.
            if (mRedialAttempts > 0) {
                mRedialCounter = mRedialAttempts;
                if (mSession.getType() == 1) {
                    mFallbackAddress = VoiceManagerService.this.getSharedPreferences(ICL_CONFIG_PREFS_NAME, 0).getString(ICL_PHONE_NUMBER, null);
                } else if (mSession.getType() == 2) {
                    mFallbackAddress = VoiceManagerService.this.getSharedPreferences(ROA_CONFIG_PREFS_NAME, 0).getString(ROA_PHONE_NUMBER, null);
                }
            }

            // Assign configuration attributes according to call type
            Configuration.Call call = mConfiguration.getCall(toCallType(mSession.getType()));
            // Without a configuration entry for the call type, priority, inquiry timeout and hold
            // timeout all stay 0.
            if (call != null) {
                mPriority = call.getPriority();
                mInquiryTimeout = call.getTimeoutRequest();
                mHoldTimeout = call.getTimeoutKeep();
            }
        }

        @Override
        public boolean setListener(IVoiceCallListener listener) {
            mListener = listener;
            return true;
        }

        @Override
        public int getId() {
            return mId;
        }

        @Override
        public int getPriority() {
            return mPriority;
        }

        public void dial(String destinationAddress) throws IllegalStateException {
            dial(destinationAddress, DURATION_1H);
        }

        @Override
        public void dial(String destinationAddress, int maxCallDuration) throws IllegalStateException {
            mDestinationAddress = destinationAddress;
            mMaxCallDuration = maxCallDuration;
            VoiceCallControl vcc = new VoiceCallControl();
            vcc.setId(mId);
            vcc.setSessionId(mSession.getId());
            vcc.setPriority(mPriority);
            vcc.setArg1(mInquiryTimeout);
            vcc.setArg2(mHoldTimeout);
            mMessenger.publish(ChannelIntern.BASEBAND_AUX_SYSTEM_CHANNEL, SystemPubSubId.Voice.Call.DIALING, vcc);
        }

        @Override
        public void terminate(int reason) throws IllegalStateException {
            // Runs once per call: a second terminate, or one after the call has ended, does
            // nothing.
            if (!mIsTerminating && !mHasTerminated) {
                mIsTerminating = true;
                mTerminationReason = reason;
                // With a live phone call and no pending redial, the call is hung up and
                // termination completes in the phone call's state callback, which sees
                // mIsTerminating and calls onCallTerminated. Before the first dial or while a
                // redial waits, onCallTerminated runs at once and cancels the redial.
                if (mPhoneCall != null && mRedialRunnable == null) {
                    Log.d(LOG_TAG, "call terminate called, hangup phone call");
                    mPhoneCall.hangUp();
                } else {
                    Log.d(LOG_TAG, "call terminate called, stop redial timer and notify listeners");
                    onCallTerminated(reason);
                }
                // TERMINATION is published in both branches, with the reason narrowed to short.
                VoiceCallControl vcc = new VoiceCallControl();
                vcc.setId(mId);
                vcc.setSessionId(mSession.getId());
                vcc.setArg1((short) reason);
                mMessenger.publish(ChannelIntern.BASEBAND_AUX_SYSTEM_CHANNEL, SystemPubSubId.Voice.Call.TERMINATION, vcc);
            }
        }

        /**
         * Reason 0; used by Session.close and by the call termination message listener.
         */
        public void terminate() throws IllegalStateException {
            terminate(0);
        }

        IVoiceCallListener getListener() {
            return mListener;
        }

        /**
         * Called from the call audio state listener when state 1 arrives; once terminate has
         * started it returns, so a termination that comes before the audio path is ready never
         * dials.
         */
        void onReady() {
            if (mIsTerminating) {
                Log.w(LOG_TAG, "Voice call has already been terminated");
                return;
            }
            // Timers go to PhoneCall in milliseconds: with the defaults both the call failed and
            // the wait tone timer are 30000, and mMaxCallDuration is passed as stored.
            mPhoneCall = new PhoneCall(VoiceManagerService.this, mMaxCallDuration, mCallFailedTimer * 1000, mWaitToneTimer * 1000) {
                public void onCallStateChanged(int callState) {
                    Log.d(LOG_TAG, "Received call state: " + Call.this.toStateString(callState));
                    // Phone states collapse to call states: 1 and 10 give 3, 2 gives 2, 6 and 13
                    // give 1, 12 gives 5, and every other state gives 0. States 3, 4, 5, 7 and 30
                    // always count as an end; state 0 counts only when the call was not already at
                    // 0, so a repeated idle is ignored.
                    int prevState = mState;
                    boolean hasTerminated = false;
                    switch (callState) {
                        case 0:
                            mState = 0;
                            hasTerminated = (prevState != 0);
                            // Only an idle after state 2 marks an established call as ended, which
                            // makes Prompt swap the abort prompts for the interrupt prompt.
                            mActiveCallTerminated = (prevState == 2);
                            break;
                        case 1:
                        case 10:
                            mState = 3;
                            break;
                        case 2:
                            mState = 2;
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 7:
                            mState = 0;
                            hasTerminated = true;
                            break;
                        case 6:
                        case 13:
                            mState = 1;
                            break;
                        case 12:
                            mState = 5;
                            break;
                        case 30:
                            mState = 0;
                            hasTerminated = true;
                            break;
                        default:
                            // Unknown phone states reset the call state to 0 without counting as
                            // an end.
                            mState = 0;
                            break;
                    }

                    // An end is reported twice: first as state 4 with the disconnect reason, then
                    // as the new state 0, with -1 as reason for the listener and 0 in the
                    // published message.
                    if (hasTerminated) {
                        // Extract termination reason
                        TelephonyManager.TerminationReason phoneCallTerminationReason = mPhoneCall.getTerminationReason();
                        mDisconnectReason = toDisconnectReason(callState, phoneCallTerminationReason);

                        // Notify listeners about call state changes
                        if (mListener != null) {
                            mListener.onCallStateChanged(Call.this, 4, mDisconnectReason);
                        }
                        publishState(4, mDisconnectReason);
                        if (mListener != null) {
                            mListener.onCallStateChanged(Call.this, mState, -1);
                        }
                        publishState(mState, 0);

                        // Redial if call has failed (or wait tone timeout)
                        if (mIsTerminating || mHasTerminated || (!TelephonyManager.TerminationReason.CALL_FAILED_TIMEOUT.equals(phoneCallTerminationReason) &&
                                !TelephonyManager.TerminationReason.WAIT_TONE_TIMEOUT.equals(phoneCallTerminationReason)) || mRedialCounter <= 0) {
                            // Disconnect reason 0 keeps the reason given to terminate (0 if none);
                            // any other reports 1, so a busy line (disconnect reason 4) ends with
                            // termination reason 1.
                            mTerminationReason = (mDisconnectReason == 0 ? mTerminationReason : 1);
                            onCallTerminated(mTerminationReason);
                        } else {
                            // With a fallback different from the last number the address
                            // alternates. Two attempts with a fallback: the first failure redials
                            // the fallback (counter 1), the second redials the destination
                            // (counter 0), the third failure ends the call. Without a fallback
                            // every redial uses the destination.
                            mRedialCounter--;
                            if (mFallbackAddress != null && !mFallbackAddress.equals(mCurrentAddress)) {
                                mCurrentAddress = mFallbackAddress;
                            } else {
                                mCurrentAddress = mDestinationAddress;
                            }
                            // this is the PhoneCall itself, so the redial reuses the same object
                            // and callback; the delay is mRedialTimer seconds, 2000 ms by default.
                            mRedialRunnable = new RedialRunnable(this, mCurrentAddress);
                            mHandler.postDelayed(mRedialRunnable, mRedialTimer * 1000);
                        }
                    } else if (mState != prevState) {
                        // Notify listeners about call state changes
                        if (mListener != null) {
                            mListener.onCallStateChanged(Call.this, mState, -1);
                        }
                        publishState(mState, 0);
                    }
                }
            };
        
            // mCurrentAddress starts at the destination so that the first redial prefers the
            // fallback.
            mCurrentAddress = mDestinationAddress;
            mPhoneCall.dial(mDestinationAddress);
        }
        
        /**
         * Cancels the shared clamp 15 off timer as well as this call's redial; afterwards the off
         * timer runs again only when clamp 15 turns off anew or a session is created while it is
         * off.
         */
        void onCallTerminated(int reason) {
            if (mClamp15OffRunnable != null) {
                mHandler.removeCallbacks(mClamp15OffRunnable);
                mClamp15OffRunnable = null;
            }
            if (mRedialRunnable != null) {
                mHandler.removeCallbacks(mRedialRunnable);
                mRedialRunnable = null;
            }
            // The listener hears of the end at most once; mHasTerminated is set even without a
            // listener, which keeps terminate and redialing blocked.
            if (!mHasTerminated && mListener != null) {
                mListener.onCallTerminated(this, reason);
            }
            mHasTerminated = true;
        }
        
        /**
         * Publishes the call state with subState as disconnect reason; the call type is 6 for
         * session type 1, 7 for session type 2 and 0 otherwise.
         */
        void publishState(int state, int subState) {
            Log.d(LOG_TAG, "publish voice call state: " + state + " : " + subState);
            VoiceCallState vcs = new VoiceCallState();
            vcs.setId(mId);
            vcs.setSessionId(mSession.getId());
            vcs.setState((short) state);
            vcs.setDisconnectReason((short) subState);
            short callType = 0;
             if (1 == mSession.getType()) {
                 callType = 6;
              } else if (2 == mSession.getType()) {
                 callType = 7;
              }  
            
            vcs.setType(callType);
            mMessenger.publish(ChannelIntern.BASEBAND_AUX_SYSTEM_CHANNEL, SystemPubSubId.Voice.Call.STATE, vcs);
        }

        /**
         * Delayed redial bound to one PhoneCall and one address, posted on mHandler.
         */
        private class RedialRunnable implements Runnable {

            PhoneCall mPhoneCall;
            String mAddress;
            
            RedialRunnable(PhoneCall call, String address) {
                mPhoneCall = call;
                mAddress = address;
            }
            
            @Override
            public void run() {
                // Clearing mRedialRunnable first means a terminate after the redial has begun
                // hangs up the phone call instead of only cancelling a timer.
                mRedialRunnable = null;
                mPhoneCall.dial(mAddress);
            }
        }

        /**
         * Maps the session type to a configuration call name; types 4 and 5 share the eCall entry,
         * and types 0, 3 and unknown types give null.
         */
        private String toCallType(int type) {
            switch (type) {
                case 0:
                    return null;
                case 1:
                    return "infoCall";
                case 2:
                    return "roadsideAssistanceCall";
                case 4:
                    return "eCall";
                case 5:
                    return "eCall";
                case 6:
                    return "testCall";
                case 7:
                    return "incomingCall";
                default:
                    return null;
            }
        }

        /**
         * Used only for logging the phone states received in onCallStateChanged.
         */
        private String toStateString(int callState) {
            switch (callState) {
                case 0:
                    return "IDLE";
                case 1:
                    return "RINGING";
                case 2:
                    return "OFFHOOK";
                case 3:
                    return "BUSY";
                case 4:
                    return "REFUSED";
                case 5:
                    return "NO ANSWER";
                case 6:
                    return "INCOMING CALL";
                case 10:
                    return "ORIGINATING";
                case 12:
                    return "ON HOLD";
                case 13:
                    return "WAITING";
                case 30:
                    return "GENERAL ERROR";
                case 7:
                    return "NETWORK ERROR";
                default:
                    return "UNKNOWN";
            }
        }
        
        /**
         * For end states 0 and 30 the PhoneCall termination reason decides: local or remote ends
         * give 0, both timeouts give 9, and unlisted reasons give 14. States 3, 4, 5 and 7 map
         * directly to 4, 10, 9 and 7. Other states give -1, though only end states reach this
         * method.
         */
        private int toDisconnectReason(int callState, TelephonyManager.TerminationReason reason) {
            switch (callState) {
                case 0:
                case 30:
                    switch (reason) {
                        case LOCAL_ENDED:
                        case REMOTE_ENDED:
                            return 0;
                        case CALL_FAILED_TIMEOUT:
                        case WAIT_TONE_TIMEOUT:
                            return 9;
                        case LINEBUSY_NUMBERBUSY:
                            return 4;
                        case NOT_AVAILABLE:
                            return 14;    
                        case NETWORK_FAILURE:
                            return 7;
                        case NOT_REACHABLE:
                            return 6;
                        case NUMBER_INVALID_INCOMPLETE:
                            return 12;
                        case SYSTEM_BUSY:
                            return 3;
                        default:
                            return 14;    
                    }
                case 3:
                    return 4;
                case 4:
                    return 10;
                case 5:
                    return 9;
                case 7:
                    return 7;
                default:
                    return -1;
            }
        }
    };
    
    /**
     * Plays one prompt file for a session. play only announces the prompt; onReady starts the
     * shared player when the prompt audio state reaches 1. The end is reported by the player's
     * completion or error callback, or by terminate when nothing is playing.
     */
    private class Prompt implements IVoicePrompt {
        
        /**
         * Contains prompt id for roadside assistance call aborted.
         */
        private final String ROA_ABORTED = "8";

        /**
         * Contains prompt id for ICL call aborted.
         */
        private final String ICL_ABORTED = "10";

        /**
         * Contains prompt id for call interrupt.
         */
        private final String CALL_INTERRUPT = "15";
        
        private final int mId;
        /**
         * Name used for the configuration and file lookup; differs from the requested name after
         * substitution.
         */
        private String mName;
        private final IVoiceSession mSession;
        private IVoicePromptListener mListener;
        private int mState;
        private short mPriority;
        private int mInquiryTimeout;
        private int mHoldTimeout;
        private boolean mHasTerminated = false;
        /**
         * Records that termination was requested, together with mTerminationReason, so the player
         * callbacks can finish with that reason.
         */
        private boolean mIsTerminationTriggered;
        private int mTerminationReason;

        public Prompt(IVoiceSession session, String name) {
            mPriority = 0;
            mTerminationReason = 0;
            mId = createIdFromCounter(sPromptIdCounter++);
            mSession = session;
            mState = 0;
            mName = name;
            // Replace abort prompts in case the active call has failed
            if (ROA_ABORTED.equals(name) || ICL_ABORTED.equals(name)) {
                Session vs = (Session) mVoiceSessions.get(mSession.getId());
                if (vs != null) {
                    Call call = vs.getCall();
                    if ((call != null) && (call.mActiveCallTerminated)) {
                        Log.d(LOG_TAG, "Play prompt " + CALL_INTERRUPT + " instead of " + name + ", because active call failed");
                        mName = CALL_INTERRUPT;
                    }
                }
            }

            // Assign configuration attributes according to prompt
            Configuration.Prompt prompt = mConfiguration.getPrompt(mName);
            // Looked up with the final name, so priority and timeouts follow the substituted
            // prompt; without an entry they stay 0 and getPath returns null.
            if (prompt != null) {
                mPriority = prompt.getPriority();
                mInquiryTimeout = prompt.getTimeoutRequest();
                mHoldTimeout = prompt.getTimeoutKeep();
            }
        }

        @Override
        public boolean setListener(IVoicePromptListener listener) {
            mListener = listener;
            return true;
        }

        @Override
        public int getId() {
            return mId;
        }

        @Override
        public int getPriority() {
            return mPriority;
        }

        @Override
        public void play() throws IllegalStateException {
            Log.d(LOG_TAG, "play called");
            VoicePromptControl vpc = new VoicePromptControl();
            vpc.setId(mId);
            vpc.setSessionId(mSession.getId());
            vpc.setPriority(mPriority);
            vpc.setArg1(mInquiryTimeout);
            vpc.setArg2(mHoldTimeout);
            mMessenger.publish(ChannelIntern.BASEBAND_AUX_SYSTEM_CHANNEL, SystemPubSubId.Voice.Prompt.PLAYING, vpc);
        }

        @Override
        public void terminate(int reason) throws IllegalStateException {
            // Runs once: a second request, or one after the listener was told of the end, does
            // nothing.
            if (!mIsTerminationTriggered && !mHasTerminated) {
                Log.d(LOG_TAG, "voice prompt terminate called, reason " + reason);
                mIsTerminationTriggered = true;
                mTerminationReason = reason;
                // The player is shared, so isPlaying may reflect another prompt. When something
                // plays it is only stopped here, and this branch sends no state or termination;
                // otherwise the current state is reported, the listener is told and TERMINATION is
                // published with the given reason.
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                } else {
                    if (mListener != null) {
                        mListener.onPromptStateChanged(this, mState);
                    }
                    publishState(mState);
                    onPromptTerminated(mTerminationReason);
                    publishVoicePromptTermination(mTerminationReason);
                }
            }
        }

        public void terminate() throws IllegalStateException {
            terminate(0);
        }

        IVoicePromptListener getListener() {
            return mListener;
        }

        /**
         * Called from the prompt audio state listener when state 1 arrives; a prompt whose
         * termination was already requested never starts.
         */
        void onReady() {
            if (mIsTerminationTriggered) {
                Log.w(LOG_TAG, "Voice prompt has already been terminated");
                return;
            }
            // A busy shared player counts as failure: state 2 is reported and the listener gets
            // termination reason 1.
            if (!mMediaPlayer.isPlaying()) {
                try {
                    // Determine voice prompt file path according to locale
                    String filePath = getPath(getLocale());
                    // The file for the vehicle language is tried first, then the en-US file.
                    // Without a configuration entry both paths are null, exists returns false for
                    // null, and the IOException message ends in null.
                    if (!exists(filePath)) {
                        // Try default file path
                        filePath = getPath(DEFAULT_LOCALE);
                        if (!exists(filePath)) {
                            // Something went wrong
                            throw new IOException("Cannot open voice prompt: " + filePath);
                        }
                    }
                    if (DEBUG) {
                        Log.d(LOG_TAG, "Playing voice prompt: " + filePath);
                    }
                    // The data source and both callbacks are set for each prompt because the
                    // player is shared; each callback refers to this prompt.
                    mMediaPlayer.setDataSource(filePath);
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // The reset lets the next prompt set a new data source. After a
                            // terminate request the prompt finishes with the stored reason and
                            // publishes TERMINATION; a natural end gives the listener reason 0 and
                            // publishes no termination message.
                            mMediaPlayer.reset();
                            mState = 0;
                            if (mListener != null) {
                                mListener.onPromptStateChanged(Prompt.this, mState);
                            }
                            publishState(mState);
                            if (mIsTerminationTriggered) {
                                onPromptTerminated(mTerminationReason);
                                publishVoicePromptTermination(mTerminationReason);                                
                            } else {
                                onPromptTerminated(0);
                            }
                        }
                    });
                    mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            if (DEBUG) {
                                Log.d(LOG_TAG, "Cannot play voice prompt: what=" + what + ", extra=" + extra);
                            }
                            // An error reports state 2 and reason 1, unless termination was
                            // requested, in which case the stored reason is used and TERMINATION
                            // is published.
                            mMediaPlayer.reset();
                            mState = 2;
                            if (mListener != null) {
                                mListener.onPromptStateChanged(Prompt.this, mState);
                            }
                            publishState(mState);
                            if (mIsTerminationTriggered) {
                                onPromptTerminated(mTerminationReason);
                                publishVoicePromptTermination(mTerminationReason);                                
                            } else {
                                onPromptTerminated(1);
                            }
                            return true;
                        }
                    });
                    // State 1 is reported only after prepare and start both succeeded.
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                    mState = 1;
                    if (mListener != null) {
                        mListener.onPromptStateChanged(this, mState);
                    }
                    publishState(mState);
                } catch (IllegalArgumentException e) {
                    if (DEBUG) {
                        Log.d(LOG_TAG, "Cannot play voice prompt: " + e.getMessage(), e);
                    }
                    // The four exception handlers report the same failure: state 2 and termination
                    // reason 1, with no TERMINATION message.
                    mState = 2;
                    if (mListener != null) {
                        mListener.onPromptStateChanged(this, mState);
                    }
                    publishState(mState);
                    onPromptTerminated(1);
                } catch (SecurityException e) {
                    if (DEBUG) {
                        Log.d(LOG_TAG, "Cannot play voice prompt: " + e.getMessage(), e);
                    }
                    mState = 2;
                    if (mListener != null) {
                        mListener.onPromptStateChanged(this, mState);
                    }
                    publishState(mState);
                    onPromptTerminated(1);
                } catch (IllegalStateException e) {
                    if (DEBUG) {
                        Log.d(LOG_TAG, "Cannot play voice prompt: " + e.getMessage(), e);
                    }
                    mState = 2;
                    if (mListener != null) {
                        mListener.onPromptStateChanged(this, mState);
                    }
                    publishState(mState);
                    onPromptTerminated(1);
                } catch (IOException e) {
                    if (DEBUG) {
                        Log.d(LOG_TAG, "Cannot play voice prompt: " + e.getMessage(), e);
                    }
                    mState = 2;
                    if (mListener != null) {
                        mListener.onPromptStateChanged(this, mState);
                    }
                    publishState(mState);
                    onPromptTerminated(1);
                }
            } else {
                Log.w(LOG_TAG, "Cannot play voice prompt");
                mState = 2;
                if (mListener != null) {
                    mListener.onPromptStateChanged(this, mState);
                }
                publishState(mState);
                onPromptTerminated(1);
            }
        }

        /**
         * Builds root directory, separator and prompt directory as parent, and locale, separator
         * and file name as child: for root R, directory D, locale de-DE and file F the result is
         * R/D/de-DE/F. Returns null when the prompt has no configuration entry.
         */
        String getPath(String locale) {
            Configuration.Prompt prompt = mConfiguration.getPrompt(mName);
            if (prompt != null) {
                // Determine path of prompt file
                File path = new File(new StringBuilder(Environment.getRootDirectory().getAbsolutePath())
                    .append(File.separatorChar)
                    .append(mVoicePromptsDirectory)
                    .toString(), new StringBuilder(locale).append(File.separatorChar)
                    .append(prompt.getFileName())
                    .toString());
                return path.getAbsolutePath();
            }
            return null;
        }

        /**
         * Publishes the prompt state with arg 0.
         */
        void publishState(int state) {
            Log.d(LOG_TAG, "publish voice prompt state: " + state);
            VoicePromptState vps = new VoicePromptState();
            vps.setId(mId);
            vps.setSessionId(mSession.getId());
            vps.setState((short) state);
            vps.setArg((short) 0);
            mMessenger.publish(ChannelIntern.BASEBAND_AUX_SYSTEM_CHANNEL, SystemPubSubId.Voice.Prompt.STATE, vps);
        }
        
        /**
         * Sends the reason narrowed to short in arg1.
         */
        void publishVoicePromptTermination(int reason) {
            VoicePromptControl vpc = new VoicePromptControl();
            vpc.setId(mId);
            vpc.setSessionId(mSession.getId());
            vpc.setArg1((short) reason);
            mMessenger.publish(ChannelIntern.BASEBAND_AUX_SYSTEM_CHANNEL, SystemPubSubId.Voice.Prompt.TERMINATION, vpc);
        }
        
        /**
         * Notifies the listener at most once; mHasTerminated is set only when a listener was
         * present to notify.
         */
        void onPromptTerminated(int reason) {
            if (!mHasTerminated && mListener != null) {
                mListener.onPromptTerminated(this, reason);
                mHasTerminated = true;
            }
        }

        /**
         * A null path counts as missing, which covers a prompt without configuration.
         */
        boolean exists(String path) {
            boolean retval = false;
            if (null != path) {
                File file = new File(path);
                retval = file.exists();
            }
            return retval;
        }
    };

    /**
     * Fires ten minutes after clamp 15 went off while sessions existed, and ends every registered
     * session's current call.
     */
    private class Clamp15OffRunnable implements Runnable {

        @Override
        public void run() {
            // Cleared first so a later clamp 15 off, or a new session, can post a new timer.
            mClamp15OffRunnable = null;
            for (Object value : mVoiceSessions.values()) {
                Session session = (Session) value;
                Call call = session.getCall();
                if (call != null) {
                    // terminate(1) does nothing for calls that are already ending or ended; the
                    // sessions themselves stay registered and open.
                    call.terminate(1);
                    Log.d(LOG_TAG, "Clamp15 off timer expired, terminating call for session " + session.getId());
                }

            }
        }
    };
    
    /**
     * Logs telephony events only; a service state change also logs the device and network details
     * through printInfo.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            if (DEBUG) {
                Log.d(LOG_TAG, "Telephony service state: " + serviceState);
                printInfo();
            }
        }

        @Override
        public void onSignalStrengthChanged(int asu) {
            if (DEBUG) {
                Log.d(LOG_TAG, "Signal strength: " + asu);
            }
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (DEBUG) {
                Log.d(LOG_TAG, "Call state: " + state);
            }
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
        }

        @Override
        public void onDataActivity(int direction) {
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            if (DEBUG) {
                Log.d(LOG_TAG, "Signal strengths: " + signalStrength);
            }
        }

        @Override
        public void onCellInfoChanged(List cellInfos) {
        }
    };

    static {
        // Keys are vehicle language values; values without an entry, such as 21 or 28, fall back
        // to DEFAULT_LOCALE in getLocale.
        LOCALES = new HashMap();
        LOCALES.put(new Integer(0), "de-DE");
        LOCALES.put(new Integer(1), "en-GB");
        LOCALES.put(new Integer(2), "en-US");
        LOCALES.put(new Integer(3), "fr-FR");
        LOCALES.put(new Integer(4), "it-IT");
        LOCALES.put(new Integer(5), "es-ES");
        LOCALES.put(new Integer(6), "pt-PT");
        LOCALES.put(new Integer(7), "pl-PL");
        LOCALES.put(new Integer(8), "cs-CZ");
        LOCALES.put(new Integer(9), "hu-HU");
        LOCALES.put(new Integer(10), "da-DK");
        LOCALES.put(new Integer(11), "sv-SE");
        LOCALES.put(new Integer(12), "fi-FI");
        LOCALES.put(new Integer(13), "nl-NL");
        LOCALES.put(new Integer(14), "zh-TW");
        LOCALES.put(new Integer(15), "ja-JP");
        LOCALES.put(new Integer(16), "ru-RU");
        LOCALES.put(new Integer(17), "el-GR");
        LOCALES.put(new Integer(18), "ko-KR");
        LOCALES.put(new Integer(19), "fr-CA");
        LOCALES.put(new Integer(20), "es-US");
        LOCALES.put(new Integer(22), "tr-TR");
        LOCALES.put(new Integer(23), "zh-CN");
        LOCALES.put(new Integer(24), "zh-HK");
        LOCALES.put(new Integer(25), "ar-SA");
        LOCALES.put(new Integer(26), "pt-BR");
        LOCALES.put(new Integer(27), "ms-MY");
        LOCALES.put(new Integer(29), "no-NO");
        LOCALES.put(new Integer(30), "hr-HR");
        LOCALES.put(new Integer(32), "sk-SK");
        LOCALES.put(new Integer(33), "ro-RO");
        LOCALES.put(new Integer(39), "bg-BG");
        LOCALES.put(new Integer(45), "ca-ES");
        LOCALES.put(new Integer(46), "gl-ES");
        LOCALES.put(new Integer(47), "eu-ES");
    }

    /**
     * Reads the current vehicle language; a missing value, a state other than 0, or a key not in
     * LOCALES keeps en-US, while language 3 gives fr-FR.
     */
    private String getLocale() {
        String locale = DEFAULT_LOCALE;
        StatefulUInt8 language = (StatefulUInt8) mMessenger.get(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.LANGUAGE);
        if (language != null && 0 == language.getState()) {
            Integer key = new Integer(language.getValue());
            if (LOCALES.containsKey(key)) {
                locale = (String) LOCALES.get(key);
            }
        }
        return locale;
    }
    
    /**
     * Logs telephony identity and network details at info level; reached only from the service
     * state callback when DEBUG is set.
     */
    private void printInfo() {
        Log.i(LOG_TAG, new StringBuilder("Device ID (IMEI): ").append(mTelephonyManager.getDeviceId()).toString());
        Log.i(LOG_TAG, new StringBuilder("SIM Serial Number: ").append(mTelephonyManager.getSimSerialNumber()).toString());
        Log.i(LOG_TAG, new StringBuilder("SIM eUICCID: ").append(mTelephonyManager.getSimId()).toString());
        Log.i(LOG_TAG, new StringBuilder("Subscribed ID: ").append(mTelephonyManager.getSubscriberId()).toString());
        Log.i(LOG_TAG, new StringBuilder("Line1 Number (MSISDN): ").append(mTelephonyManager.getLine1Number()).toString());
        Log.i(LOG_TAG, new StringBuilder("Home Land: ").append(mTelephonyManager.getSimCountryIso()).toString());
        Log.i(LOG_TAG, new StringBuilder("Roaming: ").append(mTelephonyManager.isNetworkRoaming()).toString());
        Log.i(LOG_TAG, new StringBuilder("Network Operator: ").append(mTelephonyManager.getNetworkOperator()).toString());
        Log.i(LOG_TAG, new StringBuilder("Network Operator Name: ").append(mTelephonyManager.getNetworkOperatorName()).toString());
        Log.i(LOG_TAG, new StringBuilder("Network Country Iso: ").append(mTelephonyManager.getNetworkCountryIso()).toString());
        Log.i(LOG_TAG, new StringBuilder("Network Type: ").append(toNetworkTypeString(mTelephonyManager.getNetworkType())).toString());
        int dataState = mTelephonyManager.getDataState();
        Log.i(LOG_TAG, new StringBuilder("Data state: ").append(toDataConnectionStateString(dataState)).toString());
        Log.i(LOG_TAG, new StringBuilder("Version: ").append(mTelephonyManager.getDeviceSoftwareVersion()).toString());
    }

    /**
     * Log-only mapping; codes other than 2, 3 and 13 print unknown.
     */
    private String toNetworkTypeString(int type) {
        switch (type) {
            case 2:
                return "2G";
            case 3:
                return "3G";
            case 13:
                return "LTE";
            default:
                return "unknown";
        }
    }

    /**
     * Log-only mapping of the data state; codes outside 0..9 print unknown.
     */
    private String toDataConnectionStateString(int state) {
        switch (state) {
            case 0:
                return "offline";
            case 1:
                return "idle";
            case 2:
                return "scanning";
            case 3:
                return "connecting";
            case 4:
                return "authenticating";
            case 5:
                return "connected";
            case 6:
                return "disconnected";
            case 7:
                return "disconnecting";
            case 8:
                return "connection failed";
            case 9:
                return "unavailable";
            default:
                return "unknown";
        }
    }

    /**
     * Returns the value only when it is an Object[]; an absent key or any other type throws
     * IOException, which aborts onCreate.
     */
    private static Object[] getArrayFromMap(Map map, String key) throws IOException {
        Object object = map.get(key);
        if (object instanceof Object[]) {
            return (Object[]) object;
        }
        String errorMessage = "Wrongly formatted voice services configuration file " + CONFIGURATION_FILE_NAME;
        Log.e(LOG_TAG, errorMessage);
        throw new IOException(errorMessage);
    }

    /**
     * Keeps mIsClamp15On current and starts or stops the off timer on each valid clamp 15 change.
     */
    private final MessageListener mVehicleChannelListener = new MessageListener() {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            if (id.equals(PubSubId.Vehicle.CLAMP_15)) {
                StatefulBool clamp15 = (StatefulBool) message;
                // Messages whose state is not 0 are ignored and leave the flag and the timer
                // unchanged.
                if (clamp15 != null && 0 == clamp15.getState()) {
                    mIsClamp15On = clamp15.getValue();
                    
                    // If clamp15 is on and the timer is running, stop the timer
                    if (mIsClamp15On && mClamp15OffRunnable != null) {
                        // Turning clamp 15 back on within the ten minutes cancels the pending
                        // termination of calls.
                        mHandler.removeCallbacks(mClamp15OffRunnable);
                        mClamp15OffRunnable = null;
                        Log.d(LOG_TAG, "stop Clamp15 off timer");
                    } 
                    // If clamp15 is off and a session exists and the timer is not running, start timer
                    else if (!mIsClamp15On && mClamp15OffRunnable == null && !mVoiceSessions.isEmpty()) {
                        // Starts only when at least one session is registered; sessions created
                        // later while clamp 15 is off start the timer through newVoiceSession.
                        mClamp15OffRunnable = new Clamp15OffRunnable();
                        mHandler.postDelayed(mClamp15OffRunnable, TIMEOUT_AFTER_CLAMP15_OFF);
                        Log.d(LOG_TAG, "start Clamp15 off timer");
                    }
                }
            }
        }
    };
    
    /**
     * Messages for unknown session ids are logged and dropped. Without a session listener the
     * message is ignored entirely, including state 0, so such a session stays in mVoiceSessions.
     */
    private final MessageListener mVoiceSessionStateMessageListener = new MessageListener() {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            if (id.equals(SystemPubSubId.Voice.Session.STATE)) {
                VoiceSessionState voiceSessionState = (VoiceSessionState) message;
                Session vs = (Session) mVoiceSessions.get(voiceSessionState.getId());
                if (vs != null) {
                    if (DEBUG) {
                        Log.d(LOG_TAG, "Voice session state: " + voiceSessionState.getState() + " (session: "
                            + Integer.toHexString(voiceSessionState.getId()) + ", type: " + voiceSessionState.getArg() + ")");
                    }
                    if (vs.mListener != null) {
                        switch (voiceSessionState.getState()) {
                            case 0:
                                // State 0 closes locally first, which ends the children and
                                // publishes CLOSING if the session was still open, then removes
                                // the session and reports onClose with the message arg. State 1
                                // reports onOpen; other states are ignored.
                                vs.close(); //Release locally
                                //Remove the session
                                mVoiceSessions.remove(vs.getId());
                                vs.mListener.onClose(vs, voiceSessionState.getArg());
                                break;
                            case 1:
                                vs.mListener.onOpen(vs);
                                break;
                            default:
                                break;
                        }
                    } else {
                        Log.d(LOG_TAG, "No session listener: " + Integer.toHexString(voiceSessionState.getId()));
                    }
                } else {
                    Log.w(LOG_TAG, "Invalid voice session id: " + Integer.toHexString(voiceSessionState.getId()));
                }
            }
        }
    };

    /**
     * Routes service actions to the session's current service; with no service or no service
     * listener the action is dropped.
     */
    private final MessageListener mVoiceServiceCallbackMessageListener = new MessageListener() {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            if (id.equals(SystemPubSubId.Voice.Service.CALLBACK)) {
                VoiceServiceCallback voiceServiceCallback = (VoiceServiceCallback) message;
                Session vs = (Session) mVoiceSessions.get(voiceServiceCallback.getSessionId());
                if (vs != null) {
                    if (DEBUG) {
                        Log.d(LOG_TAG, "Voice service callback: " + voiceServiceCallback.getAction() 
                            + " (session: " + Integer.toHexString(voiceServiceCallback.getSessionId())
                            + ", service: " + Integer.toHexString(voiceServiceCallback.getId())
                            + ", type: " + voiceServiceCallback.getArg() + ")");
                    }
                    Service service = vs.getService();
                    if (service != null) {
                        if (service.mListener != null) {
                            service.mListener.onAction(service, voiceServiceCallback.getAction(), voiceServiceCallback.getArg());
                        } else {
                            Log.d(LOG_TAG, "No session listener: " + Integer.toHexString(voiceServiceCallback.getId()));
                        }
                    }
                } else {
                    Log.w(LOG_TAG, "Invalid voice session id: " + Integer.toHexString(voiceServiceCallback.getSessionId()));
                }
            }
        }
    };

    /**
     * Ends the session's current call with reason 0; the guard in terminate makes repeated
     * messages do nothing.
     */
    private final MessageListener mVoiceCallTerminationMessageListener = new MessageListener() {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            if (id.equals(SystemPubSubId.Voice.Call.TERMINATION)) {
                VoiceCallControl voiceCallControl = (VoiceCallControl) message;
                Session vs = (Session) mVoiceSessions.get(voiceCallControl.getSessionId());
                if (vs != null) {
                    if (DEBUG) {
                        Log.d(LOG_TAG, "Voice call termination (session: " + Integer.toHexString(voiceCallControl.getSessionId())
                            + ", call: " + Integer.toHexString(voiceCallControl.getId()) + ")");
                    }
                    Call call = vs.getCall();
                    if (call != null) {
                        call.terminate();
                    }
                } else {
                    Log.w(LOG_TAG, "Invalid voice session id: " + Integer.toHexString(voiceCallControl.getSessionId()));
                }
            }
        }
    };

    /**
     * Every audio state goes to the call listener; state 1 also runs onReady, which places the
     * phone call.
     */
    private final MessageListener mVoiceCallAudioStateMessageListener = new MessageListener() {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            if (id.equals(SystemPubSubId.Voice.Call.AUDIO_STATE)) {
                VoiceCallAudioState voiceCallAudioState = (VoiceCallAudioState) message;
                Session vs = (Session) mVoiceSessions.get(voiceCallAudioState.getSessionId());
                if (vs != null) {
                    if (DEBUG) {
                        Log.d(LOG_TAG, "Voice call audio state: " + voiceCallAudioState.getState()
                            + " (session: " + Integer.toHexString(voiceCallAudioState.getSessionId())
                            + ", call: " + Integer.toHexString(voiceCallAudioState.getId()) + ")");
                    }
                    Call call = vs.getCall();
                    if (call != null) {
                        call.getListener().onAudioStateChanged(call, voiceCallAudioState.getState());
                        if (voiceCallAudioState.getState() == 1) {
                            call.onReady();
                        }
                    }
                } else {
                    Log.w(LOG_TAG, "Invalid voice session id: " + Integer.toHexString(voiceCallAudioState.getSessionId()));
                }
            }
        }
    };

    /**
     * Ends the session's current prompt with reason 0; the guard in terminate makes repeated
     * messages do nothing.
     */
    private final MessageListener mVoicePromptTerminationMessageListener = new MessageListener() {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            if (id.equals(SystemPubSubId.Voice.Prompt.TERMINATION)) {
                VoicePromptControl voicePromptControl = (VoicePromptControl) message;
                Session vs = (Session) mVoiceSessions.get(voicePromptControl.getSessionId());
                if (vs != null) {
                    if (DEBUG) {
                        Log.d(LOG_TAG, "Voice prompt termination (session: " + Integer.toHexString(voicePromptControl.getSessionId())
                            + ", prompt: " + Integer.toHexString(voicePromptControl.getId()) + ")");
                    }
                    Prompt prompt = vs.getPrompt();
                    if (prompt != null) {
                        prompt.terminate();
                    }
                } else {
                    Log.w(LOG_TAG, "Invalid voice session id: " + Integer.toHexString(voicePromptControl.getSessionId()));
                }
            }
        }
    };

    /**
     * Every audio state goes to the prompt listener; state 1 also runs onReady, which starts
     * playback on the shared player.
     */
    private final MessageListener mVoiceAudioStateMessageListener = new MessageListener() {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            if (id.equals(SystemPubSubId.Voice.Prompt.AUDIO_STATE)) {
                VoicePromptAudioState voicePromptAudioState = (VoicePromptAudioState) message;
                Session vs = (Session) mVoiceSessions.get(voicePromptAudioState.getSessionId());
                if (vs != null) {
                    if (DEBUG) {
                        Log.d(LOG_TAG, "Voice prompt audio state: " + voicePromptAudioState.getState()
                            + " (session: " + Integer.toHexString(voicePromptAudioState.getSessionId())
                            + ", prompt: " + Integer.toHexString(voicePromptAudioState.getId()) + ")");
                    }
                    Prompt prompt = vs.getPrompt();
                    if (prompt != null) {
                        prompt.getListener().onAudioStateChanged(prompt, voicePromptAudioState.getState());
                        if (voicePromptAudioState.getState() == 1) {
                            prompt.onReady();
                        }
                    }
                } else {
                    Log.w(LOG_TAG, "Invalid voice session id: " + Integer.toHexString(voicePromptAudioState.getSessionId()));
                }
            }
        }
    };

}
