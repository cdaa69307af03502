/*
 * Boots a service host process. The launching thread prepares a looper, installs shutdown and
 * uncaught-exception handling, and hands startup to a handler thread. That thread starts core
 * services in a fixed order through the service manager, and each one starts only if its
 * identifier is a key in the service configuration map. When the package manager reports boot
 * completion, the configured autostart services are started; once the service manager reports
 * every service started, the new-version flag is cleared and provisioning is told that startup is
 * done. Shutdown stops those services in reverse and quits both loopers, so the launching thread
 * leaves its loop and calls halt, which exits at once, exits within a 24-hour fault budget, or
 * blocks forever. Static fields carry the configuration map, the started-service lists and the
 * exit code, delay and reason between these stages.
 */
package coreservices.configuration;

import coreservices.codec.CodecIntern;
import coreservices.io.ConfigFile;
import coreservices.provisioning.IProvisioningManager;
import coreservices.pubsub.Channel;
import coreservices.pubsub.SystemPubSubId;
import coreservices.pubsub.configuration.MessageManager;
import coreservices.users.UserListManagerDummy;
import coreservices.util.InterfaceLoggerImpl;
import coreservices.util.JsonIntern;
import coreservices.vehicle.VehicleConnectorFactory;
import coreservices.vehicle.VehicleConnectorOCU;
import coreservices.vehicle.VehicleConnectorOCUSecondSource;
import coreservices.vehicle.VehicleConnectorTestEnv;
import coreservices.vehicle.icas.VehicleConnectorICAS;
import coreservices.voice.VoiceManagerServiceDummy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mitetec.app.PreferencesImpl;
import mitetec.content.ComponentName;
import mitetec.content.Intent;
import mitetec.content.SharedPreferences;
import mitetec.content.pm.IPackageManager;
import mitetec.content.pm.IPackageManagerListener;
import mitetec.os.Bundle;
import mitetec.os.Environment;
import mitetec.os.Handler;
import mitetec.os.HandlerThread;
import mitetec.os.IBinder;
import mitetec.os.IInterface;
import mitetec.os.IServiceManager;
import mitetec.os.InterfaceBinderException;
import mitetec.os.Looper;
import mitetec.os.Message;
import mitetec.os.RemoteException;
import mitetec.os.ServiceManager;
import mitetec.os.SystemClockNative;
import mitetec.telephony.TelephonyServiceDummy;
import mitetec.util.EventLog;
import mitetec.util.Log;
import mitetec.util.Pair;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.xmlpull.v1.XmlPullParserException;

/**
 * All state and methods are static. main and startMobileOnlineServices block the calling thread
 * until shutdown quits the main looper, and then they end in halt.
 */
public class MobileOnlineServicesStartup {
	/**
	 * Process names passed as the processName extra of each intent. Several intents below pass the
	 * literal "main", which is the same value as PROCESS_SYSTEM.
	 */
	private static final String PROCESS_SYSTEM = "main";
	private static final String PROCESS_CLOUD = "commCloud";
	private static final String PROCESS_VEHICLE = "commVehicle";
    private static final String PROCESS_MQTT = "processMqtt";
    private static final String PROCESS_TOKEN = "token";
    private static final String PROCESS_USER = "coreUser";
    private static final String PROCESS_CORESERVICES = "coreServices";
    private static final String PROCESS_SECURE_FILE_STORAGE = "secureFileStorage";
    private static final String PROCESS_ARA_COM = "aracomConnector";
    private static final String PROCESS_BAP = "bapConnector";
    private static final String PROCESS_DIAG_ARA = "diagAraConnector";
    private static final String PROCESS_ICAS_SYSTEM = "icasConnector";
    private static final String PROCESS_VIWI = "commViwi";
    private static final String PROCESS_SITM = "sitm";

    /**
     * Loaded in startServices from SystemConfigData. Its keys are service identifiers, as built by
     * startCoreService or as package.class for autostart services, and every String inside the
     * value arrays is collected as a configured service id. Core services whose identifier is not
     * a key are skipped or get a dummy interface.
     */
    private static Map<String,Object[]> sServiceConfigMap;

    /**
     * Name of the shared-preferences store that hasModVersionChanged writes: the current and
     * previous version string, major, minor and build numbers and the snapshot flag, plus the
     * boot-sequence flag.
     */
    public final static String PREF_VERION_INFO = "ModVersionInfo";
    private static final String VERSION_STRING_CURRENT = "CurrentVersionString";
    private static final String VERSION_STRING_LAST = "LastVersionString";
    private static final String VERSION_MAJOR_CURRENT = "CurrentMajorVersion";
    private static final String VERSION_MAJOR_LAST = "LastMajorVersion";
    private static final String VERSION_MINOR_CURRENT = "CurrentMinorVersion";
    private static final String VERSION_MINOR_LAST = "LastMinorVersion";
    private static final String VERSION_BUILD_CURRENT = "CurrentBuildVersion";
    private static final String VERSION_BUILD_LAST = "LastBuildVersion";
    private static final String VERSION_TRUNK_CURRENT = "CurrentIsTrunkVersion";
    private static final String VERSION_TRUNK_LAST = "LastIsTrunkVersion";
    /**
     * This flag is true from the first start of a new version until all services have started
     * once. Only the thread spawned from onBootCompleted writes it back to false.
     */
    public final static String NEW_VERSION_BOOT_SEQUENCE = "NewVersionBootUpOngoing";

    /**
     * Result of hasModVersionChanged for this run. It forces the root certificate config to be
     * copied again and, after a full start, causes the boot flag to be cleared.
     */
    private static boolean sVersionChanged = false;

    /**
     * Component names of the core services started here. The third argument is the service name,
     * which startCoreService appends after a colon, so the several VehicleManagerService entries
     * get distinct identifiers such as
     * coreservices.vehicle.VehicleManagerService:ConnectorIcasBap. An empty name adds no suffix.
     */
    private static class Consts {

        public static final ComponentName SERVICE_MANAGER = new ComponentName("mitetec.os", "ServiceManager", "");

        public static final ComponentName PACKAGE_MANAGER = new ComponentName("mitetec.content.pm", "PackageManagerService", "");

        public static final ComponentName LOGGER_SERVICE = new ComponentName("mitetec.util.logging", "Logger", "");

        public static final ComponentName CONFIGURATION_SERVICE = new ComponentName("coreservices.configuration", "ConfigurationManagerService", "");
        public static final ComponentName CONFIGURATION_MOD4_SERVICE = new ComponentName("coreservices.configuration", "ConfigurationManagerMod4Service", "");

        public static final ComponentName PROVISIONING_SERVICE = new ComponentName("coreservices.provisioning", "ProvisioningService", "");
        public static final ComponentName PROVISIONING_SERVICE_NO_RNP = new ComponentName("coreservices.provisioning", "ProvisioningServiceNoRnP", "");

        public static final ComponentName CLOUD_PUSHER_SERVICE = new ComponentName("coreservices.cloud", "CloudPusherService", "");
        public static final ComponentName CLOUD_JOBLIST_SERVICE = new ComponentName("coreservices.cloud", "CloudJobListManager", "");

        public static final ComponentName MQTT_SERVICE = new ComponentName("coreservices.mqtt", "MqttService", "");
        public static final ComponentName VIWI_SERVER_SERVICE = new ComponentName("coreservices.viwi", "ViwiServerService", "");

        public static final ComponentName VEHICLE_SERVICE = new ComponentName("coreservices.vehicle", "VehicleManagerService", "ConnectorOcuVehicle");
        public static final ComponentName SYSCOMP_SERVICE = new ComponentName("coreservices.vehicle", "VehicleManagerService", "ConnectorOcuSystem");

        public static final ComponentName TELEPHONY_SERVICE = new ComponentName("mitetec.telephony", "TelephonyServiceImpl", "");

        public static final ComponentName MESSENGER_SERVICE = new ComponentName("coreservices.pubsub", "MessengerService", "");

        public static final ComponentName MEDIA_PLAYER_SERVICE = new ComponentName("mitetec.media", "MediaPlayerServiceImpl", "");

        public static final ComponentName VOICE_SERVICE = new ComponentName("coreservices.voice", "VoiceManagerService", "");

        /**
         * Both power managers are started under the same powerManager interface name, and the
         * configuration map decides which of them actually starts.
         */
        public static final ComponentName POWER_MANAGER_OCU = new ComponentName("coreservices.power", "OcuPowerManagerService", "");
        public static final ComponentName POWER_MANAGER_ICAS1 = new ComponentName("coreservices.power", "ICASPowerManagerService", "");

        public static final ComponentName CLOCK_SERVICE = new ComponentName("coreservices.time", "ClockService", "");

        public static final ComponentName DOWNLOAD_SERVICE = new ComponentName("coreservices.cloud", "DownloadManagerService", "");

        public static final ComponentName SYSTEM_CONFIGURATION_SERVICE = new ComponentName("coreservices.configuration", "SystemConfigurationService", "");

        public static final ComponentName DIAGNOSTIC_SERVICE = new ComponentName("coreservices.diagnostics", "DiagnosticManagerService", "");

        public static final ComponentName SUPERVISION_SERVICE = new ComponentName("coreservices.misc", "SupervisionService", "");

        public static final ComponentName TOKEN_SERVICE = new ComponentName("coreservices.token", "TokenService", "");

        public static final ComponentName SYSTEM_INFO_SERVICE = new ComponentName("coreservices.systeminfo", "SystemInfoService", "");

        public static final ComponentName USER_LIST_SERVICE = new ComponentName("coreservices.users", "UserListManagerService", "");

        public static final ComponentName KEYVALUESTORE_SERVICE = new ComponentName("coreservices.keyvaluestore", "KeyValueStoreManagerService", "");

        public static final ComponentName RUR_SERVICE = new ComponentName("coreservices.rolesandrights", "RolesAndRightsServiceV1", "");

        public static final ComponentName AUTH_TIME_SERVICE = new ComponentName("coreservices.authtime", "AuthenticTimeService", "");

        public static final ComponentName SECURE_FILE_STORAGE_SERVICE = new ComponentName("coreservices.io", "SecureFileStorageService", "");

        public static final ComponentName VIWI_CONNECTOR_SERVICE = new ComponentName("coreservices.viwi", "ViwiConnectorService", "");

        public static final ComponentName ARACOM_SERVICE = new ComponentName("coreservices.vehicle", "VehicleManagerService", "ConnectorIcasAraCom");
        public static final ComponentName DIAG_ARA_SERVICE = new ComponentName("coreservices.vehicle", "VehicleManagerService", "ConnectorIcasDiagAraCom");
        public static final ComponentName BAP_SERVICE = new ComponentName("coreservices.vehicle", "VehicleManagerService", "ConnectorIcasBap");
        public static final ComponentName ICAS_SYSTEM_SERVICE = new ComponentName("coreservices.vehicle", "VehicleManagerService", "ConnectorIcasSystem");

        public static final ComponentName MOBILE_NETWORK_CONFIGURATION_SERVICE = new ComponentName("coreservices.configuration", "MobileNetworkConfigurationService", "");

        public static final ComponentName IDS_SERVICE = new ComponentName("coreservices.security", "IDSDispatcherService", "");

        public static final ComponentName SITM_TOKEN_SERVICE = new ComponentName("coreservices.configuration", "SitmTokenManagerService", "");
    }

    private final static String LOG_TAG = "MobileOnlineServicesStartup";

	/**
	 * Looper of the launching thread. Quitting it in shutdown is what makes Looper.loop return in
	 * startMobileOnlineServices.
	 */
	private static Looper sMainLooper;
	/**
	 * Handler thread created in the exception-recording thread group. startServices and shutdown
	 * both run on it through sMainHandler, so they never run at the same time.
	 */
	private static HandlerThread sMainThread;
	private static Handler sMainHandler;
    private static ServiceManager sServiceManager;

    /**
     * Written by the SHUTDOWN case of the handler and read by halt once the main looper has quit.
     * If no SHUTDOWN message was handled, they remain 0, 0 and null.
     */
    private static int sExitCode = 0;
    private static int sExitDelay = 0;
    private static String sExitReason = null;

    /**
     * What-code of the shutdown request. arg1 is the exit code, arg2 the delay in milliseconds and
     * obj the reason string.
     */
    private static final int SHUTDOWN = 1;

    /**
     * 30000 ms, that is 30 s, between recording an uncaught exception and halting the process.
     */
    private final static int UNCAUGHT_EXCEPTION_SHUTDOWN_DELAY = 30000;

    /**
     * 86,400,000 ms. It is both the length of the fault counting window in halt and the sleep
     * taken once the retry budget is used up.
     */
    private static final long DURATION_24H = 24 * 60 * 60 * 1000; // hours, minutes, seconds in milliseconds
    /**
     * Number of nonzero exits allowed per 24-hour window before halt sleeps 24 hours before
     * exiting.
     */
    private static final int MAX_FAULT_RETRY_COUNTER = 100;
    /**
     * ConfigFile that keeps the fault counter and the window start time across process restarts.
     */
    private static final String SYSTEM_DATA_FILE_NAME = "SystemMonitoringData";
    public static final String ROOT_CERT_CONFIG_FILE_NAME = "RootCertificatesConfig.json";

    /**
     * Defaults for the logger intent. The buffer string is split by getLogBuffers into a list of
     * names.
     */
    private final static int DEFAULT_LOGGER_THREAD_PRIORITY = 1;
    private final static String DEFAULT_LOG_BUFFERS = "main, events";
    private final static boolean DEFAULT_LOG_TIMESTAMPS = true;

    private static final String VOICE_PROMPTS_DIRECTORY = "voice-prompts";

    /**
     * FAULT_* keys live in the system data file. The UNCAUGHT_EXCEPTION_* keys live in the
     * UncaughtExceptions preferences and define a ring of at most limit stored exceptions.
     */
    private static final String FAULT_COUNTER = "faultCounter";
	private static final String FAULT_TIMESTAMP = "faultTimestamp";
    private static final String UNCAUGHT_EXCEPTION_LIMIT = "uncaughtExceptionLimit";
    private static final int DEFAULT_UNCAUGHT_EXCEPTION_LIMIT = 10;
    private static final String UNCAUGHT_EXCEPTION_INDEX = "uncaughtExceptionIndex";
    private static final int DEFAULT_UNCAUGHT_EXCEPTION_INDEX = 0;

    /**
     * Monitor shared by the JVM shutdown hook, which waits on it, and the end of shutdown, which
     * notifies it.
     */
    private static final Object sShutDownSync = new Object();
    /**
     * Core services actually started, newest first, each paired with the interface name that was
     * waited for, or null. shutdownSystemServices walks it front to back, which is reverse start
     * order.
     */
    private static final List<Pair<ComponentName, String>> sStartedCoreServices = new ArrayList<Pair<ComponentName, String>>();
    /**
     * Autostart services started on boot completion. The list is rebuilt on each onBootCompleted
     * call and read by shutdownApps.
     */
    private static final List<ComponentName> sStartedOnlineServices = new ArrayList<ComponentName>();
	
	/**
	 * Entry point. It does not return until the main looper quits and halt then exits or blocks.
	 */
	public static void main(String[] args) {
		startMobileOnlineServices();
	}

	/**
	 * Mobile online services startup: prepares the main looper, installs the shutdown hooks
	 * and starts the services on the main handler thread.
	 */
	public static void startMobileOnlineServices() {
		
		// start MainLooper
		System.out.println("MobileOnlineServicesStartup: startMobileOnlineServices:("+(System.nanoTime()/1000000L)+") BEGIN");
		// Looper.prepare must come before Looper.myLooper and before the Handler below is created,
		// so the launching thread has a looper to run at the end of this method.
		Looper.prepare();
		sMainLooper = Looper.myLooper();
		System.out.println("MobileOnlineServicesStartup: startMobileOnlineServices:("+(System.nanoTime()/1000000L)+") CREATED MAIN LOOPER");
        
        // Receives the SHUTDOWN message registered with the platform runtime below. It records the
        // exit details and posts shutdown to the main handler thread rather than running it here.
        final Handler handler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SHUTDOWN: {
                        sExitCode = msg.arg1;
                        sExitDelay = msg.arg2;
                        sExitReason = (String) msg.obj;

            			// A negative delay is scheduled as immediate, but the raw value stays in
            			// sExitDelay, so -1 still reaches halt and makes it block. Example: arg2 =
            			// 5000 prints 5 seconds and posts shutdown 5000 ms later; arg2 = 999
            			// prints 0 seconds because of integer division.
            			final int delay = sExitDelay >= 0 ? sExitDelay : 0;

                        System.out.println();
                        System.out.println("Shutting down in " + (delay / 1000) + " seconds (exit code: " + sExitCode + ", reason: " + sExitReason + ")");
                        Log.i(LOG_TAG, "Shutting down in " + (delay / 1000) + " seconds (exit code: " + sExitCode + ", reason: " + sExitReason + ")");
                        EventLog.i(LOG_TAG, "Shutting down in " + (delay / 1000) + " seconds (exit code: " + sExitCode + ", reason: " + sExitReason + ")");
            			// Posting to sMainHandler queues shutdown behind any startup step already
            			// queued on that thread, so the two cannot interleave.
            			sMainHandler.postDelayed(
            							() ->  shutdown(), 
            							delay);
                        break;
                    }
                }
    		}
        };
        
		
		// add shutdown hook
        mitetec.os.Runtime.getRuntime().addShutdownHook(handler.obtainMessage(SHUTDOWN));
        // JVM shutdown hook. It asks the platform runtime to exit with code 0, then holds the hook
        // thread for up to 30 s so the orderly shutdown can finish before the JVM terminates. wait
        // releases sShutDownSync, which lets shutdown enter its synchronized block and notify.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                synchronized (sShutDownSync) {
                    Log.i(LOG_TAG, "System shutDownHook START");
                    mitetec.os.Runtime.getRuntime().exit(0, "System Shutdown", 0);
                    try {
                        // Returns on notify from shutdown or after 30000 ms, whichever comes
                        // first. The hook holds the monitor from the exit call until this wait, so
                        // shutdown cannot notify in between; a notify sent while no thread waits
                        // is lost.
                        sShutDownSync.wait(30000);
                    } catch (InterruptedException ex) {
                        System.out.println("MobileOnlineServicesStartup: SYSTEM SUTDOWN WAIT INTERRUPTED " + ex.getMessage());
                    }
                    System.out.println("MobileOnlineServicesStartup: System shutDownHook DONE");
                }
            }
        });
        System.out.println("MobileOnlineServicesStartup: startMobileOnlineServices:("+(System.nanoTime()/1000000L)+") ADDED SHUTDOWN HOOK");
        
        
		// add handler uncaught exceptions on our threads
        ThreadGroup threadGroup= new ThreadGroup("MobileOnlineServicesStartup") {
			public void uncaughtException(Thread t, Throwable e) {

				// store the exception on shared preferences
				String exception;
				int index;
                int limit;

				// Exceptions are kept as a ring in the UncaughtExceptions store: each entry goes
				// to key Exception<index>, and the index advances modulo limit. Example with the
				// defaults limit 10 and index 9: the entry is written to Exception9 and the stored
				// index becomes 0, so the next exception overwrites Exception0.
				SharedPreferences pref = PreferencesImpl.getSharedPreference("UncaughtExceptions");
                limit = pref.getInt(UNCAUGHT_EXCEPTION_LIMIT, DEFAULT_UNCAUGHT_EXCEPTION_LIMIT);
				index = pref.getInt(UNCAUGHT_EXCEPTION_INDEX, DEFAULT_UNCAUGHT_EXCEPTION_INDEX);

				SharedPreferences.Editor editor = pref.edit();

				// Some throwables carry no message, and toString gives at least the class name.
				String message = e.getMessage();
				if (message == null) {
					message = e.toString();
				}

				String stackTrace = Log.getStackTraceString(e);
				// Each stored record holds the wall-clock time in ms, the thread name, the message
				// and the full stack trace.
				exception = "Time: " + System.currentTimeMillis() + ", Thread: " + t.getName() + ", Exception: " + message + ", Stack trace: " + stackTrace;
                editor.putString("Exception" + String.valueOf(index), exception);
				editor.putInt(UNCAUGHT_EXCEPTION_INDEX, (index + 1) % (limit));
				// This store and then all stores are committed before this thread sleeps and
				// halts, so the record is written before the process ends.
				editor.commit();
				PreferencesImpl.commitOnAllSharedPreferences();
				System.out.println("Shared preferences stored.");

				System.out.println();
				System.out.println("E/MobileOnlineServicesStartup: Uncaught exception in \"" + t.getName() + "\": " + message + ", Stack trace: " + stackTrace);
				System.out.println();
				System.out.println("Restarting in " + (UNCAUGHT_EXCEPTION_SHUTDOWN_DELAY / 1000) + " seconds");

				EventLog.e("MobileOnlineServicesStartup", "Uncaught exception in \"" + t.getName() + "\": " + message + ", Stack trace: " + stackTrace);
				// Restart in 30 seconds
				try {
					// Sleeps 30 s, ignoring any interrupt, then calls halt with code -1 and delay
					// 0. That takes the fault-counting path directly, without the orderly
					// shutdown.
					Thread.sleep(UNCAUGHT_EXCEPTION_SHUTDOWN_DELAY);
				} catch (InterruptedException ign) {
				}
				halt(-1, "Uncaught exception: " + message, 0);
			}        	
        };
                
		System.out.println("MobileOnlineServicesStartup: startMobileOnlineServices:("+(System.nanoTime()/1000000L)+") START MAIN HANDLER");
		// The handler thread is created in the group above so its uncaught exceptions are
		// recorded. startServices is posted rather than called so it runs on that thread while
		// this thread enters Looper.loop; loop returns only after shutdown quits sMainLooper, and
		// halt then runs with the recorded code, reason and raw delay.
		sMainThread = new HandlerThread(threadGroup, "MobileOnlineServicesStartup");
		sMainThread.start();
		sMainHandler = new Handler(sMainThread.getLooper());
		sMainHandler.post(() -> startServices());
		System.out.println("MobileOnlineServicesStartup: startMobileOnlineServices:("+(System.nanoTime()/1000000L)+") STARTED MAIN HANDLER");
		
		// run forever and handle incoming requests
		Looper.loop();			
	
		// exit or restart the process
		halt(sExitCode, sExitReason, sExitDelay);	
	}

    /**
     * Check for a new version and return true while the first startup
     * of the new version has not completed yet.
     */
    private static boolean hasModVersionChanged() {
        // The running version comes from the versionCode system property. Without it the value is
        // "unknown", which fails the pattern and throws out of startServices. On a first run the
        // stored version defaults to 0.0.0.
        String actualVersion = System.getProperty("versionCode", "unknown");
        SharedPreferences pref = PreferencesImpl.getSharedPreference(PREF_VERION_INFO);
        String lastVersion = pref.getString(VERSION_STRING_CURRENT, "0.0.0");

        // Extract the version numbers using REGEX
        Pattern ottoVersionPattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(-SNAPSHOT)?");
        // The pattern accepts major.minor.build with an optional -SNAPSHOT suffix. For example,
        // 1.2.3-SNAPSHOT gives groups 1, 2, 3 and -SNAPSHOT; group 4 is null when the suffix is
        // absent, and that null decides the trunk flag.
        Matcher versionMatcher = ottoVersionPattern.matcher(actualVersion);
        if (!versionMatcher.matches() || versionMatcher.groupCount() != 4) {
            throw new RuntimeException("MobileOnlineServicesStartup, no valid version information: " + actualVersion );
        }
        // Write the actual modVersion if different as last modVersion
        if (!actualVersion.equals(lastVersion)) {
            System.out.println("MobileOnlineServicesStartup: VERSION CHANGED FROM: " +lastVersion+ " to: "+ actualVersion);
            // The current values are shifted into the Last keys before being overwritten, and the
            // boot flag is raised. Example: stored 1.2.3 and running 1.3.0 store last 1.2.3 as (1,
            // 2, 3) and current 1.3.0 as (1, 3, 0) with trunk false. This happens only when the
            // string changes, so a restart during the same boot keeps the earlier flag value.
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(NEW_VERSION_BOOT_SEQUENCE, true);
            editor.putString(VERSION_STRING_LAST, lastVersion);
            editor.putString(VERSION_STRING_CURRENT, actualVersion);
            editor.putInt(VERSION_MAJOR_LAST, pref.getInt(VERSION_MAJOR_CURRENT, 0));
            editor.putInt(VERSION_MINOR_LAST, pref.getInt(VERSION_MINOR_CURRENT, 0));
            editor.putInt(VERSION_BUILD_LAST, pref.getInt(VERSION_BUILD_CURRENT, 0));
            editor.putBoolean(VERSION_TRUNK_LAST, pref.getBoolean(VERSION_TRUNK_CURRENT, false));
            editor.putInt(VERSION_MAJOR_CURRENT, Integer.valueOf(versionMatcher.group(1)));
            editor.putInt(VERSION_MINOR_CURRENT, Integer.valueOf(versionMatcher.group(2)));
            editor.putInt(VERSION_BUILD_CURRENT, Integer.valueOf(versionMatcher.group(3)));
            editor.putBoolean(VERSION_TRUNK_CURRENT, (versionMatcher.group(4) != null));            
            editor.commit();
        }

        // Returns the persisted flag rather than the comparison. The result therefore stays true
        // on every start of the same version until the boot-completion thread writes false.
        boolean newVersion = pref.getBoolean(NEW_VERSION_BOOT_SEQUENCE, true);

        return newVersion;
    }
	
	/**
	 * Core services startup: sets the static providers, starts the service manager and the
	 * system services, and starts the online services once boot has completed.
	 */
	private static void startServices() {
		// The two preference steps that follow come before any other code here that touches shared
		// preferences, as their own comments require.
		System.out.println("MobileOnlineServicesStartup: startServices:("+(System.nanoTime()/1000000L)+") BEGIN");

        // This needs to be done before any shared preferences are accessed!
        PreferencesImpl.setPreferenceCommitOnTrigger(SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.PREFERENCE_COMMIT_ON_TRIGGER));

        // Check for the new version, this needs to be done before any shared preferences are accessed!
        sVersionChanged = hasModVersionChanged();

		// set standard providers
        CodecIntern.setAsCodec();
        // Codec, JSON and clock providers are installed once, before the service manager and any
        // service is started.
        JsonIntern.setAsJson();
        SystemClockNative.setAsSystemClock();
        
        // add BouncyCastle as security provider
        Provider provider = new BouncyCastleProvider();
        // addProvider appends BouncyCastle after the providers already installed. It is therefore
        // used for algorithms the earlier providers lack, or when it is requested by name.
        Security.addProvider(provider);

        // set the interface logger
        InterfaceLoggerImpl.setLogger();
        System.out.println("MobileOnlineServicesStartup: startServices:("+(System.nanoTime()/1000000L)+") INITIALIZED STATIC PROVIDERS");

        // Instantiate the vehicleConnector
        if ("IntegrationTest".equals(System.getenv("ExecutionEnvironment"))){
            // Exactly one connector class is chosen. The ExecutionEnvironment variable takes
            // precedence over the feature flags, and the flags are checked in the order OCU, ICAS,
            // OCU second source, so when several are set the first one wins. With none set, the
            // exception ends startServices before the service manager is created.
            VehicleConnectorFactory.setVehicleConnector(VehicleConnectorTestEnv.class);
        }
        else if (SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.VEHICLE_CONNECTOR_OCU)) {
            VehicleConnectorFactory.setVehicleConnector(VehicleConnectorOCU.class);
        }
        else if (SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.VEHICLE_CONNECTOR_ICAS)) {
            VehicleConnectorFactory.setVehicleConnector(VehicleConnectorICAS.class);
        }
        else if (SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.VEHICLE_CONNECTOR_OCU_2ND_SRC)) {
            VehicleConnectorFactory.setVehicleConnector(VehicleConnectorOCUSecondSource.class);
        }
        else {
            throw new UnsupportedOperationException("No feature flag set for vehicle connector.");
        }

        System.out.println("MobileOnlineServicesStartup: startServices:("+(System.nanoTime()/1000000L)+") ROOT CERT FILE START");
        // Copy pre-defined RootCertificatesConfig json file to data directory 'RootCertificatesConfig.json' if the backend is not WirelessCar
        if (!SystemConfigData.getInstance().getBackendType().equals(SystemConfigData.BackendType.WIRELESSCAR)) {
            File destinationFileName = new File(Environment.getDataDirectory(), ROOT_CERT_CONFIG_FILE_NAME);

            // The file is copied when it is missing or after a version change, and
            // REPLACE_EXISTING lets the version-change case overwrite the old copy. A failed copy
            // is only printed, and startup continues with whatever file, if any, is already in the
            // data directory.
            if (!destinationFileName.exists() || sVersionChanged) {
                File sourceFileName = new File(Environment.getConfigDirectory(), ROOT_CERT_CONFIG_FILE_NAME);
                try {
                    System.out.println("MobileOnlineServicesStartup: startServices:("+(System.nanoTime()/1000000L)+") ROOT CERT FILE COPY");
                    Files.copy(sourceFileName.toPath(), destinationFileName.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    System.out.println("E/MobileOnlineServicesStartupException while copying " + ROOT_CERT_CONFIG_FILE_NAME + " from "
                            + sourceFileName.getAbsolutePath() + " to " + destinationFileName.getAbsolutePath() + ", " + e.getMessage());
                }
            }
            System.out.println("MobileOnlineServicesStartup: startServices:("+(System.nanoTime()/1000000L)+") ROOT CONFIG FILE START");
        }

        SystemConfigData config = SystemConfigData.getInstance();
        // This must be set before startSystemServices, because startCoreService and the boot
        // listener both read it.
        sServiceConfigMap = config.getServiceConfigurationMap();
        System.out.println("MobileOnlineServicesStartup: startServices:("+(System.nanoTime()/1000000L)+") CONFIG FILE LOADED");

        // Create and start the ServiceManager
        sServiceManager = new ServiceManager();
        // The core service starts that follow use the service manager's own interface. So the next
        // call blocks until it has registered as serviceManager; an interrupt is only printed, and
        // startup goes on.
        sServiceManager.start();
    
        try {
            ServiceManager.waitForSystemService("serviceManager");
        } catch (InterruptedException ex) {
            System.out.println("E/MobileOnlineServicesStartup: Cannot start Service Manager" + ex);
        }
        System.out.println("MobileOnlineServicesStartup: startServices:("+(System.nanoTime()/1000000L)+") SERVICE MANAGER STARTED");

        // Start the platform services
        try {
            // Any exception from the chain of core service starts ends that chain at the failing
            // service, so later services are not started. The exception is printed, and the boot
            // listener is still registered.
            startSystemServices();
        } catch (Exception e) {
            System.out.println("E/MobileOnlineServicesStartup: Cannot start system services" + e.getMessage());
        }

        // Register for listening on boot completion
        IPackageManager packageManager = (IPackageManager) ServiceManager.getSystemServiceInterfaceEx("packageManager");
        IPackageManagerListener packageListener = new IPackageManagerListener() {
            @Override
            public void onBootCompleted() {
                // Each boot notification starts the configured autostart services, optionally
                // triggers a JVM checkpoint/restore, and then spawns a thread that waits for every
                // service before finishing the version bookkeeping and telling provisioning.
                Log.i(LOG_TAG, "(" + System.nanoTime() / 1000000L + ") Boot completed");
                try {

                    // Start the services which are listed to start on boot
                    ComponentName[] services = packageManager.getAutostartServices();
                    
                    IServiceManager serviceManager = (IServiceManager) ServiceManager.getSystemServiceInterfaceEx("serviceManager");
                    // The list is cleared first, so repeated boot notifications do not collect
                    // duplicates for shutdownApps.
                    sStartedOnlineServices.clear();

                    String startedServices = "Started Online Services:\n";
                    String notStartedServices = "NOT STARTED: ";
                    for (ComponentName service : services) {
                        // Online services are matched by package.class, without the service-name
                        // suffix used for core services. With a null configuration map every
                        // autostart service starts; otherwise the ones without a key are only
                        // listed as not started.
                        String name = service.getPackageName()+"."+service.getClassName();
                        if(null != sServiceConfigMap && !sServiceConfigMap.containsKey(name)){
                            notStartedServices+=name + " ";
                            continue;
                        }
                        startedServices += name + " - "+service.getServiceVersion()+"\n";
                        final Intent intent = new Intent();
                        intent.setComponent(service);
                        // A RemoteException or InterfaceBinderException from any start ends the
                        // loop. Services started before it stay in sStartedOnlineServices, and
                        // both the log summary and the checkpoint step are skipped.
                        serviceManager.startService(intent);
                        sStartedOnlineServices.add(service);
                    }
                    Log.i(LOG_TAG, startedServices+notStartedServices);

                    // cram online service only if feature flag is enabled
                    if (SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.JVM_CRAM_OPTIMISATION)) {
                        try {
                            Log.i(LOG_TAG, "Trying to load cramlib...");
                            // Runs only when the JVM_CRAM_OPTIMISATION flag is set, after the
                            // online services have been started. Throwable is caught, so a missing
                            // class or library only produces an error log.
                            com.azul.System.tryCheckpointRestore();
                            Log.i(LOG_TAG, "Cramlib called");
                        }
                        catch(Throwable e) {
                            Log.e(LOG_TAG, "Failed calling cramlib", e);
                        }
                    }
                            
                } catch (RemoteException | InterfaceBinderException e) {
                    Log.e(LOG_TAG, "Cannot start services", e);
                }

                // Notify the provisioning service when all services are started
                new Thread() {
					@Override
					public void run() {
						// Runs on its own thread because waitOnAllServicesStarted blocks, and it
						// starts even if starting the online services failed. The new-version flag
						// is cleared only after every service has started, so a start that never
						// finishes leaves it set, and the next start copies the root certificate
						// config again. Provisioning is told last.
						sServiceManager.waitOnAllServicesStarted();
                        
                        // The version info must written when all services are started with success
                        if(sVersionChanged){                            
                            SharedPreferences pref = PreferencesImpl.getSharedPreference(PREF_VERION_INFO);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putBoolean(NEW_VERSION_BOOT_SEQUENCE, false);
                            editor.commit();
                        }
             
						((IProvisioningManager)ServiceManager.getSystemServiceInterfaceEx("provisioningService")).serviceStartUpCompleted();
					}
                }.start();
            }
        };

        // Registered as the last step of startServices, after the system services and
        // sServiceConfigMap are in place.
        packageManager.addListener(packageListener);
        
        System.out.println("MobileOnlineServicesStartup: startServices:("+(System.nanoTime()/1000000L)+") END");
	}

    /**
     * Overload for services without a dummy fallback: a service that is not configured is only
     * skipped with a warning.
     */
    private static void startCoreService(Intent serviceIntent, String waitForServiceApi) throws InterruptedException {
        startCoreService(serviceIntent, waitForServiceApi, null, null);
    }

    /**
     * Builds the identifier package.class, plus :serviceName when the component has one, and
     * starts the service only when that identifier is a key of sServiceConfigMap. With a wait name
     * it blocks until that interface is registered, so later starts can rely on it; null means no
     * wait. Each started service is inserted at index 0, which keeps the list newest first for
     * shutdown.
     */
    private static void startCoreService(Intent serviceIntent, String waitForServiceApi, String dummyServiceApiIfDisabled, Class<? extends IInterface> dummyApiClass) throws InterruptedException {
        ComponentName serviceComp = serviceIntent.getComponent();
        String serviceIdentifier = serviceComp.getPackageName() + "." + serviceComp.getClassName();
        // For example, SUPERVISION_SERVICE gives coreservices.misc.SupervisionService, and
        // BAP_SERVICE gives coreservices.vehicle.VehicleManagerService:ConnectorIcasBap.
        if (!serviceComp.getServiceName().isEmpty()) {
            serviceIdentifier += ":" + serviceComp.getServiceName();
        }
        if (sServiceConfigMap.keySet().contains(serviceIdentifier)) {
            IServiceManager serviceManager = (IServiceManager) ServiceManager.getSystemServiceInterfaceEx("serviceManager");
            serviceManager.startSystemService(serviceIntent);
            if (waitForServiceApi != null) {
                ServiceManager.waitForSystemService(waitForServiceApi);
            }
            // The wait name is stored so shutdown can wait for the same interface to go away.
            sStartedCoreServices.add(0, new Pair<ComponentName, String>(serviceComp, waitForServiceApi));
        } else {
            Log.w(LOG_TAG, "Will not start " + serviceIdentifier + " - not configured!");
            // For a service that is not configured but has a dummy API name, something is still
            // registered under that name, so lookups of the name find an entry. With no dummy
            // class, the binder registered is null.
            if(dummyServiceApiIfDisabled != null){
                Log.d(LOG_TAG, "adding dummy interface for "+dummyServiceApiIfDisabled+" with class "+dummyApiClass);
                IBinder binder = null;
                if(dummyApiClass != null){
                    try {
                        // newInstance needs an accessible no-argument constructor. On
                        // InstantiationException or IllegalAccessException, the name is registered
                        // with a null binder; exceptions thrown by the constructor itself pass
                        // through newInstance and are not caught here.
                        binder = dummyApiClass.newInstance().asBinder();
                    } catch (InstantiationException | IllegalAccessException ex) {
                        binder = null;
                        Log.e(LOG_TAG, "could not instantiate dummy interface: "+dummyApiClass.getName());
                    }
                }
                
                ServiceManager.addService(dummyServiceApiIfDisabled, binder);
            }
        }
    }
	 
	/**
	 * Starts core services strictly one after another on the calling thread. An entry with a wait
	 * name blocks until its interface exists, and that is what orders dependent services. Pairs
	 * that use the same interface name, such as the OCU vehicle and BAP connectors, the two power
	 * managers, the two configuration services and the two provisioning services, depend on the
	 * configuration map to decide which ones start.
	 */
	private static void startSystemServices() throws InterruptedException {
        // Clear the started core services list
        sStartedCoreServices.clear();
        
        // Start the system services
        final int logPriority = SystemConfigData.getInstance().getLogLevel().toMitetecLogLevel();
        // The configured log level is converted once and passed to the logger as its priority
        // extra.
        System.out.println("MobileOnlineServicesStartup: DEBUG level is:(" + System.nanoTime() / 1000000L + ") "+ SystemConfigData.getInstance().getLogLevel() + " (" + logPriority + ")");
        // The logger is started first and is not waited for. Its buffers come from the default
        // string, parsed into [main, events].
        startCoreService(
                new Intent()
                        .setComponent(Consts.LOGGER_SERVICE)
                        .putExtra("processName", PROCESS_SYSTEM)
                        .putExtra("serviceName", "logger")
                        .putExtra("threadPriority", DEFAULT_LOGGER_THREAD_PRIORITY)
                        .putExtra("logBuffers", getLogBuffers(DEFAULT_LOG_BUFFERS))
                        .putExtra("timestamps", DEFAULT_LOG_TIMESTAMPS)
                        .putExtra("priority", logPriority)
                        .putExtra("logFileName", SystemConfigData.getInstance().getLogFileName())
                        .putExtra("eventLogFileName", SystemConfigData.getInstance().getEventLogFileName()),
                null);

        // The messenger start waits for serviceManagerObserver, not its own name. messengerService
        // itself is awaited later, after the connectors, cloud pusher and MQTT have been launched.
        startCoreService(
                new Intent()
                        .setComponent(Consts.MESSENGER_SERVICE)
                        .putExtra("processName", "main")
                        .putExtra("serviceName", "messengerService"),
                "serviceManagerObserver");

        // start viwi connector
        startCoreService(
            new Intent()
                .setComponent(Consts.VIWI_CONNECTOR_SERVICE)
                .putExtra("processName", PROCESS_VIWI)
                .putExtra("serviceName", "viwiPubsub"),
            "viwiPubsub", "viwiPubsub", null);

        // Parse the xml messages
        MessageManager msgMgr = new MessageManager();
        // The message config is locked only after both resources parse. If either fails, the error
        // is logged, lockMessageConfig is skipped, and the same manager instance is still handed
        // to the connectors.
        try {
            msgMgr.parseFromResource("VehicleMessages.xml");
            msgMgr.parseFromResource("SystemMessages.xml");
            msgMgr.lockMessageConfig();
        } catch (XmlPullParserException | IOException e) {
            Log.e(LOG_TAG, "XML parsing error", e);
            System.out.println("E/MobileOnlineServicesStartup: XML parsing error: " + e.getMessage());
        }

		// Start the vehicle connector services
        Bundle valMsgMgrBundle = new Bundle();
        // One bundle that wraps this MessageManager instance is shared by every connector intent
        // below.
        valMsgMgrBundle.putObject("messageManager", msgMgr);
        Bundle channelMapping = new Bundle();
        // Maps the diagnostics channel onto the vehicle channel. Only the OCU vehicle and system
        // connectors receive this mapping.
        channelMapping.putString(Channel.DIAGNOSTICS_CHANNEL.toString(), Channel.VEHICLE_CHANNEL.toString());
        // Only the OCU vehicle connector also gets the ready handshake message and the channel it
        // is sent on.
        startCoreService(
            new Intent()
                .setComponent(Consts.VEHICLE_SERVICE)
                .putExtra("processName", PROCESS_VEHICLE)
                .putExtra("connectorChannel", "ConnectorOcuVehicle")
                .putExtra("handshakeMsg", SystemPubSubId.CoreServiceManagemenet.VALCAR_READY.toString())
                .putExtra("handshakeChannel", Channel.VEHICLE_CHANNEL.toString())
                .putExtra("messageManager", valMsgMgrBundle)
                .putExtra("channelMappings", channelMapping)
                .putExtra("interfaceName", "vehicleService"),
            "vehicleService");

        // When this connector or one of the ICAS connectors below with a dummy name is not
        // configured, its interface name is registered with a null binder, because no dummy class
        // is passed.
        startCoreService(
            new Intent()
                .setComponent(Consts.SYSCOMP_SERVICE)
                .putExtra("processName", PROCESS_VEHICLE)
                .putExtra("connectorChannel", "ConnectorOcuSystem")
                .putExtra("messageManager", valMsgMgrBundle)
                .putExtra("channelMappings", channelMapping)
                .putExtra("interfaceName", "sysCompService"),
            "sysCompService", "sysCompService", null);

        startCoreService(
            new Intent()
                .setComponent(Consts.ARACOM_SERVICE)
                .putExtra("processName", PROCESS_ARA_COM)
                .putExtra("connectorChannel", "ConnectorIcasAraCom")
                .putExtra("messageManager", valMsgMgrBundle)
                .putExtra("interfaceName", "aracomServicePubSub"),
            "aracomServicePubSub", "aracomServicePubSub", null);

        startCoreService(
            new Intent()
                .setComponent(Consts.DIAG_ARA_SERVICE)
                .putExtra("processName", PROCESS_DIAG_ARA)
                .putExtra("connectorChannel", "ConnectorIcasDiagAraCom")
                .putExtra("messageManager", valMsgMgrBundle)
                .putExtra("interfaceName", "diagAraServicePubSub"),
            "diagAraServicePubSub", "diagAraServicePubSub", null);

        // The BAP connector uses the vehicleService name, like the OCU vehicle connector, and has
        // no dummy fallback.
        startCoreService(
            new Intent()
                .setComponent(Consts.BAP_SERVICE)
                .putExtra("processName", PROCESS_BAP)
                .putExtra("messageManager", valMsgMgrBundle)
                .putExtra("connectorChannel", "ConnectorIcasBap")
                .putExtra("interfaceName", "vehicleService"),
            "vehicleService");

        startCoreService(
            new Intent()
                .setComponent(Consts.ICAS_SYSTEM_SERVICE)
                .putExtra("processName", PROCESS_ICAS_SYSTEM)
                .putExtra("connectorChannel", "ConnectorIcasSystem")
                .putExtra("messageManager", valMsgMgrBundle)
                .putExtra("interfaceName", "icasServicePubSub"),
                "icasServicePubSub", "icasServicePubSub", null);

        // Cloud pusher and MQTT run in their own processes, and each start waits until its
        // interface appears.
        startCoreService(
            new Intent()
                .setComponent(Consts.CLOUD_PUSHER_SERVICE)
                .putExtra("processName", PROCESS_CLOUD)
                .putExtra("serviceName", "cloudPusherService"),
                "cloudPusherService");
        
        // After MQTT, startup blocks until messengerService is registered, so every service from
        // supervision onward starts with the messenger available.
        startCoreService(
            new Intent()
                .setComponent(Consts.MQTT_SERVICE)
                .putExtra("processName", PROCESS_MQTT)
                .putExtra("serviceName", "mqttService"),
                "mqttService");

        // Wait till the messenger service is up
        ServiceManager.waitForSystemService("messengerService");

        //Start the supervision service only if ICAS is enabled
        if (SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.VEHICLE_CONNECTOR_ICAS)) {
            // Started only when the ICAS connector flag is set, and then only if it is also
            // configured.
            startCoreService(
                    new Intent()
                            .setComponent(Consts.SUPERVISION_SERVICE)
                            .putExtra("processName", "main")
                            .putExtra("serviceName", "supervisionService"),
                            "supervisionService");
        }                
        
        // Start the SITMTokenManager if needed
        startCoreService(
                new Intent()
                        .setComponent(Consts.SITM_TOKEN_SERVICE)
                        .putExtra("processName", PROCESS_SITM)
                        .putExtra("serviceName", "SITMTokenManagerService"),
                        "SITMTokenManagerService");

		// This starts before the Token Service
        startCoreService(
                new Intent()
                        .setComponent(Consts.SECURE_FILE_STORAGE_SERVICE)
                        .putExtra("processName", PROCESS_SECURE_FILE_STORAGE)
                        .putExtra("serviceName", "secureFileStorageService"),
                "secureFileStorageService");
        
        // Start clockService at system level
        startCoreService(
                new Intent()
                        .setComponent(Consts.CLOCK_SERVICE)
                        .putExtra("processName", "main")
                        .putExtra("serviceName", "clockService"),
                "clockService");

		// Start power managers after vehicle service; only the configured one is started.
        startCoreService(
                new Intent()
                        .setComponent(Consts.POWER_MANAGER_OCU)
                        .putExtra("processName", "main")
                        .putExtra("serviceName", "powerManager"),
                "powerManager");

        // Same interface name as the OCU power manager, but a different process constant; the
        // configuration map decides which of the two starts.
        startCoreService(
                new Intent()
                        .setComponent(Consts.POWER_MANAGER_ICAS1)
                        .putExtra("processName", PROCESS_SYSTEM)
                        .putExtra("serviceName", "powerManager"),
                "powerManager");

        // The diagnostic service start waits for its interface before the configuration id list is
        // built.
        startCoreService(
                new Intent()
                        .setComponent(Consts.DIAGNOSTIC_SERVICE)
                        .putExtra("processName", "main")
                        .putExtra("serviceName", "diagnosticService"),
                        "diagnosticService");
        
        // get all configured id's
        List<String> serviceIdList = new ArrayList<String>();
        // Flattens every String entry of every value array into a list without duplicates, keeping
        // the first-seen order of the map's iteration; null arrays and non-String entries are
        // skipped. Example: values [a, b] and [b, 7] give [a, b]. The same list is passed to both
        // configuration services.
        for (Object[] value : sServiceConfigMap.values()) {
            if(null != value) {
                for (Object id : value) {
                    if (id instanceof String && !serviceIdList.contains((String)id)) {
                        serviceIdList.add((String)id);
                    }
                }
            }
        }
        Log.i(LOG_TAG, "List of configured service id's: " + serviceIdList);
        
        // Start configurationService
        startCoreService(
                new Intent()
                        .setComponent(Consts.CONFIGURATION_SERVICE)
                        .putExtra("processName", "main")
                        .putExtra("serviceName", "configurationService")
                        .putExtra("serviceIdList", serviceIdList),
                "configurationService");

        // Start configurationServiceMod4
        startCoreService(
                new Intent()
                        .setComponent(Consts.CONFIGURATION_MOD4_SERVICE)
                        .putExtra("processName", "main")
                        .putExtra("serviceName", "configurationService")
                        .putExtra("serviceIdList", serviceIdList),
                "configurationService");

        // Start telephony and mobile network configuration services one after the other
        startCoreService(
                new Intent().setComponent(Consts.TELEPHONY_SERVICE)
                        .putExtra("processName", "main")
                        .putExtra("serviceName", "telephonyService"),
                "telephonyService", "telephonyService", TelephonyServiceDummy.class);
        
        // The mobile network and system configuration services are started without waiting for any
        // interface.
        startCoreService(
                new Intent().setComponent(Consts.MOBILE_NETWORK_CONFIGURATION_SERVICE)
                        .putExtra("processName", "main")
                        .putExtra("serviceName", "mobileNetworkConfigurationService"),
                null);
        
        startCoreService(
                new Intent().setComponent(Consts.SYSTEM_CONFIGURATION_SERVICE)
                        .putExtra("processName", "main")
                        .putExtra("serviceName", "systemConfigurationService"),
                null);

        //  Start the packageManager after configurationService has been started
        startCoreService(
                new Intent()
                        .setComponent(Consts.PACKAGE_MANAGER)
                        .putExtra("processName", "main")
                        .putExtra("serviceName", "packageManager"),
                null);

        // The media player start waits for mediaPlayerService before the voice service is started.
        startCoreService(
                new Intent()
                        .setComponent(Consts.MEDIA_PLAYER_SERVICE)
                        .putExtra("processName", "main")
                        .putExtra("serviceName", "mediaPlayerService"),
                "mediaPlayerService");

        // Voice service gets the voice prompts directory
        startCoreService(
                new Intent()
                    .setComponent(Consts.VOICE_SERVICE)
                    .putExtra("processName", "main")
                    .putExtra("serviceName", "voiceService")
                    .putExtra("voicePromptsDirectory", VOICE_PROMPTS_DIRECTORY),
                "voiceService", "voiceService", VoiceManagerServiceDummy.class);

        startCoreService(
                new Intent().setComponent(Consts.VIWI_SERVER_SERVICE)
                        .putExtra("processName", "main")
                        .putExtra("serviceName", "viwiServerService"),
                "viwiServerService");

        startCoreService(
                new Intent().setComponent(Consts.CLOUD_JOBLIST_SERVICE)
                        .putExtra("processName", PROCESS_CLOUD)
                        .putExtra("serviceName", "cloudJobListManager"),
                "cloudJobListManager");

        // A user list manager that is not configured is replaced by UserListManagerDummy
        // registered as userListService, so later lookups of that name find an instance.
        startCoreService(
                new Intent().setComponent(Consts.USER_LIST_SERVICE)
                        .putExtra("processName", PROCESS_USER)
                        .putExtra("serviceName", "userListService"),
                "userListService", "userListService", UserListManagerDummy.class);

        // Both provisioning variants register provisioningService, which the boot-completion
        // thread later looks up to report startup completion.
        startCoreService(
                new Intent().setComponent(Consts.PROVISIONING_SERVICE)
                        .putExtra("processName", "main")
                        .putExtra("serviceName", "provisioningService"),
                "provisioningService");

        startCoreService(
                new Intent().setComponent(Consts.PROVISIONING_SERVICE_NO_RNP)
                        .putExtra("processName", "main")
                        .putExtra("serviceName", "provisioningService"),
                "provisioningService");

        startCoreService(
                new Intent().setComponent(Consts.DOWNLOAD_SERVICE)
                        .putExtra("processName", "main")
                        .putExtra("serviceName", "downloadService"),
                "downloadService");

        // Authentic time is started without waiting for its interface.
        startCoreService(
                new Intent().setComponent(Consts.AUTH_TIME_SERVICE)
                        .putExtra("processName", "main")
                        .putExtra("serviceName", "authenticTimeService"),
                null);
        
        // The package manager start was not waited for. This wait ensures it is registered before
        // the token service starts and before startServices fetches it for the boot listener.
        ServiceManager.waitForSystemService("packageManager");
        startCoreService(
                new Intent().setComponent(Consts.TOKEN_SERVICE)
                        .putExtra("processName", PROCESS_TOKEN)
                        .putExtra("serviceName", "tokenService"),
                null);    
        
        // The remaining services start without waiting, so startSystemServices can return before
        // they have registered.
        startCoreService(
                new Intent()
                        .setComponent(Consts.KEYVALUESTORE_SERVICE)
                        .putExtra("processName", "main")
                        .putExtra("serviceName", "keyValueStoreService"),
                null);       
        
        startCoreService(
                new Intent()
                        .setComponent(Consts.RUR_SERVICE)
                        .putExtra("processName", "main")
                        .putExtra("serviceName", "rolesandrights"),
                null);                 
                
        startCoreService(
                new Intent()
                        .setComponent(Consts.SYSTEM_INFO_SERVICE)
                        .putExtra("processName", "main")
                        .putExtra("serviceName", "systemInfoService"),
                null);         
       
        startCoreService(
                new Intent()
                        .setComponent(Consts.IDS_SERVICE)
                        .putExtra("processName", "main")
                        .putExtra("serviceName", "IDSDispatcherService"),
                null);
	}
	
	/**
	 * Runs on the main handler thread, posted by the SHUTDOWN case. The order is: stop online
	 * services, stop core services newest first, wait until the service manager reports all
	 * closed, commit preferences, stop the service manager, quit both loopers, then wake the JVM
	 * hook. An interrupt in either of the first two steps is printed, and shutdown carries on.
	 */
	private static void shutdown() {

        Log.i(LOG_TAG, "Shutting down apps");

        try {
            shutdownApps();

            Log.i(LOG_TAG, "All service applications have been stopped.");
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "Exception caught while shutting down " + e);
            e.printStackTrace(System.out);
        }
        
        Log.i(LOG_TAG, "Shutting down system services");
        
        try {
            shutdownSystemServices();

            Log.i(LOG_TAG, "All system services have been stopped.");
        } catch (InterruptedException e) {
            Log.i(LOG_TAG, "Shutting down system services -> exception");
            e.printStackTrace(System.out);
        }

        // Wait all services have shut down, then stop the service manager
        sServiceManager.waitOnAllServicesClosed();

        // save all data
        PreferencesImpl.commitOnAllSharedPreferences();
        // Preferences are committed only after every service has closed, so writes made while the
        // services stopped are included.
        System.out.println("All shared preferences saved");
            
        // Stop the Service Manager
        System.out.println("MobileOnlineServicesStartup: Shutting down service manager");
        // The service manager is shut down only once the services it manages have closed and the
        // data is saved.
        sServiceManager.shutdown();

		// stop main thread and main looper
		sMainThread.quit();
		// Quitting sMainLooper lets Looper.loop return in startMobileOnlineServices, which then
		// calls halt with the code, reason and delay recorded from the SHUTDOWN message.
		sMainLooper.quit();
        
        System.out.println("MobileOnlineServicesStartup: Shutdown completed");
        
        // release the waiting shutdown hook thread
        synchronized (sShutDownSync) {
            System.out.println("MobileOnlineServicesStartup: System shutDownHook NOTIFY");
            // Wakes the JVM hook if it is waiting. This is the last step, so the hook lets the JVM
            // finish only after shutdown has completed.
            sShutDownSync.notify();
        }        
	}

    /**
     * Entries were inserted at index 0, so iterating front to back stops the most recently started
     * service first. Each stop with a recorded interface name blocks until that interface is gone
     * before the next stop begins.
     */
    private static void shutdownSystemServices() throws InterruptedException {
        // Try to locally shutdown services started by us in reverse startup order
        IServiceManager serviceManager = (IServiceManager) (ServiceManager.getSystemServiceInterfaceEx("serviceManager"));
        for (Pair<ComponentName,String> comp : sStartedCoreServices) {
            serviceManager.stopSystemService(new Intent().setComponent(comp.first));

            if (comp.second != null) {
                ServiceManager.waitForSystemServiceShutdown(comp.second);
            }
        }
    }

    private static void shutdownApps() throws InterruptedException {
        // Try to locally shutdown the started apps
        IServiceManager serviceManager = (IServiceManager) (ServiceManager.getSystemServiceInterfaceEx("serviceManager"));
        try {
            // Stops are issued without waiting. A RemoteException ends the loop and is swallowed,
            // so later services are not asked to stop, and shutdown moves on to the core services.
            for (ComponentName service : sStartedOnlineServices) {
                serviceManager.stopService(new Intent().setComponent(service));
            }
        } catch (RemoteException e) {
        }
    }

    /**
     * Decides how the process ends from the exit code and delay. Delay -1 blocks this thread
     * forever without exiting; code 0 exits after 1 s. Any other code exits after 1 s while fewer
     * than 100 nonzero exits have been counted in the current 24-hour window, and after a 24-hour
     * sleep once that budget is used up.
     */
    private static void halt(int code, String reason, int delay) {

        long now;
        long faultTimestamp;
        int faultCounter;
        
        if (delay == -1) {
            System.out.println("Halting now (exit code: " + code + ", reason: " + reason + ")");
            // Sleeps in a loop, so an interrupt cannot end the block.
            while (true) {
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException ign) {
                }
            }
        } else {
            if (code == 0) {
                System.out.println("Shutting down complete! (exit code: " + code + ", reason: " + reason + ")");
                
                //Wait for a short time before exiting
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ign) {}

                System.out.println("system exit");
                System.exit(code);
            } else {
                now = System.currentTimeMillis();

                ConfigFile data = new ConfigFile(SYSTEM_DATA_FILE_NAME);
                faultTimestamp = data.getLongValue(FAULT_TIMESTAMP, 0L);
				// Starts a new window when the clock is earlier than the stored start or more than
				// 24 h have passed. The stored default 0 makes the first fault start a window.
				// Example: a fault 25 h after the stored start resets the counter to 0 and stores
				// the current time as the new start.
				if (now < faultTimestamp || ((now - faultTimestamp) > DURATION_24H)) {
					data.setLongValue(FAULT_TIMESTAMP, now);
					data.setIntValue(FAULT_COUNTER, 0);
					data.commit();
				}
                
                faultCounter = data.getIntValue(FAULT_COUNTER, 0);	
                // Example: a counter of 99 becomes 100, and the process exits after 1 s. The next
                // nonzero halt in the same window finds 100, which is not below the limit, and
                // sleeps 24 h before exiting without incrementing.
                if (faultCounter < MAX_FAULT_RETRY_COUNTER) {
                    faultCounter++;
                    data.setIntValue(FAULT_COUNTER, faultCounter);
                    data.commit();

                    System.out.println("Restarting now (exit code: " + code + ", reason: " + reason + ")");

                    //Wait for a short time before exiting
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ign) {}

                    System.exit(code);
                } else {
                    System.out.println("Restarting in 24h (exit code: " + code + ", reason: " + reason + ")");
                    
                    //Wait for 24h before exiting
                    try {
                        // The counter is not incremented here. After this sleep the window has
                        // expired, so the next nonzero halt resets the counter.
                        Thread.sleep(DURATION_24H);
                    } catch (InterruptedException ign) {}
                    
                    System.exit(code);
                }
            }
        }
    }

	/**
	 * Splits on commas and trims each token; StringTokenizer skips empty tokens between adjacent
	 * commas. Example: "main, events" gives [main, events], and an empty string gives an empty
	 * list.
	 */
	private static List<String> getLogBuffers(String lb) {
		StringTokenizer stringTokenizer = new StringTokenizer(lb, ",");
		List<String> logBuffers = new ArrayList<String>();
		while (stringTokenizer.hasMoreElements()) {
			String logBuffer = ((String) stringTokenizer.nextToken()).trim();
			logBuffers.add(logBuffer);
		}
		return logBuffers;
	}
}
