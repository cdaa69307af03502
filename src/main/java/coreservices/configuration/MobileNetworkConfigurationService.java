/*
 * Keeps the modem's grey-services and colored-services packet data contexts configured with APN
 * parameters that match the SIM's MCC/MNC. The parameters come from backend
 * communication-parameter profiles stored in SharedPreferences, from a default APN config, or from
 * diagnosis preferences. Backend messages reach handleCommunicationParameters through the
 * Messenger and MessageBroker listeners; it validates and stores a new profile, rebuilds
 * mMccMncToConfigMap and passes parameter sets to ModemCtrlInterfaceHandler. That handler drives
 * each PDP through stop call, APN config set and start call on the modem-control channel, and
 * reports back through handleApnConfigurationFinished, which starts the next pending PDP, falls
 * back to a backup profile on major rejects and sends the configuration status to the backend.
 * Voice connection numbers from the same profiles are checked, stored per profile and per MCC/MNC,
 * and published to eCall.
 */
package coreservices.configuration;

import com.google.protobuf.Timestamp;

import coreservices.configuration.SystemConfigData.BackendType;
import coreservices.configuration.type.DefaultApnConfig;
import coreservices.configuration.type.DefaultApnConfigType;
import coreservices.provisioning.IProvisioningManager;
import coreservices.provisioning.ProvisioningListener;
import coreservices.provisioning.ProvisioningState;
import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.IMessageListener;
import coreservices.pubsub.IServiceMangagerObserver;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.MessageObservable;
import coreservices.pubsub.MessageObserver;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.PublicationReport;
import coreservices.pubsub.SystemPubSubId;
import coreservices.util.CRC16CCITT;

import domain.backend.atc.v1_0.models.commconfig.APNs;
import domain.backend.atc.v1_0.models.commconfig.CommunicationParameters;
import domain.backend.atc.v1_0.models.commconfig.GetCommunicationParameters;
import domain.backend.atc.v1_0.models.commconfig.NetworkOperators;
import domain.backend.atc.v1_0.models.commconfig.SetCommunicationParametersJob;
import domain.backend.atc.v1_0.models.commconfig.VoiceConnectionParameter;
import domain.backend.atc.v1_0.models.commconfig.VoiceConnectionParameters;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf.APNAuthTypeType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf.BackendCommunicationParametersType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf.CommunicationParametersType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf.GSMOperatorListType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf.MobileNetworkParametersType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf.PDPTypeType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf.SetCommunicationParametersErrorType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf.SetCommunicationParametersType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf.VoiceConnectionParameterType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf.VoiceConnectionParametersType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconfsync.GetCommunicationParametersRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconfsync.GetCommunicationParametersResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconfsync.SetCommunicationParametersErrorRequest;
import domain.backend.proto.TTCCPCOStatusV1;
import domain.backend.proto.TTCCPCOStatusV1.StatusType;
import domain.backend.proto.TTCCPCTCommunicationParametersV1;
import domain.backend.proto.TTCCPCTCommunicationParametersV1.APNAuthType;
import domain.backend.proto.TTCCPCTCommunicationParametersV1.PDPType;
import domain.javasystem.v1.models.EcallEmergencyNumbersIndds;
import domain.javasystem.v1.models.EmergencyNumbers;
import domain.javasystem.v1.models.ModemctrlApnConfigGetSetRespds;
import domain.javasystem.v1.models.ModemctrlApnConfigSetReqds;
import domain.javasystem.v1.models.ModemctrlDataCallStateIndds;
import domain.javasystem.v1.models.ModemctrlDataStartCallReqds;
import domain.javasystem.v1.models.ModemctrlDataStartCallRespds;
import domain.javasystem.v1.models.ModemctrlDataStopCallReqds;
import domain.javasystem.v1.models.ModemctrlDataStopCallRespds;
import domain.javasystem.v1.models.ModemctrlSetMbnCarrierIndds;
import domain.vehicle.v1.models.StatefulBool;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mitetec.app.Service;
import mitetec.content.SharedPreferences;
import mitetec.os.Binder;
import mitetec.os.Bundle;
import mitetec.os.Handler;
import mitetec.os.ServiceManager;
import mitetec.telephony.MobileNetworkParameterSet;
import mitetec.telephony.MobileNetworkParameterSet.AuthType;
import mitetec.telephony.MobileNetworkParameterSet.PdpId;
import mitetec.telephony.MobileNetworkParameterSet.PdpType;
import mitetec.telephony.PhoneStateListener;
import mitetec.telephony.TelephonyManager;
import mitetec.util.Log;
import mitetec.util.logging.Logger;

import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

import static mitetec.telephony.MobileNetworkParameterSet.PdpId.PDP_COLORED_SERVICES;
import static mitetec.telephony.MobileNetworkParameterSet.PdpId.PDP_GREY_SERVICES;

/**
 * configuration agent for APN
 *
 */
public class MobileNetworkConfigurationService extends Service {

    /**
     * Log tag for all regular messages; the status summaries of StatusLogger go to separate Logger
     * tags instead.
     */
    private static final String LOG_TAG = "APNConfiguration";
    /**
     * Marker value in the diagnosis preferences: getMobileNetworkParamsFromDiag leaves the APN
     * unset when the stored value equals it, so the resulting set reports no APN and is not
     * started.
     */
    private static final String INVALID_APN = "-";
    /**
     * Joins a parameter-set index or an MCC/MNC to a preference key, e.g. set index 0 gives prefix
     * "0_" and key "0_Apn".
     */
    private static final String SEPARATOR ="_";
    /**
     * Used as the "no transaction" value of mCommunicationParametersTid and as the default when
     * MCC/MNC keys are read back while rebuilding mMccMncToConfigMap.
     */
    private static final String TID_NONE = "";
    /**
     * Sentinel for "no profile stored", both in preferences (current and backup profile ids) and
     * in mNewReceivedProfileId between jobs; Long.MIN_VALUE cannot collide with ordinary positive
     * profile ids.
     */
    private static final long NO_PROFILE_ID = Long.MIN_VALUE;
    /**
     * Returned by getCcpVersionNumber when nothing is stored, and written back by doFallback when
     * a profile is dropped in favour of diagnosis values.
     */
    private static final String DEFAULT_CCP_VERSION_NUMBER = "0";


    /**
     * APN ids as they appear in backend payloads: id 1 selects the grey-services keys and id 2 the
     * colored-services (APN2) keys in every store method; the same values are sent as apnType in
     * ATC error reports.
     */
    private static final int APN_TYPE_GREY_SERVICES = 1;
    private static final int APN_TYPE_COLORED_SERVICES = 2;

    /**
     * Plain PDP type strings accepted by mapPdpType alongside the string forms of the two backend
     * enums.
     */
    private static final String PDP_TYPE_IPV4 = "IPV4";
    private static final String PDP_TYPE_IPV6 = "IPV6";
    private static final String PDP_TYPE_IPV4V6 = "IPV4V6";

    /**
     * APN names sent in the WIRELESSCAR CCP status to say which PDP an error belongs to.
     */
    private static final String APN_NAME_GREY_SERVICES = "B2B";
    private static final String APN_NAME_COLORED_SERVICES = "B2C";

    /**
     * Type strings of incoming voice connection parameters; they become the keys of the
     * validNumbers map in updateVoiceConnectionParametersForService and select which stored number
     * each value fills.
     */
    private static final String ECALL_MEC_NUMBER_TSP_TYPE = "eCall_MEC_Number_TSP";
    private static final String ECALL_ACN_NUMBER_TSP_TYPE = "eCall_ACN_Number_TSP";
    private static final String ECALL_SMS_NUMBER_TSP_TYPE = "eCall_SMS_Number_TSP";
    private static final String ECALL_MEC_NUMBER_ECC_TYPE = "eCall_MEC_Number_ECC";
    private static final String ECALL_ACN_NUMBER_ECC_TYPE = "eCall_ACN_Number_ECC";

    private static final String EUECALL_TEST_CALL_NUMBER_TYPE = "eCall_Test_Call_Phone_Number";
    private static final String ROA_FALLBACK_NUMBER_TYPE = "OPR_Fallback_Number";
    private static final String ROA_AUTOMATIC_FALLBACK_NUMBER_TYPE = "AiA_Fallback_Number";
    private static final String ICL_FALLBACK_NUMBER_TYPE = "ICL_Fallback_Number";

    /**
     * Prefix of the per-profile preference file, completed with the profile id (for profile 42 the
     * file is "MobileNetworkParameters_42") or with "Diag" for the diagnosis values; inside, each
     * parameter set uses keys prefixed "index_" and ParameterSetCount holds how many sets exist.
     */
    private static final String MOBILE_NETWORK_CONFIG_PREFS_NAME = "MobileNetworkParameters_";
    private static final String MOBILE_NETWORK_CONFIG_COUNT = "ParameterSetCount";
    private static final String MOBILE_NETWORK_APN_KEY = "Apn";
    private static final String MOBILE_NETWORK_APN2_KEY = "Apn2";
    private static final String MOBILE_NETWORK_APN_AUTH_TYPE_KEY = "ApnAuthType";
    private static final String MOBILE_NETWORK_APN2_AUTH_TYPE_KEY = "Apn2AuthType";
    private static final String MOBILE_NETWORK_APN_PASSWORD_KEY = "ApnPassword";
    private static final String MOBILE_NETWORK_APN2_PASSWORD_KEY = "Apn2Password";
    private static final String MOBILE_NETWORK_APN_USER_KEY = "ApnUser";
    private static final String MOBILE_NETWORK_APN2_USER_KEY = "Apn2User";
    private static final String MOBILE_NETWORK_MCCMNC1_KEY = "MccMnc1";
    private static final String MOBILE_NETWORK_MCCMNC2_KEY = "MccMnc2";
    private static final String MOBILE_NETWORK_MCCMNC3_KEY = "MccMnc3";
    private static final String MOBILE_NETWORK_MCCMNC4_KEY = "MccMnc4";
    private static final String MOBILE_NETWORK_OPERATOR_ID_KEY = "OperatorId";
    private static final String MOBILE_NETWORK_OPERATOR1_KEY = "Operator1";
    private static final String MOBILE_NETWORK_OPERATOR2_KEY = "Operator2";
    private static final String MOBILE_NETWORK_OPERATOR3_KEY = "Operator3";
    private static final String MOBILE_NETWORK_OPERATOR4_KEY = "Operator4";
    private static final String MOBILE_NETWORK_PDP_TYPE_KEY = "PdpType";
    private static final String MOBILE_NETWORK_PDP2_TYPE_KEY = "Pdp2Type";

    /**
     * Single general preference file holding the current and backup profile ids, the current and
     * backup CCP versions, the received flag, the last target-country info and the set of profile
     * ids marked invalid by doFallback.
     */
    private static final String COMMUNICATION_PARAMS_PREFS_NAME = "CommunicationParametersGeneral";
    private static final String COMMUNICATION_PARAMETERS_CURRENT_CCP_VERSION_NUMBER_KEY = "CcpVersionNumberCurrent";
    private static final String COMMUNICATION_PARAMETERS_BACKUP_CCP_VERSION_NUMBER_KEY = "CcpVersionNumberBackup";
    private static final String COMMUNICATION_PARAMS_CURRENT_PROFILE_KEY = "ProfileIdCurrent";
    private static final String COMMUNICATION_PARAMS_BACKUP_PROFILE_KEY = "ProfileIdBackup";
    private static final String COMMUNICATION_PARAMS_RECEIVED_KEY = "Received";
    private static final String COMMUNICATION_PARAMS_TARGET_COUNTRY_KEY = "TargetCountryMccMnc";
    private static final String COMMUNICATION_PARAMS_INVALID_PROFILES_KEY = "InvalidProfileIds";

    /**
     * Per-profile eCall number file; plain keys hold the numbers in use, keys prefixed with an
     * MCC/MNC and "_" hold operator-specific copies that setVoiceConnectionNumbersForMccMnc
     * promotes to the plain keys when that operator's SIM is active.
     */
    private static final String ECALL_CONFIG_PREFS_NAME = "EcallVoiceConnectionParameters_";
    private static final String ECALL_MEC_NUMBER_TSP_KEY = "EcallMECNumberTSP";
    private static final String ECALL_ACN_NUMBER_TSP_KEY = "EcallACNNumberTSP";
    private static final String ECALL_SMS_NUMBER_TSP_KEY = "EcallSMSNumberTSP";
    private static final String ECALL_MEC_NUMBER_ECC_KEY = "EcallMECNumberECC";
    private static final String ECALL_ACN_NUMBER_ECC_KEY = "EcallACNNumberECC";
    private static final String EUECALL_TEST_CALL_NUMBER_KEY = "EuecallTestCallNumber";

    /**
     * ROA numbers live in two places: the global file read by other consumers holds the active
     * numbers, and the per-profile file ("RoadsideAssistancePhoneNumbers_" plus id) holds the
     * profile's numbers and operator-prefixed copies.
     */
    private static final String ROA_CONFIG_PREFS_NAME = "RoadsideAssistancePhoneNumbers";
    private static final String ROA_CONFIG_PREFS_NAME_PROFILE = ROA_CONFIG_PREFS_NAME + "_";
    private static final String ROA_PHONE_NUMBER = "roa_phoneNumber";
    private static final String ROA_PHONE_NUMBER_AUTOMATIC = "roa_phoneNumberAutomatic";

    /**
     * ICL numbers use the same two-file layout as the ROA numbers: a global file with the active
     * number and a per-profile file with profile and operator-prefixed copies.
     */
    private static final String ICL_CONFIG_PREFS_NAME = "ICLPhoneNumbers";
    private static final String ICL_CONFIG_PREFS_NAME_PROFILE = ICL_CONFIG_PREFS_NAME + "_";
    private static final String ICL_PHONE_NUMBER = "icl_phoneNumber";

    /**
     * Result codes reported to the backend after a parameter change: getValue gives the numeric
     * code, toString the text, and the category decides handling, since a major error on the grey
     * PDP triggers doFallback, minor errors are held and reported later, configuration errors come
     * from checkCcpValidity, and UNDEFINED doubles as "no error". INCORRECT_APN_MAPPING and
     * ACTIVE_MCC_MCN_NOT_FOUND share value 999, so only their text tells them apart in a report.
     */
    enum CommConfigError {
        UNDEFINED(-1, ErrorCategory.NO_ERROR, "NOT_AVAILABLE"),
        BAD_PARAM(1, ErrorCategory.MAJOR_ERROR, "ERROR_BAD_PARAMETER"),
        MISSING_APN(27, ErrorCategory.MAJOR_ERROR, "ERROR_MISSING_OR_UNKNOWN_APN"),
        UNKNOWN_PDP(28, ErrorCategory.MAJOR_ERROR, "ERROR_UNKNOWN_PDP_ADDRESS_OR_PDP_TYPE"),
        USER_AUTH_FAIL(29, ErrorCategory.MAJOR_ERROR, "ERROR_USER_AUTHENTICATION_FAILED"),
        SERVICE_NOT_SUPPORTED(32, ErrorCategory.MAJOR_ERROR, "ERROR_SERVICE_OPTION_NOT_SUPPORTED"),
        SERVICE_NOT_SUBSCRIBED(33, ErrorCategory.MAJOR_ERROR, "ERROR_REQUESTED_SERVICE_OPTION_NOT_SUBSCRIBED"),
        APN_NOT_SUPPORTED(66, ErrorCategory.MAJOR_ERROR, "ERROR_REQUESTED_APN_NOT_SUPPORTED_IN_CURRENT_RAT_AND_PLMN_COMBINATION"),
        OPERATOR_BARRING(8, ErrorCategory.MINOR_ERROR, "ERROR_OPERATOR_BARRING"),
        INSUFFICIENT_RESOURCES(26, ErrorCategory.MINOR_ERROR, "ERROR_INSUFFICIENT_RESOURCES"),
        ACTIVATION_REJECTED_BY_GGSN(30, ErrorCategory.MINOR_ERROR, "ERROR_ACTIVATION_REJECTED_BY_GGSN"),
        ACTIVATION_REJECTED_UNSPECIFIED(31, ErrorCategory.MINOR_ERROR, "ERROR_ACTIVATION_REJECTED_UNSPECIFIED"),
        REQUESTED_SERVICE_OUT_OF_ORDER(34, ErrorCategory.MINOR_ERROR, "ERROR_REQUESTED_SERVICE_OUT_OF_ORDER"),
        NSAPI_ALREADY_USED(35, ErrorCategory.MINOR_ERROR, "ERROR_NSAPI_ALREADY_USED"),
        REGULAR_DEACTIVATION(36, ErrorCategory.MINOR_ERROR, "ERROR_REGULAR_DEACTIVATION"),
        QOS_NOT_ACCEPTED(37, ErrorCategory.MINOR_ERROR, "ERROR_QOS_NOT_ACCEPTED"),
        NETWORK_FAILURE(38, ErrorCategory.MINOR_ERROR, "ERROR_NETWORK_FAILURE"),
        REACTIVATION_REQUESTED(39, ErrorCategory.MINOR_ERROR, "ERROR_REACTIVATION_REQUESTED"),
        TFT_SEMANTIC_ERROR(41, ErrorCategory.MINOR_ERROR, "ERROR_TFT_SEMANTIC_ERROR"),
        TFT_SYNTACTICAL_ERROR(42, ErrorCategory.MINOR_ERROR, "ERROR_TFT_SYNTACTICAL_ERROR"),
        UNKNOWN_PDP_CONTEXT(43, ErrorCategory.MINOR_ERROR, "ERROR_UNKNOWN_PDP_CONTEXT"),
        PACKET_FILTER_SEMANTIC_ERROR(44, ErrorCategory.MINOR_ERROR, "ERROR_PACKET_FILTER_SEMANTIC_ERROR"),
        PACKET_FILTER_SYNTACTICAL_ERROR(45, ErrorCategory.MINOR_ERROR, "ERROR_PACKET_FILTER_SYNTACTICAL_ERROR"),
        MULTICAST_TIME_OUT(47, ErrorCategory.MINOR_ERROR, "ERROR_MULTICAST_TIME_OUT"),
        IPV4_ONLY_ALLOWED(50, ErrorCategory.MINOR_ERROR, "ERROR_IPV4_ONLY_ALLOWED"),
        IPV6_ONLY_ALLOWED(51, ErrorCategory.MINOR_ERROR, "ERROR_IPV6_ONLY_ALLOWED"),
        SINGLE_ADDR_ONLY_ALLOWE(52, ErrorCategory.MINOR_ERROR, "ERROR_SINGLE_ADDR_ONLY_ALLOWE"),
        COLLISION_WITH_NETWORK_INITIATED_REQ(56, ErrorCategory.MINOR_ERROR, "ERROR_COLLISION_WITH_NETWORK_INITIATED_REQ"),
        BEARER_HANDLING_UNSUPPORTED(60, ErrorCategory.MINOR_ERROR, "ERROR_BEARER_HANDLING_UNSUPPORTED"),
        MAX_PDP_CONTEXTS(65, ErrorCategory.MINOR_ERROR, "ERROR_MAX_PDP_CONTEXTS"),
        INVALID_TRANSACTION_ID(81, ErrorCategory.MINOR_ERROR, "ERROR_INVALID_TRANSACTION_ID"),
        MESSAGE_INCORRECT_SEMANTIC(95, ErrorCategory.MINOR_ERROR, "ERROR_MESSAGE_INCORRECT_SEMANTIC"),
        INVALID_MANDATORY_INFORMATION(96, ErrorCategory.MINOR_ERROR, "ERROR_INVALID_MANDATORY_INFORMATION"),
        UNSUPPORTED_MESSAGE_TYPE(97, ErrorCategory.MINOR_ERROR, "ERROR_UNSUPPORTED_MESSAGE_TYPE"),
        MESSAGE_AND_PROTOCOL_STATE_UNCOMPATIBLE(98, ErrorCategory.MINOR_ERROR, "ERROR_MESSAGE_AND_PROTOCOL_STATE_UNCOMPATIBLE"),
        UNKNOWN_INFORMATION_ELEMENT(99, ErrorCategory.MINOR_ERROR, "ERROR_UNKNOWN_INFORMATION_ELEMENT"),
        CONDITIONAL_IE_ERROR(100, ErrorCategory.MINOR_ERROR, "ERROR_CONDITIONAL_IE_ERROR"),
        MESSAGE_AND_STATE_UNCOMPATIBLE(101, ErrorCategory.MINOR_ERROR, "ERROR_MESSAGE_AND_STATE_UNCOMPATIBLE"),
        PROTOCOL_ERROR_UNSPECIFIED(111, ErrorCategory.MINOR_ERROR, "ERROR_PROTOCOL_ERROR_UNSPECIFIED"),
        INCORRECT_PROFILE_ID(1000, ErrorCategory.CONFIGURATION_ERROR, "incorrect/not incremented ProfileID"),
        INCORRECT_APN_MAPPING(999, ErrorCategory.CONFIGURATION_ERROR, "incorrect APN (ID) Mapping"),
        ACTIVE_MCC_MCN_NOT_FOUND(999, ErrorCategory.CONFIGURATION_ERROR, "No matching parameter set for [active MCC/MNC]");
        private final int value;
        private final ErrorCategory errorCategory;
        private final String errorDescription;

        /**
         * Category of an error; sendCommunicationParametersConfigurationStatus counts only
         * MAJOR_ERROR and CONFIGURATION_ERROR as failures, so a minor error still yields a success
         * report on the MBB and ATC backends.
         */
        enum ErrorCategory {
            MAJOR_ERROR,
            MINOR_ERROR,
            CONFIGURATION_ERROR,
            NO_ERROR
        }

        CommConfigError(int value, ErrorCategory errorCategory, String errorDescription) {
            this.value = value;
            this.errorCategory = errorCategory;
            this.errorDescription = errorDescription;
        }

        public int getValue() {
            return value;
        }

        /**
         * The description text is what ATC reports carry as resultsCode and what the WIRELESSCAR
         * CCP status carries as error message.
         */
        @Override
        public String toString() {
            return errorDescription;
        }

        /**
         * Maps the cause of a modem data call state indication to an error. Causes without a case
         * (2, 3, 18, 24, 26, 34 or anything above 43) give UNDEFINED, whose category is NO_ERROR,
         * so such a reject is treated as neither major nor minor; for example cause 5 gives
         * MISSING_APN, a major error that can start doFallback for the grey PDP.
         */
        public static CommConfigError of(ModemctrlDataCallStateIndds mcDataCallState) {
            CommConfigError err = UNDEFINED;
            switch (mcDataCallState.getCause()) {
                case 1:
                    err = OPERATOR_BARRING;
                    break;
                case 4:
                    err = INSUFFICIENT_RESOURCES;
                    break;
                case 5:
                    err = MISSING_APN;
                    break;
                case 6:
                    err = UNKNOWN_PDP;
                    break;
                case 7:
                    err = USER_AUTH_FAIL;
                    break;
                case 8:
                    err = ACTIVATION_REJECTED_BY_GGSN;
                    break;
                case 9:
                    err = ACTIVATION_REJECTED_UNSPECIFIED;
                    break;
                case 10:
                    err = SERVICE_NOT_SUPPORTED;
                    break;
                case 11:
                    err = SERVICE_NOT_SUBSCRIBED;
                    break;
                case 12:
                    err = REQUESTED_SERVICE_OUT_OF_ORDER;
                    break;
                case 13:
                    err = NSAPI_ALREADY_USED;
                    break;
                case 14:
                    err = REGULAR_DEACTIVATION;
                    break;
                case 15:
                    err = QOS_NOT_ACCEPTED;
                    break;
                case 16:
                    err = NETWORK_FAILURE;
                    break;
                case 17:
                    err = REACTIVATION_REQUESTED;
                    break;
                case 19:
                    err = TFT_SEMANTIC_ERROR;
                    break;
                case 20:
                    err = TFT_SYNTACTICAL_ERROR;
                    break;
                case 21:
                    err = UNKNOWN_PDP_CONTEXT;
                    break;
                case 22:
                    err = PACKET_FILTER_SEMANTIC_ERROR;
                    break;
                case 23:
                    err = PACKET_FILTER_SYNTACTICAL_ERROR;
                    break;
                case 25:
                    err = MULTICAST_TIME_OUT;
                    break;
                case 27:
                    err = IPV4_ONLY_ALLOWED;
                    break;
                case 28:
                    err = IPV6_ONLY_ALLOWED;
                    break;
                case 29:
                    err = SINGLE_ADDR_ONLY_ALLOWE;
                    break;
                case 30:
                    err = COLLISION_WITH_NETWORK_INITIATED_REQ;
                    break;
                case 31:
                    err = BEARER_HANDLING_UNSUPPORTED;
                    break;
                case 32:
                    err = MAX_PDP_CONTEXTS;
                    break;
                case 33:
                    err = APN_NOT_SUPPORTED;
                    break;
                case 35:
                    err = INVALID_TRANSACTION_ID;
                    break;
                case 36:
                    err = MESSAGE_INCORRECT_SEMANTIC;
                    break;
                case 37:
                    err = INVALID_MANDATORY_INFORMATION;
                    break;
                case 38:
                    err = UNSUPPORTED_MESSAGE_TYPE;
                    break;
                case 39:
                    err = MESSAGE_AND_PROTOCOL_STATE_UNCOMPATIBLE;
                    break;
                case 40:
                    err = UNKNOWN_INFORMATION_ELEMENT;
                    break;
                case 41:
                    err = CONDITIONAL_IE_ERROR;
                    break;
                case 42:
                    err = MESSAGE_AND_STATE_UNCOMPATIBLE;
                    break;
                case 43:
                    err = PROTOCOL_ERROR_UNSPECIFIED;
                    break;
                default:
                    err = UNDEFINED;
                    break;
            }
            return err;
        }

        /**
         * Used by the modem listener to decide whether a reject ends the wait for a PDP, and by
         * handleApnConfigurationFinished to decide on fallback.
         */
        public boolean isMajorError() {
            return errorCategory.equals(ErrorCategory.MAJOR_ERROR);
        }

        public boolean isNoError() {
            return errorCategory.equals(ErrorCategory.NO_ERROR);
        }

        public boolean isMinorError() {
            return errorCategory.equals(ErrorCategory.MINOR_ERROR);
        }

        public boolean isConfigurationError() {
            return errorCategory.equals(ErrorCategory.CONFIGURATION_ERROR);
        }

    }

    private final Handler mHandler = new Handler();
    /**
     * Source of the COMMUNICATION_CONF subscription state and of the CCP_STATUS topic state that
     * gates sendCcpStatusToBackend.
     */
    private final ConfigurationManagerIntern mConfigurationManager = new ConfigurationManagerIntern(this);
    /**
     * Broker for the CCP topics: incoming CONFIGURATION and SET_COMMUNICATION_PARAMETERS messages
     * and outgoing CCP_STATUS reports.
     */
    private MessageBroker mBackendMessageBroker = new MessageBroker();

    private ModemCtrlInterfaceHandler mModemCtrlInterfaceHandler;
    /**
     * MCC/MNC of the current SIM after checkMccMnc normalisation, null when no SIM operator is
     * known; it is the lookup key into mMccMncToConfigMap and selects the operator-specific voice
     * numbers.
     */
    private String mMccMnc;
    private Messenger mMessenger;
    private TelephonyManager mTelephonyManager;
    private IProvisioningManager mProvisioningManager;
    private PhoneStateListener mPhoneStateListener;
    /**
     * Maps each MCC/MNC of the current profile to the key prefix of its parameter set, e.g.
     * "12345" to "0_"; an empty map means no backend sets are stored and config or diagnosis
     * values are used instead.
     */
    private final HashMap<String, String> mMccMncToConfigMap = new HashMap<>();
    /**
     * Pending grey-services configuration; set only by updateMobileNetworkParameters and consumed
     * (set back to null) when it is handed to the modem handler.
     */
    private MobileNetworkParameterSet mAPNNetworkParams;
    /**
     * Pending colored-services configuration, parked until the grey PDP is done and the unit is
     * registered; handleApnConfigurationFinished and the REGISTRATION_DONE handler consume it.
     */
    private MobileNetworkParameterSet mAPN2NetworkParams;
    /**
     * ATC transaction id of the job being applied, echoed in the report and reset to TID_NONE
     * after it is sent.
     */
    private String mCommunicationParametersTid = TID_NONE;
    /**
     * CCP version of the WIRELESSCAR job being applied; it becomes the current version on success
     * and is reported as the failing version on error.
     */
    private String mNewReceivedCCPVersion = "";

    /**
     * Errors collected during one configuration run; handleApnConfigurationFinished picks one of
     * them for the final report and then resets both to UNDEFINED.
     */
    private CommConfigError mCommConfigErrorMajorAPN1 = CommConfigError.UNDEFINED;
    private CommConfigError mCommConfigErrorMinor = CommConfigError.UNDEFINED;
    /**
     * Profile being applied and reported on; reset to NO_PROFILE_ID once no further report is
     * owed.
     */
    private long mNewReceivedProfileId = NO_PROFILE_ID;
    /**
     * MBB job id taken from a SetCommunicationParametersType job, echoed in the report and reset
     * to 0 after sending.
     */
    private long mCommunicationParametersJobId;
    /**
     * True from the arrival of new parameters until the status report is sent; while true a major
     * grey reject triggers doFallback, and the modem handler waits for data call state indications
     * instead of trusting the start call response alone.
     */
    private boolean mIsCommunicationParametersConfigResponseNeeded;
    /**
     * True while a PDP request chain is running; it keeps new MBB jobs out, keeps the
     * REGISTRATION_DONE handler from starting APN2, and is cleared by
     * handleApnConfigurationFinished once nothing is pending.
     */
    private boolean mIsAPNConfigurationOngoing;
    /**
     * Whether each PDP is currently started; apnConfigurationRequest uses it to decide whether a
     * stop call must precede reconfiguration.
     */
    private boolean mIsAPNStarted;
    private boolean mIsAPN2Started;
    /**
     * Registration state from the provisioning listener; colored-services configurations are only
     * started while registered.
     */
    private boolean mIsRegistered;
    /**
     * Emergency numbers gathered for the current MCC/MNC during one voice-parameter update;
     * published and cleared at the end of updateVoiceConnectionParameters.
     */
    private EmergencyNumbers mEmergencyNumbers;
    /**
     * Whether the COMMUNICATION_CONF service is enabled; a parameter request is only sent at
     * registration once this is true.
     */
    private boolean mIsCommConfSubscribed;
    /**
     * Set when the backend must be asked for parameters (nothing received yet, or registration was
     * lost); cleared when a request is sent or parameters arrive.
     */
    private boolean mIsGetCommunicationParametersNeeded;
    /**
     * Wall-clock milliseconds of the last recorded error, 0 when none; the next error report uses
     * it and resets it.
     */
    private long mErrorTimestamp = 0;

    /**
     * Retries a held CCP status whenever the state of the CCP_STATUS topic changes.
     */
    private final CcpPubSubStateListener mCcpPubSubStateListener = new CcpPubSubStateListener();
    /**
     * CCP status waiting to be published; a newer status replaces it, and it is cleared only after
     * a successful publish.
     */
    private TTCCPCOStatusV1.Builder mCcpStatus = null;

    /**
     * Creates the messenger and telephony manager before the modem handler and the initial APN
     * setup, because the ModemCtrlInterfaceHandler constructor subscribes through mMessenger and
     * initMobileNetworkParameters may send modem requests right away.
     */
    @Override
    public void onCreate() {
        mMessenger = new Messenger(this);
        mTelephonyManager = new TelephonyManager(this);
        // The subscription is read once here; afterwards mSubscriptionListener only reacts to the
        // change from disabled to enabled.
        mIsCommConfSubscribed = mConfigurationManager.getSubscription(OnlineServiceId.COMMUNICATION_CONF).isEnabled();
        mConfigurationManager.addSubscriptionListener(OnlineServiceId.COMMUNICATION_CONF, mSubscriptionListener);
        mConfigurationManager.addStateListener(mCcpPubSubStateListener, Collections.singleton(SystemPubSubTopic.MobileNetworkCommunicationParameter.CCP_STATUS));

        // Cloud and eCall subscriptions feed mMessageListener: emergency number requests, MBB and
        // ATC parameter jobs and parameter responses.
        mMessenger.subscribe(Channel.ECALL_AUX_CHANNEL, SystemPubSubId.EcallConfiguration.ECALL_EMERGENCY_NUMBERS_REQ, mMessageListener);
        mMessenger.subscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.CoreServices.SET_COMMUNICATION_PARAMETERS, mMessageListener);
        mMessenger.subscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.CoreServices.COMMUNICATION_PARAMETERS, mMessageListener);

        // Broker subscriptions deliver the WIRELESSCAR CCP jobs to mBackendMessageListener.
        mBackendMessageBroker.subscribe(SystemPubSubTopic.MobileNetworkCommunicationParameter.CONFIGURATION, mBackendMessageListener);
        mBackendMessageBroker.subscribe(SystemPubSubTopic.ConfigurationParameters.SET_COMMUNICATION_PARAMETERS, mBackendMessageListener);

        // Must exist before initMobileNetworkParameters, which may call apnConfigurationRequest.
        mModemCtrlInterfaceHandler = new ModemCtrlInterfaceHandler();

        // The provisioning listener is attached later, once provisioningService reports ready;
        // until then mProvisioningManager stays null.
        initServiceListener();
        initMobileNetworkParameters();

        Binder binder = new Binder();
        ServiceManager.addService("mobileNetworkConfigurationService", binder);
        // Announces the stored CCP version (or "0") to the capabilities manager at startup; later
        // versions are announced after colored-services status reports.
        CapabilitiesManagementManager.getInstance().onNewCcpVersion(getCcpVersionNumber());
        Log.d(LOG_TAG, "Mobile Network Configuration Service Started!");
    }

    @Override
    public void onDestroy() {
        // Undoes the subscriptions from onCreate and detaches the listeners.
        mMessenger.unsubscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.CoreServices.SET_COMMUNICATION_PARAMETERS, mMessageListener);
        mMessenger.unsubscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.CoreServices.COMMUNICATION_PARAMETERS, mMessageListener);
        mMessenger.unsubscribe(Channel.ECALL_AUX_CHANNEL, SystemPubSubId.EcallConfiguration.ECALL_EMERGENCY_NUMBERS_REQ, mMessageListener);

        mBackendMessageBroker.unsubscribe(SystemPubSubTopic.ConfigurationParameters.SET_COMMUNICATION_PARAMETERS, mBackendMessageListener);

        mModemCtrlInterfaceHandler.destroy();
        mProvisioningManager.removeListener(mProvisioningListener.getInterface());
        mConfigurationManager.removeSubscriptionListener(OnlineServiceId.COMMUNICATION_CONF, mSubscriptionListener);
        mConfigurationManager.removeStateListener(mCcpPubSubStateListener);

        // Listening with no events detaches the SIM info listener.
        mTelephonyManager.listen(mPhoneStateListener, 0);
        ServiceManager.removeService("mobileNetworkConfigurationService");
    }

    /**
     * Waits for provisioningService to be ready before fetching it and registering
     * mProvisioningListener, whose registration events trigger parameter requests and the start of
     * APN2.
     */
    private void initServiceListener() {
        String[] services = {"provisioningService"};
        IServiceMangagerObserver iServiceMangagerObserver = (IServiceMangagerObserver) ServiceManager.getSystemServiceInterfaceEx("serviceManagerObserver");
        iServiceMangagerObserver.addServicesReadyObserver(Arrays.asList(services), new IMessageListener() {
            @Override
            public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
                if (SystemPubSubId.ModSystemState.SERVICES_STARTUP_READY.equals(id)) {
                    mProvisioningManager = (IProvisioningManager) ServiceManager.getSystemServiceInterfaceEx("provisioningService");
                    mProvisioningManager.addListener(mProvisioningListener.getInterface());
                }
            }
        });
    }

    /**
     * Check whether a mnc/mmc is specified in config file.
     *
     * @param tmpMccMnc mnc/mmc which will be checked
     * @return if mnc/mmc found, return true
     */
    private boolean isMccMncInConfigOrConfigMap(String tmpMccMnc) {
        // While no backend sets are stored, only the default APN config is consulted; once
        // mMccMncToConfigMap has entries the config file is ignored. A missing default config
        // gives false.
        DefaultApnConfigType apnConfig = null;
        DefaultApnConfig defaultApnConfig = SystemConfigData.getInstance().getDefaultApnConfig();
        if (mMccMncToConfigMap.isEmpty() && defaultApnConfig != null) {
            apnConfig = defaultApnConfig.getDefaultApnMap().get(tmpMccMnc);
            if (apnConfig != null) {
                return true;
            }
        } else {
            if (mMccMncToConfigMap.containsKey(tmpMccMnc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Try to change a mnc/mmc to reasonable mncmmc.
     *
     * @param mncMccToCheck mnc/mmc which will be changed
     * @return mnc/mmc which will be changed
     */
    private String checkMccMnc(String mncMccToCheck) {

        // A null MCC/MNC is passed through so callers can treat it as "no SIM info".
        if (mncMccToCheck == null) {
            Log.d(LOG_TAG, "New MccMnc is null");
            return mncMccToCheck;
        } else {
            if (isMccMncInConfigOrConfigMap(mncMccToCheck)) {
                return mncMccToCheck;
            } else {
                String mcc;
                String mnc;

                // A code not found as given is retried with a 0 inserted after the three-digit
                // country part, e.g. "12345" becomes "123045"; the padded form is returned only if
                // it is known, otherwise the input comes back unchanged.
                mcc = mncMccToCheck.substring(0, 3);
                mnc = mncMccToCheck.substring(3);
                String tmpMccMnc = mcc + "0" + mnc;

                if (isMccMncInConfigOrConfigMap(tmpMccMnc)) {
                    return tmpMccMnc;
                } else {
                    Log.d(LOG_TAG, "New MccMnc: " + mMccMnc + "cannot be found");
                    return mncMccToCheck;
                }
            }
        }
    }

    /**
     * Sets up the SIM listener, rebuilds mMccMncToConfigMap from the current profile, chooses grey
     * and colored parameters for the SIM, starts the grey PDP when needed and parks the colored
     * one until registration; it ends by promoting the voice numbers for the SIM's operator.
     */
    private void initMobileNetworkParameters() {

        // reconfigure APNs when a SIM with new MCC/MNC is indicated
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void simInfoIndication(String mccMnc) {
                // Only a changed MCC/MNC reconfigures; the same code again keeps the running PDPs.
                if (mccMnc != null) {
                    if (mccMnc.equals(mMccMnc)) {
                        // no need to change settings, same MccMnc as before
                    } else {
                        // A new SIM resets the started flags and drops any pending configurations,
                        // so the following requests go straight to config set without a stop call.
                        mMccMnc = checkMccMnc(mccMnc);

                        // new MccMnc!
                        // initialize APN status
                        mIsAPNStarted = false;
                        mIsAPN2Started = false;
                        mAPNNetworkParams = null;
                        mAPN2NetworkParams = null;
                        mIsAPNConfigurationOngoing = false;
                        MobileNetworkParameterSet newAPNNetworkParams;
                        MobileNetworkParameterSet newAPN2NetworkParams;
                        boolean isAPNChanged = false;
                        boolean isAPN2Changed = false;
                        SharedPreferences prefs = getSharedPreferences(COMMUNICATION_PARAMS_PREFS_NAME, MODE_PRIVATE);
                        long currentProfileId = prefs.getLong(COMMUNICATION_PARAMS_CURRENT_PROFILE_KEY, NO_PROFILE_ID);

                        // Promotes the operator-specific voice numbers of the current profile for
                        // the new SIM (ATC and WIRELESSCAR only).
                        setVoiceConnectionNumbersForMccMnc(currentProfileId);

                        // Without stored backend sets only the default APN config is tried here,
                        // with no diagnosis fallback; if it has neither APN the handler returns
                        // and leaves the PDPs as they are.
                        if (mMccMncToConfigMap.isEmpty()) {
                            // no backend settings for current profile id -> must be available in config
                            BackendType currentBackendType = SystemConfigData.getInstance().getBackendType();
                            newAPNNetworkParams = getMobileNetworkParamsFromConfig(PDP_GREY_SERVICES, mMccMnc, currentBackendType);
                            newAPN2NetworkParams = getMobileNetworkParamsFromConfig(PDP_COLORED_SERVICES, mMccMnc, currentBackendType);
                            if (newAPNNetworkParams == null && newAPN2NetworkParams == null) {
                                Log.e(LOG_TAG, "new MccMnc but no mobile network parameters available");
                                StatusLogger.logCommunicationParameterStatus(mMccMnc, false, "SimInfo new MCC/MNC, but no backend params stored");
                                return;
                            }
                        } else {
                            // Stored sets that do not cover the new MCC/MNC leave the PDPs
                            // untouched.
                            if (!mMccMncToConfigMap.containsKey(mMccMnc)) {
                                Log.d(LOG_TAG, "Mobile network settings do not include config for new MCC/MNC " + mMccMnc);
                                StatusLogger.logCommunicationParameterStatus(mMccMnc, true, "SimInfo new MCC/MNC, but no configuration for current MCC/MNC!");
                               return;
                            } else {
                                StatusLogger.logCommunicationParameterStatus(mMccMnc, true, null);

                                // Sends the target-country info of the matching set to the modem,
                                // if it differs from the last one sent.
                                checkTargetCountryInformation(currentProfileId);

                                newAPNNetworkParams = getMobileNetworkParamsFromPersistence(mMccMncToConfigMap.get(mMccMnc), PDP_GREY_SERVICES, mMccMnc, currentProfileId);
                                newAPN2NetworkParams = getMobileNetworkParamsFromPersistence(mMccMncToConfigMap.get(mMccMnc), PDP_COLORED_SERVICES, mMccMnc, currentProfileId);
                            }
                        }

                        // compare to currently existing PDPs and initiate APN config change if needed
                        if (newAPNNetworkParams == null || !newAPNNetworkParams.hasApn()) {
                            Log.d(LOG_TAG, "No APN for new MccMnc: " + mMccMnc + ", new config will shut down PDP");
                        } else {
                            isAPNChanged = true;
                        }
                        if (newAPN2NetworkParams == null || !newAPN2NetworkParams.hasApn()) {
                            Log.d(LOG_TAG, "No APN2 for new MccMnc: " + mMccMnc + ", new config will shut down PDP2");
                        } else {
                            isAPN2Changed = true;
                        }
                        // Only one PDP is requested at a time: with both present the grey PDP is
                        // requested now and the colored set is parked in mAPN2NetworkParams for
                        // handleApnConfigurationFinished; with only the colored set it is
                        // requested directly.
                        if (isAPNChanged) {
                            Log.d(LOG_TAG, "APN configuration changed, start with new config for MccMnc " + mMccMnc + ": " + newAPNNetworkParams);
                            if (isAPN2Changed) {
                                mAPN2NetworkParams = newAPN2NetworkParams;
                                Log.d(LOG_TAG, "APN2 configuration changed, start with new config for MccMnc " + mMccMnc + ": " + newAPN2NetworkParams);
                            }
                            mIsAPNConfigurationOngoing = true;
                            mModemCtrlInterfaceHandler.apnConfigurationRequest(newAPNNetworkParams);
                        } else if (isAPN2Changed) {
                            Log.d(LOG_TAG, "APN2 configuration changed, start with new config for MccMnc " + mMccMnc + ": " + newAPN2NetworkParams);
                            mIsAPNConfigurationOngoing = true;
                            mModemCtrlInterfaceHandler.apnConfigurationRequest(newAPN2NetworkParams);
                        }

                    }
                } else {
                    Log.e(LOG_TAG, "No valid mcc/mnc in SIM info indication, msg will be ignored");
                }
            }
        };
        mTelephonyManager.listen(mPhoneStateListener, 4096);

        // Defaults carry only a PDP id and no APN, so unless replaced below hasApn is false and
        // nothing is started for that PDP.
        MobileNetworkParameterSet greyServicesNetworkParams = new MobileNetworkParameterSet(PDP_GREY_SERVICES);
        MobileNetworkParameterSet coloredServicesNetworkParams = new MobileNetworkParameterSet(PDP_COLORED_SERVICES);
        int count = 0;

        SharedPreferences prefs = getSharedPreferences(COMMUNICATION_PARAMS_PREFS_NAME, MODE_PRIVATE);
        boolean isCommunicationParametersReceived = prefs.getBoolean(COMMUNICATION_PARAMS_RECEIVED_KEY, false);
        // WIRELESSCAR parameters are pushed through the broker, so only other backends mark a
        // download as needed when nothing has been received.
        if ((!isCommunicationParametersReceived) && !BackendType.WIRELESSCAR.equals(SystemConfigData.getInstance().getBackendType())) {
            mIsGetCommunicationParametersNeeded = true;
            Log.d(LOG_TAG, "comm param download needed");
        }
        long currentProfileId = prefs.getLong(COMMUNICATION_PARAMS_CURRENT_PROFILE_KEY, NO_PROFILE_ID);
        // Rebuilds mMccMncToConfigMap from the current profile: each set registers its MCCMNC1 to
        // MCCMNC3 under its own prefix, so two codes of set 0 both map to "0_"; MCCMNC4 is not a
        // lookup key, it carries the target country read by checkTargetCountryInformation.
        if (currentProfileId != NO_PROFILE_ID) {
            prefs = getSharedPreferences(MOBILE_NETWORK_CONFIG_PREFS_NAME + currentProfileId, MODE_PRIVATE);
            count = prefs.getInt(MOBILE_NETWORK_CONFIG_COUNT, 0);
            // for better lookup store mcc/mnc to config index in hash map
            for (int i = 0; i < count; i++) {
                String prefix = i + SEPARATOR;
                mMccMncToConfigMap.put(prefs.getString(prefix + MOBILE_NETWORK_MCCMNC1_KEY, TID_NONE), prefix);
                mMccMncToConfigMap.put(prefs.getString(prefix + MOBILE_NETWORK_MCCMNC2_KEY, TID_NONE), prefix);
                mMccMncToConfigMap.put(prefs.getString(prefix + MOBILE_NETWORK_MCCMNC3_KEY, TID_NONE), prefix);
            }
        }

        // The SIM operator code is normalised the same way as in the SIM info callback.
        mMccMnc = checkMccMnc(mTelephonyManager.getSimOperator());

        StatusLogger.logCommunicationParameterStatus(mMccMnc, count != 0,
                count != 0 && !mMccMncToConfigMap.containsKey(mMccMnc)
                        ? "no configuration for current MCC/MNC!" : null);
        if (mMccMnc != null) {
            if (mMccMncToConfigMap.containsKey(mMccMnc)) {
                checkTargetCountryInformation(currentProfileId);
            }
        }

        // check intial connectivity states of APNs/PDPs for any available SIM
        mIsAPNStarted = mTelephonyManager.getInitialAPNStatus(PDP_GREY_SERVICES);
        mIsAPN2Started = mTelephonyManager.getInitialAPNStatus(PDP_COLORED_SERVICES);

        // Without stored sets parameters come from the default APN config or, failing that,
        // diagnosis values; with stored sets but no match for the SIM (or no SIM info) the
        // APN-less defaults remain and nothing is started.
        if (count == 0) {
            Log.d(LOG_TAG, "No mobile network backend configurations");
            greyServicesNetworkParams = getMobileNetworkParams(PDP_GREY_SERVICES, mMccMnc);
            coloredServicesNetworkParams = getMobileNetworkParams(PDP_COLORED_SERVICES, mMccMnc);
        } else {
            if (mMccMnc != null) {
                if (mMccMncToConfigMap.containsKey(mMccMnc)) {
                    // get selected parameter set for current MCC/MNC
                    greyServicesNetworkParams = getMobileNetworkParamsFromPersistence(mMccMncToConfigMap.get(mMccMnc), PDP_GREY_SERVICES, mMccMnc, currentProfileId);
                    coloredServicesNetworkParams = getMobileNetworkParamsFromPersistence(mMccMncToConfigMap.get(mMccMnc), PDP_COLORED_SERVICES, mMccMnc, currentProfileId);
                }
                else {
                    // no usable backend settings
                }
            }
            else {
                // no usable SIM info
            }
        }
        StatusLogger.logAPNConfigStatus(mIsAPNStarted ? "ALWAYS ONLINE" : "NOT CONFIGURED", greyServicesNetworkParams, false, 0);
        // The data state value 5 is the same value the modem listener treats as connected.
        StatusLogger.logConnectionStatus(PDP_GREY_SERVICES, mTelephonyManager.getDataState() == 5);
        StatusLogger.logAPNConfigStatus(mIsAPN2Started ? "ALWAYS ONLINE" : "NOT CONFIGURED", coloredServicesNetworkParams, false, 0);
        if (!mIsAPN2Started) {
            StatusLogger.logConnectionStatus(PDP_COLORED_SERVICES, false);
        }

        StatefulBool clamp30State = (StatefulBool) mMessenger.get(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.CLAMP_30);
        // CLAMP_30 counts only when its state is 0 and its value is true; then, or when the grey
        // PDP is not running, the grey PDP is (re)configured, otherwise the running one is kept.
        boolean isClamp30 = clamp30State != null && (0 == clamp30State.getState()) && clamp30State.getValue();
        if (isClamp30 || !mIsAPNStarted) {
            if (greyServicesNetworkParams.hasApn()) {
                Log.d(LOG_TAG, "Set APN configuration: " + greyServicesNetworkParams);
                mIsAPNConfigurationOngoing = true;
                mModemCtrlInterfaceHandler.apnConfigurationRequest(greyServicesNetworkParams);
            }
        }
        // The colored set is parked for REGISTRATION_DONE only when no parameter download is
        // pending; otherwise the downloaded parameters decide what APN2 gets.
        if (!isGetCommunicationParametersNeeded()) {
            if (!mIsAPN2Started) {
                if (coloredServicesNetworkParams.hasApn()) {
                    Log.d(LOG_TAG, "Set APN2 configuration, configure after registration done: " + coloredServicesNetworkParams);
                    mAPN2NetworkParams = coloredServicesNetworkParams;
                }
            }
        }
        // Promotes the voice numbers stored for the current SIM operator into the general entries
        // and sends them to eCall (ATC and WIRELESSCAR only).
        setVoiceConnectionNumbersForMccMnc(currentProfileId);
    }


    /**
     * Reacts only to the first enabling of COMMUNICATION_CONF; if a download is pending the
     * request is sent at once, without checking registration.
     */
    private final SubscriptionListener mSubscriptionListener = new SubscriptionListener() {
        @Override
        public void onSubscriptionChanged(OnlineServiceId id, Subscription subscription) {
            if (OnlineServiceId.COMMUNICATION_CONF.equals(id) && subscription.isEnabled()) {
                if (!mIsCommConfSubscribed) {
                    mIsCommConfSubscribed = true;
                    if (isGetCommunicationParametersNeeded()) {
                        sendCommunicationParameterRequest();
                    }
                }
            }
        }
    };

    /**
     * Registration events drive the download: REGISTRATION_DONE either requests parameters or
     * starts the parked APN2, while NOT_REGISTERED arms a new download for the next registration.
     */
    private final ProvisioningListener mProvisioningListener = new ProvisioningListener() {
        public void onIsProvisioningStateChanged(ProvisioningState state) {
            switch (state) {
                case REGISTRATION_DONE:
                    mIsRegistered = true;
                    // A download, when needed and subscribed, takes priority; APN2 is then started
                    // after the parameters are applied.
                    if (isGetCommunicationParametersNeeded() && mIsCommConfSubscribed) {
                        sendCommunicationParameterRequest();
                    } else if (!mIsAPNConfigurationOngoing && (mAPN2NetworkParams != null)) {
                        // start PDP2 right after registration done if no new communication params available
                        Log.d(LOG_TAG, "Start configuration of " + mAPN2NetworkParams.getPdpId());
                        MobileNetworkParameterSet params = mAPN2NetworkParams;
                        mAPN2NetworkParams = null;
                        mIsAPNConfigurationOngoing = true;
                        mModemCtrlInterfaceHandler.apnConfigurationRequest(params);
                    }
                    break;
                case UNKNOWN:
                    mIsRegistered = false;
                    break;
                case NOT_REGISTERED:
                    //  request comm params after next registration done, start APN2 afterwards if needed
                    SharedPreferences prefs = getSharedPreferences(COMMUNICATION_PARAMS_PREFS_NAME, MODE_PRIVATE);
                    // Clearing the received flag persists the need for a download across restarts,
                    // matching the check in initMobileNetworkParameters.
                    prefs.edit().putBoolean(COMMUNICATION_PARAMS_RECEIVED_KEY, false).commit();
                    mIsGetCommunicationParametersNeeded = true;
                    mIsRegistered = false;
                    // Other backends drop the parked APN2 set so it waits for the parameters
                    // downloaded after re-registration; WIRELESSCAR keeps it.
                    if (!BackendType.WIRELESSCAR.equals(SystemConfigData.getInstance().getBackendType())) {
                        mAPN2NetworkParams = null;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Dispatches cloud and eCall messages: complete parameter payloads go to
     * handleCommunicationParameters, an MBB set-job only triggers a parameter request, and an
     * emergency-number request is answered from storage.
     */
    private final MessageListener mMessageListener = new MessageListener() {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle md) {
            // backend communication parameters received
            if (id.equals(SystemPubSubId.CoreServices.COMMUNICATION_PARAMETERS)
                    && ((message instanceof GetCommunicationParametersResponse)
                    || (message instanceof CommunicationParameters))
                    ||
                    (id.equals(SystemPubSubId.CoreServices.SET_COMMUNICATION_PARAMETERS)
                            && (message instanceof SetCommunicationParametersJob))) {

                handleCommunicationParameters(message);

            } else if (id.equals(SystemPubSubId.CoreServices.SET_COMMUNICATION_PARAMETERS)
                    && (message instanceof SetCommunicationParametersType)) {
                // An MBB job carries only an id: the id is kept for the later report and the
                // parameters are fetched with a request that echoes it; the response returns
                // through the first branch. Jobs arriving during a running chain are dropped so
                // the stored job id is not replaced mid-run.
                if (!mIsAPNConfigurationOngoing) {
                    SetCommunicationParametersType communicationParameters = (SetCommunicationParametersType) message;
                    mCommunicationParametersJobId = communicationParameters.getId();
                    GetCommunicationParametersRequest communicationParameterRequest = new GetCommunicationParametersRequest();
                    communicationParameterRequest.setJobId(mCommunicationParametersJobId);
                    mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.CoreServices.GET_COMMUNICATION_PARAMETERS,
                            communicationParameterRequest);
                } else {
                    Log.d(LOG_TAG, "new Communication Parameters job received "
                            + "although configuration still ongoing, dismiss");
                }

            } else if (id.equals(SystemPubSubId.EcallConfiguration.ECALL_EMERGENCY_NUMBERS_REQ)) {
                // Answers with the plain eCall numbers of the current profile, or with an empty
                // EmergencyNumbers object when no profile exists.
                SharedPreferences prefs = getSharedPreferences(COMMUNICATION_PARAMS_PREFS_NAME, MODE_PRIVATE);
                long currentProfileId = prefs.getLong(COMMUNICATION_PARAMS_CURRENT_PROFILE_KEY, NO_PROFILE_ID);
                EmergencyNumbers emergencyNumbers;
                if (currentProfileId != NO_PROFILE_ID) {
                    emergencyNumbers = getEcallParamsFromPersistence(currentProfileId);
                } else {
                    emergencyNumbers = new EmergencyNumbers();
                }

                EcallEmergencyNumbersIndds mEmergencyNumbersIndication = new EcallEmergencyNumbersIndds(emergencyNumbers);
                mMessenger.publish(Channel.ECALL_AUX_CHANNEL, SystemPubSubId.EcallConfiguration.ECALL_EMERGENCY_NUMBERS_IND, mEmergencyNumbersIndication);
            }
        }
    };

    /**
     * Receives WIRELESSCAR CCP jobs from the broker and passes them to the same handler as cloud
     * messages.
     */
    private pubsub.MessageListener<Object> mBackendMessageListener = new pubsub.MessageListener<Object>() {
        @Override
        public void onMessage(PubSubTopic topic, Object message, Bundle metadata) {
            if (SystemPubSubTopic.MobileNetworkCommunicationParameter.CONFIGURATION.equals(topic)
                    || SystemPubSubTopic.ConfigurationParameters.SET_COMMUNICATION_PARAMETERS.equals(topic)) {
                Log.d(LOG_TAG, "Notify CCP Job received");
                handleCommunicationParameters(message);
            }
        }
    };

    /**
     * Applies one parameter payload according to its type (MBB, ATC or WIRELESSCAR), storing it as
     * a new profile and rotating the profile ids, and then either lets pending APN work report the
     * result or reports at once. Only the WIRELESSCAR branch can set configError; any other result
     * continues on the success path.
     */
    private void handleCommunicationParameters(Object message) {
        CommConfigError configError = CommConfigError.UNDEFINED;
        SharedPreferences prefs = getSharedPreferences(COMMUNICATION_PARAMS_PREFS_NAME, MODE_PRIVATE);
        long currentProfileId = prefs.getLong(COMMUNICATION_PARAMS_CURRENT_PROFILE_KEY, NO_PROFILE_ID);
        // Marks a status report as owed; while set, a major grey reject leads to fallback.
        mIsCommunicationParametersConfigResponseNeeded = true; // communication parameters received
        if (message instanceof GetCommunicationParametersResponse) { // MBB
            // store mobile network parameters persistently
            CommunicationParametersType communicationParameters = ((GetCommunicationParametersResponse) message)
                    .getCommunicationParameters();

            //check if this profile has been already marked as Invalid
            mNewReceivedProfileId = communicationParameters.getProfileID();
            // Profiles marked invalid by doFallback are rejected with BAD_PARAM on PDP_INVALID;
            // the received flag is still set so the same profile is not requested again, and a
            // colored PDP of the still-current profile is started if it is not running.
            Set<String> invalidProfilesSet = getSharedPreferences(COMMUNICATION_PARAMS_PREFS_NAME, MODE_PRIVATE)
                    .getStringSet(COMMUNICATION_PARAMS_INVALID_PROFILES_KEY, null);
            if (invalidProfilesSet != null && invalidProfilesSet.contains(String.valueOf(mNewReceivedProfileId))) {
                //this profile is marked as invalid, discard this profile update request
                Log.d(LOG_TAG, "Profile " + mNewReceivedProfileId + " has been already marked as invalid and will be rejected");
                mIsGetCommunicationParametersNeeded = false;
                prefs = getSharedPreferences(COMMUNICATION_PARAMS_PREFS_NAME, MODE_PRIVATE);
                prefs.edit().putBoolean(COMMUNICATION_PARAMS_RECEIVED_KEY, true).commit();
                sendCommunicationParametersConfigurationStatus(PdpId.PDP_INVALID, mNewReceivedProfileId, CommConfigError.BAD_PARAM);
                mNewReceivedProfileId = NO_PROFILE_ID;
                if (!mIsAPN2Started && mMccMncToConfigMap.containsKey(mMccMnc)) {
                    MobileNetworkParameterSet coloredServicesNetworkParams = getMobileNetworkParamsFromPersistence(
                            mMccMncToConfigMap.get(mMccMnc), PDP_COLORED_SERVICES, mMccMnc, currentProfileId);
                    if (coloredServicesNetworkParams.hasApn()) {
                        Log.d(LOG_TAG, "APN2 not started yet, set APN2 configuration: "
                                + coloredServicesNetworkParams);
                        mIsAPNConfigurationOngoing = true;
                        mModemCtrlInterfaceHandler.apnConfigurationRequest(coloredServicesNetworkParams);
                    } else {
                        Log.d(LOG_TAG, "Colored services APN missing");
                    }
                }
                // we have processed APN2 at this point, no need to continue
                return;
            }
            // process this profile
            if (communicationParameters.hasBackendCommunicationParameters()) {
                // The result of this call is not used.
                updateBackendCommunicationParameters(communicationParameters.getBackendCommunicationParameters());
            }
            List<MobileNetworkParametersType> mobileNetworkParametersList = communicationParameters.getMobileNetworkParameters();
            // An empty operator list skips storage, so the existing sets and mMccMncToConfigMap
            // stay as they are.
            if (!mobileNetworkParametersList.isEmpty()) {
                // store mobile network parameters persistently
                updateMobileNetworkParameters(mobileNetworkParametersList, mNewReceivedProfileId);
            }

            // Voice numbers of the new profile are wiped before refilling, so numbers missing from
            // the new payload do not survive; this also removes the global ROA and ICL numbers
            // until new ones are stored.
            clearVoiceConnectionParameters(mNewReceivedProfileId);
            if (communicationParameters.hasVoiceConnectionParametersSet()) {
                List<VoiceConnectionParametersType> voiceConnectionParametersList = communicationParameters
                        .getVoiceConnectionParametersSet().getVoiceConnectionParameters();
                updateVoiceConnectionParameters(voiceConnectionParametersList, mNewReceivedProfileId, null);
            }

            // Ids rotate only for a different profile; reapplying the current id keeps the backup
            // profile as it is.
            if (mNewReceivedProfileId != currentProfileId) {
                // update profile IDs
                updateProfileIdsInSharedPreferences(currentProfileId, mNewReceivedProfileId);
                Log.d(LOG_TAG, "New active profile is " + mNewReceivedProfileId);
            } else {
                Log.d(LOG_TAG, "Profile " + mNewReceivedProfileId + " is the currently active profile.");
            }
        } else if ((message instanceof CommunicationParameters) || (message instanceof SetCommunicationParametersJob)) { // ATC
            // store APN data persistently
            List<NetworkOperators> networkOperators;

            // The ATC response carries no transaction id, while a job's tid is kept for the
            // report; ATC voice numbers are stored per operator inside
            // storeNetworkOperatorsToPersistence, after the clearing below.
            if (message instanceof CommunicationParameters) {
                CommunicationParameters commConfigResponse = (CommunicationParameters) message;
                networkOperators = commConfigResponse.getNetworkOperators();

                mNewReceivedProfileId = commConfigResponse.getProfileID();
                mCommunicationParametersTid = TID_NONE;
            } else {
                SetCommunicationParametersJob commConfigRequest = (SetCommunicationParametersJob) message;
                networkOperators = commConfigRequest.getNetworkOperators();

                mNewReceivedProfileId = commConfigRequest.getProfileID();
                mCommunicationParametersTid = commConfigRequest.getTid();
            }
            clearVoiceConnectionParameters(mNewReceivedProfileId);
            if (networkOperators != null && !networkOperators.isEmpty()) {
                updateMobileNetworkParameters(networkOperators, mNewReceivedProfileId);
            }

            if (mNewReceivedProfileId != currentProfileId) {
                // update profile IDs
                updateProfileIdsInSharedPreferences(currentProfileId, mNewReceivedProfileId);
                Log.d(LOG_TAG, "New active profile is " + mNewReceivedProfileId);
            } else {
                Log.d(LOG_TAG, "Profile " + mNewReceivedProfileId + " is the currently active profile.");
            }
        } else if (message instanceof TTCCPCTCommunicationParametersV1) {
            //CCP for wireless car
            String currentCCPVersion = getSharedPreferences(COMMUNICATION_PARAMS_PREFS_NAME, MODE_PRIVATE)
                    .getString(COMMUNICATION_PARAMETERS_CURRENT_CCP_VERSION_NUMBER_KEY, "");
            TTCCPCTCommunicationParametersV1 notifyCCPJob = (TTCCPCTCommunicationParametersV1) message;
            List<TTCCPCTCommunicationParametersV1.Operator> mobileNetworkOperatorList = notifyCCPJob.getOperatorsList();
            mNewReceivedProfileId = notifyCCPJob.getProfileId();
            mNewReceivedCCPVersion = notifyCCPJob.getVersionNumber();

            // Any rule violation skips storage entirely and leads to the error report at the end.
            configError = checkCcpValidity(currentProfileId, mNewReceivedProfileId, mobileNetworkOperatorList);
            if (configError == CommConfigError.UNDEFINED) {

                clearVoiceConnectionParameters(mNewReceivedProfileId);
                if (mobileNetworkOperatorList != null && !mobileNetworkOperatorList.isEmpty()) {
                    updateMobileNetworkParameters(mobileNetworkOperatorList, mNewReceivedProfileId);
                }

                // update profile IDs
                updateProfileIdsInSharedPreferences(currentProfileId, mNewReceivedProfileId);
                updateCCPVersionInSharedPreferences(currentCCPVersion, mNewReceivedCCPVersion);
                Log.d(LOG_TAG, "New active profile is " + mNewReceivedProfileId);
            }
        }

        // Success path: the download is complete, so the flag is persisted; what happens next
        // depends on whether APN work is pending.
        if (configError == CommConfigError.UNDEFINED) {
            mIsGetCommunicationParametersNeeded = false;
            SharedPreferences.Editor editor;
            editor = getSharedPreferences(COMMUNICATION_PARAMS_PREFS_NAME, MODE_PRIVATE).edit();
            editor.putBoolean(COMMUNICATION_PARAMS_RECEIVED_KEY, true).commit();
            if (!mIsAPNConfigurationOngoing) {
                if (mAPN2NetworkParams != null) {
                    // APN1 not affected by ccp, start PDP2
                    mIsAPNConfigurationOngoing = true;
                    // No chain is running but APN2 is parked, so the grey PDP is reported as
                    // finished with its present state; handleApnConfigurationFinished then starts
                    // APN2 if registered and sends the report when the chain ends.
                    handleApnConfigurationFinished(PDP_GREY_SERVICES, true, isConfigured(PDP_GREY_SERVICES), CommConfigError.UNDEFINED);
                } else {
                    // no APN configuration pending, report success right away
                    sendCommunicationParametersConfigurationStatus(PdpId.PDP_COLORED_SERVICES, mNewReceivedProfileId, CommConfigError.UNDEFINED);
                    mNewReceivedProfileId = NO_PROFILE_ID;
                    mNewReceivedCCPVersion = "";

                    // APN2 not started and no backend parameters stored: use the diagnosis values
                    if (!mIsAPN2Started && mMccMncToConfigMap.isEmpty()) {
                        Log.d(LOG_TAG, "Get APN2 config from diag");
                        MobileNetworkParameterSet coloredServicesNetworkParams = getMobileNetworkParamsFromDiag(PDP_COLORED_SERVICES);
                        if (coloredServicesNetworkParams.hasApn()) {
                            Log.d(LOG_TAG, "APN2 not started yet, set APN2 configuration: "
                                    + coloredServicesNetworkParams);
                            mIsAPNConfigurationOngoing = true;
                            mModemCtrlInterfaceHandler.apnConfigurationRequest(coloredServicesNetworkParams);
                        } else {
                            Log.d(LOG_TAG, "Colored services APN missing from Diag");
                        }
                    }
                }
            }
        } else { // communication parameter invalid according to verification rules
            // Rejected WIRELESSCAR jobs are reported against the grey PDP; clearing the
            // owed-response flag afterwards means no second report follows.
            sendCommunicationParametersConfigurationStatus(PdpId.PDP_GREY_SERVICES, mNewReceivedProfileId, configError);
            mIsCommunicationParametersConfigResponseNeeded = false;
            mNewReceivedProfileId = NO_PROFILE_ID;
            mNewReceivedCCPVersion = "";
        }
    }

    /**
     * Validates a WIRELESSCAR job: the profile id must differ from the current one (else
     * INCORRECT_PROFILE_ID); every operator must list both APN ids 1 and 2, with the first
     * operator lacking one ending the scan with INCORRECT_APN_MAPPING; and some operator must
     * match mMccMnc, else ACTIVE_MCC_MCN_NOT_FOUND. An operator with APN ids 1 and 2 plus a second
     * with only id 1 gives INCORRECT_APN_MAPPING even if the first one matches; an empty list, or
     * a null mMccMnc, gives ACTIVE_MCC_MCN_NOT_FOUND. The parameter shadows the field of the same
     * name. Every error records mErrorTimestamp.
     */
    private CommConfigError checkCcpValidity(long currentProfileId, long mNewReceivedProfileId, List<TTCCPCTCommunicationParametersV1.Operator> operators) {
        boolean isMccMncFound;
        CommConfigError ret = CommConfigError.UNDEFINED;
        if (mNewReceivedProfileId != currentProfileId) {
            boolean isGreyServicesPresent = false;
            boolean isColoredServicesPresent = false;
            isMccMncFound = false;
            for (TTCCPCTCommunicationParametersV1.Operator operator : operators) {
                isGreyServicesPresent = false;
                isColoredServicesPresent = false;
                for (TTCCPCTCommunicationParametersV1.APNElement apnElement : operator.getApnElementsList()) {
                    if (apnElement.getApnId() == APN_TYPE_GREY_SERVICES) {
                        isGreyServicesPresent = true;
                    }
                    if (apnElement.getApnId() == APN_TYPE_COLORED_SERVICES) {
                        isColoredServicesPresent = true;
                    }
                }
                if (operator.getMccmnc().equals(mMccMnc)) {
                    isMccMncFound = true;
                }
                if (!isColoredServicesPresent || !isGreyServicesPresent) {
                    Log.d(LOG_TAG, "Incorrect Apn Mapping for the received CCP file for " + operator.getOperatorId());
                    mErrorTimestamp = System.currentTimeMillis();
                    ret = CommConfigError.INCORRECT_APN_MAPPING;
                    break;
                }
            }
            if (ret == CommConfigError.UNDEFINED && !isMccMncFound) {
                Log.d(LOG_TAG, "Received CCP job doesn't contain MccMnc: " + mMccMnc);
                mErrorTimestamp = System.currentTimeMillis();
                ret = CommConfigError.ACTIVE_MCC_MCN_NOT_FOUND;
            }
        } else {
            Log.d(LOG_TAG, "Profile " + currentProfileId + " is the currently active profile.");
            mErrorTimestamp = System.currentTimeMillis();
            ret = CommConfigError.INCORRECT_PROFILE_ID;
        }
        return ret;
    }

    /**
     * Keeps two profile generations: the old backup's eCall and mobile network files are deleted,
     * the current id becomes backup and the new id current. With backup 5, current 7 and new 9,
     * profile 5's files are cleared and the ids become backup 7, current 9; callers pass the
     * current id as the first argument.
     */
    private void updateProfileIdsInSharedPreferences(long newBackupProfileId, long newCurrentProfileId) {
        // clear old config (keep last received job)
        long oldBackupProfileId = getSharedPreferences(COMMUNICATION_PARAMS_PREFS_NAME, MODE_PRIVATE)
                .getLong(COMMUNICATION_PARAMS_BACKUP_PROFILE_KEY, NO_PROFILE_ID);
        if (oldBackupProfileId != NO_PROFILE_ID) { // old profile available
            getSharedPreferences(ECALL_CONFIG_PREFS_NAME + oldBackupProfileId, MODE_PRIVATE).edit().clear().commit();
            getSharedPreferences(MOBILE_NETWORK_CONFIG_PREFS_NAME + oldBackupProfileId, MODE_PRIVATE).edit().clear()
                    .commit();
        }

        // update profile IDs
        SharedPreferences.Editor editor = getSharedPreferences(COMMUNICATION_PARAMS_PREFS_NAME, MODE_PRIVATE).edit();
        editor.putLong(COMMUNICATION_PARAMS_BACKUP_PROFILE_KEY, newBackupProfileId);
        editor.putLong(COMMUNICATION_PARAMS_CURRENT_PROFILE_KEY, newCurrentProfileId).commit();
    }

    /**
     * Rotates the CCP versions the same way as the profile ids, without deleting anything.
     */
    private void updateCCPVersionInSharedPreferences(String newBackupCCPVersion, String newCurrentCCPVersion) {
        // update CCP versions
        SharedPreferences.Editor editor = getSharedPreferences(COMMUNICATION_PARAMS_PREFS_NAME, MODE_PRIVATE).edit();
        editor.putString(COMMUNICATION_PARAMETERS_BACKUP_CCP_VERSION_NUMBER_KEY, newBackupCCPVersion);
        editor.putString(COMMUNICATION_PARAMETERS_CURRENT_CCP_VERSION_NUMBER_KEY, newCurrentCCPVersion).commit();
    }

    /**
     * Builds eCall numbers from the plain keys of a profile; only numbers present in storage are
     * marked valid, so a missing key leaves its field invalid.
     */
    private EmergencyNumbers getEcallParamsFromPersistence(long profileId) {
        EmergencyNumbers emergencyNumbers = new EmergencyNumbers();
        SharedPreferences prefs = getSharedPreferences(ECALL_CONFIG_PREFS_NAME + profileId, MODE_PRIVATE);
        String number;
        number = prefs.getString(ECALL_MEC_NUMBER_TSP_KEY, null);
        if (number != null) {
            emergencyNumbers.setMECNumberTSP(number.getBytes());
            emergencyNumbers.setMECNumberTSPValid(true);
        }

        number = prefs.getString(ECALL_ACN_NUMBER_TSP_KEY, null);
        if (number != null) {
            emergencyNumbers.setACNNumberTSP(number.getBytes());
            emergencyNumbers.setACNNumberTSPValid(true);
        }

        number = prefs.getString(ECALL_SMS_NUMBER_TSP_KEY, null);
        if (number != null) {
            emergencyNumbers.setMSDSmsNumber(number.getBytes());
            emergencyNumbers.setMSDSmsNumberValid(true);
        }

        number = prefs.getString(ECALL_MEC_NUMBER_ECC_KEY, null);
        if (number != null) {
            emergencyNumbers.setMECNumberECC(number.getBytes());
            emergencyNumbers.setMECNumberECCValid(true);
        }

        number = prefs.getString(ECALL_ACN_NUMBER_ECC_KEY, null);
        if (number != null) {
            emergencyNumbers.setACNNumberECC(number.getBytes());
            emergencyNumbers.setACNNumberECCValid(true);
        }

        number = prefs.getString(EUECALL_TEST_CALL_NUMBER_KEY, null);
        if (number != null) {
            emergencyNumbers.setTestCallPhoneNumber(number.getBytes());
            emergencyNumbers.setTestCallPhoneNumberValid(true);
        }

        return emergencyNumbers;
    }

    boolean updateBackendCommunicationParameters(BackendCommunicationParametersType backendCommunicationParameters) {
        // not used yet
        return true;
    }


    /**
     * WIRELESSCAR never downloads parameters, whatever the flag says.
     */
    private boolean isGetCommunicationParametersNeeded() {
        return (mIsGetCommunicationParametersNeeded && !BackendType.WIRELESSCAR.equals(SystemConfigData.getInstance().getBackendType()));
    }

    /**
     * This method gets the mobile network params from the default APN config.
     * If these are not available, the configured diagnosis values are used.
     */
    private MobileNetworkParameterSet getMobileNetworkParams(PdpId apnType, String mccMnc) {
        // Used only when no backend sets are stored: the default APN config first, diagnosis
        // values otherwise.
        BackendType backendType = SystemConfigData.getInstance().getBackendType();

        MobileNetworkParameterSet params = getMobileNetworkParamsFromConfig(apnType, mccMnc, backendType);
        if (params == null) {
            params = getMobileNetworkParamsFromDiag(apnType);
        }
        return params;
    }

    /**
     * This method sets (initially or during runtime) the proprietary mobile network params from configured diagnosis values.
     *
     * @param apnType Grey Services or Colored Services
     * @return the MobileNetworkParameterSet with available parameters
     */
    private MobileNetworkParameterSet getMobileNetworkParamsFromDiag(PdpId apnType) {
        // The diagnosis set always uses IPv4v6 and sets no auth type; the colored set reads the
        // "CustomerPaid" keys.
        Log.d(LOG_TAG, "Get mobile network config from diagnosis for " + apnType.name());
        MobileNetworkParameterSet params = new MobileNetworkParameterSet();
        SharedPreferences prefs = getSharedPreferences(MOBILE_NETWORK_CONFIG_PREFS_NAME + "Diag", MODE_PRIVATE);

        if (apnType == MobileNetworkParameterSet.PdpId.PDP_GREY_SERVICES) {
            params.setPdpId(MobileNetworkParameterSet.PdpId.PDP_GREY_SERVICES);

            String apn_grey_services = prefs.getString("Apn", null);
            if (!INVALID_APN.equals(apn_grey_services)) {
                params.setApn(apn_grey_services);
                params.setPdpType(MobileNetworkParameterSet.PdpType.IPPROTO_IPV4_IPV6);
                params.setPassword(prefs.getString("ApnPassword", null));
                params.setUsername(prefs.getString("ApnUser", null));
            }
        } else { // PDP_CUSTOMER_PAID_SERVICES
            params.setPdpId(MobileNetworkParameterSet.PdpId.PDP_COLORED_SERVICES);
            String apn_coloured_services = prefs.getString("ApnCustomerPaid", null);
            if (!INVALID_APN.equals(apn_coloured_services)) {
                params.setApn(apn_coloured_services);
                params.setPdpType(MobileNetworkParameterSet.PdpType.IPPROTO_IPV4_IPV6);
                params.setPassword(prefs.getString("ApnPasswordCustomerPaid", null));
                params.setUsername(prefs.getString("ApnUserCustomerPaid", null));
            }
        }

        return params;
    }

    /**
     * This method sets (initially or during runtime) the proprietary mobile network params from the default APN config.
     *
     * @param apnType     Grey Services or Colored Services
     * @param mccMnc      new sim provider
     * @param backendType backend type
     * @return the MobileNetworkParameterSet with available parameters
     */
    private MobileNetworkParameterSet getMobileNetworkParamsFromConfig(PdpId apnType, String mccMnc, BackendType backendType) {
        // Only the MBB backend uses the default APN config; null tells callers to use diagnosis
        // values instead.
        if (!backendType.equals(BackendType.MBB)) {
            Log.d(LOG_TAG, "Backend is " + backendType.name() + " -> mobile network params must be used from Diag");
            return null;
        }

        Log.d(LOG_TAG, "Get mobile network config parameters from config file for APN " + apnType.name());
        DefaultApnConfig defaultApnConfig = SystemConfigData.getInstance().getDefaultApnConfig();
        if (defaultApnConfig != null && defaultApnConfig.getDefaultApnMap() != null && !defaultApnConfig.getDefaultApnMap().isEmpty()) {

            DefaultApnConfigType apnConfig = defaultApnConfig.getDefaultApnMap().get(mccMnc);
            if (apnConfig != null) {
                Log.d(LOG_TAG, "Extra APN configuration found for MCCMNC " + mccMnc);
                MobileNetworkParameterSet params = new MobileNetworkParameterSet();

                // The grey PDP takes the entry's first APN and the colored PDP its second; PDP
                // type and credentials are shared by both.
                if (apnType == MobileNetworkParameterSet.PdpId.PDP_GREY_SERVICES) {
                    params.setPdpId(MobileNetworkParameterSet.PdpId.PDP_GREY_SERVICES);
                    params.setApn(apnConfig.getApn1());
                } else { // PDP_CUSTOMER_PAID_SERVICES
                    params.setPdpId(MobileNetworkParameterSet.PdpId.PDP_COLORED_SERVICES);
                    params.setApn(apnConfig.getApn2());
                }

                params.setPdpType(apnConfig.getPdpType());
                params.setPassword(apnConfig.getApnPassword());
                params.setUsername(apnConfig.getApnUser());

                return params;
            } else {
                Log.d(LOG_TAG, "No extra APN configuration is existing in DefaultApnConfig.json for MCCMNC " + mccMnc);
                return null;
            }

        } else {
            Log.d(LOG_TAG, "'DefaultApnConfig.json' doesn't exist or this file doesn't has any Apns.");
            return null;
        }
    }

    /**
     * This method sets (initially or during runtime) the proprietary mobile network params from stored backend values.
     *
     * @param prefix      preference prefix of params stored in persistence
     * @param apnType     Grey Services or Colored Services
     * @param mccMnc      new sim provider
     * @param profileId   profile whose stored params are read
     * @return the MobileNetworkParameterSet with available parameters
     */
    private MobileNetworkParameterSet getMobileNetworkParamsFromPersistence(String prefix, PdpId apnType, String mccMnc, long profileId) {
        // Reads one stored parameter set by prefix from the given profile file; the colored PDP
        // falls back to the APN1 auth type, PDP type, user and password when no APN2-specific
        // value exists. An empty stored APN2 user or password becomes null, so a colored set with
        // an empty APN2 user does not inherit the APN1 user.
        Log.d(LOG_TAG, "Get mobile network config parameters from  persistence for APN " + apnType.name());
        MobileNetworkParameterSet params = new MobileNetworkParameterSet();
        SharedPreferences prefs = getSharedPreferences(MOBILE_NETWORK_CONFIG_PREFS_NAME + profileId, MODE_PRIVATE);

        if (apnType == PDP_GREY_SERVICES) {
            params.setApn(prefs.getString(prefix + MOBILE_NETWORK_APN_KEY, null));
            params.setPdpId(MobileNetworkParameterSet.PdpId.PDP_GREY_SERVICES);
            params.setAuthType(mapAuthType(prefs.getString(prefix + MOBILE_NETWORK_APN_AUTH_TYPE_KEY, null)));
            params.setPdpType(mapPdpType(prefs.getString(prefix + MOBILE_NETWORK_PDP_TYPE_KEY, null)));
            params.setPassword(prefs.getString(prefix + MOBILE_NETWORK_APN_PASSWORD_KEY, null));
            params.setUsername(prefs.getString(prefix + MOBILE_NETWORK_APN_USER_KEY, null));
        } else { // PDP_CUSTOMER_PAID_SERVICES
            params.setApn(prefs.getString(prefix + MOBILE_NETWORK_APN2_KEY, null));
            params.setPdpId(MobileNetworkParameterSet.PdpId.PDP_COLORED_SERVICES);
            // get APN2 params if present, APN1 params otherwise
            String authType = prefs.getString(prefix + MOBILE_NETWORK_APN2_AUTH_TYPE_KEY, null);
            authType = authType != null ? authType : prefs.getString(prefix + MOBILE_NETWORK_APN_AUTH_TYPE_KEY, null);
            params.setAuthType(mapAuthType(authType));
            String pdpType = prefs.getString(prefix + MOBILE_NETWORK_PDP2_TYPE_KEY, null);
            pdpType = pdpType != null ? pdpType :
                    prefs.getString(prefix + MOBILE_NETWORK_PDP_TYPE_KEY, null);
            params.setPdpType(mapPdpType(pdpType));
            String pwd = prefs.getString(prefix + MOBILE_NETWORK_APN2_PASSWORD_KEY, null);
            pwd = pwd != null ? pwd : prefs.getString(prefix + MOBILE_NETWORK_APN_PASSWORD_KEY, null);
            params.setPassword("".equals(pwd) ? null : pwd);
            String user = prefs.getString(prefix + MOBILE_NETWORK_APN2_USER_KEY, null);
            user = user != null ? user : prefs.getString(prefix + MOBILE_NETWORK_APN_USER_KEY, null);
            params.setUsername("".equals(user) ? null : user);
        }

        params.setMccMnc(mccMnc);

        return params;
    }

    /**
     * Stores MBB parameter sets under index prefixes and registers MCCMNC1 to MCCMNC3 in
     * mMccMncToConfigMap; MCCMNC4 is only stored, for the target-country check. Auth and PDP types
     * are stored as their enum string forms, which mapAuthType and mapPdpType read back; the count
     * is written with the same single commit.
     */
    private void storeMobileNetworkParametersToPersistence(List<MobileNetworkParametersType> mobileNetworkParameters, long profileId) {
        int setNum = 0;
        SharedPreferences prefs = getSharedPreferences(MOBILE_NETWORK_CONFIG_PREFS_NAME + profileId, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (MobileNetworkParametersType paramSet : mobileNetworkParameters) {
            String prefix = setNum + SEPARATOR;

            if (paramSet.hasAPN()) {
                editor.putString(prefix + MOBILE_NETWORK_APN_KEY, paramSet.getAPN());
            }
            if (paramSet.hasAPN2()) {
                editor.putString(prefix + MOBILE_NETWORK_APN2_KEY, paramSet.getAPN2());
            }
            editor.putString(prefix + MOBILE_NETWORK_APN_AUTH_TYPE_KEY, paramSet.getAPNAuthType().toString());
            if (paramSet.hasAPNPassword()) {
                editor.putString(prefix + MOBILE_NETWORK_APN_PASSWORD_KEY, paramSet.getAPNPassword());
            }
            if (paramSet.hasAPNUser()) {
                editor.putString(prefix + MOBILE_NETWORK_APN_USER_KEY, paramSet.getAPNUser());
            }
            GSMOperatorListType operatorList = paramSet.getGSMOperatorList();
            editor.putString(prefix + MOBILE_NETWORK_MCCMNC1_KEY, operatorList.getMCCMNC1());
            mMccMncToConfigMap.put(operatorList.getMCCMNC1(), prefix);
            editor.putString(prefix + MOBILE_NETWORK_MCCMNC2_KEY, operatorList.getMCCMNC2());
            mMccMncToConfigMap.put(operatorList.getMCCMNC2(), prefix);
            editor.putString(prefix + MOBILE_NETWORK_MCCMNC3_KEY, operatorList.getMCCMNC3());
            mMccMncToConfigMap.put(operatorList.getMCCMNC3(), prefix);
            editor.putString(prefix + MOBILE_NETWORK_MCCMNC4_KEY, operatorList.getMCCMNC4());
            if (operatorList.hasOperator1()) {
                editor.putString(prefix + MOBILE_NETWORK_OPERATOR1_KEY, operatorList.getOperator1());
            }
            if (operatorList.hasOperator2()) {
                editor.putString(prefix + MOBILE_NETWORK_OPERATOR2_KEY, operatorList.getOperator2());
            }
            if (operatorList.hasOperator3()) {
                editor.putString(prefix + MOBILE_NETWORK_OPERATOR3_KEY, operatorList.getOperator3());
            }
            editor.putString(prefix + MOBILE_NETWORK_PDP_TYPE_KEY, paramSet.getPDPType().toString());
            setNum++;
        }
        editor.putInt(MOBILE_NETWORK_CONFIG_COUNT, setNum);
        editor.commit();
        Log.d(LOG_TAG, setNum + " Mobile Network Parameter sets stored, profile id " + profileId);
    }

    /**
     * Stores ATC operators, one MCC/MNC per set: APN type 1 fills the APN keys and type 2 the APN2
     * keys, while other types are only logged. Each operator's voice numbers are stored under
     * mNewReceivedProfileId with that operator's MCC/MNC.
     */
    private void storeNetworkOperatorsToPersistence(List<NetworkOperators> networkOperators, long profileId) {
        int setNum = 0;
        SharedPreferences prefs = getSharedPreferences(MOBILE_NETWORK_CONFIG_PREFS_NAME + profileId, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (NetworkOperators paramSet : networkOperators) {
            String prefix = setNum + SEPARATOR;

            editor.putString(prefix + MOBILE_NETWORK_OPERATOR_ID_KEY, paramSet.getMnoName());
            editor.putString(prefix + MOBILE_NETWORK_MCCMNC1_KEY, paramSet.getMnoMccMnc());
            mMccMncToConfigMap.put(paramSet.getMnoMccMnc(), prefix);


            for (APNs apnData : paramSet.getApns()) {
                int type = apnData.getApnType();

                if (type == APN_TYPE_GREY_SERVICES) {
                    editor.putString(prefix + MOBILE_NETWORK_APN_KEY, apnData.getApnName());
                    editor.putString(prefix + MOBILE_NETWORK_APN_USER_KEY, apnData.getApnUser());
                    editor.putString(prefix + MOBILE_NETWORK_APN_PASSWORD_KEY, apnData.getApnPassword());
                    editor.putString(prefix + MOBILE_NETWORK_APN_AUTH_TYPE_KEY, apnData.getApnAuthType());
                    editor.putString(prefix + MOBILE_NETWORK_PDP_TYPE_KEY, apnData.getPdpType());

                } else if (type == APN_TYPE_COLORED_SERVICES) {
                    editor.putString(prefix + MOBILE_NETWORK_APN2_KEY, apnData.getApnName());
                    editor.putString(prefix + MOBILE_NETWORK_APN2_AUTH_TYPE_KEY, apnData.getApnAuthType());
                    editor.putString(prefix + MOBILE_NETWORK_PDP2_TYPE_KEY, apnData.getPdpType());
                    // set empty user/pwd values as APN2 shall not use user/pwd from APN1
                    String user = apnData.getApnUser();
                    editor.putString(prefix + MOBILE_NETWORK_APN2_USER_KEY, user != null ? user : "");
                    String pwd = apnData.getApnPassword();
                    editor.putString(prefix + MOBILE_NETWORK_APN2_PASSWORD_KEY, pwd != null ? pwd : "");
                } else {
                    Log.d(LOG_TAG, "APN data of type " + type + " not yet supported");
                }
            }

            setNum++;
            List voiceConnectionParameterList = paramSet.getVoiceConnectionParameterSet();
            if (voiceConnectionParameterList != null && !voiceConnectionParameterList.isEmpty()) {

                updateVoiceConnectionParameters(voiceConnectionParameterList,
                        mNewReceivedProfileId, paramSet.getMnoMccMnc());
            }
        }
        editor.putInt(MOBILE_NETWORK_CONFIG_COUNT, setNum);
        editor.commit();
        Log.d(LOG_TAG, setNum + " Mobile Network Parameter sets stored, profile id " + profileId);
    }

    /**
     * Stores WIRELESSCAR operators. Auth and PDP types are written only under the APN1 keys, so
     * the colored set picks them up through the APN1 fallback in
     * getMobileNetworkParamsFromPersistence; only MCCMNC1 is written, so each operator maps a
     * single code.
     */
    private void storeMobileNetworkOperatorsToPersistence(List<TTCCPCTCommunicationParametersV1.Operator> networkOperators, long profileId) {
        Log.d(LOG_TAG, "storeMobileNetworkOperatorsToPersistence "+networkOperators);
        int setNum = 0;
        SharedPreferences prefs = getSharedPreferences(MOBILE_NETWORK_CONFIG_PREFS_NAME + profileId, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (TTCCPCTCommunicationParametersV1.Operator networkOperator : networkOperators) {
            String prefix = setNum + SEPARATOR;
            if (networkOperator.getApnAuthType() != null) {
                editor.putString(prefix + MOBILE_NETWORK_APN_AUTH_TYPE_KEY,
                        networkOperator.getApnAuthType().toString());
            }

            for (TTCCPCTCommunicationParametersV1.APNElement apnElementType : networkOperator.getApnElementsList()) {
                int type = apnElementType.getApnId();
                if (type == APN_TYPE_GREY_SERVICES) {
                    if (apnElementType.getApnCode() != null) {
                        editor.putString(prefix + MOBILE_NETWORK_APN_KEY, apnElementType.getApnCode());
                    }
                    if (apnElementType.getPassword() != null) {
                        editor.putString(prefix + MOBILE_NETWORK_APN_PASSWORD_KEY, apnElementType.getPassword());
                    }
                    if (apnElementType.getUser() != null) {
                        editor.putString(prefix + MOBILE_NETWORK_APN_USER_KEY, apnElementType.getUser());
                    }

                } else if (type == APN_TYPE_COLORED_SERVICES) {

                    if (apnElementType.getApnCode() != null) {
                        editor.putString(prefix + MOBILE_NETWORK_APN2_KEY, apnElementType.getApnCode());
                    }
                    if (apnElementType.getPassword() != null) {
                        editor.putString(prefix + MOBILE_NETWORK_APN2_PASSWORD_KEY, apnElementType.getPassword());
                    }
                    if (apnElementType.getUser() != null) {
                        editor.putString(prefix + MOBILE_NETWORK_APN2_USER_KEY, apnElementType.getUser());
                    }
                } else {
                    Log.d(LOG_TAG, "APN data of type " + type + " not yet supported");
                }
            }

            if (networkOperator.getMccmnc() != null) {
                editor.putString(prefix + MOBILE_NETWORK_MCCMNC1_KEY, networkOperator.getMccmnc());
                mMccMncToConfigMap.put(networkOperator.getMccmnc(), prefix);
            }

            if (networkOperator.getPdpType() != null) {
                editor.putString(prefix + MOBILE_NETWORK_PDP_TYPE_KEY, networkOperator.getPdpType().toString());
            }

            List<TTCCPCTCommunicationParametersV1.VoiceConnectionParameterSet> voiceConnectionParameterList = networkOperator.getVoiceParameterSetsList();
            if (voiceConnectionParameterList != null && !voiceConnectionParameterList.isEmpty()) {

                updateVoiceConnectionParameters(voiceConnectionParameterList,
                        mNewReceivedProfileId, networkOperator.getMccmnc());
            }
            setNum++;
        }
        editor.putInt(MOBILE_NETWORK_CONFIG_COUNT, setNum);
        editor.commit();
        Log.d(LOG_TAG, setNum + " Mobile Network Parameter sets stored.");
    }


    /**
     * Replaces the stored sets of newProfileId with the given list and decides per PDP whether it
     * must be reconfigured. The grey PDP is requested at once, while the colored set is parked in
     * mAPN2NetworkParams; if only APN2 changed, nothing is requested here and
     * handleCommunicationParameters starts it by simulating a finished grey PDP. The list must not
     * be empty, since its first element selects the storage format.
     */
    void updateMobileNetworkParameters(List parameters, long newProfileId) {
        MobileNetworkParameterSet currentAPNNetworkParams;
        MobileNetworkParameterSet currentAPN2NetworkParams;
        MobileNetworkParameterSet newAPNNetworkParams = new MobileNetworkParameterSet(PDP_GREY_SERVICES);
        MobileNetworkParameterSet newAPN2NetworkParams = new MobileNetworkParameterSet(PDP_COLORED_SERVICES);
        boolean isAPNChanged = false;
        boolean isAPN2Changed = false;

        SharedPreferences prefs = getSharedPreferences(COMMUNICATION_PARAMS_PREFS_NAME, MODE_PRIVATE);
        long currentProfileId = prefs.getLong(COMMUNICATION_PARAMS_CURRENT_PROFILE_KEY, NO_PROFILE_ID);
        // Snapshot of the parameters in use, taken before storage is overwritten, from the current
        // profile or else from diagnosis values; it is only compared with the new sets.
        if ((currentProfileId != NO_PROFILE_ID) && mMccMncToConfigMap.containsKey(mMccMnc)) { // currently active profile, MCC/MNC included in hash map
            currentAPNNetworkParams = getMobileNetworkParamsFromPersistence(mMccMncToConfigMap.get(mMccMnc), PDP_GREY_SERVICES, mMccMnc, currentProfileId);
            currentAPN2NetworkParams = getMobileNetworkParamsFromPersistence(mMccMncToConfigMap.get(mMccMnc), PDP_COLORED_SERVICES, mMccMnc, currentProfileId);
        } else { // no terminal profile data or invalid MCC/MNC, get config parameters from Diag
            currentAPNNetworkParams = getMobileNetworkParamsFromDiag(PDP_GREY_SERVICES);
            currentAPN2NetworkParams = getMobileNetworkParamsFromDiag(PDP_COLORED_SERVICES);
        }

        // clear configuration stored for the new profile
        getSharedPreferences(MOBILE_NETWORK_CONFIG_PREFS_NAME + newProfileId, MODE_PRIVATE).edit().clear().commit();
        mMccMncToConfigMap.clear();

        // An element of any other type stores nothing, leaving the map empty, so the "not
        // included" branch below runs.
        if (parameters.get(0) instanceof MobileNetworkParametersType) {
            storeMobileNetworkParametersToPersistence(parameters, newProfileId);
        } else if (parameters.get(0) instanceof NetworkOperators) {
            storeNetworkOperatorsToPersistence(parameters, newProfileId);
        } else if (parameters.get(0) instanceof TTCCPCTCommunicationParametersV1.Operator) {
            storeMobileNetworkOperatorsToPersistence(parameters, newProfileId);
        }

        if (mMccMncToConfigMap.containsKey(mMccMnc)) {

            StatusLogger.logCommunicationParameterStatus(mMccMnc, true, null);
            checkTargetCountryInformation(newProfileId);

            newAPNNetworkParams = getMobileNetworkParamsFromPersistence(mMccMncToConfigMap.get(mMccMnc), PDP_GREY_SERVICES, mMccMnc, newProfileId);

            // A grey set with an APN counts as changed only if it differs from the snapshot;
            // without an APN it stops a running grey PDP and otherwise is just logged.
            if (newAPNNetworkParams.hasApn()) {
                if (isApnConfigurationChanged(currentAPNNetworkParams, newAPNNetworkParams)) {
                    isAPNChanged = true;
                } else {
                    Log.d(LOG_TAG, "Configuration of APN not changed, MccMnc: " + mMccMnc);
                }
            } else {
                Log.d(LOG_TAG, "No APN for current MccMnc " + mMccMnc + ", new config will shut down GREY SERVICES PDP");
                if (mIsAPNStarted) {
                    isAPNChanged = true;
                } else {
                    StatusLogger.logAPNConfigStatus("NOT CONFIGURED", newAPNNetworkParams, false, 0);
                }
            }

            newAPN2NetworkParams = getMobileNetworkParamsFromPersistence(mMccMncToConfigMap.get(mMccMnc), PDP_COLORED_SERVICES, mMccMnc, newProfileId);
            // APN2 is requested even when unchanged if it is not running, so a new profile always
            // brings the colored PDP up.
            if (newAPN2NetworkParams.hasApn()) {
                if (isApnConfigurationChanged(currentAPN2NetworkParams, newAPN2NetworkParams)) {
                    isAPN2Changed = true;
                } else {
                    // no config change for APN2, but still not started new APN2 needed
                    Log.d(LOG_TAG, "Configuration of APN2 not changed, MccMnc: " + mMccMnc);
                    if (!mIsAPN2Started) {
                        isAPN2Changed = true;
                    }
                }
            } else {
                Log.d(LOG_TAG, "No APN2 for current MccMnc " + mMccMnc + ", new config will shut down COLORED SERVICES PDP");
                if (mIsAPN2Started) {
                    isAPN2Changed = true;
                } else {
                    StatusLogger.logAPNConfigStatus("NOT CONFIGURED", newAPN2NetworkParams, false, 0);
                }
            }
        } else {
            // Without a set for the SIM, running PDPs receive the APN-less default sets;
            // apnConfigurationRequest stops them, and since there is no APN the stop response ends
            // the chain without reconfiguring.
            Log.d(LOG_TAG, "New mobile network settings do not include current MCC/MNC " + mMccMnc
                    + ", new config will shut down PDPs");
            StatusLogger.logCommunicationParameterStatus(mMccMnc, true, "no configuration for current MCC/MNC!");
            if (mIsAPNStarted) {
                isAPNChanged = true;
            } else {
                StatusLogger.logAPNConfigStatus("NOT CONFIGURED", newAPNNetworkParams, false, 0);
            }
            if (mIsAPN2Started) {
                isAPN2Changed = true;
            } else {
                StatusLogger.logAPNConfigStatus("NOT CONFIGURED", newAPN2NetworkParams, false, 0);
            }
        }
        if (isAPNChanged) {
            mAPNNetworkParams = newAPNNetworkParams;
            Log.d(LOG_TAG, "APN configuration changed, MccMnc " + mMccMnc + ": " + mAPNNetworkParams);
        }
        if (isAPN2Changed) {
            mAPN2NetworkParams = newAPN2NetworkParams;
            Log.d(LOG_TAG, "APN2 configuration changed or start needed, MccMnc " + mMccMnc + ": " + mAPN2NetworkParams);
        }
        // Only the grey set is dispatched here; the colored one waits in mAPN2NetworkParams.
        if (mAPNNetworkParams != null) {
            // start / modify PDP
            Log.d(LOG_TAG, "Start configuration of " + mAPNNetworkParams.getPdpId());
            mIsAPNConfigurationOngoing = true;
            MobileNetworkParameterSet params = mAPNNetworkParams;
            mAPNNetworkParams = null;
            mModemCtrlInterfaceHandler.apnConfigurationRequest(params);
        }
    }

    /**
     * Sends the backend-specific parameter request; the need flag is cleared even for unsupported
     * backends, so no retry happens until NOT_REGISTERED sets it again.
     */
    private void sendCommunicationParameterRequest() {
        if (SystemConfigData.getInstance().getBackendType().equals(BackendType.MBB)) {
            // request new Communication Parameter from backend
            mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.CoreServices.GET_COMMUNICATION_PARAMETERS,
                    new GetCommunicationParametersRequest());
        } else if (SystemConfigData.getInstance().getBackendType().equals(BackendType.ATC)) {
            // request new Communication Parameter from backend
            GetCommunicationParameters request = new GetCommunicationParameters();
            mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.CoreServices.GET_COMMUNICATION_PARAMETERS,
                    request);
        } else {
            Log.w(LOG_TAG, "Communication Parameter request cannot be sent, backend type not supported");
        }
        mIsGetCommunicationParametersNeeded = false;
    }

    /**
     * Reports the outcome of a parameter change in the backend's format; only major and
     * configuration errors count as failure, so minor errors report success on MBB and ATC.
     * Calling it clears the owed-response flag, which the WIRELESSCAR branch may set again.
     */
    private void sendCommunicationParametersConfigurationStatus(PdpId pdpId, long profileId, CommConfigError errCode) {

        boolean isSuccess = !(errCode.isMajorError() || errCode.isConfigurationError());
        mIsCommunicationParametersConfigResponseNeeded = false;
        Log.d(LOG_TAG, "send " + (isSuccess ? "success" : "error")
                + " response for profile " + profileId + ", errCode: " + errCode.getValue() + ", pdpId "
                + pdpId);

        // After a success report is published, records the one-time "communicationConf_v1" flag in
        // the PreDeliveryInspection preferences if it is not yet there.
        MessageObservable statusObservable = new MessageObservable(new MessageObserver() {
            @Override
            public void onSuccess(int jobId, PublicationReport publicationReport) {
                if (isSuccess) {
                    SharedPreferences preDeliveryPref = getSharedPreferences("PreDeliveryInspection", MODE_PRIVATE);
                    if (!preDeliveryPref.contains("communicationConf_v1")) {
                        final SharedPreferences.Editor editor = preDeliveryPref.edit();
                        editor.putBoolean("communicationConf_v1", true);
                        editor.commit();
                    }
                }
            }
        });

        if (SystemConfigData.getInstance().getBackendType() == BackendType.MBB) {
            // send response to backend for new Communication Parameter
            SetCommunicationParametersErrorRequest report = new SetCommunicationParametersErrorRequest();
            report.setJobId(mCommunicationParametersJobId);
            SetCommunicationParametersErrorType setCommunicationParametersErrorCode =
                    new SetCommunicationParametersErrorType();
            report.setSetCommunicationParametersError(setCommunicationParametersErrorCode);

            Bundle metaData = new Bundle();
            // MBB signals the result only through the errorCode metadata: "0" for success and "1"
            // for failure; the job id is consumed.
            metaData.putString("$(errorCode)", Integer.toString(isSuccess ? 0 : 1));
            mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.CoreServices.COMMUNICATION_PARAMETER_REPORT,
                    report, metaData, statusObservable);
            mCommunicationParametersJobId = 0L;

        } else if (SystemConfigData.getInstance().getBackendType() == BackendType.ATC) {
            domain.backend.atc.v1_0.models.commconfig.SetCommunicationParametersErrorRequest
                    report = new domain.backend.atc.v1_0.models.commconfig.SetCommunicationParametersErrorRequest();
            report.setType(isSuccess ? "Success" : "Error");
            report.setTid(mCommunicationParametersTid);
            // ATC error reports add the profile, the APN id (1 or 2), the error text and a
            // timestamp, which is the recorded error time or else the present time; the recorded
            // time is then reset.
            if (!isSuccess) {
                report.setProfileID(profileId);
                report.setApnType(pdpId.equals(PdpId.PDP_GREY_SERVICES) ? APN_TYPE_GREY_SERVICES : APN_TYPE_COLORED_SERVICES);
                report.setEventTimestamp(mErrorTimestamp != 0L ? mErrorTimestamp : System.currentTimeMillis());
                report.setResultsCode(errCode.toString());
                mErrorTimestamp = 0;
            }
            mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.CoreServices.COMMUNICATION_PARAMETER_REPORT,
                    report, statusObservable);
            mCommunicationParametersTid = TID_NONE;

        } else if (SystemConfigData.getInstance().getBackendType() == BackendType.WIRELESSCAR) {
            // A success status carries the stored current CCP version, while an error status
            // carries the received version with the error details; major errors map to invalid
            // config format and all other errors to error.
            mCcpStatus = TTCCPCOStatusV1.newBuilder().setCcpVersionNumber(getCcpVersionNumber());
            if (errCode.isMajorError() || errCode.isMinorError() || errCode.isConfigurationError()) {
                mCcpStatus.setCcpVersionNumber(mNewReceivedCCPVersion)
                         .setStatus(errCode.isMajorError() ? StatusType.STATUS_TYPE_INVALID_CONFIG_FORMAT : StatusType.STATUS_TYPE_ERROR)
                         .setErrorMessage(errCode.toString())
                         .setErrorCode((errCode.isConfigurationError() ? "#" : "")+errCode.getValue())
                         .setApnName(pdpId.equals(PdpId.PDP_GREY_SERVICES) ? APN_NAME_GREY_SERVICES : APN_NAME_COLORED_SERVICES);
                if (mErrorTimestamp != 0) {
                    // Splits the millisecond time into seconds and nanoseconds, e.g. 1234567 ms
                    // gives 1234 s and 567000000 ns.
                    Timestamp timestamp = Timestamp.newBuilder().setSeconds(mErrorTimestamp / 1000)
                            .setNanos((int) ((mErrorTimestamp % 1000)*1000000)).build();
                    mCcpStatus.setTimestamp(timestamp);
                    mErrorTimestamp = 0;
                } else {
                    Log.e(LOG_TAG, "the major error timestamp value is not valid");
                }
            } else {
                mCcpStatus.setStatus(StatusType.STATUS_TYPE_OK);
            }
            // A non-major error reported for the grey PDP while the chain is still running keeps a
            // response owed, so a further status follows when the chain finishes.
            mIsCommunicationParametersConfigResponseNeeded = !errCode.isMajorError() 
                    && pdpId.equals(PdpId.PDP_GREY_SERVICES) && mIsAPNConfigurationOngoing; // fallback case
            
            // The new CCP version is announced only on colored-services reports, which come last
            // in a run.
            if (pdpId == PDP_COLORED_SERVICES) {
                CapabilitiesManagementManager.getInstance().onNewCcpVersion(mNewReceivedCCPVersion);
            }
            sendCcpStatusToBackend();
        } else {
            Log.w(LOG_TAG, "Received Communication Parameters cannot be confirmed, backend type not supported");
        }
    }

    /**
     * Publishes the held CCP status only while its topic is enabled and connected; otherwise it
     * stays held and CcpPubSubStateListener retries on the next state change.
     */
    private void sendCcpStatusToBackend() {
        if (mCcpStatus != null) {
            PubSubTopicState state = mConfigurationManager.getState(SystemPubSubTopic.MobileNetworkCommunicationParameter.CCP_STATUS);
            if (state.isEnabled() && state.isConnected()) {
                mBackendMessageBroker.publish(SystemPubSubTopic.MobileNetworkCommunicationParameter.CCP_STATUS, mCcpStatus.build());
                mCcpStatus = null;
            } else {
                Log.d(LOG_TAG, "ccpStatus pubsubtopic is not enabled yet");
            }
        }
    }

    /**
     * True when APN, auth type, PDP type, user or password differ, with null-aware checks in both
     * directions: params1 APN null and params2 APN "x" counts as changed, both null does not.
     */
    private boolean isApnConfigurationChanged(MobileNetworkParameterSet params1, MobileNetworkParameterSet params2) {
        return (((params1.getApn() != null) && !(params1.getApn().equals(params2.getApn())))
                || ((params1.getApn() == null) && (params2.getApn() != null))
                || !(params1.getAuthType().equals(params2.getAuthType()))
                || !(params1.getPdpType().equals(params2.getPdpType()))
                || ((params1.getUsername() != null) && !(params1.getUsername().equals(params2.getUsername())))
                || ((params1.getUsername() == null) && (params2.getUsername() != null))
                || ((params1.getPassword() != null) && !(params1.getPassword().equals(params2.getPassword())))
                || ((params1.getPassword() == null) && (params2.getPassword() != null)));
    }

    /**
     * Accepts the string forms of both the MBB enum and the WIRELESSCAR proto enum; anything else,
     * null included, gives AUTH_PAP_OR_CHAP.
     */
    private AuthType mapAuthType(String type) {
        if (APNAuthTypeType.CHAP.toString().equals(type) || APNAuthType.APN_AUTH_TYPE_CHAP.toString().equals(type)) {
            return AuthType.AUTH_CHAP;
        } else if (APNAuthTypeType.PAP.toString().equals(type) || APNAuthType.APN_AUTH_TYPE_PAP.toString().equals(type)) {
            return AuthType.AUTH_PAP;
        } else { // default: APNAuthTypeType.NONE.toString(), no action required
            return AuthType.AUTH_PAP_OR_CHAP;
        }
    }

    /**
     * Accepts the MBB enum, the plain strings and the proto enum forms; null or unknown values
     * give IPv4v6.
     */
    private PdpType mapPdpType(String type) {
        if (PDPTypeType.IPv4.toString().equals(type) || PDP_TYPE_IPV4.equals(type) || PDPType.PDP_TYPE_IPV4.toString().equals(type)) {
            return PdpType.IPPROTO_IPV4;
        } else if (PDPTypeType.IPv6.toString().equals(type) || PDP_TYPE_IPV6.equals(type) || PDPType.PDP_TYPE_IPV6.toString().equals(type)) {
            return PdpType.IPPROTO_IPV6;
        } else { // default: PDPTypeType.IPv4v6.toString() / PDP_TYPE_IPV4V6 / PDPType.PDP_TYPE_IPV4V6.toString()
            return PdpType.IPPROTO_IPV4_IPV6; // no action required
        }
    }

    /**
     * Empties a profile's eCall, ROA and ICL files and removes the active global ROA and ICL
     * numbers; the eCall numbers in use are read per profile, so no global eCall entry exists to
     * remove.
     */
    private void clearVoiceConnectionParameters(long profileId) {
        getSharedPreferences(ECALL_CONFIG_PREFS_NAME + profileId, MODE_PRIVATE).edit()
                .clear().commit();
        getSharedPreferences(ROA_CONFIG_PREFS_NAME_PROFILE + profileId, MODE_PRIVATE).edit()
                .clear().commit();
        getSharedPreferences(ICL_CONFIG_PREFS_NAME_PROFILE + profileId, MODE_PRIVATE).edit()
                .clear().commit();
        // also clear/delete main preferences, will be set with valid entries
        getSharedPreferences(ROA_CONFIG_PREFS_NAME, MODE_PRIVATE).edit()
                .remove(ROA_PHONE_NUMBER_AUTOMATIC).commit();
        getSharedPreferences(ROA_CONFIG_PREFS_NAME, MODE_PRIVATE).edit()
                .remove(ROA_PHONE_NUMBER).commit();
        getSharedPreferences(ICL_CONFIG_PREFS_NAME, MODE_PRIVATE).edit()
                .remove(ICL_PHONE_NUMBER).commit();
    }

    /**
     * Accepts the MBB, ATC and WIRELESSCAR voice-parameter shapes and stores each service's
     * numbers; any emergency numbers collected for the current operator are then published to
     * eCall once per call.
     */
    void updateVoiceConnectionParameters(List voiceConnectionParameterList, long profileId,
                                                          String mnoMccMnc) {
        for (Object voiceConnectionParameters : voiceConnectionParameterList) {

            if (voiceConnectionParameters instanceof  VoiceConnectionParametersType) {
                VoiceConnectionParametersType params = (VoiceConnectionParametersType) voiceConnectionParameters;
                updateVoiceConnectionParametersForService(params.getServiceId(),
                        params.getVoiceConnectionParameter(), profileId, mnoMccMnc);
            } else if (voiceConnectionParameters instanceof  VoiceConnectionParameters) {
                VoiceConnectionParameters params = (VoiceConnectionParameters) voiceConnectionParameters;
                updateVoiceConnectionParametersForService(params.getServiceId(),
                        params.getVoiceConnectionParameter(), profileId, mnoMccMnc);
            } else if (voiceConnectionParameters instanceof  TTCCPCTCommunicationParametersV1.VoiceConnectionParameterSet) {
                TTCCPCTCommunicationParametersV1.VoiceConnectionParameterSet params = (TTCCPCTCommunicationParametersV1.VoiceConnectionParameterSet) voiceConnectionParameters;
                updateVoiceConnectionParametersForService(params.getTransactionTypeId(),
                        params.getVoiceConnectionParametersList(), profileId, mnoMccMnc);
            }
        }

        if (mEmergencyNumbers != null) {
            // send no. list
            EcallEmergencyNumbersIndds mEmergencyNumbersIndication = new EcallEmergencyNumbersIndds(mEmergencyNumbers);
            mMessenger.publish(Channel.ECALL_AUX_CHANNEL, SystemPubSubId.EcallConfiguration.ECALL_EMERGENCY_NUMBERS_IND, mEmergencyNumbersIndication);
            mEmergencyNumbers = null;
        }
    }

    /**
     * First collects valid numbers by type, skipping entries with a missing or empty type, value
     * or checksum; a later entry of the same type replaces an earlier one. Then stores them for
     * the service: as the numbers in use when mnoMccMnc is null or matches the SIM, and as
     * operator-prefixed copies when mnoMccMnc is given. The returned value is always true.
     */
    private boolean updateVoiceConnectionParametersForService(String serviceId, List parameterList, long profileId, String mnoMccMnc) {
        HashMap<String, String> validNumbers = new HashMap<>();
        for (Object parameter : parameterList) {
            String checksumStr = null;
            String number = null;
            String type = null;

            if (parameter instanceof VoiceConnectionParameterType) {
                VoiceConnectionParameterType param = (VoiceConnectionParameterType) parameter;
                checksumStr = param.getChecksum();
                number = param.getValue();
                type = param.getType();
            }
            else if (parameter instanceof VoiceConnectionParameter) {
                VoiceConnectionParameter param = (VoiceConnectionParameter) parameter;
                checksumStr = param.getChecksum();
                number = param.getValue();
                type = param.getType();
            }
            else if (parameter instanceof TTCCPCTCommunicationParametersV1.VoiceConnectionParameter) {
                TTCCPCTCommunicationParametersV1.VoiceConnectionParameter param = (TTCCPCTCommunicationParametersV1.VoiceConnectionParameter) parameter;
                checksumStr = param.getChecksum();
                number = param.getValue();
                type = param.getType();
            }
            if (type == null || checksumStr == null || number == null || checksumStr.isEmpty() || number.isEmpty()) {
                continue;
            }
            try {
                // ATC numbers are accepted without a checksum test.
                if (SystemConfigData.getInstance().getBackendType().equals(BackendType.ATC)) {
                    // compare only number string as checksum string is undefined
                    validNumbers.put(type, number);
                    continue;
                }
                // Other backends send a hexadecimal CRC-16/CCITT of the number's bytes, e.g.
                // checksum "1A2B" parses to 6699 and must equal the computed value; an unparsable
                // checksum is logged and the number skipped.
                int checksum = Integer.parseInt(checksumStr, 16);
                if (checksum == CRC16CCITT.checksum(number.getBytes())) {
                    validNumbers.put(type, number);
                }
                else {
                    Log.e(LOG_TAG, "Invalid checksum for number type " + type + " of service " + serviceId);
                }
            }
            catch (NumberFormatException e) {
                Log.e(LOG_TAG, "Checksum " + checksumStr + " for number type " + type + " of service "
                        + serviceId + " cannot be parsed");
            }
        }

        // isCurrentNumber selects whether the numbers go into use; a non-null mnoMccMnc also
        // stores a copy under "<mccmnc>_" so setVoiceConnectionNumbersForMccMnc can promote it
        // when that operator's SIM appears.
        boolean isCurrentNumber = (mnoMccMnc == null) || mMccMnc.equals(mnoMccMnc);
        boolean isOpSpecific = mnoMccMnc != null;
        String prefix = isOpSpecific ? mnoMccMnc + SEPARATOR : null;
        // after having all numbers processed, set/overwrite numbers if valid number was found
        if (OnlineServiceId.ECALL.toString().equals(serviceId) || TransactionIdMod4.PRIVATE_ECALL.getTransactionId().equals(serviceId)) {
            // store numbers if available
            if (!validNumbers.isEmpty()) {

                SharedPreferences.Editor editor = getSharedPreferences(ECALL_CONFIG_PREFS_NAME + profileId, MODE_PRIVATE).edit();
                if (isCurrentNumber && mEmergencyNumbers == null) {
                    mEmergencyNumbers = new EmergencyNumbers();
                }
                String numberString = validNumbers.get(ECALL_MEC_NUMBER_TSP_TYPE);

                if (numberString != null) {
                    byte[] number = numberString.getBytes();
                    if (isCurrentNumber && mEmergencyNumbers != null) {
                        mEmergencyNumbers.setMECNumberTSP(number);
                        mEmergencyNumbers.setMECNumberTSPValid(true);
                        editor.putString(ECALL_MEC_NUMBER_TSP_KEY, numberString);
                        Log.d(LOG_TAG, "Setting number for MEC TSP to " + numberString);
                    }
                    if (isOpSpecific) {
                        editor.putString(prefix + ECALL_MEC_NUMBER_TSP_KEY, numberString);
                    }
                }

                numberString = validNumbers.get(ECALL_ACN_NUMBER_TSP_TYPE);
                if (numberString != null) {
                    byte[] number = numberString.getBytes();
                    if (isCurrentNumber && mEmergencyNumbers != null) {
                        mEmergencyNumbers.setACNNumberTSP(number);
                        mEmergencyNumbers.setACNNumberTSPValid(true);
                        editor.putString(ECALL_ACN_NUMBER_TSP_KEY, numberString);
                        Log.d(LOG_TAG, "Setting number for ACN TSP to " + numberString);
                    }
                    if (isOpSpecific) {
                        editor.putString(prefix + ECALL_ACN_NUMBER_TSP_KEY, numberString);
                    }
                }

                numberString = validNumbers.get(ECALL_SMS_NUMBER_TSP_TYPE);
                if (numberString != null) {
                    byte[] number = numberString.getBytes();
                    if (isCurrentNumber && mEmergencyNumbers != null) {
                        mEmergencyNumbers.setMSDSmsNumber(number);
                        mEmergencyNumbers.setMSDSmsNumberValid(true);
                        editor.putString(ECALL_SMS_NUMBER_TSP_KEY, numberString);
                        Log.d(LOG_TAG, "Setting number for SMS TSP to " + numberString);
                    }
                    if (isOpSpecific) {
                        editor.putString(prefix + ECALL_SMS_NUMBER_TSP_KEY, numberString);
                    }
                }

                numberString = validNumbers.get(ECALL_MEC_NUMBER_ECC_TYPE);
                if (numberString != null) {
                    byte[] number = numberString.getBytes();
                    if (isCurrentNumber && mEmergencyNumbers != null) {
                        mEmergencyNumbers.setMECNumberECC(number);
                        mEmergencyNumbers.setMECNumberECCValid(true);
                        editor.putString(ECALL_MEC_NUMBER_ECC_KEY, numberString);
                        Log.d(LOG_TAG, "Setting number for MEC ECC to " + numberString);
                    }
                    if (isOpSpecific) {
                        editor.putString(prefix + ECALL_MEC_NUMBER_ECC_KEY, numberString);
                    }
                }

                numberString = validNumbers.get(ECALL_ACN_NUMBER_ECC_TYPE);
                if (numberString != null) {
                    byte[] number = numberString.getBytes();
                    if (isCurrentNumber && mEmergencyNumbers != null) {
                        mEmergencyNumbers.setACNNumberECC(number);
                        mEmergencyNumbers.setACNNumberECCValid(true);
                        editor.putString(ECALL_ACN_NUMBER_ECC_KEY, numberString);
                        Log.d(LOG_TAG, "Setting number for ACN ECC to " + numberString);
                    }
                    if (isOpSpecific) {
                        editor.putString(prefix + ECALL_ACN_NUMBER_ECC_KEY, numberString);
                    }
                }
                editor.commit();
            } else {
                Log.d(LOG_TAG, "No valid numbers for Ecall, old parameters remain");
            }
        } else if (OnlineServiceId.EUECALL.toString().equals(serviceId) || TransactionIdMod4.EU_ECALL.getTransactionId().equals(serviceId)) {
            // The test call number creates mEmergencyNumbers on demand, just like the eCall
            // numbers, so it is published with them.
            String numberString = validNumbers.get(EUECALL_TEST_CALL_NUMBER_TYPE);
            SharedPreferences.Editor editor = getSharedPreferences(ECALL_CONFIG_PREFS_NAME + profileId, MODE_PRIVATE).edit();
            if (numberString != null) {
                byte[] number = numberString.getBytes();
                if (isCurrentNumber) {
                    if (mEmergencyNumbers == null) {
                        mEmergencyNumbers = new EmergencyNumbers();
                    }
                    mEmergencyNumbers.setTestCallPhoneNumber(number);
                    mEmergencyNumbers.setTestCallPhoneNumberValid(true);
                    editor.putString(EUECALL_TEST_CALL_NUMBER_KEY, numberString);
                    Log.d(LOG_TAG, "Setting number for euecall test to " + numberString);
                }
                if (isOpSpecific) {
                    editor.putString(prefix + EUECALL_TEST_CALL_NUMBER_KEY, numberString);
                }
                editor.commit();
            }
        } else if (OnlineServiceId.ROADSIDE_ASSISTANCE_AUTOMATIC.toString().equals(serviceId)) {
            // ROA numbers for the current operator go to both the global file and the profile
            // file; operator copies go only to the profile file.
            String number = validNumbers.get(ROA_AUTOMATIC_FALLBACK_NUMBER_TYPE);
            if (number != null) {
                if (isCurrentNumber) {
                    getSharedPreferences(ROA_CONFIG_PREFS_NAME, MODE_PRIVATE).edit()
                            .putString(ROA_PHONE_NUMBER_AUTOMATIC, number).commit();
                    getSharedPreferences(ROA_CONFIG_PREFS_NAME_PROFILE + profileId, MODE_PRIVATE).edit()
                            .putString(ROA_PHONE_NUMBER_AUTOMATIC, number).commit();
                    Log.d(LOG_TAG, "Setting fallback number for ROA automatic to " + number);
                }
                if (isOpSpecific) {
                    getSharedPreferences(ROA_CONFIG_PREFS_NAME_PROFILE + profileId, MODE_PRIVATE).edit()
                            .putString(prefix + ROA_PHONE_NUMBER_AUTOMATIC, number).commit();
                }
            }
        } else if (OnlineServiceId.ROADSIDE_ASSISTANCE.toString().equals(serviceId)) {
            String number = validNumbers.get(ROA_FALLBACK_NUMBER_TYPE);
            if (number != null) {
                if (isCurrentNumber) {
                    getSharedPreferences(ROA_CONFIG_PREFS_NAME, MODE_PRIVATE).edit()
                            .putString(ROA_PHONE_NUMBER, number).commit();
                    getSharedPreferences(ROA_CONFIG_PREFS_NAME_PROFILE + profileId, MODE_PRIVATE).edit()
                            .putString(ROA_PHONE_NUMBER, number).commit();
                    Log.d(LOG_TAG, "Setting fallback number for ROA to " + number);
                }
                if (isOpSpecific) {
                    getSharedPreferences(ROA_CONFIG_PREFS_NAME_PROFILE + profileId, MODE_PRIVATE).edit()
                            .putString(prefix + ROA_PHONE_NUMBER, number).commit();
                }
            }
        } else if (OnlineServiceId.OPERATOR_SERVICE.toString().equals(serviceId)) {
            // The ICL number follows the same global and profile layout as the ROA numbers.
            String number = validNumbers.get(ICL_FALLBACK_NUMBER_TYPE);
            if (number != null) {
                if (isCurrentNumber) {
                    getSharedPreferences(ICL_CONFIG_PREFS_NAME, MODE_PRIVATE).edit()
                            .putString(ICL_PHONE_NUMBER, number).commit();
                    getSharedPreferences(ICL_CONFIG_PREFS_NAME_PROFILE + profileId, MODE_PRIVATE).edit()
                            .putString(ICL_PHONE_NUMBER, number).commit();
                    Log.d(LOG_TAG, "Setting fallback number for ICL to " + number);
                }
                if (isOpSpecific) {
                    getSharedPreferences(ICL_CONFIG_PREFS_NAME_PROFILE + profileId, MODE_PRIVATE).edit()
                            .putString(prefix + ICL_PHONE_NUMBER, number).commit();
                }
            }
        }
        return true;
    }

    /**
     * @return the stored CCP Version Number or "0" if no number could be found.
     */
    private String getCcpVersionNumber() {
        String ccpVersionNumber = getSharedPreferences(COMMUNICATION_PARAMS_PREFS_NAME, MODE_PRIVATE)
                .getString(COMMUNICATION_PARAMETERS_CURRENT_CCP_VERSION_NUMBER_KEY, DEFAULT_CCP_VERSION_NUMBER);
        if (ccpVersionNumber.equals(DEFAULT_CCP_VERSION_NUMBER)) {
            Log.d(LOG_TAG, "CCP Version Number could not be found in shared preferences.");
        }
        return ccpVersionNumber;
    }

    /**
     * Marks the current profile invalid (handleCommunicationParameters then rejects it if it comes
     * back) and restarts the PDPs from older parameters. WIRELESSCAR without a backup drops to
     * diagnosis values and resets the profile id and CCP versions; with a backup, the backup
     * becomes current, its voice numbers are restored, the failed profile's files are deleted and
     * the map is rebuilt from the backup. In both cases the grey PDP is requested now and APN2 is
     * parked; with no backup on other backends nothing is started.
     */
    private void doFallback() {
        // mark current profile as invalid and fall back to the backup profile or the diag settings
        SharedPreferences prefs = getSharedPreferences(COMMUNICATION_PARAMS_PREFS_NAME, MODE_PRIVATE);
        long newProfileId = prefs.getLong(COMMUNICATION_PARAMS_CURRENT_PROFILE_KEY, NO_PROFILE_ID);
        long backupProfileId = prefs.getLong(COMMUNICATION_PARAMS_BACKUP_PROFILE_KEY, NO_PROFILE_ID);
        Set<String> invalidProfilesSet = prefs.getStringSet(COMMUNICATION_PARAMS_INVALID_PROFILES_KEY, new HashSet<String>());
        invalidProfilesSet.add(String.valueOf(newProfileId));
        prefs.edit().putStringSet(COMMUNICATION_PARAMS_INVALID_PROFILES_KEY, invalidProfilesSet).commit();

        if (backupProfileId == NO_PROFILE_ID
                && BackendType.WIRELESSCAR.equals(SystemConfigData.getInstance().getBackendType())) {
            Log.d(LOG_TAG, "Major APN reject cause, starting communication parameter fallback to diag settings");
            // update profile IDs
            prefs.edit().putLong(COMMUNICATION_PARAMS_BACKUP_PROFILE_KEY, NO_PROFILE_ID)
                    .putLong(COMMUNICATION_PARAMS_CURRENT_PROFILE_KEY, backupProfileId).commit();
            prefs.edit().putString(COMMUNICATION_PARAMETERS_BACKUP_CCP_VERSION_NUMBER_KEY, DEFAULT_CCP_VERSION_NUMBER)
                    .putString(COMMUNICATION_PARAMETERS_CURRENT_CCP_VERSION_NUMBER_KEY, DEFAULT_CCP_VERSION_NUMBER).commit();

            // delete current APN config
            getSharedPreferences(MOBILE_NETWORK_CONFIG_PREFS_NAME + newProfileId, MODE_PRIVATE).edit().clear().commit();
            clearVoiceConnectionParameters(newProfileId);
            mMccMncToConfigMap.clear();

            // start old APN
            MobileNetworkParameterSet greyServicesNetworkParams = getMobileNetworkParamsFromDiag(PDP_GREY_SERVICES);
            Log.d(LOG_TAG, "Set APN configuration: " + greyServicesNetworkParams);
            mIsAPNConfigurationOngoing = true;
            mModemCtrlInterfaceHandler.apnConfigurationRequest(greyServicesNetworkParams);
            MobileNetworkParameterSet coloredServicesNetworkParams = getMobileNetworkParamsFromDiag(PDP_COLORED_SERVICES);
            if (coloredServicesNetworkParams.hasApn()) {
                Log.d(LOG_TAG, "Set APN2 configuration, configure after APN1 configuration has finished: "
                        +
                        coloredServicesNetworkParams);
                mAPN2NetworkParams = coloredServicesNetworkParams;
            } else {
                Log.d(LOG_TAG, "No APN2 for MccMnc " + mMccMnc);
            }
        } else {
            if (backupProfileId != NO_PROFILE_ID) {
                Log.d(LOG_TAG, "Major APN reject cause, starting communication parameter fallback to profile " + backupProfileId);
                // update profile IDs
                prefs.edit().putLong(COMMUNICATION_PARAMS_BACKUP_PROFILE_KEY, NO_PROFILE_ID)
                        .putLong(COMMUNICATION_PARAMS_CURRENT_PROFILE_KEY, backupProfileId).commit();
                // WIRELESSCAR also restores the backup CCP version as current and resets the
                // backup version to "0".
                if (SystemConfigData.getInstance().getBackendType().equals(BackendType.WIRELESSCAR)) {
                    String backupCCPVersion = getSharedPreferences(COMMUNICATION_PARAMS_PREFS_NAME, MODE_PRIVATE)
                            .getString(COMMUNICATION_PARAMETERS_BACKUP_CCP_VERSION_NUMBER_KEY, DEFAULT_CCP_VERSION_NUMBER);
                    prefs.edit().putString(COMMUNICATION_PARAMETERS_BACKUP_CCP_VERSION_NUMBER_KEY, DEFAULT_CCP_VERSION_NUMBER)
                            .putString(COMMUNICATION_PARAMETERS_CURRENT_CCP_VERSION_NUMBER_KEY, backupCCPVersion).commit();
                }

                // For MBB (where the call returns false) the global eCall, ROA and ICL numbers are
                // copied from the backup profile's plain entries instead of the per-operator ones.
                if (!setVoiceConnectionNumbersForMccMnc(backupProfileId)) {
                    // all voice connection numbers are in old profile preferences
                    EmergencyNumbers emergencyNumbers = getEcallParamsFromPersistence(backupProfileId);
                    EcallEmergencyNumbersIndds mEmergencyNumbersIndication = new EcallEmergencyNumbersIndds(emergencyNumbers);
                    mMessenger.publish(Channel.ECALL_AUX_CHANNEL, SystemPubSubId.EcallConfiguration.ECALL_EMERGENCY_NUMBERS_IND, mEmergencyNumbersIndication);

                    String number = getSharedPreferences(ROA_CONFIG_PREFS_NAME_PROFILE + backupProfileId, MODE_PRIVATE)
                            .getString(ROA_PHONE_NUMBER, null);
                    SharedPreferences.Editor editor = getSharedPreferences(ROA_CONFIG_PREFS_NAME, MODE_PRIVATE).edit();
                    editor.putString(ROA_PHONE_NUMBER, number);
                    Log.d(LOG_TAG, "Setting fallback number for ROA to " + number);

                    number = getSharedPreferences(ROA_CONFIG_PREFS_NAME_PROFILE + backupProfileId, MODE_PRIVATE)
                            .getString(ROA_PHONE_NUMBER_AUTOMATIC, null);
                    editor.putString(ROA_PHONE_NUMBER_AUTOMATIC, number).commit();
                    Log.d(LOG_TAG, "Setting fallback number for ROA automatic to " + number);

                    number = getSharedPreferences(ICL_CONFIG_PREFS_NAME_PROFILE + backupProfileId, MODE_PRIVATE)
                            .getString(ICL_PHONE_NUMBER, null);
                    getSharedPreferences(ICL_CONFIG_PREFS_NAME, MODE_PRIVATE).edit()
                            .putString(ICL_PHONE_NUMBER, number).commit();
                    Log.d(LOG_TAG, "Setting fallback number for ICL to " + number);
                }

                // delete current voice connection config
                getSharedPreferences(ECALL_CONFIG_PREFS_NAME + newProfileId, MODE_PRIVATE).edit().clear().commit();
                getSharedPreferences(ROA_CONFIG_PREFS_NAME_PROFILE + newProfileId, MODE_PRIVATE).edit()
                        .clear().commit();
                getSharedPreferences(ICL_CONFIG_PREFS_NAME_PROFILE + newProfileId, MODE_PRIVATE).edit()
                        .clear().commit();

                // delete current APN config
                getSharedPreferences(MOBILE_NETWORK_CONFIG_PREFS_NAME + newProfileId, MODE_PRIVATE).edit().clear().commit();
                mMccMncToConfigMap.clear();

                SharedPreferences backupProfilePrefs = getSharedPreferences(MOBILE_NETWORK_CONFIG_PREFS_NAME + backupProfileId, MODE_PRIVATE);
                int count = backupProfilePrefs.getInt(MOBILE_NETWORK_CONFIG_COUNT, 0);
                // for better lookup store mcc/mnc to config index in hash map
                for (int i = 0; i < count; i++) {
                    String prefix = i + SEPARATOR;
                    mMccMncToConfigMap.put(backupProfilePrefs.getString(prefix + MOBILE_NETWORK_MCCMNC1_KEY, TID_NONE), prefix);
                    mMccMncToConfigMap.put(backupProfilePrefs.getString(prefix + MOBILE_NETWORK_MCCMNC2_KEY, TID_NONE), prefix);
                    mMccMncToConfigMap.put(backupProfilePrefs.getString(prefix + MOBILE_NETWORK_MCCMNC3_KEY, TID_NONE), prefix);
                }

                // start old APN
                MobileNetworkParameterSet greyServicesNetworkParams = getMobileNetworkParamsFromPersistence(mMccMncToConfigMap.get(mMccMnc), PDP_GREY_SERVICES, mMccMnc, backupProfileId);
                Log.d(LOG_TAG, "Set APN configuration: " + greyServicesNetworkParams);
                mIsAPNConfigurationOngoing = true;
                mModemCtrlInterfaceHandler.apnConfigurationRequest(greyServicesNetworkParams);
                MobileNetworkParameterSet coloredServicesNetworkParams = getMobileNetworkParamsFromPersistence(mMccMncToConfigMap.get(mMccMnc), PDP_COLORED_SERVICES, mMccMnc, backupProfileId);
                if (coloredServicesNetworkParams.hasApn()) {
                    Log.d(LOG_TAG, "Set APN2 configuration, configure after APN1 configuration has finished: "
                            +
                            coloredServicesNetworkParams);
                    mAPN2NetworkParams = coloredServicesNetworkParams;
                } else {
                    Log.d(LOG_TAG, "No APN2 for MccMnc " + mMccMnc);
                }
            } else { // parameter fallback required that cannot be fulfilled
                Log.e(LOG_TAG, "Major APN reject cause, but no backup parameters available, no connectivity anymore!");
            }
        }
    }

    /**
     * Fallback applies only while a parameter status is still owed, i.e. while the new parameters
     * are being tried.
     */
    private boolean isFallbackMode() {
        return mIsCommunicationParametersConfigResponseNeeded;
    }

    /**
     * @return depending on backend type: true if APN2 related error is reported to backend
     * false, if error is reported only with APN1 related status
     */
    private boolean isAPN2ErrorReporting() {
        // Decides whether the colored PDP waits for its data call state before finishing, so that
        // its rejects can be reported.
        return BackendType.ATC.equals(SystemConfigData.getInstance().getBackendType())
                || BackendType.WIRELESSCAR.equals(SystemConfigData.getInstance().getBackendType());
    }

    /**
     * Reports the tracked started state; any other PDP id counts as not started.
     */
    private boolean isConfigured(PdpId id) {
        if (id.equals(PDP_GREY_SERVICES)) {
            return mIsAPNStarted;
        } else if (id.equals(PDP_COLORED_SERVICES)) {
            return mIsAPN2Started;
        } else {
            return false;
        }
    }

    /**
     * Continuation after every modem outcome: records the PDP state, then in order runs fallback
     * on a major grey error while a status is owed, or starts the pending grey set, or starts the
     * parked colored set if registered, or ends the chain. The report is considered only in the
     * last two cases. For WIRELESSCAR the worst error wins (major grey, then minor, then this
     * result); for other backends a non-UNDEFINED colored result wins over the major grey error.
     */
    private void handleApnConfigurationFinished(PdpId pdpId, boolean isSuccess, boolean isStarted, CommConfigError result) {
        Log.d(LOG_TAG, "Request for " + pdpId + (isSuccess ? " successful" : " failed") + ", errCode: "
                + result.toString());

        // keep APN states
        if (PDP_GREY_SERVICES.equals(pdpId)) {
            mIsAPNStarted = isStarted;
        }
        if (PDP_COLORED_SERVICES.equals(pdpId)) {
            mIsAPN2Started = isStarted;
        }

        // handle response
        if (isFallbackMode() && !isSuccess && result.isMajorError() && PDP_GREY_SERVICES.equals(pdpId)) {
            mCommConfigErrorMajorAPN1 = result;
            // Clearing the parked APN2 and the ongoing flag comes before doFallback, which parks
            // its own APN2 set and starts a new chain.
            mAPN2NetworkParams = null; // don't start APN2 after fallback
            mIsAPNConfigurationOngoing = false;
            doFallback();
        } else if (mAPNNetworkParams != null) { // new config for APN1 available
            Log.d(LOG_TAG, "Start configuration of " + mAPNNetworkParams.getPdpId());
            MobileNetworkParameterSet params = mAPNNetworkParams;
            mAPNNetworkParams = null;
            mModemCtrlInterfaceHandler.apnConfigurationRequest(params);
        } else {
            if ((mAPN2NetworkParams != null) && mIsRegistered) { // new config for APN2 available
                Log.d(LOG_TAG, "Start configuration of " + mAPN2NetworkParams.getPdpId());
                MobileNetworkParameterSet params = mAPN2NetworkParams;
                mAPN2NetworkParams = null;
                mModemCtrlInterfaceHandler.apnConfigurationRequest(params);
            } else { // configuration finished
                mIsAPNConfigurationOngoing = false;
            }

            Log.d(LOG_TAG, "isResponseNeeded()="+isResponseNeeded());
            if (isResponseNeeded()) {
                // send final comm parameter config response
                CommConfigError error;
                if (BackendType.WIRELESSCAR.equals(SystemConfigData.getInstance().getBackendType())) {
                    // prioritize most harmful errors
                    error = mCommConfigErrorMajorAPN1.isMajorError() ? mCommConfigErrorMajorAPN1 :
                            mCommConfigErrorMinor.isMinorError() ? mCommConfigErrorMinor : result;
                } else {
                    // error from colored services is always reported if any, otherwise fall back to the APN1 error
                    error = PDP_COLORED_SERVICES.equals(pdpId) && !CommConfigError.UNDEFINED.equals(result) ? result
                            : mCommConfigErrorMajorAPN1;
                }
                sendCommunicationParametersConfigurationStatus(pdpId, mNewReceivedProfileId, error);

                // If the report left a response owed (the WIRELESSCAR grey case), the profile id
                // and version are kept for the next report.
                if (!isResponseNeeded()) {
                    mNewReceivedProfileId = NO_PROFILE_ID;
                    mNewReceivedCCPVersion = "";
                }
                mCommConfigErrorMajorAPN1 = CommConfigError.UNDEFINED;
                mCommConfigErrorMinor = CommConfigError.UNDEFINED;
            }
        }
    }

    /**
     * No report while none is owed. WIRELESSCAR reports when the chain is done or any error is
     * recorded; ATC when the chain is done or a major grey error is recorded, so a grey success
     * with APN2 still running waits for APN2; other backends report at the first finish.
     */
    private boolean isResponseNeeded() {
        boolean isResponseNeeded = true;
        if(mIsCommunicationParametersConfigResponseNeeded) {
            if (SystemConfigData.getInstance().getBackendType().equals(BackendType.WIRELESSCAR)) {
                isResponseNeeded = !mIsAPNConfigurationOngoing || !mCommConfigErrorMajorAPN1.isNoError()
                        || !mCommConfigErrorMinor.isNoError();
            }
            else if (SystemConfigData.getInstance().getBackendType().equals(BackendType.ATC)) {
                isResponseNeeded = !mIsAPNConfigurationOngoing || !CommConfigError.UNDEFINED.equals(mCommConfigErrorMajorAPN1);
            }
        }
        else {
            isResponseNeeded = false;
        }

        return isResponseNeeded;
    }

    /**
     * If the backend is from type ATC or WCAR,
     * the voice connection numbers stored with the current mcc/mnc prefix
     * are written to the general entries and sent to eCall.
     * @return true if the mobile network specific config has been updated
     */

    private boolean setVoiceConnectionNumbersForMccMnc(long profileId) {
        // Only ATC and WIRELESSCAR store operator-prefixed numbers; MBB or a missing profile
        // returns false without changes.
        if (profileId != NO_PROFILE_ID) {
            if (SystemConfigData.getInstance().getBackendType().equals(BackendType.ATC)
                    || SystemConfigData.getInstance().getBackendType().equals(BackendType.WIRELESSCAR)) {

                // Copies each "<mMccMnc>_" number into the plain entries of the profile and into
                // the global ROA and ICL files, using null where the operator has no number, and
                // then publishes the profile's eCall numbers.
                String prefix = mMccMnc + SEPARATOR;
                // voice connection parameters
                // e-call
                SharedPreferences prefs = getSharedPreferences(ECALL_CONFIG_PREFS_NAME + profileId, MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(ECALL_MEC_NUMBER_TSP_KEY, prefs.getString(prefix + ECALL_MEC_NUMBER_TSP_KEY, null));
                editor.putString(ECALL_ACN_NUMBER_TSP_KEY, prefs.getString(prefix + ECALL_ACN_NUMBER_TSP_KEY, null));
                editor.putString(ECALL_SMS_NUMBER_TSP_KEY, prefs.getString(prefix + ECALL_SMS_NUMBER_TSP_KEY, null));
                editor.putString(ECALL_MEC_NUMBER_ECC_KEY, prefs.getString(prefix + ECALL_MEC_NUMBER_ECC_KEY, null));
                editor.putString(ECALL_ACN_NUMBER_ECC_KEY, prefs.getString(prefix + ECALL_ACN_NUMBER_ECC_KEY, null));
                editor.putString(EUECALL_TEST_CALL_NUMBER_KEY, prefs.getString(prefix + EUECALL_TEST_CALL_NUMBER_KEY, null));
                editor.commit();

                // roadside assistance
                prefs = getSharedPreferences(ROA_CONFIG_PREFS_NAME_PROFILE + profileId, MODE_PRIVATE);
                editor = prefs.edit();
                String number = prefs.getString(prefix + ROA_PHONE_NUMBER_AUTOMATIC, null);
                getSharedPreferences(ROA_CONFIG_PREFS_NAME, MODE_PRIVATE).edit()
                        .putString(ROA_PHONE_NUMBER_AUTOMATIC, number).commit();
                editor.putString(ROA_PHONE_NUMBER_AUTOMATIC, number);
                Log.d(LOG_TAG, "Setting fallback number for ROA automatic to " + number);
                number = prefs.getString(prefix + ROA_PHONE_NUMBER, null);
                getSharedPreferences(ROA_CONFIG_PREFS_NAME, MODE_PRIVATE).edit()
                        .putString(ROA_PHONE_NUMBER, number).commit();
                editor.putString(ROA_PHONE_NUMBER, number);
                Log.d(LOG_TAG, "Setting fallback number for ROA to " + number);
                editor.commit();

                // ICL
                number = getSharedPreferences(ICL_CONFIG_PREFS_NAME_PROFILE + profileId, MODE_PRIVATE)
                        .getString(prefix + ICL_PHONE_NUMBER, null);
                getSharedPreferences(ICL_CONFIG_PREFS_NAME, MODE_PRIVATE).edit()
                        .putString(ICL_PHONE_NUMBER, number).commit();
                getSharedPreferences(ICL_CONFIG_PREFS_NAME_PROFILE + profileId, MODE_PRIVATE).edit()
                        .putString(ICL_PHONE_NUMBER, number).commit();
                Log.d(LOG_TAG, "Setting fallback number for ICL to " + number);
                // send new config to e-call emm
                EmergencyNumbers emergencyNumbers = getEcallParamsFromPersistence(profileId);
                EcallEmergencyNumbersIndds mEmergencyNumbersIndication = new EcallEmergencyNumbersIndds(emergencyNumbers);
                mMessenger.publish(Channel.ECALL_AUX_CHANNEL, SystemPubSubId.EcallConfiguration.ECALL_EMERGENCY_NUMBERS_IND, mEmergencyNumbersIndication);
                return true;
            }
        }
        return false;
    }

    /**
     * Reads MCCMNC4 of the SIM's set as the target country for MBN selection; it must have 5 or 6
     * digits and is split after the third, e.g. "678901" gives mcc 678 and mnc 901. It is sent
     * only when "<sim>_<target>" differs from the stored value, so repeated calls with the same
     * SIM and profile send nothing.
     */
    private void checkTargetCountryInformation(long profileId) {
        // check selection parameter for correct MBN selection
        SharedPreferences prefs = getSharedPreferences(MOBILE_NETWORK_CONFIG_PREFS_NAME + profileId, MODE_PRIVATE);
        String targetCountryMccMnc = prefs.getString(mMccMncToConfigMap.get(mMccMnc) + MOBILE_NETWORK_MCCMNC4_KEY, null);
        if (targetCountryMccMnc != null) {
            short mcc;
            short mnc;
            try {
                if ((targetCountryMccMnc.length() < 5) || (targetCountryMccMnc.length() > 6)) {
                    // Length errors go through the same catch as non-numeric input, so both only
                    // log and return.
                    throw new NumberFormatException();
                }
                mcc = Short.parseShort(targetCountryMccMnc.substring(0,3));
                mnc = Short.parseShort(targetCountryMccMnc.substring(3));
            }
            catch (NumberFormatException e) {
                Log.e(LOG_TAG, "MCCMNC4 param for MBN selection is not valid: " + targetCountryMccMnc);
                return;
            }

            // send target country info to MBN selection module
            String oldCountryInfo = getSharedPreferences(COMMUNICATION_PARAMS_PREFS_NAME, MODE_PRIVATE)
                    .getString(COMMUNICATION_PARAMS_TARGET_COUNTRY_KEY, null);
            String newCountryInfo = mMccMnc + SEPARATOR + targetCountryMccMnc;
            //compare the values of the new-received and current
            // updated the MBN Selection Service only when they are different
            if (!newCountryInfo.equals(oldCountryInfo)) {
                Log.d(LOG_TAG, "sending MBN selection param to ModemCtrl, mcc: "
                        + mcc + " mnc: " + mnc);
                mMessenger.publish(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.MobileNetworkConfiguration.MODEMCTRL_SET_MBN_CARRIER_IND,
                                    new ModemctrlSetMbnCarrierIndds(mcc, mnc));

                getSharedPreferences(COMMUNICATION_PARAMS_PREFS_NAME, MODE_PRIVATE).edit()
                        .putString(COMMUNICATION_PARAMS_TARGET_COUNTRY_KEY, newCountryInfo).commit();
            }
        }
    }

    /**
     * Keeps the last configuration and connection status of each PDP in static strings and logs
     * both PDPs in one line on every update.
     */
    private static class StatusLogger {

        private static String mAPN1ConfigStatusMsg = "Apn1: NOT CONFIGURED";
        private static String mAPN2ConfigStatusMsg = "Apn2: NOT CONFIGURED";
        private static String mAPN1ConnectionStatusMsg = "DataCall: STATE UNKNOWN";
        private static String mAPN2ConnectionStatusMsg = "DataCall: STATE UNKNOWN";

        private static String mAPNParamStatusMsg;

        /**
         * A null parameter set is ignored; the PDP id of the set decides which PDP's message is
         * replaced.
         */
        private static void logAPNConfigStatus(String configurationStatus, MobileNetworkParameterSet apnConfiguration, boolean isError, int errVal) {
            if (apnConfiguration != null) {
                StringBuilder sb = new StringBuilder(configurationStatus + " " + (apnConfiguration.hasApn() ? apnConfiguration.getApn() : "no APN defined!"));

                if (isError) {
                    sb.append(" Error:").append(errVal);
                }
                if (apnConfiguration.getPdpId().equals(PdpId.PDP_GREY_SERVICES)) {
                    sb.insert(0, "Apn1: ");
                    mAPN1ConfigStatusMsg = sb.toString();
                } else {
                    sb.insert(0, "Apn2: ");
                    mAPN2ConfigStatusMsg = sb.toString();
                }

                Log.d(Logger.APN_STATUS_LOG,  mAPN1ConfigStatusMsg + " " + mAPN1ConnectionStatusMsg + ", " +
                        mAPN2ConfigStatusMsg + " " + mAPN2ConnectionStatusMsg);
            }
        }

        private static void logConnectionStatus(PdpId pdpId, boolean isConnected) {

            if (pdpId.equals(PdpId.PDP_GREY_SERVICES)) {
                mAPN1ConnectionStatusMsg = "DataCall: " + (isConnected ? "CONNECTED" : "NOT CONNECTED");
            } else {
                mAPN2ConnectionStatusMsg = "DataCall: " + (isConnected ? "CONNECTED" : "NOT CONNECTED");
            }
            Log.d(Logger.APN_STATUS_LOG,  mAPN1ConfigStatusMsg + " " + mAPN1ConnectionStatusMsg + ", " +
                    mAPN2ConfigStatusMsg + " " + mAPN2ConnectionStatusMsg);
        }

        /**
         * Logs whether backend parameters are stored and which SIM operator is in use, plus an
         * optional reason.
         */
        private static void logCommunicationParameterStatus(String mccMnc, boolean backendParamsStored, String logMsg) {
            StringBuilder sb = new StringBuilder("FROM BE: " + (backendParamsStored ? "true" : "false"));

            sb.append(", SIM PROVIDER: ");
            if (mccMnc != null) {
                sb.append(mccMnc);
            } else {
                sb.append("MCC/MNC not available, APN configuration not possible!");
            }

            if (logMsg != null) {
                sb.append(", ").append(logMsg);
            }
            mAPNParamStatusMsg = sb.toString();
            Log.d(Logger.APN_PARAMETER_STATUS_LOG, mAPNParamStatusMsg);
        }
    }

    /**
     * Any topic state change retries the held CCP status; sendCcpStatusToBackend checks the topic
     * state itself.
     */
    private class CcpPubSubStateListener extends PubSubTopicStateListener {

        public void onStateChanged(Map<PubSubTopic, PubSubTopicState> pubSubTopicStateMap) {
            sendCcpStatusToBackend();
        }
    }

    /**
     * Runs one PDP request at a time against the modem controller: stop call when the PDP is
     * running, then APN config set, then start call, then possibly waiting for a data call state,
     * and finally handleApnConfigurationFinished. mApnConfiguration holds the set in flight and is
     * matched against responses by PDP id; callers serialise requests with
     * mIsAPNConfigurationOngoing and the parked sets.
     */
    private class ModemCtrlInterfaceHandler {

        /**
         * Set while a status is owed, so the outcome of a start is taken from the data call state
         * indication instead of the start call response.
         */
        private boolean isWaitForGreyDataCallState;
        private boolean isWaitForColoredDataCallState;

        private MobileNetworkParameterSet mApnConfiguration;

        ModemCtrlInterfaceHandler() {

            mMessenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.TelephonyService.MODEMCTRL_APN_CONFIG_GET_SET_RESP, mModemMessageListener);
            mMessenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.TelephonyService.MODEMCTRL_DATA_START_CALL_RESP, mModemMessageListener);
            mMessenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.TelephonyService.MODEMCTRL_DATA_STOP_CALL_RESP, mModemMessageListener);

            mMessenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.ModemInfo.DATA_CALL_STATE_IND, mModemMessageListener);
        }

        void destroy() {
            mMessenger.unsubscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.TelephonyService.MODEMCTRL_APN_CONFIG_GET_SET_RESP, mModemMessageListener);
            mMessenger.unsubscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.TelephonyService.MODEMCTRL_DATA_START_CALL_RESP, mModemMessageListener);
            mMessenger.unsubscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.TelephonyService.MODEMCTRL_DATA_STOP_CALL_RESP, mModemMessageListener);
            mMessenger.unsubscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.ModemInfo.DATA_CALL_STATE_IND, mModemMessageListener);
        }

        /**
         * A running PDP is stopped first and reconfigured from the stop response; a stopped PDP
         * without APN finishes at once as success, not started.
         */
        public void apnConfigurationRequest(MobileNetworkParameterSet mobileNetworkParameters) {
            PdpId pdpId = mobileNetworkParameters.getPdpId();

            if ((PDP_GREY_SERVICES.equals(pdpId) && mIsAPNStarted)
                    || (PDP_COLORED_SERVICES.equals(pdpId) && mIsAPN2Started)) {
                mApnConfiguration = mobileNetworkParameters;
                // stop PDP session before reconfiguration
                dataStopCallRequest(pdpId);
            } else {
                if (mobileNetworkParameters.hasApn()) {
                    mApnConfiguration = mobileNetworkParameters;
                    apnConfigSetRequest(mobileNetworkParameters);
                } else { // APN invalid, ignore
                    handleApnConfigurationFinished(pdpId, true, false, CommConfigError.UNDEFINED);
                }
            }
        }

        /**
         * The PDP id is sent as a byte, and the APN as FQDN bytes; user and password are sent only
         * when present.
         */
        private void apnConfigSetRequest(MobileNetworkParameterSet mobileNetworkParameters) {
            ModemctrlApnConfigSetReqds apnConfigReq = new ModemctrlApnConfigSetReqds();
            apnConfigReq.setPdpId((byte) mobileNetworkParameters.getPdpId().getValue());
            if (mobileNetworkParameters.hasApn()) {
                apnConfigReq.setFqdn(mobileNetworkParameters.getApn().getBytes());
            }
            if (mobileNetworkParameters.hasUsername()) {
                apnConfigReq.setUser(mobileNetworkParameters.getUsername().getBytes());
            }
            if (mobileNetworkParameters.hasPassword()) {
                apnConfigReq.setPasswd(mobileNetworkParameters.getPassword().getBytes());
            }
            apnConfigReq.setAuthMethod(mobileNetworkParameters.getAuthType().getValue());
            apnConfigReq.setIpSupport(mobileNetworkParameters.getPdpType().getValue());
            mMessenger.publish(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.TelephonyService.MODEMCTRL_APN_CONFIG_SET_REQ, apnConfigReq);
        }

        private void dataStartCallRequest(PdpId pdpId) {
            ModemctrlDataStartCallReqds dataStartReq = new ModemctrlDataStartCallReqds((byte) pdpId.getValue());
            mMessenger.publish(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.TelephonyService.MODEMCTRL_DATA_START_CALL_REQ, dataStartReq);
        }

        private void dataStopCallRequest(PdpId pdpId) {
            ModemctrlDataStopCallReqds dataStopCallReq = new ModemctrlDataStopCallReqds((byte) pdpId.getValue());
            mMessenger.publish(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.TelephonyService.MODEMCTRL_DATA_STOP_CALL_REQ, dataStopCallReq);
        }

        private final MessageListener mModemMessageListener = new MessageListener() {
            @Override
            public void onMessage(Channel channel, PubSubId id, Object message, Bundle md) {

                // modemctrl DataCallState received from Modem Controller
                if (id.equals(SystemPubSubId.ModemInfo.DATA_CALL_STATE_IND)) {
                    ModemctrlDataCallStateIndds mcDataCallState = (ModemctrlDataCallStateIndds) message;
                    // PDP id 0 is the grey PDP and any other id counts as colored, while the wait
                    // check below matches colored only on id 1.
                    PdpId pdpId = (mcDataCallState.getPdpId() == 0) ? PDP_GREY_SERVICES : PDP_COLORED_SERVICES;
                    int status = mcDataCallState.getStatus();

                    StatusLogger.logConnectionStatus(pdpId, status == 5);

                    // Indications are acted on only while waiting for that PDP; otherwise they
                    // only update the logged connection status.
                    if ((isWaitForGreyDataCallState && mcDataCallState.getPdpId() == 0)
                            || (isWaitForColoredDataCallState && mcDataCallState.getPdpId() == 1)) {
                        // Status 5 is taken as connected: the wait ends, the PDP finishes as
                        // started and successful, and any major grey error from this run is
                        // dropped.
                        if (status == 5) {
                            Log.d(LOG_TAG, "APN " + pdpId + " is connected");
                            if (pdpId.equals(PDP_GREY_SERVICES)) {
                                isWaitForGreyDataCallState = false;
                            } else {
                                isWaitForColoredDataCallState = false;
                            }
                            handleApnConfigurationFinished(pdpId, true, true, CommConfigError.UNDEFINED);
                            mCommConfigErrorMajorAPN1 = CommConfigError.UNDEFINED;
                        } else if (status == 6) {
                            CommConfigError err = CommConfigError.of(mcDataCallState);
                            if (err.isMajorError()) {
                                mErrorTimestamp = System.currentTimeMillis();
                                if (pdpId.equals(PDP_GREY_SERVICES)) {
                                    isWaitForGreyDataCallState = false;
                                } else {
                                    isWaitForColoredDataCallState = false;
                                }
                                handleApnConfigurationFinished(pdpId, false, true, err);
                            } else if (mcDataCallState.getCause() != 14) { // ignore regular deactivation

                                mCommConfigErrorMinor = err; // will be kept until GREY PDP is started, then error/success is reported
                                mErrorTimestamp = System.currentTimeMillis();
                                Log.d(LOG_TAG, "Minor APN reject cause received for " + pdpId);

                                if (SystemConfigData.getInstance().getBackendType().equals(BackendType.ATC)
                                        && pdpId.equals(PDP_COLORED_SERVICES)) {
                                    // report immediately if colored services
                                    isWaitForColoredDataCallState = false;
                                    handleApnConfigurationFinished(pdpId, false, true, CommConfigError.UNDEFINED);
                                }
                            }
                        }
                    }

                    // apn / pdp configuration response from Modem Controller
                } else if (SystemPubSubId.TelephonyService.MODEMCTRL_APN_CONFIG_GET_SET_RESP.equals(id)) {
                    ModemctrlApnConfigGetSetRespds resp = (ModemctrlApnConfigGetSetRespds) message;

                    // A response counts only if PDP id and APN bytes both match the set in flight;
                    // any other response is only logged.
                    if ((mApnConfiguration != null) && (mApnConfiguration.getPdpId().getValue() == resp.getPdpId())
                            && Arrays.equals(mApnConfiguration.getApn().getBytes(), resp.getFqdn())) {
                        PdpId reqPdpId = mApnConfiguration.getPdpId();

                        if (resp.getErrorCode() == 0) { // config successful, start data call / PDP session,
                            // apply required async message handling according to flags set
                            Log.d(LOG_TAG, reqPdpId + " configured, send data call start req: isWaitForDataCall="
                                    +
                                    mIsCommunicationParametersConfigResponseNeeded);
                            StatusLogger.logAPNConfigStatus("CONFIGURED", mApnConfiguration, false, 0);
                            // The wait flag is set after the start request is published; the start
                            // response then defers finishing to the data call state.
                            dataStartCallRequest(reqPdpId);
                            if (reqPdpId.equals(PDP_GREY_SERVICES) && isFallbackMode()) {
                                isWaitForGreyDataCallState = true; // process next event either in fallback or error scenario
                            } else if (reqPdpId.equals(PDP_COLORED_SERVICES) && isFallbackMode()
                                    && isAPN2ErrorReporting()) {
                                isWaitForColoredDataCallState = true;
                            }
                        } else {
                            int errCause = resp.getErrorCause();
                            Log.e(LOG_TAG, "apn configuration req for " + reqPdpId + " failed, cause: " + errCause);
                            StatusLogger.logAPNConfigStatus("CONFIGURATION FAILURE", mApnConfiguration, true, errCause);
                            mApnConfiguration = null; // reset as we ignore that config
                            // Cause -15 maps to BAD_PARAM, a major error; other causes finish with
                            // UNDEFINED, and the started state stays as tracked.
                            CommConfigError result = errCause == -15 ? CommConfigError.BAD_PARAM : CommConfigError.UNDEFINED;
                            mErrorTimestamp = System.currentTimeMillis();
                            handleApnConfigurationFinished(reqPdpId, false, isConfigured(reqPdpId), result);
                        }
                    } else { // should not happen...
                        String logMessage = "Unexpected apn config resp received: ";
                        if (mApnConfiguration != null) {
                            if (mApnConfiguration.getPdpId().getValue() != resp.getPdpId()) {
                                logMessage += "Received pdpId type mismatch: ";
                                logMessage +=
                                        "received=" + resp.getPdpId() + ", expected=" + mApnConfiguration.getPdpId()
                                                .getValue();
                            }
                            if (!Arrays.equals(resp.getFqdn(), mApnConfiguration.getApn().getBytes())) {
                                logMessage += "Received apn code mismatch: ";
                                logMessage += "receivedApn=" + new String(resp.getFqdn()) + ", savedApn="
                                        + mApnConfiguration.getApn();
                            }
                        } else {
                            logMessage += "Not expecting any apn config response";
                        }
                        Log.e(LOG_TAG, logMessage);
                    }

                    // data start call response from Modem Controller
                } else if (SystemPubSubId.TelephonyService.MODEMCTRL_DATA_START_CALL_RESP.equals(id)) {
                    ModemctrlDataStartCallRespds resp = (ModemctrlDataStartCallRespds) message;
                    // Started is recorded even on a failed start, so the next configuration stops
                    // the PDP first.
                    if ((mApnConfiguration != null) && (mApnConfiguration.getPdpId().getValue() == resp.getPdpId())) {
                        PdpId reqPdpId = mApnConfiguration.getPdpId();
                        // Set PDP as started, even if an error has been reported.
                        if (reqPdpId.equals(PDP_GREY_SERVICES)) {
                            mIsAPNStarted = true;
                        } else {
                            mIsAPN2Started = true;
                        }
                        if (resp.getErrorCode() == 0) {
                            StatusLogger.logAPNConfigStatus("ALWAYS ONLINE", mApnConfiguration, false, 0);
                            mApnConfiguration = null; // reset as we ignore that config
                            // While either wait flag is set, finishing is left to the data call
                            // state indication.
                            if (!(isWaitForGreyDataCallState || isWaitForColoredDataCallState)) {
                                handleApnConfigurationFinished(reqPdpId, true, true, CommConfigError.UNDEFINED);
                            } // else: response from Modem Controller received before data call state
                        } else {
                            Log.e(LOG_TAG, "data start call req for " + reqPdpId + " failed, cause "
                                    +
                                    resp.getErrorCause());
                            StatusLogger.logAPNConfigStatus("ALWAYS ONLINE", mApnConfiguration, true,
                                    resp.getErrorCause());
                            mApnConfiguration = null; // reset as we ignore that config
                            if (!(isWaitForGreyDataCallState || isWaitForColoredDataCallState)) {
                                handleApnConfigurationFinished(reqPdpId, false, true, CommConfigError.UNDEFINED);
                            }
                        }
                    } else { // should not happen...
                        Log.e(LOG_TAG, "Unexpected data start call resp received");
                    }

                    // data stop call response from Modem Controller
                } else if (SystemPubSubId.TelephonyService.MODEMCTRL_DATA_STOP_CALL_RESP.equals(id)) {
                    ModemctrlDataStopCallRespds resp = (ModemctrlDataStopCallRespds) message;
                    // A successful stop clears the started flag; either way the set is then
                    // configured if it has an APN, otherwise the chain finishes with the PDP not
                    // started.
                    if ((mApnConfiguration != null) && (mApnConfiguration.getPdpId().getValue() == resp.getPdpId())) {
                        PdpId reqPdpId = mApnConfiguration.getPdpId();
                        if (resp.getErrorCode() == 0) {
                            if (reqPdpId.equals(PDP_GREY_SERVICES)) {
                                mIsAPNStarted = false;
                            } else {
                                mIsAPN2Started = false;
                            }
                        } else {
                            Log.e(LOG_TAG, "Data stop call req for " + reqPdpId + " failed, cause "
                                    +
                                    resp.getErrorCause());
                        }
                        StatusLogger.logAPNConfigStatus("NOT CONFIGURED", mApnConfiguration, false, 0);
                        if (mApnConfiguration.hasApn()) {
                            Log.d(LOG_TAG, reqPdpId + " stopped, send configuration req");
                            apnConfigSetRequest(mApnConfiguration);
                        } else {
                            mApnConfiguration = null;
                            handleApnConfigurationFinished(reqPdpId, true, false, CommConfigError.UNDEFINED);
                        }
                    } else { // should not happen...
                        Log.e(LOG_TAG, "Unexpected data stop call resp received");
                    }
                } else {
                    Log.d(LOG_TAG, "Unexpected msg received");
                }
            }
        };

    }
}
