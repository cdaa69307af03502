/*
 * Defines the fixed catalogue of message identifiers used by the program's publish/subscribe
 * messaging. Each identifier is a public static final PubSubId field, and the fields are sorted
 * into nested holder classes by subsystem. Almost all fields are built by passing a message-name
 * string to getPubSubIdForString, which hands it on to PubSubId.getPubSubId, so the string, not
 * the field name, decides the id. Each holder creates all its ids in declaration order when it is
 * initialized, which the first read of any of its fields triggers. The holders declare only final
 * fields and need no particular call order.
 */
package coreservices.pubsub;

/**
 * System publisher Ids.
 * 
 * The PubSubIds are held in public static variables, grouped in inner classes
 * to avoid naming conflicts. The names of the variables should correspond to
 * the message names.
 * 
 */

public class SystemPubSubId {

  public static class Services {

    /**
     * A private constructor stops code outside SystemPubSubId from creating instances, so the
     * holder serves only as a namespace for its constant.
     */
    private Services() {
    }

    /**
     * The first read of SystemPubSubId.Services.TEST_PUBSUB initializes Services, which runs this
     * factory call once. If the factory threw here, the read would fail with
     * ExceptionInInitializerError, and later reads of any field in this holder would fail with
     * NoClassDefFoundError.
     */
    public static final PubSubId TEST_PUBSUB = getPubSubIdForString("TestPubSub");
  }

  /**
   * Vehicle information related Bus messages.
   * 
   */
  public static class Vehicle {

    private Vehicle() {
    }

    /**
     * These three fields use their own names, unchanged, as the message strings. In many other
     * holders in this file the field name and the string differ, so search by the string when
     * tracing a message.
     */
    public static final PubSubId OCRNA = getPubSubIdForString("OCRNA");
    public static final PubSubId OCRNB = getPubSubIdForString("OCRNB");
    public static final PubSubId ECFP = getPubSubIdForString("ECFP");
  }

  /**
   * Voice declares no ids of its own and only groups four nested holders. Static nested classes
   * initialize independently, so reading Voice.Session.OPENING builds Session's four ids and
   * nothing from Service, Call, Prompt or Voice itself.
   */
  public static class Voice {

    public static class Session {

      private Session() {}

      /**
       * Session, Service, Call and Prompt each declare a field named STATE, but the strings differ
       * (VoiceSessionState here, VoiceServiceState in Service, and so on), so the four are
       * separate ids. Code must qualify STATE with its holder, and a static import of two such
       * fields would clash.
       */
      public static final PubSubId OPENING = getPubSubIdForString("VoiceSessionOpening");
      public static final PubSubId CLOSING = getPubSubIdForString("VoiceSessionClosing");
      public static final PubSubId STATE = getPubSubIdForString("VoiceSessionState");
      /**
       * This is separate from the POWERMAN_*_WAKELOCK_IND ids in PowerManagement, whose strings
       * differ from VoiceSessionWakeLock.
       */
      public static final PubSubId WAKE_LOCK = getPubSubIdForString("VoiceSessionWakeLock");
    }

    public static class Service {

      private Service() {};

      /**
       * Service declares acquisition and release ids beside state, result and callback ids.
       * Nothing in this file ties a request id to its answer, so any pairing exists only in the
       * code that publishes and subscribes.
       */
      public static final PubSubId ACQUISITION = getPubSubIdForString("VoiceServiceAcquisition");
      public static final PubSubId RELEASE = getPubSubIdForString("VoiceServiceRelease");
      public static final PubSubId STATE = getPubSubIdForString("VoiceServiceState");
      public static final PubSubId RESULT = getPubSubIdForString("VoiceServiceResult");
      public static final PubSubId CALLBACK = getPubSubIdForString("VoiceServiceCallback");
    }

    /**
     * Voice CALL
     */
    public static class Call {

      private Call() {}

      /**
       * DIALING and TERMINATION hold VoiceCallDialing and VoiceCallTermination. Telephony holds
       * VoiceCallTerminationRequest and VoiceCallTerminated. These look alike but are different
       * strings, and so different ids.
       */
      public static final PubSubId DIALING = getPubSubIdForString("VoiceCallDialing");
      public static final PubSubId TERMINATION = getPubSubIdForString("VoiceCallTermination");
      public static final PubSubId STATE = getPubSubIdForString("VoiceCallState");
      /**
       * Call and Prompt both declare AUDIO_STATE, with the strings VoiceCallAudioState and
       * VoicePromptAudioState. Telephony's *AudioStateChanged strings are further distinct ids.
       */
      public static final PubSubId AUDIO_STATE = getPubSubIdForString("VoiceCallAudioState");
    }

    public static class Prompt {

      private Prompt() {}

      /**
       * Prompt mirrors Call's four field names but every string begins with VoicePrompt, so
       * Prompt.TERMINATION and Call.TERMINATION never share an id.
       */
      public static final PubSubId PLAYING = getPubSubIdForString("VoicePromptPlaying");
      public static final PubSubId TERMINATION = getPubSubIdForString("VoicePromptTermination");
      public static final PubSubId STATE = getPubSubIdForString("VoicePromptState");
      public static final PubSubId AUDIO_STATE = getPubSubIdForString("VoicePromptAudioState");

    }

  }

  /**
   * PowerManagement related messages.
   * 
   */
  public static class PowerManagement {

    /**
     * The private constructor again stops instances outside SystemPubSubId; every field is reached
     * through the class.
     */
    private PowerManagement() {
    }

    /**
     * The POWERMAN_ strings follow a REQ/RESP/IND suffix scheme. The field names drop the
     * POWERMAN_ prefix, and for the state ids they also drop the GET_ and _2 parts of the string;
     * for example, POWER_STATE_REQ holds POWERMAN_GET_STATE_2_REQ.
     */
    public static final PubSubId CP_WAKE_REQ = getPubSubIdForString("POWERMAN_CP_WAKE_REQ");
    public static final PubSubId CP_WAKE_RESP = getPubSubIdForString("POWERMAN_CP_WAKE_RESP");
    public static final PubSubId POWER_STATE_REQ = getPubSubIdForString("POWERMAN_GET_STATE_2_REQ");
    public static final PubSubId POWER_STATE_RESP = getPubSubIdForString("POWERMAN_GET_STATE_2_RESP");
    /**
     * POWER_STATE_IND holds POWERMAN_STATE_CHANGE_2_IND, not a GET_STATE string. A subscriber for
     * state changes must use this field and not the request/response pair above.
     */
    public static final PubSubId POWER_STATE_IND = getPubSubIdForString("POWERMAN_STATE_CHANGE_2_IND");

    /**
     * Unlike most of this group, this field keeps the POWERMAN_ prefix in its name, as the three
     * wakelock fields below also do.
     */
    public static final PubSubId POWERMAN_PREPARE_STANDBY_IND = getPubSubIdForString("POWERMAN_PREPARE_STANDBY_IND");

    /**
     * The stop-mode trio uses camel-case strings. The _IND field holds AnnounceStopMode and the
     * _TO_VAL field holds AnnounceStopModeResp, so the field suffixes and string suffixes do not
     * line up.
     */
    public static final PubSubId ANNOUNCE_STOP_MODE_REQUEST = getPubSubIdForString("AnnounceStopModeRequest");
    public static final PubSubId ANNOUNCE_STOP_MODE_IND = getPubSubIdForString("AnnounceStopMode");
    public static final PubSubId ANNOUNCE_STOP_MODE_TO_VAL = getPubSubIdForString("AnnounceStopModeResp");

    /**
     * The backup-battery state trio uses the BUBAT_STATE_2 strings. The veto pair below uses the
     * shorter POWERMAN_BUBAT_REQ and POWERMAN_BUBAT_RESP, so the veto request and the state
     * request are distinct ids despite their shared prefix.
     */
    public static final PubSubId BACKUP_BATTERY_STATE_REQ = getPubSubIdForString("POWERMAN_BUBAT_STATE_2_REQ");
    public static final PubSubId BACKUP_BATTERY_STATE_RESP = getPubSubIdForString("POWERMAN_BUBAT_STATE_2_RESP");
    public static final PubSubId BACKUP_BATTERY_STATE_IND = getPubSubIdForString("POWERMAN_BUBAT_STATE_2_IND");
    public static final PubSubId BACKUP_BATTERY_SHUTDOWN_VETO_REQ = getPubSubIdForString("POWERMAN_BUBAT_REQ");
    public static final PubSubId BACKUP_BATTERY_SHUTDOWN_VETO_RESP = getPubSubIdForString("POWERMAN_BUBAT_RESP");

    /**
     * These three are indications only; no matching request or response id for them is declared in
     * this holder.
     */
    public static final PubSubId POWERMAN_SET_TEMPORARY_WAKELOCK_IND=getPubSubIdForString("POWERMAN_SET_TEMPORARY_WAKELOCK_IND");
    public static final PubSubId POWERMAN_ACQUIRE_WAKELOCK_IND=getPubSubIdForString("POWERMAN_ACQUIRE_WAKELOCK_IND");
    public static final PubSubId POWERMAN_RELEASE_WAKELOCK_IND=getPubSubIdForString("POWERMAN_RELEASE_WAKELOCK_IND");

  }

  /**
   * CoreServices related messages.
   * 
   */
  public static class CoreServices {

    private CoreServices() {
    }

    /**
     * COMMUNICATION_PARAMETER_REPORT holds SetCommunicationParametersErrorRequest. The field name
     * says nothing about an error request, so search by the string when tracing this message.
     */
    public static final PubSubId SET_COMMUNICATION_PARAMETERS = getPubSubIdForString("SetCommunicationParametersJob");
    public static final PubSubId GET_COMMUNICATION_PARAMETERS = getPubSubIdForString("GetCommunicationParameters");
    public static final PubSubId COMMUNICATION_PARAMETERS = getPubSubIdForString("CommunicationParameters");
    public static final PubSubId COMMUNICATION_PARAMETER_REPORT = getPubSubIdForString("SetCommunicationParametersErrorRequest");

    /**
     * POWER_MANAGEMENT_PARAMETER_REPORT holds SetPowerManagementParametersError.
     * CoreServiceManagemenet has a nearly identical field, POWER_MANAGEMENT_PARAMETERS_REPORT,
     * holding PowerManagementParametersReport. Because the strings differ they are two ids, and
     * mixing up the holders would subscribe to the wrong message.
     */
    public static final PubSubId POWER_MANAGEMENT_PARAMETERS_REQUEST = getPubSubIdForString("PowerManagementParametersRequest");
    public static final PubSubId POWER_MANAGEMENT_PARAMETERS_RESPONSE = getPubSubIdForString("PowerManagementParametersResponse");
    public static final PubSubId POWER_MANAGEMENT_PARAMETERS = getPubSubIdForString("PowerManagementParameters");
    public static final PubSubId POWER_MANAGEMENT_PARAMETER_REPORT = getPubSubIdForString("SetPowerManagementParametersError");
    /**
     * CAITrustStoreUpdate is separate from CaiManager's CAIMAN_TRUSTSTORE_UPDATE_JOB_* ids and
     * from CertificateBasedAuthenticationWithImmobilizer's CAIGetUpdateTrustStore ids, because the
     * strings differ.
     */
    public static final PubSubId CAI_TRUST_STORE_UPDATE = getPubSubIdForString("CAITrustStoreUpdate");
  }

  public static class RealtimeClock {

    private RealtimeClock() {
    }

    /**
     * This is the only id in its holder; reading it initializes RealtimeClock and nothing else.
     */
    public static final PubSubId SET_REALTIME_CLOCK = getPubSubIdForString("SetRealtimeClock");
  }

  /**
   * Watchdog related messages.
   * 
   */
  public static class Watchdog {

    private Watchdog() {
    }

    /**
     * Ping and pong hold distinct strings; the pairing between them lives only in the field names.
     */
    public static final PubSubId PING = getPubSubIdForString("WatchdogPing");
    public static final PubSubId PONG = getPubSubIdForString("WatchdogPong");
  }

  /**
   * Telephony service messages.
   * 
   */
  public static class Telephony {

    /**
     * Telephony's camel-case strings overlap neither those of Voice's nested holders nor the
     * MODEMCTRL_ strings of TelephonyService. Handlers for both families must therefore subscribe
     * to each id separately.
     */
    public static final PubSubId VOICE_CALL_AUDIO_REQUEST = getPubSubIdForString("VoiceCallAudioRequest");
    public static final PubSubId VOICE_CALL_AUDIO_STATE_CHANGED = getPubSubIdForString("VoiceCallAudioStateChanged");
    /**
     * This field's name and its string spell the word the same way, so the id stays in step with
     * the name as written.
     */
    public static final PubSubId VOICE_CALL_AUDIO_REVOKATION_REQUEST = getPubSubIdForString("VoiceCallAudioRevokationRequest");
    public static final PubSubId VOICE_CALL_TERMINATED = getPubSubIdForString("VoiceCallTerminated");
    public static final PubSubId VOICE_CALL_STATE_CHANGED = getPubSubIdForString("VoiceCallStateChanged");
    public static final PubSubId VOICE_CALL_TERMINATION_REQUEST = getPubSubIdForString("VoiceCallTerminationRequest");
    /**
     * PLAY_VOICE_PROMPT and TERMINATE_VOICE_PROMPT put the verb first in the string
     * (PlayVoicePrompt), while the state and terminated ids put it last. Keep each string exactly
     * as written, because the factory receives it unchanged.
     */
    public static final PubSubId PLAY_VOICE_PROMPT = getPubSubIdForString("PlayVoicePrompt");
    public static final PubSubId VOICE_PROMPT_AUDIO_STATE_CHANGED = getPubSubIdForString("VoicePromptAudioStateChanged");
    public static final PubSubId TERMINATE_VOICE_PROMPT = getPubSubIdForString("TerminateVoicePrompt");
    public static final PubSubId VOICE_PROMPT_STATE_CHANGED = getPubSubIdForString("VoicePromptStateChanged");
    public static final PubSubId VOICE_PROMPT_TERMINATED = getPubSubIdForString("VoicePromptTertminated");
    /**
     * The two abort requests differ only in the cause named in the string, so a handler for both
     * must subscribe to both ids.
     */
    public static final PubSubId CALL_ABORTED_BY_USER_REQUEST = getPubSubIdForString("CallAbortedByUserRequest");
    public static final PubSubId CALL_ABORTED_BY_NETWORK_ERROR_REQUEST = getPubSubIdForString("CallAbortedByNetworkErrorRequest");
    /**
     * These session requests and notifications are separate from Voice.Session's OPENING and
     * CLOSING ids, whose strings are VoiceSessionOpening and VoiceSessionClosing.
     */
    public static final PubSubId REQUEST_VOICE_SESSION = getPubSubIdForString("RequestVoiceSession");
    public static final PubSubId RELEASE_VOICE_SESSION = getPubSubIdForString("ReleaseVoiceSession");
    public static final PubSubId VOICE_SESSION_STARTED = getPubSubIdForString("VoiceSessionStarted");
    public static final PubSubId VOICE_SESSION_REJECTED = getPubSubIdForString("VoiceSessionRejected");
    public static final PubSubId VOICE_SESSION_TERMINATED = getPubSubIdForString("VoiceSessionTerminated");
    /**
     * VOICE_SERVICE_REQUEST and VOICE_SERVICE_STATE_REQUEST share a prefix but are two strings.
     * The control-code pair below has a *Result string rather than a *Response one.
     */
    public static final PubSubId VOICE_SERVICE_REQUEST = getPubSubIdForString("VoiceServiceRequest");
    public static final PubSubId VOICE_SERVICE_CONTROL_CODE = getPubSubIdForString("VoiceServiceControlCode");
    public static final PubSubId VOICE_SERVICE_CONTROL_CODE_RESULT = getPubSubIdForString("VoiceServiceControlCodeResult");
    public static final PubSubId VOICE_SERVICE_STATE_REQUEST = getPubSubIdForString("VoiceServiceStateRequest");

  }

  /*
   * Certificate based authentication with immobilizer messages.
   */
  public static class CertificateBasedAuthenticationWithImmobilizer {

    /**
     * The response here is declared before its request. Declaration order only sets the order in
     * which the factory runs during class initialization, and nothing else in this file depends on
     * it.
     */
    public static final PubSubId REGISTER_AND_PAIRING_RESPONSE = getPubSubIdForString("RegisterAndPairingResponse");
    /**
     * The request string ends in CAI while the response string doesn't, so the pair can't be found
     * by searching for one shared stem.
     */
    public static final PubSubId REGISTER_AND_PAIRING_REQUEST = getPubSubIdForString("RegisterAndPairingRequestCAI");
    public static final PubSubId REINIT_ACTIVATION_JOB = getPubSubIdForString("ReInitiateActivationJob");
    public static final PubSubId REINIT_ACTIVATION = getPubSubIdForString("ReInitiateActivation");
    public static final PubSubId RESET_ACTIVATION_RETRY_TIMER = getPubSubIdForString("ResetActivationRetryTimer");
    public static final PubSubId UPDATE_CA_CERT_JOB = getPubSubIdForString("UpdateCACertificateJob");
    public static final PubSubId CAI_GET_UPDATE_TRUST_STORE_REQUEST = getPubSubIdForString("CAIGetUpdateTrustStore");
    public static final PubSubId CAI_GET_UPDATE_TRUST_STORE_RESPONSE = getPubSubIdForString("CAIGetUpdateTrustStoreResponse");
    /**
     * These ids use lower-camel strings (partNumber, swVersion, randomChallenge) or upper-case
     * ones (IMEI, IMSI) exactly as written. They reach PubSubId.getPubSubId unchanged, and whether
     * case affects the resulting id is up to that method.
     */
    public static final PubSubId PART_NUMBER = getPubSubIdForString("partNumber");
    public static final PubSubId SW_VERSION = getPubSubIdForString("swVersion");
    public static final PubSubId IMEI = getPubSubIdForString("IMEI");
    public static final PubSubId IMSI = getPubSubIdForString("IMSI");
    public static final PubSubId EUICCID = getPubSubIdForString("eUICCID");
    public static final PubSubId RANDOM_CHALLENGE = getPubSubIdForString("randomChallenge");
    /**
     * The field names spell IMMO, but the strings are ImoAuthStatusReq and ImoAuthStatusResp;
     * search by the string when tracing these.
     */
    public static final PubSubId IMMO_AUTHENTICATION_STATUS_REQ = getPubSubIdForString("ImoAuthStatusReq");
    public static final PubSubId IMMO_AUTHENTICATION_STATUS_RESPD = getPubSubIdForString("ImoAuthStatusResp");
    public static final PubSubId RELOAD_CERT_PARAMS = getPubSubIdForString("ReloadCertParams");
    public static final PubSubId CN_SKIP_TEST_ENABLE = getPubSubIdForString("CNSkipTestEnable");
    public static final PubSubId ACTIVATION_FINISHED = getPubSubIdForString("ActivationFinished");
  }

  /**
   * CoreServiceManagement related messages.
   * 
   */
  public static class CoreServiceManagemenet {

    /**
     * This holder mixes lower-camel strings (communicationParametersChanged, appStandBy,
     * rmsStandBy) with upper-camel ones. APPLICATION_STANDBY and RECORDSTORE_STANDBY hold
     * appStandBy and rmsStandBy, so their field names do not repeat their strings.
     */
    public static final PubSubId COMMUNICATION_PARAMETERS_CHANGED = getPubSubIdForString("communicationParametersChanged");
    public static final PubSubId PERSIST_TEMPORARY_COMMUNICATION_PARAMETERS = getPubSubIdForString("persistTemporaryCommunicationParameters");
    public static final PubSubId DISCARD_TEMPORARY_COMMUNICATION_PARAMETERS = getPubSubIdForString("discardTemporaryCommunicationParameters");
    public static final PubSubId APPLICATION_STANDBY = getPubSubIdForString("appStandBy");
    public static final PubSubId RECORDSTORE_STANDBY = getPubSubIdForString("rmsStandBy");
    /**
     * The installed-base get and put requests are two ids; no response id for either is declared
     * in this holder.
     */
    public static final PubSubId INSTALLED_BASE_GET_REQUEST = getPubSubIdForString("InstalledBaseGetRequest");
    public static final PubSubId INSTALLED_BASE_PUT_REQUEST = getPubSubIdForString("InstalledBasePutRequest");
    public static final PubSubId SERVICE_LIST_RESPONSE = getPubSubIdForString("ServiceListResponse");
    public static final PubSubId SERVICE_LIST_CONNECTION_TEST_RESP = new PubSubId("ServiceListConnectionTestResponse");
    public static final PubSubId GET_LICENSE_RESPONSE = getPubSubIdForString("GetLicenseResponse");
    public static final PubSubId POWER_MANAGEMENT_PARAMETERS_REPORT = getPubSubIdForString("PowerManagementParametersReport");
    /**
     * CommunicationParametersReport is distinct from CoreServices.COMMUNICATION_PARAMETER_REPORT,
     * whose string is SetCommunicationParametersErrorRequest.
     */
    public static final PubSubId COMMUNICATION_PARAMETERS_REPORT = getPubSubIdForString("CommunicationParametersReport");
    public static final PubSubId UPDATE_ECALL_SERVICE_STATE = getPubSubIdForString("UpdateECallServiceEnabled");
    public static final PubSubId UPDATE_ERA_GLONASS_SERVICE_STATE = getPubSubIdForString("UpdateEraGlonassServiceEnabled");
    public static final PubSubId CSM_SERVICE_STARTUP_COMPLETE = getPubSubIdForString("CSMServiceStartupComplete");
    /**
     * The field names carry a CSM_ prefix that the strings (FlightModeActivationAllowedReq and
     * FlightModeActivationAllowedResp) do not.
     */
    public static final PubSubId CSM_FLIGHTMODE_ACTIVATION_ALLOWED_REQUEST = getPubSubIdForString("FlightModeActivationAllowedReq");
    public static final PubSubId CSM_FLIGHTMODE_ACTIVATION_ALLOWED_RESPONSE = getPubSubIdForString("FlightModeActivationAllowedResp");
    /**
     * JavaReady, ValcarReady and JavaServicesReady are three separate readiness ids.
     * ModSystemState declares two more, MessengerServiceReady and ServicesStartupReady, which are
     * also distinct.
     */
    public static final PubSubId JAVA_READY = getPubSubIdForString("JavaReady");
    public static final PubSubId VALCAR_READY = getPubSubIdForString("ValcarReady");
    public static final PubSubId MOD_COMMUNICATION_STATE = getPubSubIdForString("ModCommunicationState");
    public static final PubSubId JAVA_SERVICES_READY = getPubSubIdForString("JavaServicesReady");
    public static final PubSubId OSAL_VERSION = getPubSubIdForString("OsalVersion");
    /**
     * These two strings differ only by the Status suffix.
     * ConfigurationManager.CONFIRM_LICENSE_EXPIRY holds a third, shorter string,
     * ConfirmLicenseExpiry, so there are three separate licence-expiry ids.
     */
    public static final PubSubId CONFIRM_LICENSE_EXPIRY_WARNING_STATUS = getPubSubIdForString("ConfirmLicenseExpiryWarningStatus");
    public static final PubSubId CONFIRM_LICENSE_EXPIRY_WARNING = getPubSubIdForString("ConfirmLicenseExpiryWarning");

  }
  
  /**
   * CoreServiceCommunication related messages.
   * 
   */
  
  public static class CoreServiceCommunication {

    /**
     * The job-list ids consist of a request, its response, and separate ack and fail requests,
     * each with its own string.
     */
    public static final PubSubId JOB_LIST_REQUEST = getPubSubIdForString("JobListRequest");
    public static final PubSubId JOB_LIST_RESPONSE = getPubSubIdForString("JobListResponse");
    public static final PubSubId JOB_LIST_ACK_REQUEST = getPubSubIdForString("JobListAckRequest");
    public static final PubSubId JOB_LIST_FAIL_REQUEST = getPubSubIdForString("JobListFailRequest");
  }

  /**
   * Logging related messages.
   * 
   */
  public static class Logging {

    /**
     * LOG_ENTRY holds ValLogEntry, so the string carries a prefix that the field name lacks.
     */
    public static final PubSubId LOG_ENTRY = getPubSubIdForString("ValLogEntry");
  }

  public static class RolesAndRights {

    /**
     * The private constructor blocks instances outside SystemPubSubId, as in the other holders
     * that declare one.
     */
    private RolesAndRights() {
    }

    /**
     * USER_LIST_UPDATE holds UserList, and the two NOMINATE_USER pairs hold VehiclePin strings.
     * These field names therefore do not reflect their strings.
     */
    public static final PubSubId USER_LIST_UPDATE = getPubSubIdForString("UserList");
    public static final PubSubId PAIR_USER_REQUEST = getPubSubIdForString("PairUserReq");
    public static final PubSubId PAIR_USER_RESPONSE = getPubSubIdForString("PairUserResp");
    /**
     * DeleteUserReq here is a different id from User.DELETE_USER_REQ, which holds
     * UserDeleteUserReq, despite the near-identical field names.
     */
    public static final PubSubId DELETE_USER_REQUEST = getPubSubIdForString("DeleteUserReq");
    public static final PubSubId DELETE_USER_RESPONSE = getPubSubIdForString("DeleteUserResp");
    public static final PubSubId NOMINATE_USER_REQUEST = getPubSubIdForString("VehiclePinReq");
    public static final PubSubId NOMINATE_USER_RESPONSE = getPubSubIdForString("VehiclePinResp");
    /**
     * The IAA pair differs from the plain nominate pair only by the IAA prefix on the strings, so
     * the two pairs are separate ids.
     */
    public static final PubSubId NOMINATE_USER_IAA_PSO_REQUEST = getPubSubIdForString("IAAVehiclePinReq");
    public static final PubSubId NOMINATE_USER_IAA_PSO_RESPONSE = getPubSubIdForString("IAAVehiclePinResp");

    /**
     * The RuR strings keep the mixed-case RuR prefix as written, and the field names render it as
     * RUR_.
     */
    public static final PubSubId RUR_UPDATE_VEHICLE_USERS_JOB = getPubSubIdForString("RuRUpdateVehicleUsersJob");
    public static final PubSubId RUR_READING_VEHICLE_USER_REQUEST = getPubSubIdForString("RuRReadingVehicleUserListRequest");
    public static final PubSubId RUR_READING_VEHICLE_USER_RESPONSE = getPubSubIdForString("RuRReadingVehicleUserListResponse");
    public static final PubSubId RUR_NOMINATE_THE_PRIMARY_USER_REQUEST = getPubSubIdForString("RuRNominateThePrimaryUserRequest");
    public static final PubSubId RUR_NOMINATE_THE_PRIMARY_USER_RESPONSE = getPubSubIdForString("RuRNominateThePrimaryUserResponse");
    public static final PubSubId RUR_FACTORY_RESET_REQUEST = getPubSubIdForString("RuRFactoryResetRequest");
    public static final PubSubId RUR_OWNER_VERIFICATION_REQUEST = getPubSubIdForString("RuROwnerVerificationRequest");
    public static final PubSubId RUR_FPIN_CHALLENGE_REQUEST = getPubSubIdForString("RuRFPinChallengeRequest");
    public static final PubSubId RUR_FPIN_CHALLENGE_RESPONSE = getPubSubIdForString("RuRFPinChallengeResponse");

  }

  public static class MediaPlayer {

    private MediaPlayer() {
    }

    /**
     * MediaPlayer's three strings all start with MediaPlayer, keeping them apart from the voice
     * START/STATE-style ids elsewhere.
     */
    public static final PubSubId START = getPubSubIdForString("MediaPlayerStart");
    public static final PubSubId STOP = getPubSubIdForString("MediaPlayerStop");
    public static final PubSubId STATE = getPubSubIdForString("MediaPlayerState");
  }

  /**
   * Pubsub ids used in the scope of the TelephonyService.
   * 
   */
  public static class TelephonyService {

    private TelephonyService() {
    }

    /**
     * The data-call and APN fields keep the full MODEMCTRL_ string as their name. The SMS, SIM and
     * voice fields below drop that prefix from the name, although every string in this holder
     * starts with MODEMCTRL_.
     */
    public static final PubSubId MODEMCTRL_DATA_START_CALL_REQ = getPubSubIdForString("MODEMCTRL_DATA_START_CALL_REQ");
    public static final PubSubId MODEMCTRL_DATA_START_CALL_RESP = getPubSubIdForString("MODEMCTRL_DATA_START_CALL_RESP");
    public static final PubSubId MODEMCTRL_DATA_STOP_CALL_REQ = getPubSubIdForString("MODEMCTRL_DATA_STOP_CALL_REQ");
    public static final PubSubId MODEMCTRL_DATA_STOP_CALL_RESP = getPubSubIdForString("MODEMCTRL_DATA_STOP_CALL_RESP");

    public static final PubSubId MODEMCTRL_APN_CONFIG_GET_REQ = getPubSubIdForString("MODEMCTRL_APN_CONFIG_GET_REQ");
    public static final PubSubId MODEMCTRL_APN_CONFIG_SET_REQ = getPubSubIdForString("MODEMCTRL_APN_CONFIG_SET_REQ");
    /**
     * The APN get and set requests share this one response id, so the id alone does not show which
     * request is being answered.
     */
    public static final PubSubId MODEMCTRL_APN_CONFIG_GET_SET_RESP = getPubSubIdForString("MODEMCTRL_APN_CONFIG_GET_SET_RESP");

    /**
     * SMS_RECEIVED_IND and SIM_INFO_IND are indications; SMS_SEND_REQ and SMS_SEND_RESP form the
     * only request/response pair in this block.
     */
    public static final PubSubId SMS_RECEIVED_IND = getPubSubIdForString("MODEMCTRL_SMS_RECEIVED_IND");
    public static final PubSubId SIM_INFO_IND = getPubSubIdForString("MODEMCTRL_SIM_INFO_IND");
    public static final PubSubId SMS_SEND_REQ = getPubSubIdForString("MODEMCTRL_SMS_SEND_REQ");
    public static final PubSubId SMS_SEND_RESP = getPubSubIdForString("MODEMCTRL_SMS_SEND_RESP");

    /**
     * These five voice indications have no request ids beside them in this holder.
     */
    public static final PubSubId VOICE_START_CALL_IND = getPubSubIdForString("MODEMCTRL_VOICE_START_CALL_IND");
    public static final PubSubId VOICE_STOP_CALL_IND = getPubSubIdForString("MODEMCTRL_VOICE_STOP_CALL_IND");
    public static final PubSubId VOICE_ACCEPT_CALL_IND = getPubSubIdForString("MODEMCTRL_VOICE_ACCEPT_CALL_IND");
    public static final PubSubId VOICE_CALL_STATE_IND = getPubSubIdForString("MODEMCTRL_VOICE_CALL_STATE_IND");
    public static final PubSubId VOICE_INCOMING_CALL_IND = getPubSubIdForString("MODEMCTRL_VOICE_INCOMING_CALL_IND");
  }

  /**
   * PubSubIds used by the AuthTimeService
   * 
   */
  public static class AuthTimeService {

    private AuthTimeService() {
    }

    /**
     * AUTH_TIME_PACKAGE_RESP holds AuthTimeResp. The timestamp pair's field names mention HTTP,
     * but the strings (AuthTimeTimestampRequest and AuthTimeTimestampResponse) do not.
     */
    public static final PubSubId AUTH_TIME_PACKAGE_RESP = getPubSubIdForString("AuthTimeResp");
    public static final PubSubId AUTH_TIME_TIMESTAMP_HTTP_REQUEST = getPubSubIdForString("AuthTimeTimestampRequest");
    public static final PubSubId AUTH_TIME_TIMESTAMP_HTTP_RESPONSE = getPubSubIdForString("AuthTimeTimestampResponse");
  }

  /**
   * PubSubIds used for service OruFlasher
   * 
   */
  public static class OruFlasher {

    private OruFlasher() {
    }

    /**
     * There are four REQ/RESP pairs, and each field name is identical to its string.
     */
    public static final PubSubId ORUFLASHER_CHECK_MEMORY_REQ = getPubSubIdForString("ORUFLASHER_CHECK_MEMORY_REQ");
    public static final PubSubId ORUFLASHER_CHECK_MEMORY_RESP = getPubSubIdForString("ORUFLASHER_CHECK_MEMORY_RESP");
    public static final PubSubId ORUFLASHER_REQUEST_DOWNLOAD_REQ = getPubSubIdForString("ORUFLASHER_REQUEST_DOWNLOAD_REQ");
    public static final PubSubId ORUFLASHER_REQUEST_DOWNLOAD_RESP = getPubSubIdForString("ORUFLASHER_REQUEST_DOWNLOAD_RESP");
    public static final PubSubId ORUFLASHER_TRANSFER_DATA_REQ = getPubSubIdForString("ORUFLASHER_TRANSFER_DATA_REQ");
    public static final PubSubId ORUFLASHER_TRANSFER_DATA_RESP = getPubSubIdForString("ORUFLASHER_TRANSFER_DATA_RESP");
    public static final PubSubId ORUFLASHER_EXIT_TRANSFER_REQ = getPubSubIdForString("ORUFLASHER_EXIT_TRANSFER_REQ");
    public static final PubSubId ORUFLASHER_EXIT_TRANSFER_RESP = getPubSubIdForString("ORUFLASHER_EXIT_TRANSFER_RESP");

  }

  /**
   * PubSubIds used for service CaiManager
   * 
   */
  public static class CaiManager {

    private CaiManager() {
    }

    /**
     * Most fields here drop the CAIMAN_ prefix that every string carries. The trust-store pair and
     * the host-URL indication below keep it in their names.
     */
    public static final PubSubId RELOAD_PROXY_IND = getPubSubIdForString("CAIMAN_RELOAD_PROXY_IND");

    /**
     * Each operation from here on is declared as a REQ/RESP pair with matching string stems; for
     * example, CSR_REQ holds CAIMAN_CSR_REQ and CSR_RESP holds CAIMAN_CSR_RESP.
     */
    public static final PubSubId CSR_REQ = getPubSubIdForString("CAIMAN_CSR_REQ");
    public static final PubSubId CSR_RESP = getPubSubIdForString("CAIMAN_CSR_RESP");

    public static final PubSubId ACTIVATION_REQ = getPubSubIdForString("CAIMAN_ACTIVATION_REQ");
    public static final PubSubId ACTIVATION_RESP = getPubSubIdForString("CAIMAN_ACTIVATION_RESP");

    public static final PubSubId CLIENT_CERT_SELFSIGNED_REQ = getPubSubIdForString("CAIMAN_CLIENT_CERT_SELFSIGNED_REQ");
    public static final PubSubId CLIENT_CERT_SELFSIGNED_RESP = getPubSubIdForString("CAIMAN_CLIENT_CERT_SELFSIGNED_RESP");

    public static final PubSubId CLIENT_CERT_SIGNED_REQ = getPubSubIdForString("CAIMAN_CLIENT_CERT_SIGNED_REQ");
    public static final PubSubId CLIENT_CERT_SIGNED_RESP = getPubSubIdForString("CAIMAN_CLIENT_CERT_SIGNED_RESP");

    public static final PubSubId CLIENT_CERT_DELETE_REQ = getPubSubIdForString("CAIMAN_CLIENT_CERT_DELETE_REQ");
    public static final PubSubId CLIENT_CERT_DELETE_RESP = getPubSubIdForString("CAIMAN_CLIENT_CERT_DELETE_RESP");

    public static final PubSubId SET_CA_CERT_REQ = getPubSubIdForString("CAIMAN_SET_CA_CERT_REQ");
    public static final PubSubId SET_CA_CERT_RESP = getPubSubIdForString("CAIMAN_SET_CA_CERT_RESP");

    public static final PubSubId VERIFY_CLIENT_CERT_REQ = getPubSubIdForString("CAIMAN_VERIFY_CLIENT_CERT_REQ");
    public static final PubSubId VERIFY_CLIENT_CERT_RESP = getPubSubIdForString("CAIMAN_VERIFY_CLIENT_CERT_RESP");

    public static final PubSubId CLIENT_CERT_CHAIN_REQ = getPubSubIdForString("CAIMAN_CLIENT_CERT_CHAIN_REQ");
    public static final PubSubId CLIENT_CERT_CHAIN_RESP = getPubSubIdForString("CAIMAN_CLIENT_CERT_CHAIN_RESP");

    public static final PubSubId SET_MQTT_FORWARDING_REQ = getPubSubIdForString("CAIMAN_SET_MQTT_FORWARDING_REQ");
    public static final PubSubId SET_MQTT_FORWARDING_RESP = getPubSubIdForString("CAIMAN_SET_MQTT_FORWARDING_RESP");

    public static final PubSubId CAIMAN_TRUSTSTORE_UPDATE_JOB_REQ = getPubSubIdForString("CAIMAN_TRUSTSTORE_UPDATE_JOB_REQ");
    public static final PubSubId CAIMAN_TRUSTSTORE_UPDATE_JOB_RESP = getPubSubIdForString("CAIMAN_TRUSTSTORE_UPDATE_JOB_RESP");

    /**
     * The field name ends in URL_IND while the string ends in URLS_IND; search by the string.
     */
    public static final PubSubId CAIMAN_SET_HTTP_HOST_URL_IND = getPubSubIdForString("CAIMAN_SET_HTTP_HOST_URLS_IND");

  }

  public static class OnlineRemoteUpdate {

    private OnlineRemoteUpdate() {
    }

    /**
     * Most ids in this holder use camel-case strings with Req/Resp or Request/Response suffixes,
     * and both suffix styles appear side by side.
     */
    public static final PubSubId VEHICLE_CONFIG_REQUEST = getPubSubIdForString("VehicleConfigRequest");
    public static final PubSubId VEHICLE_CONFIG_RESPONSE = getPubSubIdForString("VehicleConfigResponse");
    public static final PubSubId ONLINE_UPDATE_REPAIR_ADVICE_REQ = getPubSubIdForString("OnlineUpdateRepairAdviceReq");
    public static final PubSubId ONLINE_UPDATE_REPAIR_ADVICE_RESP = getPubSubIdForString("OnlineUpdateRepairAdviceResp");
    public static final PubSubId ONLINE_UPDATE_USER_REQ = getPubSubIdForString("OnlineUpdateUserReq");
    public static final PubSubId ONLINE_UPDATE_USER_RESP = getPubSubIdForString("OnlineUpdateUserResp");
    /**
     * The spin ids form a challenge, a hash and a hash result, three separate strings with no
     * Req/Resp suffix.
     */
    public static final PubSubId ONLINE_UPDATE_SPIN_CHALLENGE = getPubSubIdForString("OnlineUpdateSpinChallenge");
    public static final PubSubId ONLINE_UPDATE_SPIN_HASH = getPubSubIdForString("OnlineUpdateSpinHash");
    public static final PubSubId ONLINE_UPDATE_SPIN_HASH_RESULT = getPubSubIdForString("OnlineUpdateSpinHashResult");
    public static final PubSubId ONLINE_UPDATE_STATUS = getPubSubIdForString("OnlineUpdateStatus");
    /**
     * These FileDownload* ids are distinct from the Download holder's HttpFileDownLoad* strings
     * and from DOWNLOAD_FILE_REQUEST below.
     */
    public static final PubSubId FILE_DOWNLOAD_COMPLETE = getPubSubIdForString("FileDownloadComplete");
    public static final PubSubId FILE_DOWNLOAD_PROGRESS = getPubSubIdForString("FileDownloadProgress");
    public static final PubSubId FILE_DOWNLOAD_INFO = getPubSubIdForString("FileDownloadInfo");
    public static final PubSubId UPDATE_PRECONDITIONS_MET = getPubSubIdForString("UpdatePreconditionsMet");
    public static final PubSubId POPUP_CONFIRMATION_REQ = getPubSubIdForString("PopupConfirmationReq");
    public static final PubSubId POPUP_CONFIRMATION_RESP = getPubSubIdForString("PopupConfirmationResp");
    public static final PubSubId ONLINE_UPDATE_FINISHED = getPubSubIdForString("OnlineUpdateFinished");
    public static final PubSubId ONLINE_UPDATE_LANG_CHANGE = getPubSubIdForString("OnlineUpdateLangChange");
    /**
     * Starting and cancelling an update are two separate job ids; CANCEL_UPDATE_JOB holds
     * CancelOnlineUpdateJob.
     */
    public static final PubSubId ONLINE_UPDATE_JOB = getPubSubIdForString("OnlineUpdateJob");
    public static final PubSubId CANCEL_UPDATE_JOB = getPubSubIdForString("CancelOnlineUpdateJob");
    /**
     * From here on, most request strings carry an Oru prefix that their responses lack; for
     * example, OruUserChallengeRequest is paired with UserChallengeResponse.
     */
    public static final PubSubId USER_CHALLENGE_REQUEST = getPubSubIdForString("OruUserChallengeRequest");
    public static final PubSubId USER_CHALLENGE_RESPONSE = getPubSubIdForString("UserChallengeResponse");
    public static final PubSubId REPAIR_ADVICE_REQUEST = getPubSubIdForString("OruRepairAdviceRequest");
    public static final PubSubId REPAIR_ADVICE_RESPONSE = getPubSubIdForString("RepairAdviceResponse");
    public static final PubSubId UPDATE_STATUS_REPORT_REQUEST = getPubSubIdForString("OruUpdateStatusReportRequest");
    public static final PubSubId REPAIR_RESULT_REPORT_REQUEST = getPubSubIdForString("OruRepairResultReportRequest");
    public static final PubSubId VEHICLE_CONFIG_HASH_REPORT_REQUEST = getPubSubIdForString("OruVehicleConfigHashRequest");
    public static final PubSubId VEHICLE_CONFIG_REPORT_REQUEST = getPubSubIdForString("OruVehicleConfigReportRequest");
    /**
     * The SECURITY_TOKEN2 fields hold OruSecurityPinReq and SecurityPinResp, so their names do not
     * repeat their strings.
     */
    public static final PubSubId SECURITY_TOKEN2_REQUEST = getPubSubIdForString("OruSecurityPinReq");
    public static final PubSubId SECURITY_TOKEN2_RESPONSE = getPubSubIdForString("SecurityPinResp");
    public static final PubSubId DOWNLOAD_URL_REQUEST = getPubSubIdForString("OruDownloadURLRequest");
    public static final PubSubId DOWNLOAD_URL_RESPONSE = getPubSubIdForString("DownloadURLResponse");
    public static final PubSubId DOWNLOAD_FILE_REQUEST = getPubSubIdForString("DownloadFileRequest");
    public static final PubSubId DOWNLOAD_FILE_RESPONSE = getPubSubIdForString("DownloadFileResponse");

  }

  public static class ConfigurationManager {

    private ConfigurationManager() {
    }

    /**
     * SERVICE_LIST holds ServiceList and is distinct from
     * CoreServiceManagemenet.SERVICE_LIST_RESPONSE, which holds ServiceListResponse.
     */
    public static final PubSubId SERVICE_LIST = getPubSubIdForString("ServiceList");
    public static final PubSubId PRIVACY_GROUP_SET = getPubSubIdForString("PrivacyGroupSet");
    public static final PubSubId PRIVACY_GROUP_GET = getPubSubIdForString("PrivacyGroupGet");
    public static final PubSubId PRIVACY_GROUP_SETUP = getPubSubIdForString("PrivacyGroupSetup");
    public static final PubSubId PRIVACY_MODE_REQUEST = getPubSubIdForString("PrivacyModeRequest");
    public static final PubSubId VOICE_SERVICE_ACTIVATION_STATE = getPubSubIdForString("VoiceServiceActivationState");
    /**
     * LOCAL_SERVICE_STATE_REQUEST holds LocalServiceState, a string with no Request suffix.
     */
    public static final PubSubId LOCAL_SERVICE_STATE_REQUEST = getPubSubIdForString("LocalServiceState");
    public static final PubSubId CONFIRM_LICENSE_EXPIRY = getPubSubIdForString("ConfirmLicenseExpiry");
  }

  public static class ModSystemState {

    /**
     * ModSystemState has only two readiness ids, both in camel case.
     */
    public static final PubSubId MESSENGER_SERVICE_READY = getPubSubIdForString("MessengerServiceReady");
    public static final PubSubId SERVICES_STARTUP_READY = getPubSubIdForString("ServicesStartupReady");
  }

  /**
   * ModemInfo messages.
   * 
   */
  public static class ModemInfo {

    private ModemInfo() {
    }

    /**
     * The MODEMCTRL_ prefix is dropped from the field names here. The initial-state response is
     * declared before its request, which has no effect beyond initialization order.
     */
    public static final PubSubId INITIAL_STATE_RESP = getPubSubIdForString("MODEMCTRL_INITIAL_STATE_RESP");
    public static final PubSubId RADIO_ACTIVE_RAT_IND = getPubSubIdForString("MODEMCTRL_RADIO_ACTIVE_RAT_IND");
    /**
     * The general data-call indication and the two APN-numbered state ids are three separate
     * strings; a subscriber for every data-call state must use all three.
     */
    public static final PubSubId DATA_CALL_STATE_IND = getPubSubIdForString("MODEMCTRL_DATA_CALL_STATE_IND");
    public static final PubSubId DATA_CALL_STATE_APN1 = getPubSubIdForString("MODEMCTRL_DATA_CALL_STATE_APN1");
    public static final PubSubId DATA_CALL_STATE_APN2 = getPubSubIdForString("MODEMCTRL_DATA_CALL_STATE_APN2");

    public static final PubSubId INITIAL_STATE_REQ = getPubSubIdForString("MODEMCTRL_INITIAL_STATE_REQ");
    public static final PubSubId RADIO_SERVICE_STATE_IND = getPubSubIdForString("MODEMCTRL_RADIO_SERVICE_STATE_IND");
    public static final PubSubId RADIO_OPERATOR_IND = getPubSubIdForString("MODEMCTRL_RADIO_OPERATOR_IND");
    public static final PubSubId RADIO_SIGNAL_IND = getPubSubIdForString("MODEMCTRL_RADIO_SIGNAL_IND");
    /**
     * DATA_GET_CALL_STATUS_REQ and DATA_GET_CALL_STATUS_RESP are this holder's only
     * request/response pair besides the initial-state pair.
     */
    public static final PubSubId DATA_GET_CALL_STATUS_REQ = getPubSubIdForString("MODEMCTRL_DATA_GET_CALL_STATUS_REQ");
    public static final PubSubId DATA_GET_CALL_STATUS_RESP = getPubSubIdForString("MODEMCTRL_DATA_GET_CALL_STATUS_RESP");
    public static final PubSubId RADIO_REGISTERSTATE_IND = getPubSubIdForString("MODEMCTRL_RADIO_REGISTERSTATE_IND");
    public static final PubSubId RADIO_NETWORK_PROVIDER_IND = getPubSubIdForString("MODEMCTRL_RADIO_NETWORK_PROVIDER_IND");

  }

  /**
   * SecureFile messages.
   * 
   */
  public static class SecureFile {

    /**
     * Every string starts with AUTHD_SFS_, while the field names start with SFS_. Sealing has two
     * variants, large data and without replay protection, each with its own REQ/RESP pair.
     */
    public static final PubSubId SFS_SEAL_LARGE_DATA_REQ = getPubSubIdForString("AUTHD_SFS_SEAL_LARGE_DATA_REQ");
    public static final PubSubId SFS_SEAL_WITHOUT_REPLAY_PROTECTION_REQ = getPubSubIdForString("AUTHD_SFS_SEAL_WITHOUT_REPLAY_PROTECTION_REQ");
    public static final PubSubId SFS_SEAL_LARGE_DATA_RESP = getPubSubIdForString("AUTHD_SFS_SEAL_LARGE_DATA_RESP");
    public static final PubSubId SFS_SEAL_WITHOUT_REPLAY_PROTECTION_RESP = getPubSubIdForString("AUTHD_SFS_SEAL_WITHOUT_REPLAY_PROTECTION_RESP");

    /**
     * The unseal ids mirror the seal ids above; only UNSEAL in each string distinguishes them.
     */
    public static final PubSubId SFS_UNSEAL_LARGE_DATA_REQ = getPubSubIdForString("AUTHD_SFS_UNSEAL_LARGE_DATA_REQ");
    public static final PubSubId SFS_UNSEAL_WITHOUT_REPLAY_PROTECTION_REQ = getPubSubIdForString("AUTHD_SFS_UNSEAL_WITHOUT_REPLAY_PROTECTION_REQ");
    public static final PubSubId SFS_UNSEAL_LARGE_DATA_RESP = getPubSubIdForString("AUTHD_SFS_UNSEAL_LARGE_DATA_RESP");
    public static final PubSubId SFS_UNSEAL_WITHOUT_REPLAY_PROTECTION_RESP = getPubSubIdForString("AUTHD_SFS_UNSEAL_WITHOUT_REPLAY_PROTECTION_RESP");

  }

  /**
   * Download Service messages.
   * 
   */
  public static class Download {

    /**
     * Both download requests share the single response id FILE_DOWNLOAD_RESP, so the id alone does
     * not say which request a response answers.
     */
    public static final PubSubId FILE_DOWNLOAD_REQ = getPubSubIdForString("HttpFileDownLoadRequest");
    public static final PubSubId FILE_DOWNLOAD_ORU_REQ = getPubSubIdForString("HttpFileDownLoadOruRequest");
    public static final PubSubId FILE_DOWNLOAD_RESP = getPubSubIdForString("HttpFileDownLoadResponse");
  }

  /**
   * Token services messages.
   * 
   */
  public static class Token {

    /**
     * The access-token, grant-token and client-id ids are REQ/RESP pairs. CLIENT_ID_REQUEST and
     * CLIENT_ID_RESPONSE hold IdPClientId* strings.
     */
    public static final PubSubId TOKEN_REQUEST = getPubSubIdForString("AccessTokenRequest");
    public static final PubSubId TOKEN_RESPONSE = getPubSubIdForString("AccessTokenResponse");
    public static final PubSubId ACCESS_GRANT_TOKEN_CLIENT_REQUEST = getPubSubIdForString("AccessGrantTokenClientRequest");
    public static final PubSubId ACCESS_GRANT_TOKEN_CLIENT_RESPONSE = getPubSubIdForString("AccessGrantTokenClientResponse");
    public static final PubSubId ACCESS_GRANT_TOKEN_USER_REQUEST = getPubSubIdForString("AccessGrantTokenUserRequest");
    public static final PubSubId ACCESS_GRANT_TOKEN_USER_RESPONSE = getPubSubIdForString("AccessGrantTokenUserResponse");
    public static final PubSubId CLIENT_ID_REQUEST = getPubSubIdForString("IdPClientIdRequest");
    public static final PubSubId CLIENT_ID_RESPONSE = getPubSubIdForString("IdPClientIdResponse");

    /**
     * Each token-exchange, login, integrity-check, revocation and authorization-code operation has
     * its own Request/Response pair of strings.
     */
    public static final PubSubId USER_LOGIN_TOKEN_EXCHANGE_REQUEST = getPubSubIdForString("UserLoginTokenExchangeRequest");
    public static final PubSubId USER_LOGIN_TOKEN_EXCHANGE_RESPONSE = getPubSubIdForString("UserLoginTokenExchangeResponse");
    public static final PubSubId USER_PROFILE_TOKEN_EXCHANGE_REQUEST = getPubSubIdForString("UserProfileTokenExchangeRequest");
    public static final PubSubId USER_PROFILE_TOKEN_EXCHANGE_RESPONSE = getPubSubIdForString("UserProfileTokenExchangeResponse");
    public static final PubSubId BADGE_PROFILE_TOKEN_EXCHANGE_REQUEST = getPubSubIdForString("BadgeProfileTokenExchangeRequest");
    public static final PubSubId BADGE_PROFILE_TOKEN_EXCHANGE_RESPONSE = getPubSubIdForString("BadgeProfileTokenExchangeResponse");
    public static final PubSubId USER_LOGIN_REQUEST = getPubSubIdForString("UserLoginRequest");
    public static final PubSubId USER_LOGIN_RESPONSE = getPubSubIdForString("UserLoginResponse");
    public static final PubSubId PROFILE_INTEGRITY_CHECK_REQUEST = getPubSubIdForString("ProfileIntegrityCheckRequest");
    public static final PubSubId PROFILE_INTEGRITY_CHECK_RESPONSE = getPubSubIdForString("ProfileIntegrityCheckResponse");
    public static final PubSubId TOKEN_REVOCATION_REQUEST = getPubSubIdForString("TokenRevocationRequest");
    public static final PubSubId TOKEN_REVOCATION_RESPONSE = getPubSubIdForString("TokenRevocationResponse");
    public static final PubSubId AUTHORIZATION_CODE_FOR_VEHICLE_REQUEST = getPubSubIdForString("AuthorizationCodeForVehicleRequest");
    public static final PubSubId AUTHORIZATION_CODE_FOR_VEHICLE_RESPONSE = getPubSubIdForString("AuthorizationCodeForVehicleResponse");
    /**
     * These strings start with User, like the User holder's strings, but UserGetAccessCodeReq and
     * UserGetAccessCodeResp appear only here.
     */
    public static final PubSubId USER_GET_ACCESS_CODE_REQUEST = getPubSubIdForString("UserGetAccessCodeReq");
    public static final PubSubId USER_GET_ACCESS_CODE_RESPONSE = getPubSubIdForString("UserGetAccessCodeResp");
  }

  /**
   * EcallConfiguration related messages.
   * 
   */
  public static class EcallConfiguration {

    /**
     * The emergency-numbers ids come as REQ, CFM and IND rather than a plain request/response
     * pair; the action-clearance ids are a REQ/RESP pair.
     */
    public static final PubSubId ECALL_EMERGENCY_NUMBERS_REQ = getPubSubIdForString("ECALL_EMERGENCY_NUMBERS_REQ");
    public static final PubSubId ECALL_EMERGENCY_NUMBERS_CFM = getPubSubIdForString("ECALL_EMERGENCY_NUMBERS_CFM");
    public static final PubSubId ECALL_EMERGENCY_NUMBERS_IND = getPubSubIdForString("ECALL_EMERGENCY_NUMBERS_IND");
    public static final PubSubId ECALL_ACTION_CLEARANCE_REQ = getPubSubIdForString("ECALL_ACTION_CLEARANCE_REQ");
    public static final PubSubId ECALL_ACTION_CLEARANCE_RESP = getPubSubIdForString("ECALL_ACTION_CLEARANCE_RESP");
  }

  /**
   * KeyValueStore related messages.
   * 
   */
  public static class KeyValueStore {

    /**
     * The get and last-updated operations each have a request and response; KVS_UPDATE_KEY_REQUEST
     * has no response id in this holder.
     */
    public static final PubSubId KVS_GET_KEY_REQUEST = getPubSubIdForString("KvsGetKeyRequest");
    public static final PubSubId KVS_GET_KEY_RESPONSE = getPubSubIdForString("KvsGetKeyResponse");
    public static final PubSubId KVS_GET_LAST_UPDATED_KEYS_REQUEST = getPubSubIdForString("KvsGetLastUpdatedKeysRequest");
    public static final PubSubId KVS_GET_LAST_UPDATED_KEYS_RESPONSE = getPubSubIdForString("KvsGetLastUpdatedKeysResponse");
    public static final PubSubId KVS_UPDATE_KEY_REQUEST = getPubSubIdForString("KvsUpdateKeyRequest");
  }

  /*
   * Network status messages.
   * 
   */
  public static class NetStatus {

    /**
     * ETHERMAN_ ids consist of one indication and one GET request/response pair, and each field
     * name equals its string.
     */
    public static final PubSubId ETHERMAN_NET_STATUS_IND = getPubSubIdForString("ETHERMAN_NET_STATUS_IND");
    public static final PubSubId ETHERMAN_NET_STATUS_GET_REQ = getPubSubIdForString("ETHERMAN_NET_STATUS_GET_REQ");
    public static final PubSubId ETHERMAN_NET_STATUS_GET_RESP = getPubSubIdForString("ETHERMAN_NET_STATUS_GET_RESP");
  }

  /**
   * Diagnostics related PubSubId.
   */
  public static class Diagnostics {

    private Diagnostics() {
    }

    /**
     * CODDED_STATUS holds CodedStatus, a camel-case string outside the DIAGMGR_ family used by
     * most ids in this holder.
     */
    public static final PubSubId CODDED_STATUS = getPubSubIdForString("CodedStatus");

    /**
     * GET_CODING_IND holds DIAGMGR_JAVA_CODING_UPDATE_IND, an update indication despite the GET in
     * its field name.
     */
    public static final PubSubId GET_CODING_IND = getPubSubIdForString("DIAGMGR_JAVA_CODING_UPDATE_IND");
    public static final PubSubId GET_CODING_RESPONSE = getPubSubIdForString("DIAGMGR_JAVA_GET_CODING_RESP");
    public static final PubSubId GET_CODING_REQUEST = getPubSubIdForString("DIAGMGR_JAVA_GET_CODING_REQ");

    /**
     * ADAPTION holds DIAGMGR_ADAPTATION_IND. Two response ids follow, but no adaptation request id
     * is declared in this holder.
     */
    public static final PubSubId ADAPTION = getPubSubIdForString("DIAGMGR_ADAPTATION_IND");
    public static final PubSubId GET_ADAPTION_RESPONSE = getPubSubIdForString("DIAGMGR_GET_ADAPTATION_RESP");
    public static final PubSubId GET_ADAPTIONSET_RESPONSE = getPubSubIdForString("DIAGMGR_GET_ADAPTATIONSET_RESP");

    /**
     * The dataset ids form version and dataset REQ/RESP pairs plus a check indication, all with
     * DIAGMGR_ strings.
     */
    public static final PubSubId GET_DATASET_VERSION_REQ = getPubSubIdForString("DIAGMGR_GET_DATASET_VERSION_REQ");
    public static final PubSubId GET_DATASET_VERSION_RESP = getPubSubIdForString("DIAGMGR_GET_DATASET_VERSION_RESP");
    public static final PubSubId GET_DATASET_REQ = getPubSubIdForString("DIAGMGR_GET_DATASET_REQ");
    public static final PubSubId GET_DATASET_RESP = getPubSubIdForString("DIAGMGR_GET_DATASET_RESP");
    public static final PubSubId DATASET_CHECK_IND = getPubSubIdForString("DIAGMGR_DATASET_CHECK_IND");

    /**
     * MEASUREMENT_RESPONSE and the camel-case dataset and loopback ids below use a different
     * naming scheme from the DIAGMGR_ family and are separate ids.
     */
    public static final PubSubId MEASUREMENT_RESPONSE = getPubSubIdForString("DiagnosticsMeasurementResponse");

    public static final PubSubId DATASET_DATAGRAM = getPubSubIdForString("DatasetDatagram");

    public static final PubSubId DATASET_ADAPTION = getPubSubIdForString("DatasetAdaption");
    public static final PubSubId DATASET_ADAPTION_RESPONSE = getPubSubIdForString("DatasetAdaptionResponse");

    public static final PubSubId AUDIO_LOOP_BACK = getPubSubIdForString("DiagnosticsAudioLoopback");
    
    public static final PubSubId DATASET_STATE = getPubSubIdForString("DatasetState");
    public static final PubSubId DATASET_VERSION = getPubSubIdForString("DatasetVersion");
    public static final PubSubId DATASET_SYNCHRONIZATION_REQUEST = getPubSubIdForString("DatasetSynchronizationRequest");
    public static final PubSubId DATASET_SYNCHRONIZATION_RESPONSE = getPubSubIdForString("DatasetSynchronizationResponse");

    /**
     * The control-monitor-path ids have IND, REQ and RESP variants, each with its own
     * DIAGMGR_JAVA_ string.
     */
    public static final PubSubId SET_EVENT = getPubSubIdForString("DIAGMGR_SET_EVENT");
    public static final PubSubId CONTROL_MONITOR_PATH_IND = getPubSubIdForString("DIAGMGR_JAVA_CONTROL_MONITOR_PATH_IND");
    public static final PubSubId CONTROL_MONITOR_PATH_REQ = getPubSubIdForString("DIAGMGR_JAVA_CONTROL_MONITOR_PATH_REQ");
    public static final PubSubId CONTROL_MONITOR_PATH_RESP = getPubSubIdForString("DIAGMGR_JAVA_CONTROL_MONITOR_PATH_RESP");

    public static final PubSubId DIAGMGR_JAVA_ROUTINE_REQ = getPubSubIdForString("DIAGMGR_JAVA_ROUTINE_REQ");
    public static final PubSubId DIAGMGR_JAVA_ROUTINE_RESP = getPubSubIdForString("DIAGMGR_JAVA_ROUTINE_RESP");
  }

  public static class RealTimeMonitoringService {

    private RealTimeMonitoringService() {
    }

    /**
     * This holder mixes Rtm* camel-case strings, RTM_HOM_* upper-case strings and three
     * DIAGMGR_PUT_DATASET strings. Code must use this holder, not Diagnostics, to reach the
     * put-dataset ids.
     */
    public static final PubSubId UPDATE_RTM_SERVICE_ENABLED = getPubSubIdForString("UpdateRtmServiceEnabled");
    public static final PubSubId RTM_DATA_GROUP_ARRAY = getPubSubIdForString("RtmDataGroupArray");
    public static final PubSubId RTM_SEND_DATA_REQUEST = getPubSubIdForString("RtmSendDataRequest");

    public static final PubSubId RTM_SEND_CONFIGURATION_REQUEST = getPubSubIdForString("RtmSendConfigurationRequest");
    public static final PubSubId RTM_GET_CONFIGURATION_RESPONSE = getPubSubIdForString("RtmGetConfigurationResponse");
    /**
     * CAN_WARNING_ID holds RtmWarningMode. The RTM_CP_* fields hold RtmHomLoginReq,
     * RtmHomLoginResp, RtmConfiguration and RtmError, so the CP in their names has no counterpart
     * in the strings.
     */
    public static final PubSubId CAN_WARNING_ID=getPubSubIdForString("RtmWarningMode");
    public static final PubSubId RTM_CP_HOMOLOGATION_LOGIN_REQ = getPubSubIdForString("RtmHomLoginReq");
    public static final PubSubId RTM_CP_HOMOLOGATION_LOGIN_RESP = getPubSubIdForString("RtmHomLoginResp");
    public static final PubSubId RTM_CP_CONFIGURATION = getPubSubIdForString("RtmConfiguration");
    public static final PubSubId RTM_CP_ERROR_ID = getPubSubIdForString("RtmError");

    /**
     * The start, data and end requests are declared without response ids in this holder.
     */
    public static final PubSubId HOM_START_REQ = getPubSubIdForString("RTM_HOM_START_REQ");
    public static final PubSubId HOM_DATA_REQ = getPubSubIdForString("RTM_HOM_DATA_REQ");
    public static final PubSubId HOM_END_REQ = getPubSubIdForString("RTM_HOM_END_REQ");

    public static final PubSubId DIAGMGR_PUT_DATASET_REQ = getPubSubIdForString("DIAGMGR_PUT_DATASET_REQ");
    public static final PubSubId DIAGMGR_PUT_DATASET_RESP = getPubSubIdForString("DIAGMGR_PUT_DATASET_RESP");
    /**
     * The field name ends in TRANSFER_EXIT, while the string is
     * DIAGMGR_PUT_DATASET_TRANSFEREXIT_IND.
     */
    public static final PubSubId DIAGMGR_PUT_DATASET_TRANSFER_EXIT = getPubSubIdForString("DIAGMGR_PUT_DATASET_TRANSFEREXIT_IND");
  }

  /**
   * User manager messages.
   * 
   */
  public static class User {

    private User() {
    }

    /**
     * Every string in User's own fields starts with User, which keeps them apart from the
     * RolesAndRights strings such as DeleteUserReq and PairUserReq.
     */
    public static final PubSubId LOGIN_WITH_PASSWORD_REQ = getPubSubIdForString("UserLoginWithPasswordReq");
    public static final PubSubId LOGIN_WITH_PASSWORD_RESP = getPubSubIdForString("UserLoginWithPasswordResp");
    /**
     * NKey verification has start, challenge, abort and finalize steps, each declared as its own
     * REQ/RESP pair.
     */
    public static final PubSubId NKEY_VERIFICATION_START_REQ = getPubSubIdForString("UserNKeyVerificationStartReq");
    public static final PubSubId NKEY_VERIFICATION_START_RESP = getPubSubIdForString("UserNKeyVerificationStartResp");
    public static final PubSubId NKEY_VERIFICATION_CHALLENGE_REQ = getPubSubIdForString("UserNKeyVerificationChallengeReq");
    public static final PubSubId NKEY_VERIFICATION_CHALLENGE_RESP = getPubSubIdForString("UserNKeyVerificationChallengeResp");
    public static final PubSubId NKEY_VERIFICATION_ABORT_REQ = getPubSubIdForString("UserNKeyVerificationAbortReq");
    public static final PubSubId NKEY_VERIFICATION_ABORT_RESP = getPubSubIdForString("UserNKeyVerificationAbortResp");
    public static final PubSubId NKEY_VERIFICATION_FINALIZE_REQ = getPubSubIdForString("UserNKeyVerificationFinalizeReq");
    public static final PubSubId NKEY_VERIFICATION_FINALIZE_RESP = getPubSubIdForString("UserNKeyVerificationFinalizeResp");
    /**
     * The ids from here down to AUTH_REQUIRED carry no Req/Resp suffix, and their strings follow
     * the field names spelled as written.
     */
    public static final PubSubId INDENTIFIED_USER_CHANGED = getPubSubIdForString("UserIndentifiedUserChanged");
    public static final PubSubId GET_AUTH_LEVEL = getPubSubIdForString("UserGetAuthLevel");
    public static final PubSubId ACTIVE_USER_CHANGED = getPubSubIdForString("UserActiveUserChanged");
    public static final PubSubId CURRENT_AUTH_LEVEL = getPubSubIdForString("UserCurrentAuthLevel");
    public static final PubSubId REQUEST_AUTH_LEVEL = getPubSubIdForString("UserRequestAuthLevel");
    public static final PubSubId AUTH_LEVEL_CHANGED = getPubSubIdForString("UserAuthLevelChanged");
    public static final PubSubId AUTH_REQUIRED = getPubSubIdForString("UserAuthRequired");
    public static final PubSubId VALIDATE_SPIN_REQ = getPubSubIdForString("UserValidateSPINReq");
    public static final PubSubId VALIDATE_SPIN_RESP = getPubSubIdForString("UserValidateSPINResp");
    public static final PubSubId SECONDARY_USER_UPGRADE_REQ = getPubSubIdForString("UserSecondaryUserUpgradeReq");
    public static final PubSubId SECONDARY_USER_UPGRADE_RESP = getPubSubIdForString("UserSecondaryUserUpgradeResp");
    public static final PubSubId GET_SPIN_STATUS_REQ = getPubSubIdForString("UserGetSPINStatusReq");
    public static final PubSubId GET_SPIN_STATUS_RESP = getPubSubIdForString("UserGetSPINStatusResp");
    public static final PubSubId INVITE_SECONDARY_USER_REQ = getPubSubIdForString("UserInviteSecondaryUserReq");
    public static final PubSubId INVITE_SECONDARY_USER_RESP = getPubSubIdForString("UserInviteSecondaryUserResp");
    public static final PubSubId UNINVITE_SECONDARY_USER_REQ = getPubSubIdForString("UserUninviteSecondaryUserReq");
    public static final PubSubId UNINVITE_SECONDARY_USER_RESP = getPubSubIdForString("UserUninviteSecondaryUserResp");
    public static final PubSubId FACTORY_RESET_REQ = getPubSubIdForString("UserFactoryResetReq");
    public static final PubSubId FACTORY_RESET_RESP = getPubSubIdForString("UserFactoryResetResp");
    public static final PubSubId RESET_PRIMARYROLE_REQ = getPubSubIdForString("UserResetPrimaryRoleReq");
    public static final PubSubId RESET_PRIMARYROLE_RESP = getPubSubIdForString("UserResetPrimaryRoleResp");
    public static final PubSubId LOG_OFF_ACTIVE_USER_REQ = getPubSubIdForString("UserLogOffActiveUserReq");
    public static final PubSubId LOG_OFF_ACTIVE_USER_RESP = getPubSubIdForString("UserLogOffActiveUserResp");
    public static final PubSubId CHANGE_NICKNAME_REQ = getPubSubIdForString("UserChangeNicknameReq");
    public static final PubSubId CHANGE_NICKNAME_RESP = getPubSubIdForString("UserChangeNicknameResp");
    public static final PubSubId SET_SECURITY_MODE_REQ = getPubSubIdForString("UserSetSecurityModeReq");
    public static final PubSubId SET_SECURITY_MODE_RESP = getPubSubIdForString("UserSetSecurityModeResp");
    public static final PubSubId SET_AUTO_KEY_MODE_REQ = getPubSubIdForString("UserSetAutoKeyModeReq");
    public static final PubSubId SET_AUTO_KEY_MODE_RESP = getPubSubIdForString("UserSetAutoKeyModeResp");
    public static final PubSubId CREATE_SPIN_REQ = getPubSubIdForString("UserCreateSPINReq");
    public static final PubSubId CREATE_SPIN_RESP = getPubSubIdForString("UserCreateSPINResp");
    public static final PubSubId RESET_SPIN_REQ = getPubSubIdForString("UserResetSPINReq");
    public static final PubSubId RESET_SPIN_RESP = getPubSubIdForString("UserResetSPINResp");
    public static final PubSubId CHANGE_SPIN_REQ = getPubSubIdForString("UserChangeSPINReq");
    public static final PubSubId CHANGE_SPIN_RESP = getPubSubIdForString("UserChangeSPINResp");
    public static final PubSubId RESET_PASSWORD_REQ = getPubSubIdForString("UserResetPasswordReq");
    public static final PubSubId RESET_PASSWORD_RESP = getPubSubIdForString("UserResetPasswordResp");
    public static final PubSubId DELETE_USER_REQ = getPubSubIdForString("UserDeleteUserReq");
    public static final PubSubId DELETE_USER_RESP = getPubSubIdForString("UserDeleteUserResp");
    public static final PubSubId CHANGE_USER_REQ = getPubSubIdForString("UserChangeUserReq");
    public static final PubSubId CHANGE_USER_RESP = getPubSubIdForString("UserChangeUserResp");
    public static final PubSubId ASSIGN_KEY_TO_USER_REQ = getPubSubIdForString("UserAssignKeyToUserReq");
    public static final PubSubId ASSIGN_KEY_TO_USER_RESP = getPubSubIdForString("UserAssignKeyToUserResp");
    /**
     * GET_USER_LIST_ALL holds UserGetCarUserList, not a string built from its field name.
     */
    public static final PubSubId UPDATE_USER_LIST_ALL = getPubSubIdForString("UserUpdateUserListAll");
    public static final PubSubId UPDATE_USER_LIST_ELEMENT = getPubSubIdForString("UserUpdateUserListElement");
    public static final PubSubId GET_USER_LIST_ALL = getPubSubIdForString("UserGetCarUserList");
    public static final PubSubId ADD_OFFLINE_USER_REQ = getPubSubIdForString("UserAddOfflineUserReq");
    public static final PubSubId ADD_OFFLINE_USER_RESP = getPubSubIdForString("UserAddOfflineUserResp");
    /**
     * The key-reference list has a get id and an update id, which are separate strings.
     */
    public static final PubSubId GET_KEY_REFERENCE_LIST = getPubSubIdForString("UserGetKeyReferenceList");
    public static final PubSubId UPDATE_KEY_REFERENCE_LIST = getPubSubIdForString("UserUpdateKeyReferenceList");
    public static final PubSubId KEY_MODE_REQ = getPubSubIdForString("UserKeyModeReq");
    public static final PubSubId KEY_MODE_RESP = getPubSubIdForString("UserKeyModeResp");
    public static final PubSubId GENERAL_STATUS = getPubSubIdForString("UserGeneralStatus");
    public static final PubSubId UPDATE_PRIMARY_USER_INFO = getPubSubIdForString("UserUpdatePrimaryUserInfo");
    public static final PubSubId TIMER_AND_ONLINE_INFO = getPubSubIdForString("UserTimerAndOnlineInfo");

    /**
     * Cloud related user messages.
     * 
     */
    public static class Cloud {

      /**
       * Cloud is nested in User but initializes on its own, so reading User.Cloud.X does not build
       * User's ids. Inside Cloud, the simple name VALIDATE_SPIN_REQ refers to Cloud's own field
       * (IAAValidateSpinRequest), which hides User's field of the same name (UserValidateSPINReq).
       */
      public static final PubSubId USER_LIST_GET_REQ = getPubSubIdForString("IAAUserListGetRequest");
      public static final PubSubId USER_LIST_GET_RESP = getPubSubIdForString("IAAUserListGetResponse");
      public static final PubSubId USER_GET_REQ = getPubSubIdForString("IAAUserGetRequest");
      public static final PubSubId USER_GET_RESP = getPubSubIdForString("IAAUserGetResponse");
      /**
       * The basic-user profile strings lack the IAA prefix used by most ids in this holder; the
       * Tkov ids below lack it too.
       */
      public static final PubSubId BASIC_USER_LOGIN_PROFILE_REQUEST = getPubSubIdForString("BasicUserLoginProfileRequest");
      public static final PubSubId BASIC_USER_LOGIN_PROFILE_RESPONSE = getPubSubIdForString("BasicUserLoginProfileResponse");
      public static final PubSubId BASIC_USER_FULL_PROFILE_RESPONSE = getPubSubIdForString("BasicUserFullProfileResponse");
      public static final PubSubId BASIC_USER_BADGE_PROFILE_RESPONSE = getPubSubIdForString("BasicUserBadgeProfileResponse");
      public static final PubSubId USER_SET_IS_IN_VEHICLE_REQ = getPubSubIdForString("IAAUserSetIsInVehicleRequest");
      public static final PubSubId USER_DELETE_IS_IN_VEHICLE_REQ = getPubSubIdForString("IAAUserDeleteIsInVehicleRequest");
      public static final PubSubId REGISTER_SPIN_KEY_REQ = getPubSubIdForString("IAARegisterSpinKeyRequest");
      public static final PubSubId RETRIEVE_SPIN_REQ = getPubSubIdForString("IAARetrieveSpinRequest");
      public static final PubSubId RETRIEVE_SPIN_RESP = getPubSubIdForString("IAARetrieveSpinResponse");
      public static final PubSubId RETRIEVE_SPIN_FROM_JOB_RESP = getPubSubIdForString("IAARetrieveSpinFromJobResponse");
      public static final PubSubId VALIDATE_SPIN_REQ = getPubSubIdForString("IAAValidateSpinRequest");
      public static final PubSubId REPORT_OFFLINE_FAILS_REQ = getPubSubIdForString("IAAReportOfflineFailsRequest");
      /**
       * TKOV_START_REQ and TKOV_START_RESP hold TkovEnrollmentInfo strings. TKOV_FINALIZE_REQ
       * holds TkovOwnerVerificationRequest.
       */
      public static final PubSubId TKOV_START_REQ = getPubSubIdForString("TkovEnrollmentInfoRequest");
      public static final PubSubId TKOV_START_RESP = getPubSubIdForString("TkovEnrollmentInfoResponse");
      public static final PubSubId TKOV_FINALIZE_REQ = getPubSubIdForString("TkovOwnerVerificationRequest");

    }

  }

  public static class Test {

    /**
     * ModTestMessage is distinct from Services.TEST_PUBSUB, which holds TestPubSub.
     */
    public static final PubSubId MOD_TEST_MESSAGE = getPubSubIdForString("ModTestMessage");
  }

  public static class ViwiManagement {

    private ViwiManagement() {
    }

    /**
     * The Viwi ids are three type requests, a language-settings subscription and a capabilities
     * post, each with its own string.
     */
    public static final PubSubId VIWI_TRANSACTION_TYPES_REQUEST = getPubSubIdForString("ViwiTransactionTypesRequest");
    public static final PubSubId VIWI_HTTP_OPERATION_TYPES_REQUEST = getPubSubIdForString("ViwiHttpOperationTypesRequest");
    public static final PubSubId VIWI_MQTT_OPERATION_TYPES_REQUEST = getPubSubIdForString("ViwiMqttOperationTypesRequest");
    public static final PubSubId LANGUAGE_SETTINGS_SUBSCRIPTION = getPubSubIdForString("ViwiLanguageSettingsSubscription");
    public static final PubSubId VIWI_CAPABILITIES_POST = getPubSubIdForString("ViwiCapabilitiesPost");

  }

  /**
   * thirdpartytruststore PubSubIds
   * 
   */
  public static class ThirdPartyTrustStore {

    private ThirdPartyTrustStore() {
    }

    /**
     * The field names mention HTTP and DOWNLOADCERT, while the strings use TPTDownloadRCC; search
     * by the string when tracing these ids.
     */
    public static final PubSubId TPTRUSTSTORE_DOWNLOADCERT_HTTP_REQUEST = getPubSubIdForString("TPTDownloadRCCRequest");
    public static final PubSubId TPTRUSTSTORE_DOWNLOADCERT_HTTP_RESPONSE = getPubSubIdForString("TPTDownloadRCCResponse");
    public static final PubSubId TPTRUSTSTORE_DOWNLOADCERT_STATUS = getPubSubIdForString("TPTDownloadRCCStatus");
  }

  /**
   * ApnManagement pubsubids
   * 
   */
  public static class ApnManagement {

    private ApnManagement() {
    }

    /**
     * This is the only id in its holder; its string ends in Exi, which the field name renders as
     * EXI.
     */
    public static final PubSubId NOTIFY_CUSTOMER_DATA_PLAN_EXI = getPubSubIdForString("NotifyCustomerDataplanJobExi");
  }

  /** 
  * MobileNetworkConfiguration related messages
   * 
   */
  public static class MobileNetworkConfiguration {

    private MobileNetworkConfiguration() {
    }

    /**
     * This MODEMCTRL_ id sits in its own holder, apart from the MODEMCTRL_ ids in ModemInfo and
     * TelephonyService, so it is reached through MobileNetworkConfiguration.
     */
    public static final PubSubId MODEMCTRL_SET_MBN_CARRIER_IND = getPubSubIdForString("MODEMCTRL_SET_MBN_CARRIER_IND");

  }

  /**
   * Passes msgId unchanged to PubSubId.getPubSubId and returns that result, adding no check,
   * caching or mapping. Repeated, empty or null strings get whatever treatment that method gives
   * them. Every holder's initializers call this method; calling it initializes SystemPubSubId,
   * which declares no static fields, so that step adds no state. Because it is public, code can
   * turn a string obtained at runtime into an id the same way these constants are built.
   */
  public static PubSubId getPubSubIdForString(final String msgId) {
    return PubSubId.getPubSubId(msgId);
  }

  // Eliminate default constructor to make SystemPubSubId non-instantiable.
  private SystemPubSubId() {
  }
}
