/*
 * Coordinates two backend-driven update workflows and stop-mode announcements, wiring listeners on
 * a Messenger and three MessageBrokers in onCreate. Truststore updates run from a backend job or
 * CSC request through a CAIMAN container ID request, an HTTP download, a CAIMAN update job and a
 * status report. They are gated by mIsTPTUpdateInProgress and mIsNewTSUpdateTrigger. A VKMS DLC
 * update runs from a challenge request through a chain of VKMS manager requests, a DLC download
 * and DLC handling, and ends in a feedback report; a non-null mVkmsManStore marks it as running.
 * Topic-state listeners hold requests whose topic is unusable and publish them later.
 */
package coreservices.configuration;

import coreservices.diagnostics.codingvalues.CodingConstants;
import coreservices.io.ConfigFile;
import coreservices.models.VkmsManagerValues;
import coreservices.net.Http;
import coreservices.power.IPowerManager;
import coreservices.power.StopModeLock;
import coreservices.provisioning.IProvisioningManager;
import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.IMessageListener;
import coreservices.pubsub.IServiceMangagerObserver;
import coreservices.pubsub.MessageObservable;
import coreservices.pubsub.MessageObserver;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.PublicationReport;
import coreservices.pubsub.SystemPubSubId;
import coreservices.security.cert.CertificateManager;
import coreservices.util.TypeConvertUtils;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.updatetruststorejob.GetUpdateTruststoreRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.updatetruststorejob.UpdateTruststoreJob;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.powermanagementconf.announcestopmoderequest.AnnounceStopModeRequestType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.powermanagementconf.announcestopmoderequest.StopModeReasonType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.powermanagementconf.powermanagementconfsync.AnnounceStopModeRequest;
import domain.backend.mbb.v1.models.sharedservices.library.commontypes.Vin;
import domain.backend.mbb.v1.models.tptruststore_v1.proto.TptruststoreV1StatusV1M0B0;
import domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmscommontypes.EcuCapabilityType;
import domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmscommontypes.VkmsCommonType;
import domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmsdlcchallengerequest.VkmsDlcChallengeRequest;
import domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmsdlcchallengerequest.VkmsDlcChallengeRequestType;
import domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmsdlcchallengeresponse.VkmsDlcChallengeResponse;
import domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmsdlcchallengeresponse.VkmsDlcChallengeResponseType;
import domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmsdlcrequest.VkmsDlcRequest;
import domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmsdlcrequest.VkmsDlcRequestType;
import domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmsdlcresponse.VkmsDlcResponse;
import domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmsdlcresponse.VkmsDlcResponseType;
import domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmsdlcstatusfeedbackrequest.VkmsDlcStatusFeedbackRequest;
import domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmsdlcstatusfeedbackrequest.VkmsDlcStatusFeedbackRequestType;
import domain.backend.proto.TTVICOTruststoreUpdateReportTSCStatusV1;
import domain.backend.proto.TTVICOTruststoreUpdateRequestTSCV1;
import domain.backend.proto.TTVICOVkmsDlcChallengeRequestV1;
import domain.backend.proto.TTVICOVkmsDlcDownloadRequestV1;
import domain.backend.proto.TTVICOVkmsDlcStatusFeedbackRequestV1;
import domain.backend.proto.TTVICTTruststoreUpdateResponseTSCV1;
import domain.backend.proto.TTVICTVkmsDlcChallengeResponseV1;
import domain.backend.proto.TTVICTVkmsDlcDownloadResponseV1;
import domain.javasystem.v1.models.CaimanTruststoreContaineridRespds;
import domain.javasystem.v1.models.CaimanTruststoreUpdateJobReqds;
import domain.javasystem.v1.models.CaimanTruststoreUpdateJobRespds;
import domain.javasystem.v1.models.ContainerId;
import domain.javasystem.v1.models.VkmsDataJ;
import domain.javasystem.v1.models.VkmsGetFazitIdJrespds;
import domain.javasystem.v1.models.VkmsGetIdentityHashJreqds;
import domain.javasystem.v1.models.VkmsGetIdentityHashJrespds;
import domain.javasystem.v1.models.VkmsGetPssHashJrespds;
import domain.javasystem.v1.models.VkmsGetTrainingCounterJrespds;
import domain.javasystem.v1.models.VkmsHandleDlcJreqds;
import domain.javasystem.v1.models.VkmsHandleDlcJrespds;
import domain.javasystem.v1.models.VkmsRemoteUpdateStartJrespds;
import domain.vehicle.v1.models.CscUpdateTruststoreReq;
import domain.vehicle.v1.models.StatefulBool;
import domain.vehicle.v1.models.StatefulUInt8;

import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import mitetec.app.Service;
import mitetec.content.Intent;
import mitetec.content.SharedPreferences;
import mitetec.os.Bundle;
import mitetec.os.Handler;
import mitetec.os.IBinder;
import mitetec.os.ServiceManager;
import mitetec.util.Base64;
import mitetec.util.Log;

import org.bouncycastle.util.encoders.DecoderException;
import org.bouncycastle.util.encoders.Hex;

import pubsub.MessageListener;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

/**
 * Registers its binder under "systemConfigurationService" at the end of onCreate and removes it in
 * onDestroy; every listener below is an anonymous field, so each exists before onCreate subscribes
 * it.
 */
public class SystemConfigurationService extends Service {
    private static final String LOG_TAG = "SystemConfiguration";

    private static final String LOG_TAG_UPDATE_TS = "SystemConfiguration: CAI UpdateTruststore";

    /**
     * Assigned in the constructor body, which Java runs after every field initializer, so mImpl is
     * already set here even though it is declared further down.
     */
    private final IBinder mBinder;

    private static final short IMMEDIATE_SHUTDOWN = 0x2F;

    /**
     * Name of the ConfigFile that maps a domain name (the host of the register-and-pairing URI) to
     * the file name under which that domain's root certificate is saved.
     */
    private static final String ROOT_CERT_CONFIG_PREFS_NAME = "RootCertificatesConfig";

    // VKMS Error Messages for Feedback Status Report
    private static final class VkmsError {
        /**
         * Fixed code and class pairs used when the VKMS manager supplied no return code:
         * DLC_MALFORMATTED when a received container is longer than 3943 bytes, GENERAL_ERROR as
         * the fallback in sendVkmsDlcStatusFeedbackRequest when no return code text was stored.
         */
        static final VkmsError DLC_MALFORMATTED = new VkmsError("VKMS_ERR_DLC_MALFORMATTED", (short) 0x04);
        static final VkmsError GENERAL_ERROR = new VkmsError("VKMS_ERR_GENERAL_ERROR", (short) 0x0A);

        /**
         * Text form of the return code; the class travels separately as a short and is written as
         * a long into the typed feedback report.
         */
        final String ECU_RETURN_CODE;
        final short ECU_RETURN_CODE_CLASS;
        VkmsError(String ecuReturnCode, short ecuReturnCodeClass) {
            this.ECU_RETURN_CODE = ecuReturnCode;
            this.ECU_RETURN_CODE_CLASS = ecuReturnCodeClass;
        }
    }

    // Handler for retry handling
    private Handler mHandler = new Handler();
    /**
     * Created in onCreate and used for every channel-based subscribe and publish; onDestroy
     * unsubscribes through it.
     */
    private Messenger mMessenger;
    /**
     * Stays null until the services-ready callback registered in initServiceListeners runs; it is
     * used after a new root certificate has been saved.
     */
    private IProvisioningManager mProvisioningManager;
    /**
     * Stays null until services are ready; every release in this class checks for null first, so
     * stop-mode handling before then just skips the release.
     */
    private StopModeLock mStopModeLock;

    /**
     * Publishes the truststore download request when its topic is enabled; otherwise it parks the
     * three arguments in tSPubSubTopicStateListener, which calls back here once the topic is
     * enabled. containerId must be non-null because isEmpty is called on it; an empty string
     * leaves the container field unset, and a null or empty operationId leaves the operation type
     * unset.
     */
    private void triggerTruststoreUpdate(final TTVICOTruststoreUpdateRequestTSCV1.RenewalReason renewalReason, final String operationId, final String containerId){
        if(this.mConfigurationManager.getState(SystemPubSubTopic.ThirdPartyTruststore.TRUSTSTORE_DOWNLOAD_CERT_HTTP_REQ).isEnabled()) {
            TTVICOTruststoreUpdateRequestTSCV1.Builder builder = TTVICOTruststoreUpdateRequestTSCV1.newBuilder();
            // Coding values come from the "SystemConfiguration" preferences; a missing key yields
            // 0, which neither switch in the converters matches, so their defaults apply.
            SharedPreferences prefs = getSharedPreferences("SystemConfiguration", 0);
            final int valBrand = prefs.getInt("brand", 0);
            final int valCountry = prefs.getInt("country", 0);
            builder.setBrandId(convertBrandID(valBrand)); // VW is default value if Coding value is not found
            builder.setEcuType(TTVICOTruststoreUpdateRequestTSCV1.EcuType.ECU_TYPE_OCU4);
            builder.setMarketId(convertMarketID(valCountry)); // EU market is default value if Coding value is not found
            builder.setRenewalReason(renewalReason);
            if(!containerId.isEmpty()) {
                builder.setContainerId(containerId);
            } else {
                // container id will be only sent to Backend when assigned with valid data
                Log.d(LOG_TAG, "ContainerID is not available");
            }
            if (operationId != null && !operationId.isEmpty()) {
                builder.setOperationTypeId(operationId);
            }
            TTVICOTruststoreUpdateRequestTSCV1 trustStoreContainerReq = builder.build();
            Bundle md = new Bundle();
            // The HTTP method travels as metadata rather than in the message; the observer passed
            // along clears mIsTPTUpdateInProgress on a 204 reply or on an error.
            md.putString("#Meta#RequestMethod", Http.Method.POST.toString());
            pubsub.MessageObservable httpObservable = new pubsub.MessageObservable(mTPTruststoreRCCRequestWirelessCarObserver);
            Log.d(LOG_TAG, "Sending HTTP request to download Root CA certificate ");
            mBackendMessageBroker.publish(SystemPubSubTopic.ThirdPartyTruststore.TRUSTSTORE_DOWNLOAD_CERT_HTTP_REQ, trustStoreContainerReq, md, httpObservable);
        } else {
            // Nothing is sent now; the stored values wait in the listener until the download topic
            // becomes enabled, and the in-progress flags keep their values meanwhile.
            tSPubSubTopicStateListener.setValuesAndEnableListener(renewalReason, operationId, containerId);
        }
    }

    // Private Helper methods to convert Coding values to ProtoBuffer MessageId
    private TTVICOTruststoreUpdateRequestTSCV1.BrandId convertBrandID(int val) {
        Log.d(LOG_TAG, "Convert BrandID for Coding value: (" + val + ")- " + CodingConstants.getBrandName(val));
        TTVICOTruststoreUpdateRequestTSCV1.BrandId brandId;
        // Coding values 1 to 4 each select a brand; any other value, including the 0 from a
        // missing preference, falls to the same constant as case 2. Example: 7 logs the
        // unknown-brand message and returns the case 2 constant.
        switch (val) {
            case 1:
                brandId = TTVICOTruststoreUpdateRequestTSCV1.BrandId.BRAND_ID_AUDI;
                break;
            case 2:
                brandId = TTVICOTruststoreUpdateRequestTSCV1.BrandId.BRAND_ID_VW;
                break;
            case 3:
                brandId = TTVICOTruststoreUpdateRequestTSCV1.BrandId.BRAND_ID_SKODA;
                break;
            case 4:
                brandId = TTVICOTruststoreUpdateRequestTSCV1.BrandId.BRAND_ID_SEAT;
                break;
            default:
                Log.d(LOG_TAG, "Unknown Brand ID - Default value is set");
                brandId = TTVICOTruststoreUpdateRequestTSCV1.BrandId.BRAND_ID_VW;
                break;
        }
        return brandId;
    }

    /**
     * Values 1 to 3 each select a market; anything else, for example 0 when the country preference
     * is absent or 9, logs the unknown message and returns MARKET_ID_EU, the same as case 1.
     */
    private TTVICOTruststoreUpdateRequestTSCV1.MarketId convertMarketID(int val) {
        Log.d(LOG_TAG, "Convert MarketID for Coding value: (" + val + ")- " + CodingConstants.getCountryName(val));
        TTVICOTruststoreUpdateRequestTSCV1.MarketId marketId;
        switch (val) {
            case 1:
                marketId = TTVICOTruststoreUpdateRequestTSCV1.MarketId.MARKET_ID_EU;
                break;
            case 2:
                marketId = TTVICOTruststoreUpdateRequestTSCV1.MarketId.MARKET_ID_NAR;
                break;
            case 3:
                marketId = TTVICOTruststoreUpdateRequestTSCV1.MarketId.MARKET_ID_CHN;
                break;
            default:
                Log.d(LOG_TAG, "Unknown Country/Market ID - Default value is set");
                marketId = TTVICOTruststoreUpdateRequestTSCV1.MarketId.MARKET_ID_EU;
                break;
        }
        return marketId;
    }

    /**
     * Backend truststore and VKMS DLC topics arrive and leave through mBackendMessageBroker;
     * mCaimanMessageBroker is only published to, for CAIMAN container ID and timestamp requests;
     * mVkmsMessageBroker carries the VKMS manager request and reply chain and the VKMS backend
     * requests.
     */
    private MessageBroker mBackendMessageBroker = new MessageBroker();
    private MessageBroker mCaimanMessageBroker = new MessageBroker();
    private MessageBroker mVkmsMessageBroker = new MessageBroker();

    /**
     * Declared before vehicle so that it is initialized first, because vehicle's initializer reads
     * from it.
     */
    private final ConfigurationManagerIntern mConfigurationManager = new ConfigurationManagerIntern(this);
    private final Vehicle vehicle = mConfigurationManager.getVehicle(); //Contains ECU software and hardware parts for online DLC.
    /**
     * Last seen clamp 15 state, true only when the signal is on and its state field is 0; each new
     * value is compared with it to detect the off-to-on edge.
     */
    private boolean mLastClamp15 = false;
    /**
     * Non-null while a VKMS DLC sequence runs: created by publishVkmsDlcChallengeRequest or
     * startSendingVkmsDlcFeedbackToBackend, set back to null by resetAndSendRemoteUpdateStopReq or
     * by a non-retryable remote update start error. While it is set, new DLC triggers are ignored
     * and VKMS manager replies are processed.
     */
    private VkmsManagerValues mVkmsManStore;

    // Retry constants
    private int mRetryVkmsCount = 0;
    /**
     * Replaced with a fresh Runnable on each retry, so only the most recently posted instance is
     * held.
     */
    private Runnable mRetryVkmsCommunicationHandler;
    /**
     * With 10 retries spaced 3 s apart, a failing remote update start is retried for about 30 s
     * before retries stop.
     */
    private static final int VKMSMAN_RETRY_TIME = 3000; // 3 seconds between retries
    private static final int VKMSMAN_RETRY_MAX_SIZE = 10; // max number of retries for the VKMS remote update start request

    /**
     * Opened in onCreate; read and written when a CAI root certificate response is handled.
     */
    private ConfigFile mCertificatesConfig;
    /**
     * Copied from the last complete CAI update truststore job and read back when the certificate
     * response arrives, so a later job arriving in between replaces the values the earlier
     * response is checked against.
     */
    private String mTruststoreURLRelativeURL;
    private String mRegisterAndPairingURI;
    private String mCaCertSignature;
    /**
     * Set when a notify job or trust store request starts a download; cleared by
     * publishTruststoreUpdateStatus, by a 204 or an error in the download observer, and by an
     * empty download response message. While set, TPT_NOTIFY_JOB and TRUST_STORE_REQ are ignored.
     */
    private boolean mIsTPTUpdateInProgress = false;
    // flag to determine the trust store update cycle
    // while it is set, further trust store update requests are ignored
    // it is reset when clamp 15 switches on
    private boolean mIsNewTSUpdateTrigger = false;
    /**
     * Container ID from CAIMAN's last update job response, sent with WIRELESSCAR status reports
     * except for parse and download errors.
     */
    private String mNewContainerId = "";
    /**
     * Captured when a truststore update is triggered and handed on when CAIMAN's container ID
     * reply arrives, since the reply itself carries neither value.
     */
    private String mOperationId = "";
    private TTVICOTruststoreUpdateRequestTSCV1.RenewalReason mRenewalReason;
    /**
     * Refreshed from SystemConfigData at the start of each DLC sequence; every later VKMS step
     * uses it to choose between the WIRELESSCAR protobuf requests and the typed model requests.
     */
    private SystemConfigData.BackendType mBackendType = SystemConfigData.BackendType.UNKNOWN;
    private final String mDiagnosisAddress;
    /**
     * Return code text of the last protobuf DLC download response, stored before its container is
     * processed.
     */
    private String mDLCReturnCode = null;

    private static final String OLD_CERT_NAME_SUFFIX = "_old";
    private static final String PEM_CERT_FORMAT = ".pem";
    /**
     * 10 s delay before the container ID request is repeated after CAIMAN answers with status 4.
     */
    private static final int RETRY_TIMESTAMP_DELAY = 10000;
    /**
     * Each listener holds at most one deferred request for a single topic and publishes it when
     * that topic's state changes to usable.
     */
    private TSPubSubTopicStateListener tSPubSubTopicStateListener = new TSPubSubTopicStateListener();
    private VkmsPubSubTopicStateListenerFeedbackReq vkmsPubSubTopicStateListenerFeedbackReq = new VkmsPubSubTopicStateListenerFeedbackReq();
    private VkmsPubSubTopicStateListenerDownloadReq vkmsPubSubTopicStateListenerDownloadReq = new VkmsPubSubTopicStateListenerDownloadReq();
    private VkmsPubSubTopicStateListenerChallengeReq vkmsPubSubTopicStateListenerChallengeReq = new VkmsPubSubTopicStateListenerChallengeReq();

    // Url place holders in case of WiCar backend
    private static final String URL_PLACE_HOLDER_VIN = "VIN";
    /**
     * Metadata keys carrying the VIN and the diagnostic address in the WIRELESSCAR truststore
     * status report.
     */
    private static final String URL_PLACE_HOLDER_DIAGNOSTIC_ADDRESS = "DIAGNOSTICADDRESS";

    /**
     * The diagnostic address is read once here and reused by every VKMS request and feedback
     * report.
     */
    public SystemConfigurationService() {
        mBinder = new SystemConfigurationProxy(mImpl).asBinder();
        mDiagnosisAddress = SystemConfigData.getInstance().getDeviceDiagnosticAddress();
    }

    /**
     * Binder-facing implementation: downloadDLC starts the same sequence as a backend update job
     * and is ignored while one is already running.
     */
    private final ISystemConfiguration mImpl = new ISystemConfiguration() {
        @Override
        public void downloadDLC() {
            publishVkmsDlcChallengeRequest();
        }
    };

    @Override
    public void onCreate() {
        // All subscriptions are made before ServiceManager.addService at the end, so replies to a
        // DLC download started through the binder reach listeners that are already in place.
        mMessenger = new Messenger(this);
        mMessenger.subscribe(Channel.VEHICLE_CHANNEL, SystemPubSubId.PowerManagement.ANNOUNCE_STOP_MODE_IND, mMessageListener);
        mMessenger.subscribe(ChannelIntern.CAIMAN_CHANNEL, SystemPubSubId.CaiManager.CAIMAN_TRUSTSTORE_UPDATE_JOB_RESP, mMessageListener);
        mMessenger.subscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.CoreServices.CAI_TRUST_STORE_UPDATE, mMessageListener);
        mMessenger.subscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.CertificateBasedAuthenticationWithImmobilizer.CAI_GET_UPDATE_TRUST_STORE_RESPONSE, mMessageListener);
        mMessenger.subscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.ThirdPartyTrustStore.TPTRUSTSTORE_DOWNLOADCERT_HTTP_RESPONSE, mMessageListener);
        mMessenger.subscribe(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.CLAMP_15, mVehicleMessageListener);

        // All seven VKMS manager replies go to one listener, which dispatches by topic.
        mVkmsMessageBroker.subscribe(SystemPubSubTopic.Vkms.VKMS_GET_FAZIT_ID_RESP, mVKMSManListener);
        mVkmsMessageBroker.subscribe(SystemPubSubTopic.Vkms.VKMS_GET_IDENTITY_HASH_RESP, mVKMSManListener);
        mVkmsMessageBroker.subscribe(SystemPubSubTopic.Vkms.VKMS_GET_PSS_HASH_RESP, mVKMSManListener);
        mVkmsMessageBroker.subscribe(SystemPubSubTopic.Vkms.VKMS_GET_TRAINING_COUNTER_RESP, mVKMSManListener);
        mVkmsMessageBroker.subscribe(SystemPubSubTopic.Vkms.VKMS_HANDLE_DLC_RESP, mVKMSManListener);
        mVkmsMessageBroker.subscribe(SystemPubSubTopic.Vkms.VKMS_REMOTE_UPDATE_START_RESP, mVKMSManListener);
        mVkmsMessageBroker.subscribe(SystemPubSubTopic.Vkms.VKMS_REMOTE_UPDATE_STOP_RESP, mVKMSManListener);

        // CSC update requests have their own listener; the other backend topics share
        // mBackendMessageListener.
        mBackendMessageBroker.subscribe(SystemPubSubTopic.ThirdPartyTruststore.TPT_NOTIFY_JOB, mBackendMessageListener);
        mBackendMessageBroker.subscribe(SystemPubSubTopic.CoreServiceManagemenet.CSC_UPDATE_TRUSTSTORE_REQUEST, mCscUpdateTrustStoreListener);
        mBackendMessageBroker.subscribe(SystemPubSubTopic.ThirdPartyTruststore.TRUST_STORE_REQ, mBackendMessageListener);
        mBackendMessageBroker.subscribe(SystemPubSubTopic.ThirdPartyTruststore.CAIMAN_TRUSTSTORE_CONTAINERID_RESP, mBackendMessageListener);
        mBackendMessageBroker.subscribe(SystemPubSubTopic.Vkms.VKMS_DLC_UPDATE_JOB, mBackendMessageListener);
        mBackendMessageBroker.subscribe(SystemPubSubTopic.Vkms.VKMS_DLC_CHALLENGE_RESPONSE, mBackendMessageListener);
        mBackendMessageBroker.subscribe(SystemPubSubTopic.Vkms.VKMS_DLC_RESPONSE, mBackendMessageListener);
        mBackendMessageBroker.subscribe(SystemPubSubTopic.Vkms.VKMS_DLC_UPDATE_INITIATION, mBackendMessageListener);

        // Each state listener is registered for only its own topic, and its onStateChanged rereads
        // that topic's state before acting.
        mConfigurationManager.addStateListener(tSPubSubTopicStateListener, Collections.singleton(SystemPubSubTopic.ThirdPartyTruststore.TRUSTSTORE_DOWNLOAD_CERT_HTTP_REQ));
        mConfigurationManager.addStateListener(vkmsPubSubTopicStateListenerFeedbackReq, Collections.singleton(SystemPubSubTopic.Vkms.VKMS_DLC_STATUS_FEEDBACK_REQUEST));
        mConfigurationManager.addStateListener(vkmsPubSubTopicStateListenerDownloadReq, Collections.singleton(SystemPubSubTopic.Vkms.VKMS_DLC_REQUEST));
        mConfigurationManager.addStateListener(vkmsPubSubTopicStateListenerChallengeReq, Collections.singleton(SystemPubSubTopic.Vkms.VKMS_DLC_CHALLENGE_REQUEST));

        initServiceListeners();
        mCertificatesConfig = new ConfigFile(ROOT_CERT_CONFIG_PREFS_NAME);

        ServiceManager.addService("systemConfigurationService", mBinder);

        Log.d(LOG_TAG, "System Configuration Service Started!");
    }

    /**
     * Asks the service manager observer to call back once both named services are ready, then
     * fetches the provisioning manager and a SYSTEM stop-mode lock; until that callback both
     * fields stay null.
     */
    private void initServiceListeners() {
        String[] services = {"provisioningService", "powerManager"};
        IServiceMangagerObserver observer = (IServiceMangagerObserver) ServiceManager.getSystemServiceInterfaceEx("serviceManagerObserver");
        observer.addServicesReadyObserver(Arrays.asList(services), new IMessageListener() {
            @Override
            public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
                // Other message IDs delivered to this callback are ignored.
                if(SystemPubSubId.ModSystemState.SERVICES_STARTUP_READY.equals(id)) {
                    mProvisioningManager = (IProvisioningManager) ServiceManager.getSystemServiceInterfaceEx("provisioningService");
                    final IPowerManager powerManager = (IPowerManager) ServiceManager.getSystemServiceInterfaceEx("powerManager");
                    mStopModeLock = powerManager.getStopModeLock(IPowerManager.Component.SYSTEM, LOG_TAG);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Reverses onCreate's subscriptions and state listener registrations, then removes the
        // binder registration.
        mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, SystemPubSubId.PowerManagement.ANNOUNCE_STOP_MODE_IND, mMessageListener);
        mMessenger.unsubscribe(ChannelIntern.CAIMAN_CHANNEL, SystemPubSubId.CaiManager.CAIMAN_TRUSTSTORE_UPDATE_JOB_RESP, mMessageListener);
        mMessenger.unsubscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.CoreServices.CAI_TRUST_STORE_UPDATE, mMessageListener);
        mMessenger.unsubscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.CertificateBasedAuthenticationWithImmobilizer.CAI_GET_UPDATE_TRUST_STORE_RESPONSE, mMessageListener);
        mMessenger.unsubscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.ThirdPartyTrustStore.TPTRUSTSTORE_DOWNLOADCERT_HTTP_RESPONSE, mMessageListener);
        mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.CLAMP_15, mVehicleMessageListener);
        mVkmsMessageBroker.unsubscribe(SystemPubSubTopic.Vkms.VKMS_GET_FAZIT_ID_RESP, mVKMSManListener);
        mVkmsMessageBroker.unsubscribe(SystemPubSubTopic.Vkms.VKMS_GET_IDENTITY_HASH_RESP, mVKMSManListener);
        mVkmsMessageBroker.unsubscribe(SystemPubSubTopic.Vkms.VKMS_GET_PSS_HASH_RESP, mVKMSManListener);
        mVkmsMessageBroker.unsubscribe(SystemPubSubTopic.Vkms.VKMS_GET_TRAINING_COUNTER_RESP, mVKMSManListener);
        mVkmsMessageBroker.unsubscribe(SystemPubSubTopic.Vkms.VKMS_HANDLE_DLC_RESP, mVKMSManListener);
        mVkmsMessageBroker.unsubscribe(SystemPubSubTopic.Vkms.VKMS_REMOTE_UPDATE_START_RESP, mVKMSManListener);
        mVkmsMessageBroker.unsubscribe(SystemPubSubTopic.Vkms.VKMS_REMOTE_UPDATE_STOP_RESP, mVKMSManListener);

        mBackendMessageBroker.unsubscribe(SystemPubSubTopic.ThirdPartyTruststore.TPT_NOTIFY_JOB, mBackendMessageListener);
        mBackendMessageBroker.unsubscribe(SystemPubSubTopic.CoreServiceManagemenet.CSC_UPDATE_TRUSTSTORE_REQUEST, mCscUpdateTrustStoreListener);
        mBackendMessageBroker.unsubscribe(SystemPubSubTopic.ThirdPartyTruststore.TRUST_STORE_REQ, mBackendMessageListener);
        mBackendMessageBroker.unsubscribe(SystemPubSubTopic.ThirdPartyTruststore.CAIMAN_TRUSTSTORE_CONTAINERID_RESP, mBackendMessageListener);
        mBackendMessageBroker.unsubscribe(SystemPubSubTopic.Vkms.VKMS_DLC_UPDATE_JOB, mBackendMessageListener);
        mBackendMessageBroker.unsubscribe(SystemPubSubTopic.Vkms.VKMS_DLC_CHALLENGE_RESPONSE, mBackendMessageListener);
        mBackendMessageBroker.unsubscribe(SystemPubSubTopic.Vkms.VKMS_DLC_RESPONSE, mBackendMessageListener);

        mConfigurationManager.removeStateListener(tSPubSubTopicStateListener);
        mConfigurationManager.removeStateListener(vkmsPubSubTopicStateListenerDownloadReq);
        mConfigurationManager.removeStateListener(vkmsPubSubTopicStateListenerFeedbackReq);
        mConfigurationManager.removeStateListener(vkmsPubSubTopicStateListenerChallengeReq);

        ServiceManager.removeService("systemConfigurationService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Dispatches channel messages by ID: stop-mode indication, CAI truststore job and its
     * certificate response, third-party truststore download response, and CAIMAN's update job
     * response.
     */
    private final coreservices.pubsub.MessageListener mMessageListener = new coreservices.pubsub.MessageListener() {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle md) {
            if (SystemPubSubId.PowerManagement.ANNOUNCE_STOP_MODE_IND.equals(id)) {
                // The indication is forwarded only if the power-management subscription is enabled
                // and the payload is a StatefulUInt8; otherwise type stays null and the lock is
                // released without publishing anything.
                Subscription subscription = mConfigurationManager.getSubscription(OnlineServiceId.POWER_MANAGEMENT_STOPMODE);

                AnnounceStopModeRequestType type = null;
                if (subscription.isEnabled() && message instanceof StatefulUInt8) {
                    Short reason = ((StatefulUInt8) message).getValue();
                    Log.d(LOG_TAG, "Stop Mode Message received from PowerMan." + reason);

                    type = new AnnounceStopModeRequestType();
                    // Reasons 0, 1 and 2 each map to their own value; any other code falls to
                    // _24hBudgetExpired, so 0x07 logs an error and is reported as the 24 h budget
                    // case.
                    switch(reason) {
                        case 0x00: // CAN Energy Shutdown
                            type.setStopModeReason(StopModeReasonType.CANEnergyShutoff);
                            break;
                        case 0x01: // 24h Budget expired
                            type.setStopModeReason(StopModeReasonType._24hBudgetExpired);
                            break;
                        case 0x02: // Total Budget expired
                            type.setStopModeReason(StopModeReasonType.TotalBudgetExpired);
                            break;
                        default: // If a unknown code is received, set to 24h Budget expired
                            Log.e(LOG_TAG, "Unknown stop mode reason received, setting 24hBudgetExpired.");
                            type.setStopModeReason(StopModeReasonType._24hBudgetExpired);
                    }
                }
                if (null != type) {
                    AnnounceStopModeRequest request = new AnnounceStopModeRequest();
                    request.setAnnounceStopModeRequest(type);
                    // The lock is not released on this path; mStopModeObserver releases it once
                    // the publish succeeds or fails.
                    mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.PowerManagement.ANNOUNCE_STOP_MODE_REQUEST, request, new MessageObservable(mStopModeObserver));
                } else if (mStopModeLock != null) {
                    mStopModeLock.release();
                }

            } else if (SystemPubSubId.CoreServices.CAI_TRUST_STORE_UPDATE.equals(id)) {
                Log.d(LOG_TAG_UPDATE_TS, "Start update root certificate");
                UpdateTruststoreJob truststoreJob = (UpdateTruststoreJob) message;
                // All four fields must be present; if any is missing, each missing name is
                // appended to one log line and no certificate is requested.
                if(!truststoreJob.hasRegisterAndPairingURI() || !truststoreJob.hasTruststoreURLRelativeURL() || !truststoreJob.hasTruststoreURLServiceID() || !truststoreJob.hasCaCertSignature()){
                    String error = "Required information(s) in update trust store job not available for attributes:";
                    if(!truststoreJob.hasRegisterAndPairingURI()){
                        error += "\n\t" + "registerAndPairingURI";
                    }
                    if(!truststoreJob.hasTruststoreURLRelativeURL()){
                        error += "\n\t" + "truststoreURLRelativeURL";
                    }
                    if(!truststoreJob.hasTruststoreURLServiceID()){
                        error += "\n\t" + "truststoreURLServiceID";
                    }
                    if(!truststoreJob.hasCaCertSignature()){
                        error += "\n\t" + "caCertSignature";
                    }
                    Log.d(LOG_TAG_UPDATE_TS, error);
                } else {
                    // Kept in fields because the certificate arrives later as a separate
                    // CAI_GET_UPDATE_TRUST_STORE_RESPONSE and is validated against these values.
                    mTruststoreURLRelativeURL = truststoreJob.getTruststoreURLRelativeURL();
                    mRegisterAndPairingURI = truststoreJob.getRegisterAndPairingURI();
                    mCaCertSignature = truststoreJob.getCaCertSignature();
                    GetUpdateTruststoreRequest req = new GetUpdateTruststoreRequest();
                    req.setHTTPResourceQualifyingURI(mTruststoreURLRelativeURL);
                    Bundle metaData = new Bundle();
                    metaData.putString("nameOfDefinedPlaceholder", mTruststoreURLRelativeURL);
                    mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.CertificateBasedAuthenticationWithImmobilizer.CAI_GET_UPDATE_TRUST_STORE_REQUEST, req, metaData);
                }
            } else if (SystemPubSubId.CertificateBasedAuthenticationWithImmobilizer.CAI_GET_UPDATE_TRUST_STORE_RESPONSE.equals(id)) {
                // Payloads that are not byte arrays are dropped without a log entry.
                if (message instanceof byte[]) {
                    handleGetUpdateTruststoreResponse((byte[]) message);
                }
            } else if(SystemPubSubId.ThirdPartyTrustStore.TPTRUSTSTORE_DOWNLOADCERT_HTTP_RESPONSE.equals(id) && Channel.CLOUD_CHANNEL.equals(channel)) {
                if(null != message) {
                    if (message instanceof byte[]) {
                        handleThirdPartyTrustStoreRCCDownload((byte[]) message);
                    } else if (message instanceof TTVICTTruststoreUpdateResponseTSCV1) {
                        handleThirdPartyTrustStoreRCCDownload(((TTVICTTruststoreUpdateResponseTSCV1) message).getTrustStoreContainerBytes().toByteArray());
                    } else {
                        Log.e(LOG_TAG, "Message cannot be turned into byte array.");
                        publishTruststoreUpdateStatus(StatusCode.STATUS_CODE_DOWNLOAD_ERROR);
                    }
                } else {
                    Log.d(LOG_TAG, "TrustStore response is not processed - 204 No Content");
                    mIsTPTUpdateInProgress = false;
                }
            } else if(SystemPubSubId.CaiManager.CAIMAN_TRUSTSTORE_UPDATE_JOB_RESP.equals(id)) {
                if(message instanceof CaimanTruststoreUpdateJobRespds) {
                    final CaimanTruststoreUpdateJobRespds response = (CaimanTruststoreUpdateJobRespds) message;
                    // The container ID bytes become a String in the platform default charset and
                    // are kept for the WIRELESSCAR report; the numeric status maps through
                    // StatusCode.of, so an unknown value such as 99 becomes UNRECOGNIZED, nothing
                    // is sent, and the in-progress flag is still cleared.
                    mNewContainerId = new String(response.getContainerId().getData());
                    publishTruststoreUpdateStatus(StatusCode.of(response.getStatus()));
                } else {
                    // A payload of the wrong type is handled like an unknown status.
                    publishTruststoreUpdateStatus(StatusCode.UNRECOGNIZED);
                }
            }
        }
    };

    // Method to process the DLC response
    private void processDLCResponse(byte[] dlc){
        // Wraps the DLC bytes with error code 0 and a length equal to the array length. The state
        // becomes DLC_UPDATE before both publishes so that the reply to the remote update start
        // sent here hits the early return in mVKMSManListener instead of rerunning the FAZIT ID
        // chain; the DLC itself is handled through VKMS_HANDLE_DLC_REQ.
        final VkmsHandleDlcJreqds req = new VkmsHandleDlcJreqds();
        final VkmsDataJ reqData = new VkmsDataJ();
        reqData.setErrorCode((short) 0);
        reqData.setDataLength(dlc.length);
        reqData.setData(dlc);
        req.setDlcReq(reqData);
        mVkmsManStore.setDlcUpdateState(VkmsManagerValues.DLC_UPDATE_STATE.DLC_UPDATE); // Used for error handling purpose

        mVkmsMessageBroker.publish(SystemPubSubTopic.Vkms.VKMS_REMOTE_UPDATE_START_REQ, null);
        mVkmsMessageBroker.publish(SystemPubSubTopic.Vkms.VKMS_HANDLE_DLC_REQ, req);
    }

    /**
     * Accepts the typed model response or the protobuf download response; any other payload leads
     * straight to a feedback report. Containers of up to 3943 bytes are processed, and longer ones
     * are reported as DLC_MALFORMATTED.
     */
    private void handleVkmsDlcResponse(Object message){
        if(mVkmsManStore == null) {
            // Ignore DLC response if not requested.
            Log.e(LOG_TAG, "Ignoring unexpected VKMS DLC Response");
            return;
        }
        if(message instanceof VkmsDlcResponse) {
            final VkmsDlcResponse resp = (VkmsDlcResponse) message;
            final VkmsDlcResponseType respType = resp.getVkmsDlcResponse();
            // The typed response carries the container as a list of boxed bytes, copied one
            // element at a time; 3943 elements pass, while 3944 take the malformed branch.
            if (respType.getDownloadContainer().size() <= 3943) {
                byte[] dlc = new byte[respType.getDownloadContainer().size()];
                for (int i = 0; i < respType.getDownloadContainer().size(); i++) {
                    dlc[i] = (Byte) respType.getDownloadContainer().get(i);
                }
                processDLCResponse(dlc); // The DLC should meet the specified MAX size.
            } else {
                // If the DLC size is >3943 then send Feedback Status Report with ECU error code: VKMS_ERR_DLC_MALFORMATTED (0x00000004).
                mVkmsManStore.setEcuReturnCode(VkmsError.DLC_MALFORMATTED.ECU_RETURN_CODE);
                mVkmsManStore.setEcuReturnCodeClass(VkmsError.DLC_MALFORMATTED.ECU_RETURN_CODE_CLASS);
                Log.e(LOG_TAG, "DLC exceeds max size (3943). Received DLC Size: " + respType.getDownloadContainer().size());
                startSendingVkmsDlcFeedbackToBackend();
            }
        } else if(message instanceof TTVICTVkmsDlcDownloadResponseV1) {
            final TTVICTVkmsDlcDownloadResponseV1 resp = (TTVICTVkmsDlcDownloadResponseV1) message;
            if(resp.getDownloadContainer() != null) {
                // The protobuf container is Base64 text, so the 3943 limit applies to the decoded
                // length: a 5300-character string without padding decodes to 3975 bytes and is
                // rejected.
                byte[] dlc = Base64.decode(resp.getDownloadContainer().getBytes(), 0);
                if (dlc.length <= 3943) {
                    // Only this branch records mDLCReturnCode; the typed response path leaves it
                    // unchanged.
                    mDLCReturnCode = resp.getReturnCode();
                    processDLCResponse(dlc); // The DLC should meet the specified MAX size.
                } else {
                    // If the DLC size is >3943 then send Feedback Status Report with ECU error code: VKMS_ERR_DLC_MALFORMATTED (0x00000004).
                    mVkmsManStore.setEcuReturnCode(VkmsError.DLC_MALFORMATTED.ECU_RETURN_CODE);
                    mVkmsManStore.setEcuReturnCodeClass(VkmsError.DLC_MALFORMATTED.ECU_RETURN_CODE_CLASS);
                    Log.e(LOG_TAG, "DLC exceeds max size (3943). Received DLC Size: " + dlc.length);
                    startSendingVkmsDlcFeedbackToBackend();
                }
            } else {
                // With no return code stored, the typed feedback report later falls back to
                // GENERAL_ERROR.
                Log.e(LOG_TAG, "Download container null.");
                startSendingVkmsDlcFeedbackToBackend();
            }
        } else {
            Log.e(LOG_TAG, "Wrong Payload Format. ExpectedType: VkmsDlcResponse, Received: " + message);
            // Send Feedback report to BE
            startSendingVkmsDlcFeedbackToBackend();
        }
    }

    /**
     * Accepts a new root certificate only if it parses, its signature bytes equal the hex-decoded
     * caCertSignature of the job, and it verifies with its own public key. It is then saved under
     * the file name recorded for the host of the register-and-pairing URI, with the previous file
     * kept as a backup, or under a new name that is recorded; finally the provisioning manager is
     * told about the update.
     */
    private void handleGetUpdateTruststoreResponse(byte[] cert) {
        X509Certificate newCert = null;
        String domainName = null;
        String certName = null;
        try {
            newCert = CertificateManager.getCertificate(cert);
            if (newCert == null) {
                Log.d(LOG_TAG_UPDATE_TS, "Discard root certificate because of format invalidation");
            } else if (!Arrays.equals(Hex.decode(mCaCertSignature), newCert.getSignature())) {
                Log.d(LOG_TAG_UPDATE_TS, "Discard root certificate because its signature is not the caCertSignature of the job");
            } else {
                // Throws on failure, and the catch below then discards the certificate before any
                // file is written.
                newCert.verify(newCert.getPublicKey());
                domainName = getDomainNameFromRegisterAndPairingURI(mRegisterAndPairingURI);
                if(null != domainName) {
                    certName = mCertificatesConfig.getStringValue(domainName, null);
                    if(null != certName) {
                        X509Certificate oldCert = CertificateManager.getCertificate(certName);
                        if (oldCert != null) {
                            // The backup name inserts _old before the last extension, so
                            // "root.pem" becomes "root_old.pem"; the backup is written only if the
                            // current file still parses.
                            final String fileFormat = certName.substring(certName.lastIndexOf("."));
                            final String certNameOld = certName.replace(fileFormat,"") + OLD_CERT_NAME_SUFFIX + fileFormat;
                            CertificateManager.saveCertificate(certNameOld, oldCert);
                            Log.d(LOG_TAG_UPDATE_TS, "Old root certificate saved to secured file storage, cert name="+ certNameOld + " for domain name="+domainName);
                        }
                        CertificateManager.saveCertificate(certName, newCert); // override the cert file with newCert
                    } else {
                        // A new file name is the host with dots turned into dashes plus .pem, so
                        // host a.b.c gives a-b-c.pem; committing the mapping makes later updates
                        // overwrite this same file.
                        certName = domainName.replace(".", "-") + PEM_CERT_FORMAT;
                        CertificateManager.saveCertificate(certName, newCert); // store newCert
                        Log.d(LOG_TAG_UPDATE_TS, "New root certificate saved to secured file storage, cert name=" + certName + " for domain name=" + domainName);
                        mCertificatesConfig.setStringValue(domainName, certName);
                        mCertificatesConfig.commit();
                    }
                    mProvisioningManager.updateTrustStoreCert(mRegisterAndPairingURI);
                } else {
                    Log.e(LOG_TAG, "Domain name not found for register and pairing url");
                }
            }
        } catch (GeneralSecurityException | IOException | DecoderException ex) {
            Log.d(LOG_TAG_UPDATE_TS, "Discard new root certificate because of format or signature invalidation", ex);
        }
    }

    /**
     * Returns the URL's host, or null when the string is not a well-formed URL; the caller treats
     * null as no domain and saves nothing.
     */
    private String getDomainNameFromRegisterAndPairingURI(String uri){
        String domainName = null;
        try {
            URL url = new URL(uri);
            domainName = url.getHost();
        } catch (MalformedURLException ex) {
            Log.e(LOG_TAG_UPDATE_TS,"URL "+uri+" not valid.", ex);
        }
        return domainName;
    }

    private void handleShutdown() {
        Log.d(LOG_TAG, "Initiating shutdown.");
        mitetec.os.Runtime.getRuntime().exit(0);
    }

    /**
     * Releases the stop-mode lock whether the announce request succeeds or fails, so the lock is
     * held only for the backend publish.
     */
    private final MessageObserver mStopModeObserver = new MessageObserver() {
        @Override
        public void onSuccess(int id, PublicationReport report) {
            if(mStopModeLock != null) {
                mStopModeLock.release();
            }
        }

        @Override
        public void onError(int id, PublicationReport report) {
            Log.d(LOG_TAG, "AnnounceStopModeRequest to backend was not successful: " + report.getErrorCode());
            if(mStopModeLock != null) {
                mStopModeLock.release();
            }
        }
    };

    /**
     * Responsible for processing the responses of VKMS Manager and perform further actions
     */
    private final MessageListener<Object> mVKMSManListener = new MessageListener<Object>() {

        @Override
        public void onMessage(final PubSubTopic topic, final Object msg, Bundle metadata) {
            // Replies arriving with no running sequence are dropped; this normally includes the
            // remote update stop reply, because resetAndSendRemoteUpdateStopReq clears the store
            // before sending the stop request.
            if(null == mVkmsManStore) {
                Log.d(LOG_TAG, "Received Msg:" + topic + " - VKMS Manager Data Store is not initialized.");
                return;
            }

            // The remote update start reply opens the chain FAZIT ID, identity hash, PSS hash,
            // training counter. The chain runs once before a DLC request to collect the values it
            // needs, and again in STATUS_REPORT state to collect values for the feedback report.
            if (SystemPubSubTopic.Vkms.VKMS_REMOTE_UPDATE_START_RESP.equals(topic)) {
                if(VkmsManagerValues.DLC_UPDATE_STATE.DLC_UPDATE == mVkmsManStore.getDlcUpdateState()){
                    return; // DLC already received and Vkms download is already initiated
                }
                if (msg instanceof VkmsRemoteUpdateStartJrespds) {
                    final VkmsRemoteUpdateStartJrespds resp = (VkmsRemoteUpdateStartJrespds) msg;
                    final VkmsDataJ respData = resp.getUpdateStartResp();
                    // handling errors, else proceed
                    if (respData.getErrorCode() != 0) {
                        Log.e(LOG_TAG, "Error code '" + VkmsManagerValues.getErrorCodeString(respData.getErrorCode()) + "' (" + respData.getErrorCode() + ") for msg topic '" + topic.toString() + "' received from VKMS manager");
                        switch (respData.getErrorCode()) {
                            // Codes 23 and 254 schedule another start request 3 s later, up to
                            // VKMSMAN_RETRY_MAX_SIZE times per sequence.
                            case 23:     // General VKMS errors received, retry until max value reached
                            case 254:
                                retryVkmsRemoteUpdateStartRequest();
                                break;
                            default: // Error code will not cause retry.
                                mVkmsManStore = null; // Feedback Status Report will not be sent without error code values from Vkms Manager
                                Log.e(LOG_TAG,"VKMS_REMOTE_UPDATE_START_RESP has no defined error code. Feedback Status Report cannot be sent");
                                break;
                        }
                    } else { // continue with other requests
                        mVkmsMessageBroker.publish(SystemPubSubTopic.Vkms.VKMS_GET_FAZIT_ID_REQ, null);
                    }

                } else {
                    Log.e(LOG_TAG, "Retrying because of wrong Payload Format. ExpectedType: VkmsRemoteUpdateStartJrespds, Received: " + msg);
                    // Retry the VKMS Remote Update Start request
                    retryVkmsRemoteUpdateStartRequest();
                }
            } else if (SystemPubSubTopic.Vkms.VKMS_GET_FAZIT_ID_RESP.equals(topic)) {
                if (msg instanceof VkmsGetFazitIdJrespds) {
                    final VkmsGetFazitIdJrespds resp = (VkmsGetFazitIdJrespds) msg;
                    final VkmsDataJ respData = resp.getFazitIdResp();
                    // The stored challenge must be exactly 16 bytes; a missing one or one of any
                    // other size is replaced by a new 16-byte array before the identity hash
                    // request is built.
                    byte[] fazitChallenge = mVkmsManStore.getFazitChallenge();
                    // safety check for not-null and correct size
                    if (null == fazitChallenge || fazitChallenge.length != 16) {
                        fazitChallenge = new byte[16];
                    }
                    final VkmsGetIdentityHashJreqds requestObj = new VkmsGetIdentityHashJreqds(fazitChallenge);
                    // handling errors, else proceed
                    if (respData.getErrorCode() != 0) {
                        Log.e(LOG_TAG, "Error code '" + VkmsManagerValues.getErrorCodeString(respData.getErrorCode()) + "' (" + respData.getErrorCode() + ") for msg topic '" + topic.toString() + "' received from VKMS manager");
                        handleVKMSCommunicationError(SystemPubSubTopic.Vkms.VKMS_GET_IDENTITY_HASH_REQ, requestObj);
                    } else { // continue with other requests
                        // A success reply without data publishes nothing, so the chain does not
                        // continue past this step.
                        if (null != respData.getData() && respData.getData().length > 0) {
                            mVkmsManStore.setFazidIdString(TypeConvertUtils.convertASCIIBytesToUTF8String(respData.getData()));
                            mVkmsMessageBroker.publish(SystemPubSubTopic.Vkms.VKMS_GET_IDENTITY_HASH_REQ, requestObj);
                        }
                    }
                } else {
                    Log.e(LOG_TAG, "Wrong Payload Format. ExpectedType: VkmsGetFazitIdJrespds, Received: " + msg);
                    handleVKMSCommunicationError(SystemPubSubTopic.Vkms.VKMS_GET_IDENTITY_HASH_REQ);
                }
            } else if (SystemPubSubTopic.Vkms.VKMS_GET_IDENTITY_HASH_RESP.equals(topic)) {
                if (msg instanceof VkmsGetIdentityHashJrespds) {
                    final VkmsGetIdentityHashJrespds resp = (VkmsGetIdentityHashJrespds) msg;
                    final VkmsDataJ respData = resp.getIdentityHashResp();
                    // handling errors, else proceed
                    if (respData.getErrorCode() != 0) {
                        Log.e(LOG_TAG, "Error code '" + VkmsManagerValues.getErrorCodeString(respData.getErrorCode()) + "' (" + respData.getErrorCode() + ") for msg topic '" + topic.toString() + "' received from VKMS manager");
                        handleVKMSCommunicationError(SystemPubSubTopic.Vkms.VKMS_GET_PSS_HASH_REQ);
                    } else { // continue with other requests
                        if (null != respData.getData() && respData.getData().length > 0) {
                            // Identity hash and PSS hash are stored as the uppercased result of
                            // getHexStringFromByteArray, the same form the reports send.
                            mVkmsManStore.setIdentityHash(TypeConvertUtils.getHexStringFromByteArray(respData.getData()).toUpperCase());
                            mVkmsMessageBroker.publish(SystemPubSubTopic.Vkms.VKMS_GET_PSS_HASH_REQ, null);
                        }
                    }
                } else {
                    Log.e(LOG_TAG, "Wrong Payload Format. ExpectedType: VkmsGetIdentityHashJrespds, Received: " + msg);
                    handleVKMSCommunicationError(SystemPubSubTopic.Vkms.VKMS_GET_PSS_HASH_REQ);
                }
            } else if (SystemPubSubTopic.Vkms.VKMS_GET_PSS_HASH_RESP.equals(topic)) {
                if (msg instanceof VkmsGetPssHashJrespds) {
                    final VkmsGetPssHashJrespds resp = (VkmsGetPssHashJrespds) msg;
                    final VkmsDataJ respData = resp.getPssHashResp();
                    // handling errors, else proceed
                    if (respData.getErrorCode() != 0) {
                        Log.e(LOG_TAG, "Error code '" + VkmsManagerValues.getErrorCodeString(respData.getErrorCode()) + "' (" + respData.getErrorCode() + ") for msg topic '" + topic.toString() + "' received from VKMS manager");
                        handleVKMSCommunicationError(SystemPubSubTopic.Vkms.VKMS_GET_TRAINING_COUNTER_REQ);
                    } else { // continue with other requests
                        if (null != respData.getData() && respData.getData().length > 0) {
                            mVkmsManStore.setPssHash(TypeConvertUtils.getHexStringFromByteArray(respData.getData()).toUpperCase());
                            mVkmsMessageBroker.publish(SystemPubSubTopic.Vkms.VKMS_GET_TRAINING_COUNTER_REQ, null);
                        }
                    }
                } else {
                    Log.e(LOG_TAG, "Wrong Payload Format. ExpectedType: VkmsGetPssHashJrespds, Received: " + msg);
                    handleVKMSCommunicationError(SystemPubSubTopic.Vkms.VKMS_GET_TRAINING_COUNTER_REQ);
                }
            } else if (SystemPubSubTopic.Vkms.VKMS_GET_TRAINING_COUNTER_RESP.equals(topic)) {
                if (msg instanceof VkmsGetTrainingCounterJrespds) {
                    final VkmsGetTrainingCounterJrespds resp = (VkmsGetTrainingCounterJrespds) msg;
                    final VkmsDataJ respData = resp.getTrainingCounterResp();
                    // handling errors, else proceed
                    if (respData.getErrorCode() != 0) {
                        // A training counter error ends the chain here: the state becomes
                        // STATUS_REPORT and the check below sends the feedback report with
                        // whatever values were collected.
                        Log.e(LOG_TAG, "Error code '" + VkmsManagerValues.getErrorCodeString(respData.getErrorCode()) + "' (" + respData.getErrorCode() + ") for msg topic '" + topic.toString() + "' received from VKMS manager");
                        mVkmsManStore.setDlcUpdateState(VkmsManagerValues.DLC_UPDATE_STATE.STATUS_REPORT);
                    } else { // continue with other requests
                        if (null != respData.getData() && respData.getData().length > 0) {
                            // The counter bytes are read as a signed big-endian BigInteger and cut
                            // to int: {0x01, 0x02} gives 258 and {0xFF} gives -1.
                            mVkmsManStore.setEcuTraingCounter(new BigInteger(respData.getData()).intValue());
                            // Only the preparation pass goes on to the DLC request; in
                            // STATUS_REPORT state the check below sends the report instead.
                            if(VkmsManagerValues.DLC_UPDATE_STATE.DLC_REQUEST_PREPARATION == mVkmsManStore.getDlcUpdateState()){
                                publishVkmsDlcRequest();
                            }
                        }
                    }
                } else {
                    Log.e(LOG_TAG, "Wrong Payload Format. ExpectedType: VkmsGetTrainingCounterJrespds, Received: " + msg);
                    mVkmsManStore.setDlcUpdateState(VkmsManagerValues.DLC_UPDATE_STATE.STATUS_REPORT);
                }
                // The training counter is the last step of the chain, so in STATUS_REPORT state
                // the feedback report is sent from here.
                if(VkmsManagerValues.DLC_UPDATE_STATE.STATUS_REPORT == mVkmsManStore.getDlcUpdateState()) {
                    sendVkmsDlcStatusFeedbackRequest();
                }
            } else if (SystemPubSubTopic.Vkms.VKMS_HANDLE_DLC_RESP.equals(topic)) {
                // The return code text and class from the DLC handling reply are stored only when
                // data is present; in every case a feedback report is started, which reruns the
                // chain in STATUS_REPORT state.
                if (msg instanceof VkmsHandleDlcJrespds) {
                    // handling errors
                    final VkmsHandleDlcJrespds resp = (VkmsHandleDlcJrespds) msg;
                    final VkmsDataJ respData = resp.getDlcResp();
                    if (null != respData.getData() && respData.getData().length > 0) {
                        mVkmsManStore.setEcuReturnCode(TypeConvertUtils.convertASCIIBytesToUTF8String(respData.getData()));
                        mVkmsManStore.setEcuReturnCodeClass(respData.getErrorCode());
                    }
                } else {
                    Log.e(LOG_TAG, "Wrong Payload Format. ExpectedType: VkmsHandleDlcJrespds, Received: " + msg);
                }
                startSendingVkmsDlcFeedbackToBackend();
            }
        }
    };

    // Handling retry for VKMS
    private void retryVkmsRemoteUpdateStartRequest() {
        // The counter is incremented before the check and reset only when a new sequence starts,
        // so at most 10 retries are posted per sequence: with the count at 10, the next call makes
        // it 11 and only logs.
        mRetryVkmsCommunicationHandler = new Runnable() {
            @Override
            public void run() {
                Log.e(LOG_TAG, "Start retry handling for VKMS communication, retries: " + mRetryVkmsCount + ", max size: " + VKMSMAN_RETRY_MAX_SIZE);
                mVkmsMessageBroker.publish(SystemPubSubTopic.Vkms.VKMS_REMOTE_UPDATE_START_REQ, null);
            }
        };
        mRetryVkmsCount++;
        if(mRetryVkmsCount <= VKMSMAN_RETRY_MAX_SIZE){
            mHandler.postDelayed(mRetryVkmsCommunicationHandler, VKMSMAN_RETRY_TIME);
        } else {
            Log.e(LOG_TAG, "Handling retry is skipped, because the max size of retries is reached, max size: " + VKMSMAN_RETRY_MAX_SIZE);
        }
    }

    /**
     * Sends the feedback report and ends the sequence. For WIRELESSCAR with the topic usable, the
     * protobuf report is published; otherwise the current store goes to the feedback listener and
     * mVkmsManStore stays set, so new DLC triggers are ignored until that deferred report goes
     * out. Other backends get the typed report built here, followed by the reset.
     */
    private void sendVkmsDlcStatusFeedbackRequest(){
        if (null != mVkmsManStore) {
            if(mBackendType.equals(SystemConfigData.BackendType.WIRELESSCAR)) {
                PubSubTopicState state = mConfigurationManager.getState(SystemPubSubTopic.Vkms.VKMS_DLC_STATUS_FEEDBACK_REQUEST);
                if(state.isEnabled() && state.isConnected()) {
                    publishVkmsFeedbackRequestWiCar(mVkmsManStore);
                } else {
                    Log.d(LOG_TAG, "DLC Status Feedback topic is inactive");
                    vkmsPubSubTopicStateListenerFeedbackReq.setValuesAndEnableListener(mVkmsManStore);
                }
            } else {
                final String ecuReturnCode = mVkmsManStore.getEcuReturnCode();
                final int ecuReturnCodeClass = mVkmsManStore.getEcuReturnCodeClass();

                final int ecuTrainingCounter = mVkmsManStore.getEcuTraingCounter();
                final String fazidIdString = mVkmsManStore.getFazidIdString();
                final String identityHash = mVkmsManStore.getIdentityHash();
                final String pssHash = mVkmsManStore.getPssHash();

                final VkmsDlcStatusFeedbackRequest req = new VkmsDlcStatusFeedbackRequest();
                final VkmsDlcStatusFeedbackRequestType reqType = new VkmsDlcStatusFeedbackRequestType();
                EcuCapabilityType ecuCapability = new EcuCapabilityType();
                ecuCapability.setHwVersion(vehicle.getEcuHardwareVersion());
                ecuCapability.setSwVersion(vehicle.getEcuSoftwareVersion());
                ecuCapability.setDiagnosticAddress(mDiagnosisAddress);
                ecuCapability.setPartNumber(vehicle.getEcuPartNumber());
                reqType.setEcuCapability(ecuCapability);

                // The stored class is used only when a return code text exists; without text both
                // values fall back to GENERAL_ERROR, so a class stored on its own is not reported.
                reqType.setEcuReturnCode(null != ecuReturnCode ? ecuReturnCode : VkmsError.GENERAL_ERROR.ECU_RETURN_CODE);
                reqType.setEcuReturnCodeClass(null != ecuReturnCode ? (long) ecuReturnCodeClass : VkmsError.GENERAL_ERROR.ECU_RETURN_CODE_CLASS);
                reqType.setEcuCount(ecuTrainingCounter);
                reqType.setFazitChallenge(TypeConvertUtils.getHexStringFromByteArray(mVkmsManStore.getFazitChallenge()).toUpperCase());

                VkmsCommonType reqCommonType = new VkmsCommonType();
                reqCommonType.setDiagnosticID(mDiagnosisAddress);
                reqCommonType.setEcuTrainingCounter(ecuTrainingCounter);
                reqCommonType.setFazitIdString(fazidIdString);
                reqCommonType.setIdentityHash(identityHash);
                reqCommonType.setPssHash(pssHash);

                Vin theVin = new Vin();
                theVin.setTheVIN(vehicle.getVIN());
                Vin vkmsVin = new Vin();
                vkmsVin.setTheVIN(vehicle.getVkmsVIN());
                reqCommonType.setVin(theVin);
                reqCommonType.setVkmsVin(vkmsVin);
                reqType.setVkmsCommon(reqCommonType);

                req.setVkmsDlcStatusFeedbackRequest(reqType);
                mVkmsMessageBroker.publish(SystemPubSubTopic.Vkms.VKMS_DLC_STATUS_FEEDBACK_REQUEST, req);
                resetAndSendRemoteUpdateStopReq();
            }
        }
    }

    /**
     * Builds the protobuf report with null strings replaced by empty ones, and with the diagnostic
     * address and training counter cut or zero-padded to four characters: a counter of 258 is hex
     * "102" and is sent as "0102". The reset that follows clears mVkmsManStore even when this is
     * called from the deferred listener.
     */
    private void publishVkmsFeedbackRequestWiCar(VkmsManagerValues managerValues) {

        final int ecuTrainingCounter = managerValues.getEcuTraingCounter();
        final String fazidIdString = managerValues.getFazidIdString();
        final String identityHash = managerValues.getIdentityHash();
        final String pssHash = managerValues.getPssHash();

        final String ecuPartNumber = vehicle.getEcuPartNumber();
        final String vkmsVIN = vehicle.getVkmsVIN();

        final TTVICOVkmsDlcStatusFeedbackRequestV1.Builder builder = TTVICOVkmsDlcStatusFeedbackRequestV1.newBuilder();
        final TTVICOVkmsDlcStatusFeedbackRequestV1 req = builder.clear()
                .setFazitChallenge(TypeConvertUtils.getHexStringFromByteArray(managerValues.getFazitChallenge()).toUpperCase())
                .setDiagnosticId(formatOnlineDlcParameters(mDiagnosisAddress.trim()))
                .setPartNumber(null != ecuPartNumber ? ecuPartNumber.trim() : "")
                .setFazitIdString(null != fazidIdString ? fazidIdString : "")
                .setVkmsVin(null != vkmsVIN ? vkmsVIN : "")
                .setEcuTrainingCounter(formatOnlineDlcParameters(Integer.toHexString(ecuTrainingCounter).trim()))
                .setPssHash(null != pssHash ? pssHash : "")
                .setIdentityHash(null != identityHash ? identityHash : "")
                .build();
        Bundle metadata = new Bundle();
        metadata.putString("#Meta#RequestMethod", Http.Method.POST.toString());

        mVkmsMessageBroker.publish(SystemPubSubTopic.Vkms.VKMS_DLC_STATUS_FEEDBACK_REQUEST, req, metadata);
        Log.d(LOG_TAG, "DLC Status Feedback sent!");
        resetAndSendRemoteUpdateStopReq();
    }

    /**
     * A failed DLC request publish switches the sequence to the feedback report.
     */
    final private pubsub.MessageObserver mVkmsDlcRequestObserver = new pubsub.MessageObserver() {
        @Override
        public void onError(int id, pubsub.PublicationReport exception) {
            Log.e(LOG_TAG, "VKMS DLC Update interrupted");
            startSendingVkmsDlcFeedbackToBackend();
        }
    };

    /**
     * Called after the preparation chain. With WIRELESSCAR it publishes the protobuf request or
     * defers it to the download listener; otherwise it builds the typed request. Each publishing
     * path sets DLC_DOWNLOAD first, and a failed publish reaches mVkmsDlcRequestObserver.
     */
    private void publishVkmsDlcRequest(){
        if(null != mVkmsManStore) {
            if (mBackendType.equals(SystemConfigData.BackendType.WIRELESSCAR)) {
                PubSubTopicState state = mConfigurationManager.getState(SystemPubSubTopic.Vkms.VKMS_DLC_REQUEST);
                if (state.isEnabled() && state.isConnected()) {
                    publishVkmsDlcRequestWiCar(mVkmsManStore);
                } else {
                    Log.d(LOG_TAG, "DLC Status Feedback request topic is inactive");
                    vkmsPubSubTopicStateListenerDownloadReq.setValuesAndEnableListener(mVkmsManStore);
                }
            } else {
                final VkmsDlcRequest vmksDlcRequest = new VkmsDlcRequest();
                final VkmsDlcRequestType vkmsDlcRequestType = new VkmsDlcRequestType();
                vkmsDlcRequestType.setFazitChallenge(TypeConvertUtils.getHexStringFromByteArray(mVkmsManStore.getFazitChallenge()).toUpperCase());
                vkmsDlcRequestType.setAction("VKMSCERT-RENEW");

                final EcuCapabilityType ecuCapability = new EcuCapabilityType();
                ecuCapability.setHwVersion(vehicle.getEcuHardwareVersion());
                ecuCapability.setSwVersion(vehicle.getEcuSoftwareVersion());
                ecuCapability.setDiagnosticAddress(mDiagnosisAddress);
                ecuCapability.setPartNumber(vehicle.getEcuPartNumber());
                vkmsDlcRequestType.setEcuCapability(ecuCapability);

                final VkmsCommonType commonType = new VkmsCommonType();
                commonType.setDiagnosticID(mDiagnosisAddress);
                commonType.setEcuTrainingCounter(mVkmsManStore.getEcuTraingCounter());
                commonType.setFazitIdString(mVkmsManStore.getFazidIdString());
                commonType.setIdentityHash(mVkmsManStore.getIdentityHash());
                commonType.setPssHash(mVkmsManStore.getPssHash());
                Vin theVin = new Vin();
                theVin.setTheVIN(vehicle.getVIN());
                commonType.setVin(theVin);
                Vin vkmsVin = new Vin();
                vkmsVin.setTheVIN(vehicle.getVkmsVIN());
                commonType.setVkmsVin(vkmsVin);
                vkmsDlcRequestType.setVkmsCommon(commonType);

                vmksDlcRequest.setVkmsDlcRequest(vkmsDlcRequestType);
                mVkmsManStore.setDlcUpdateState(VkmsManagerValues.DLC_UPDATE_STATE.DLC_DOWNLOAD);
                mVkmsMessageBroker.publish(SystemPubSubTopic.Vkms.VKMS_DLC_REQUEST, vmksDlcRequest, new pubsub.MessageObservable(mVkmsDlcRequestObserver));
            }
        }
    }

    /**
     * Uses the same field formatting as the protobuf feedback report (empty-string defaults,
     * four-character diagnostic ID and training counter) and moves the passed store to
     * DLC_DOWNLOAD before the POST.
     */
    private void publishVkmsDlcRequestWiCar(VkmsManagerValues vkmsManStore) {

        final int ecuTrainingCounter = vkmsManStore.getEcuTraingCounter();
        final String fazidIdString = vkmsManStore.getFazidIdString();
        final String identityHash = vkmsManStore.getIdentityHash();
        final String pssHash = vkmsManStore.getPssHash();

        final String ecuPartNumber = vehicle.getEcuPartNumber();
        final String vkmsVIN = vehicle.getVkmsVIN();

        final TTVICOVkmsDlcDownloadRequestV1.Builder builder = TTVICOVkmsDlcDownloadRequestV1.newBuilder();
        final TTVICOVkmsDlcDownloadRequestV1 vmksDlcRequest = builder.clear()
                .setFazitChallenge(TypeConvertUtils.getHexStringFromByteArray(vkmsManStore.getFazitChallenge()).toUpperCase())
                .setDiagnosticId(formatOnlineDlcParameters(mDiagnosisAddress.trim()))
                .setPartNumber(null != ecuPartNumber ? ecuPartNumber.trim() : "")
                .setFazitIdString(null != fazidIdString ? fazidIdString : "")
                .setVkmsVin(null != vkmsVIN ? vkmsVIN : "")
                .setEcuTrainingCounter(formatOnlineDlcParameters(Integer.toHexString(ecuTrainingCounter).trim()))
                .setPssHash(null != pssHash ? pssHash : "")
                .setIdentityHash(null != identityHash ? identityHash : "")
                .build();
        Bundle metadata = new Bundle();
        metadata.putString("#Meta#RequestMethod", Http.Method.POST.toString());

        vkmsManStore.setDlcUpdateState(VkmsManagerValues.DLC_UPDATE_STATE.DLC_DOWNLOAD);
        Log.d(LOG_TAG, "Sending VKMS_DLC_REQUEST with Fazit Challenge: " + TypeConvertUtils.getHexStringFromByteArray(mVkmsManStore.getFazitChallenge()).toUpperCase()
                + " \n Diagnostic Id: " + mDiagnosisAddress
                + " \n Part no: " + ecuPartNumber + " \n Fazit Id: " + fazidIdString + " \n VKMS Vin: " + vkmsVIN + " \n ECU Training Counter: " + formatOnlineDlcParameters(Integer.toHexString(ecuTrainingCounter).trim())
                + " \n Pssh Hash: " + pssHash + " \n Identitiy Hash: " + identityHash);
        mVkmsMessageBroker.publish(SystemPubSubTopic.Vkms.VKMS_DLC_REQUEST, vmksDlcRequest, metadata, new pubsub.MessageObservable(mVkmsDlcRequestObserver));
    }

    /**
     * Variant for steps whose next request carries no payload.
     */
    private void handleVKMSCommunicationError(PubSubTopic pubSubIdForNextRequest){
        handleVKMSCommunicationError(pubSubIdForNextRequest, null);
    }

    /**
     * In STATUS_REPORT state an error does not stop the chain: the next request is still sent, so
     * the report collects what it can. In any other state the chain is abandoned and restarted in
     * STATUS_REPORT state from remote update start.
     */
    private void handleVKMSCommunicationError(PubSubTopic pubSubIdForNextRequest, Object data){
        if (VkmsManagerValues.DLC_UPDATE_STATE.STATUS_REPORT == mVkmsManStore.getDlcUpdateState()) {
            mVkmsMessageBroker.publish(pubSubIdForNextRequest, data);
        } else {
            // Stop triggering requests to the vkms manager and start sending feedback status report immediately.
            startSendingVkmsDlcFeedbackToBackend();
        }
    }

    /**
     * A failed challenge publish switches to the feedback report, reusing the store created just
     * before the publish.
     */
    final private pubsub.MessageObserver mVkmsDlcChallengeRequestObserver = new pubsub.MessageObserver() {
        @Override
        public void onError(int id, pubsub.PublicationReport exception) {
            Log.e(LOG_TAG, "VKMS DLC Update interrupted");
            startSendingVkmsDlcFeedbackToBackend();
        }
    };

    /**
     * Guarded by mVkmsManStore, so a second trigger while a sequence runs is ignored. The store is
     * created before the request is published or deferred, so even a deferred challenge blocks
     * further triggers.
     */
    private void publishVkmsDlcChallengeRequest(){
        if(null != mVkmsManStore){
            Log.e(LOG_TAG, "VKMS DLC Update already in progress. DLC Update/Download trigger ignored.");
            return;
        }

        // The backend type is read once per sequence here; every later step branches on this
        // value.
        mBackendType = SystemConfigData.getInstance().getBackendType();
        Log.d(LOG_TAG, "Starting DLC download sequence for " + mBackendType + " backend");

        // Reset retry counter
        mRetryVkmsCount = 0;
        // Saving the instance till the feedback status report is not published.
        mVkmsManStore = new VkmsManagerValues();
        // publish request
        if(mBackendType.equals(SystemConfigData.BackendType.WIRELESSCAR)) {
            PubSubTopicState state = mConfigurationManager.getState(SystemPubSubTopic.Vkms.VKMS_DLC_CHALLENGE_REQUEST);
            if(state.isEnabled() && state.isConnected()) {
                publishVkmsChallengeRequestWiCar();
            } else {
                Log.d(LOG_TAG, "DLC challenge request topic is inactive");
                // The challenge listener only records that a request is pending;
                // publishVkmsChallengeRequestWiCar builds the request when the topic becomes
                // usable.
                vkmsPubSubTopicStateListenerChallengeReq.setChallengeRequestPending(true);
            }
        } else {
            final VkmsDlcChallengeRequest req = new VkmsDlcChallengeRequest();
            final VkmsDlcChallengeRequestType reqType = new VkmsDlcChallengeRequestType();
            Vin theVin = new Vin();
            theVin.setTheVIN(vehicle.getVIN());
            reqType.setVin(theVin);
            req.setVkmsDlcChallengeRequest(reqType);
            mVkmsMessageBroker.publish(SystemPubSubTopic.Vkms.VKMS_DLC_CHALLENGE_REQUEST, req, new pubsub.MessageObservable(mVkmsDlcChallengeRequestObserver));
        }
    }

    /**
     * The protobuf challenge request has no fields set and is sent as a GET.
     */
    private void publishVkmsChallengeRequestWiCar() {
        final TTVICOVkmsDlcChallengeRequestV1.Builder newBuilder = TTVICOVkmsDlcChallengeRequestV1.newBuilder();
        final TTVICOVkmsDlcChallengeRequestV1 dlcChallenge = newBuilder
                .build();
        Bundle metadata = new Bundle();
        metadata.putString("#Meta#RequestMethod", Http.Method.GET.toString());
        mVkmsMessageBroker.publish(SystemPubSubTopic.Vkms.VKMS_DLC_CHALLENGE_REQUEST, dlcChallenge, metadata, new pubsub.MessageObservable(mVkmsDlcChallengeRequestObserver));
        Log.d(LOG_TAG, "DLC challenge request is published");
    }

    /**
     * Takes the FAZIT challenge from either response format, stores it in decoded form and starts
     * the VKMS manager chain with remote update start. An empty or missing challenge, including a
     * payload of any other type, goes to the feedback report.
     */
    private void handleVkmsDlcChallengeResponse(Object message){
        if(mVkmsManStore == null) {
            // Ignore DLC Challenge response if not requested.
            Log.e(LOG_TAG, "Ignoring unexpected VKMS DLC Challenge Response");
            return;
        }
        Log.d(LOG_TAG, "Received Vkms DLC Challenger Response from the BE");
        byte[] encodedFazitChallenge = null;
        if(message instanceof VkmsDlcChallengeResponse) {
            final VkmsDlcChallengeResponse resp = (VkmsDlcChallengeResponse) message;
            final VkmsDlcChallengeResponseType respType = resp.getVkmsDlcChallengeResponse();
            encodedFazitChallenge = TypeConvertUtils.toByteArray(respType.getFazitChallenge());
        } else if(message instanceof TTVICTVkmsDlcChallengeResponseV1) {
            final TTVICTVkmsDlcChallengeResponseV1 resp = (TTVICTVkmsDlcChallengeResponseV1) message;
            encodedFazitChallenge = resp.getFazitChallengeBytes().toByteArray();
        }

        if(null != encodedFazitChallenge && encodedFazitChallenge.length > 0) {
            Log.d(LOG_TAG, "The Fazit Challenge [ " + new String(encodedFazitChallenge) + " ] is saved");
            mVkmsManStore.setFazitChallenge(decodeFazitChallenge(encodedFazitChallenge));
            // Continue with Remote update start request.
            mVkmsMessageBroker.publish(SystemPubSubTopic.Vkms.VKMS_REMOTE_UPDATE_START_REQ, null);
        } else {
            // Empty fazit Challenge, send feedback status report
            Log.e(LOG_TAG, "Fazit Challenge cannot be null. VKMS DLC update failed. Sending feedback status report for received msg : " + message);
            startSendingVkmsDlcFeedbackToBackend();
        }
    }

    /**
     * Turns the received challenge into 16 raw bytes: 32 bytes are read as hex text and decoded to
     * 16, 16 bytes are used as they are, and any other length, such as 20, yields a new 16-byte
     * array.
     */
    private byte[] decodeFazitChallenge(byte[] encodedFazitChallenge) {
        // Initializing default value for fazit challenge
        byte[] fazitChallenge = new byte[16];
        // 32 bytes are hex encoded, 16 bytes are taken as they are
        if (encodedFazitChallenge.length == 32) {
            fazitChallenge = Hex.decode(encodedFazitChallenge);
        } else if (encodedFazitChallenge.length == 16) {
            fazitChallenge = encodedFazitChallenge;
        }
        return fazitChallenge;
    }

    /**
     * For WIRELESSCAR an empty payload means no update is needed, and nothing is sent to CAIMAN.
     * Otherwise the bytes are converted to a short array that the CAIMAN job request carries with
     * its length; CAIMAN's answer returns as CAIMAN_TRUSTSTORE_UPDATE_JOB_RESP. A failed
     * conversion is reported as a download error.
     */
    private void handleThirdPartyTrustStoreRCCDownload(byte[] payloadInBytes) {
        if(SystemConfigData.BackendType.WIRELESSCAR.equals(SystemConfigData.getInstance().getBackendType()) && payloadInBytes.length <= 0) {
            Log.d(LOG_TAG, "No Content has been received, Trust Store is already up-to-date");
        } else {
            Log.d(LOG_TAG, "Sending the RCC payload to CAIMAN ");
            final CaimanTruststoreUpdateJobReqds updateCertJobreq = new CaimanTruststoreUpdateJobReqds();
            short[] payloadInShort = TypeConvertUtils.byteArrayToShortArray(payloadInBytes);
            if(null != payloadInShort) {
                updateCertJobreq.setData(payloadInShort);
                updateCertJobreq.setSize(payloadInShort.length);
                mMessenger.publish(ChannelIntern.CAIMAN_CHANNEL, SystemPubSubId.CaiManager.CAIMAN_TRUSTSTORE_UPDATE_JOB_REQ, updateCertJobreq);
            } else {
                Log.e(LOG_TAG, "Payload in bytes could not be transformed to short. ");
                publishTruststoreUpdateStatus(StatusCode.STATUS_CODE_DOWNLOAD_ERROR);
            }
        }
    }

    /**
     * Reports a CAIMAN or download result and ends the update by clearing mIsTPTUpdateInProgress
     * on every path. CAIMAN_OK first requests a CAIMAN timestamp and records the provisioned flag.
     * For WIRELESSCAR every recognized code is sent; other backends get only codes with a protobuf
     * status type, so CAIMAN_ERROR_TS_STORAGE (45) and CAIMAN_ERROR_TS_TIMESTAMP (46) are only
     * logged there.
     */
    private void publishTruststoreUpdateStatus(StatusCode statusCode) {

        if(statusCode != StatusCode.UNRECOGNIZED) {

            if (statusCode == StatusCode.CAIMAN_OK) {
                mCaimanMessageBroker.publish(SystemPubSubTopic.ThirdPartyTruststore.CAIMAN_TRUSTSTORE_TIMESTAMP_REQ, null);

                // when the trust store update is successful, persist that the system is provisioned
                SharedPreferences preDeliveryPref = getSharedPreferences("PreDeliveryInspection", 0);
                // The flag is written once; later successes leave an existing entry untouched.
                if (preDeliveryPref.contains("tptruststore_v1") == false) {
                    SharedPreferences.Editor editor = preDeliveryPref.edit();
                    editor.putBoolean("tptruststore_v1", true);
                    editor.commit();
                }
            }

            if(SystemConfigData.BackendType.WIRELESSCAR.equals(SystemConfigData.getInstance().getBackendType()) ) {
                // Parse and download errors send an empty container ID instead of the one CAIMAN
                // last returned.
                if((statusCode == StatusCode.CAIMAN_ERROR_TS_PARSE || statusCode == StatusCode.STATUS_CODE_DOWNLOAD_ERROR)) {
                    // Sending empty container ID to the Back End
                    publishTruststoreUpdateStatusWirelessCar("", statusCode);
                } else {
                    publishTruststoreUpdateStatusWirelessCar(mNewContainerId, statusCode);
                }
            } else if (statusCode.getStatusCodeType() != TptruststoreV1StatusV1M0B0.Status.StatusCodeType.UNRECOGNIZED) {

                final TptruststoreV1StatusV1M0B0.Status.Builder statusBuilder = TptruststoreV1StatusV1M0B0.Status.newBuilder();
                final TptruststoreV1StatusV1M0B0.Status statusResp = statusBuilder.clear()
                        .setStatusCode(statusCode.getStatusCodeType())
                        .build();

                Bundle metadata = new Bundle();
                // This status goes out as a PUT on the cloud channel, unlike the POST used for
                // WIRELESSCAR.
                metadata.putString("#Meta#RequestMethod", Http.Method.PUT.toString());
                mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.ThirdPartyTrustStore.TPTRUSTSTORE_DOWNLOADCERT_STATUS, statusResp, metadata);
            } else {
                Log.e(LOG_TAG, "TrustStore Update status cannot be sent. No status code type for " + statusCode);
            }
        } else {
            Log.e(LOG_TAG, "TrustStore Update status cannot be sent. Unrecognized status code");
        }

        mIsTPTUpdateInProgress = false;

    }

    /**
     * POSTs the status with the VIN and a freshly read diagnostic address in metadata, under the
     * placeholder keys declared above.
     */
    private void publishTruststoreUpdateStatusWirelessCar(String containerId, StatusCode statusCode){
        final TTVICOTruststoreUpdateReportTSCStatusV1.Builder statusBuilder = TTVICOTruststoreUpdateReportTSCStatusV1.newBuilder();
        final TTVICOTruststoreUpdateReportTSCStatusV1 statusResp = statusBuilder.clear().setStatusCode(statusCode.getStatusCodeTypeWirelessCar()).setContainerId(containerId).build();
        Bundle metadata = new Bundle();
        metadata.putString("#Meta#RequestMethod", Http.Method.POST.toString());
        metadata.putString(URL_PLACE_HOLDER_VIN, vehicle.getVIN());
        metadata.putString(URL_PLACE_HOLDER_DIAGNOSTIC_ADDRESS, SystemConfigData.getInstance().getDeviceDiagnosticAddress());
        mBackendMessageBroker.publish(SystemPubSubTopic.ThirdPartyTruststore.TRUSTSTORE_DOWNLOAD_CERT_HTTP_STATUS, statusResp, metadata);
    }

    /**
     * Clearing the store before publishing ends the sequence, so new DLC triggers are accepted
     * from here on.
     */
    private void resetAndSendRemoteUpdateStopReq() {
        // Reset VKMS update msgs
        mVkmsManStore = null;
        mVkmsMessageBroker.publish(SystemPubSubTopic.Vkms.VKMS_REMOTE_UPDATE_STOP_REQ, null);
    }

    /**
     * Switches to the feedback report path: creates a store if none exists, sets STATUS_REPORT and
     * reruns remote update start, so the chain collects FAZIT ID, hashes and training counter
     * before sendVkmsDlcStatusFeedbackRequest is called.
     */
    private void startSendingVkmsDlcFeedbackToBackend(){
        if(null == mVkmsManStore) {
            mVkmsManStore = new VkmsManagerValues();
        }
        mVkmsManStore.setDlcUpdateState(VkmsManagerValues.DLC_UPDATE_STATE.STATUS_REPORT);
        mVkmsMessageBroker.publish(SystemPubSubTopic.Vkms.VKMS_REMOTE_UPDATE_START_REQ, null);
    }

    /**
     * Forces a value to exactly four characters: longer input keeps its first four, and shorter
     * input is left-padded with zeros. Examples: "12345" gives "1234", "1A" gives "001A" and ""
     * gives "0000".
     */
    private String formatOnlineDlcParameters(final String onlineDlcParameter) {
        String formattedOnlineDlcParameter = "";
        if (onlineDlcParameter.length() > 4) {
            formattedOnlineDlcParameter = onlineDlcParameter.substring(0,4);
        } else {
            formattedOnlineDlcParameter = ("0000" + onlineDlcParameter).substring(onlineDlcParameter.length());
        }
        return formattedOnlineDlcParameter;
    }

    /**
     * Each constant pairs a CAIMAN numeric status with its status type for the typed backend and
     * for the WIRELESSCAR report. STATUS_CODE_DOWNLOAD_ERROR and UNRECOGNIZED have no CAIMAN
     * number and are chosen directly in code.
     */
    private enum StatusCode {
        CAIMAN_OK(0, TptruststoreV1StatusV1M0B0.Status.StatusCodeType.STATUSCODETYPE_SUCCESS, TTVICOTruststoreUpdateReportTSCStatusV1.StatusCode.STATUS_CODE_SUCCESS),
        CAIMAN_ERROR_TS_PARSE(40, TptruststoreV1StatusV1M0B0.Status.StatusCodeType.STATUSCODETYPE_PARSE_ERROR, TTVICOTruststoreUpdateReportTSCStatusV1.StatusCode.STATUS_CODE_PARSE_ERROR),
        CAIMAN_ERROR_TS_SIGN_VALIDATION(41, TptruststoreV1StatusV1M0B0.Status.StatusCodeType.STATUSCODETYPE_SIGN_VALIDATION_ERROR, TTVICOTruststoreUpdateReportTSCStatusV1.StatusCode.STATUS_CODE_SIGN_VALIDATION_ERROR),
        CAIMAN_ERROR_TS_DOWNGRADE(42, TptruststoreV1StatusV1M0B0.Status.StatusCodeType.STATUSCODETYPE_DOWNGRADE_ERROR, TTVICOTruststoreUpdateReportTSCStatusV1.StatusCode.STATUS_CODE_DOWNGRADE_ERROR),
        CAIMAN_ERROR_TS_CERT_DECODE(43, TptruststoreV1StatusV1M0B0.Status.StatusCodeType.STATUSCODETYPE_CERT_DECODE_ERROR, TTVICOTruststoreUpdateReportTSCStatusV1.StatusCode.STATUS_CODE_CERT_DECODE_ERROR),
        CAIMAN_ERROR_TS_RCC_ROLLBACK(44, TptruststoreV1StatusV1M0B0.Status.StatusCodeType.STATUSCODETYPE_RCC_ROLLBACK, TTVICOTruststoreUpdateReportTSCStatusV1.StatusCode.STATUS_CODE_TSC_ROLLBACK),
        CAIMAN_ERROR_TS_STORAGE(45, TptruststoreV1StatusV1M0B0.Status.StatusCodeType.UNRECOGNIZED, TTVICOTruststoreUpdateReportTSCStatusV1.StatusCode.STATUS_CODE_STORAGE_ERROR),
        CAIMAN_ERROR_TS_TIMESTAMP(46, TptruststoreV1StatusV1M0B0.Status.StatusCodeType.UNRECOGNIZED, TTVICOTruststoreUpdateReportTSCStatusV1.StatusCode.STATUS_CODE_TIMESTAMP_ERROR),
        STATUS_CODE_DOWNLOAD_ERROR(null, TptruststoreV1StatusV1M0B0.Status.StatusCodeType.STATUSCODETYPE_DOWNLOAD_ERROR, TTVICOTruststoreUpdateReportTSCStatusV1.StatusCode.STATUS_CODE_DOWNLOAD_ERROR),
        UNRECOGNIZED(null, TptruststoreV1StatusV1M0B0.Status.StatusCodeType.UNRECOGNIZED, TTVICOTruststoreUpdateReportTSCStatusV1.StatusCode.UNRECOGNIZED);

        private final Integer caimanStatusCode;
        private final TTVICOTruststoreUpdateReportTSCStatusV1.StatusCode statusCodeTypeWirelessCar;
        private final TptruststoreV1StatusV1M0B0.Status.StatusCodeType statusCodeType;

        StatusCode(final Integer caimanStatusCode, final TptruststoreV1StatusV1M0B0.Status.StatusCodeType statusCodeType, final TTVICOTruststoreUpdateReportTSCStatusV1.StatusCode statusCodeTypeWirelessCar){
            this.caimanStatusCode = caimanStatusCode;
            this.statusCodeType = statusCodeType;
            this.statusCodeTypeWirelessCar = statusCodeTypeWirelessCar;
        }

        /**
         * Linear search by CAIMAN number; null or unmatched input returns UNRECOGNIZED, so 42
         * gives CAIMAN_ERROR_TS_DOWNGRADE and 99 gives UNRECOGNIZED. Entries with a null number
         * never match, because equals is called on the non-null input.
         */
        private static StatusCode of(final Integer statusInt) {
            StatusCode statusCodeVal = UNRECOGNIZED;
            if(statusInt != null) {
                for (final StatusCode val : StatusCode.values()) {
                    if (statusInt.equals(val.caimanStatusCode)) {
                        statusCodeVal = val;
                        break;
                    }
                }
            }
            return statusCodeVal;
        }

        TTVICOTruststoreUpdateReportTSCStatusV1.StatusCode getStatusCodeTypeWirelessCar() {
            return statusCodeTypeWirelessCar;
        }

        TptruststoreV1StatusV1M0B0.Status.StatusCodeType getStatusCodeType() {
            return statusCodeType;
        }
    }

    /**
     * Watches the cloud-channel download request started by TPT_NOTIFY_JOB; an error reports a
     * download error, which also clears the in-progress flag.
     */
    private final MessageObserver mTPTruststoreRCCRequestObserver = new MessageObserver() {
        @Override
        public void onError(int id, PublicationReport exception) {
            int httpStatusCode = exception.getErrorCode();
            Log.e(LOG_TAG, "Request to download the ThirdPartyTruststore RCC failed. Error code: " + httpStatusCode);
            publishTruststoreUpdateStatus(StatusCode.STATUS_CODE_DOWNLOAD_ERROR);
        }
    };

    /**
     * Handles the trust store and VKMS DLC messages received from the Backend.
     */
    private final MessageListener<Object> mBackendMessageListener = new MessageListener<Object>() {
        @Override
        public void onMessage(PubSubTopic topic, Object message, Bundle metadata) {
            // A notify job starts a download directly, without a container ID or renewal reason,
            // unless an update is already in progress.
            if (SystemPubSubTopic.ThirdPartyTruststore.TPT_NOTIFY_JOB.equals(topic)) {
                if (!mIsTPTUpdateInProgress) {
                    MessageObservable httpObservable = new MessageObservable(mTPTruststoreRCCRequestObserver);
                    mIsTPTUpdateInProgress = true;
                    Log.d(LOG_TAG, "Notify Job received, sending HTTP request to download RCC certificate ");
                    mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.ThirdPartyTrustStore.TPTRUSTSTORE_DOWNLOADCERT_HTTP_REQUEST, null, httpObservable);
                } else {
                    Log.e(LOG_TAG, "TPT NOTIFY JOB Ignored - Reason: TPT Update already in progress");
                }
            } else if(SystemPubSubTopic.ThirdPartyTruststore.TRUST_STORE_REQ.equals(topic)) {
                // Needs both flags clear; it sets both, records the JOB renewal reason without an
                // operation ID and asks CAIMAN for the container ID. mIsNewTSUpdateTrigger stays
                // set until the next clamp 15 on-edge, so at most one such request is accepted per
                // clamp cycle.
                if (!mIsNewTSUpdateTrigger && !mIsTPTUpdateInProgress) {
                    Log.d(LOG_TAG, "Trust Store request has been received");
                    mIsTPTUpdateInProgress = true;
                    mIsNewTSUpdateTrigger = true;
                    mRenewalReason = TTVICOTruststoreUpdateRequestTSCV1.RenewalReason.RENEWAL_REASON_JOB;
                    mOperationId = "";
                    mBackendMessageBroker.publish(SystemPubSubTopic.ThirdPartyTruststore.CAIMAN_TRUSTSTORE_CONTAINERID_REQ, null);
                } else {
                    Log.e(LOG_TAG, "Update request Ignored - Reason: TPT Update already in progress");
                }
            } else if(SystemPubSubTopic.ThirdPartyTruststore.CAIMAN_TRUSTSTORE_CONTAINERID_RESP.equals(topic)) {
                if (message instanceof CaimanTruststoreContaineridRespds) {
                    final ContainerId containerId = ((CaimanTruststoreContaineridRespds) message).getData();
                    // Replies are acted on only while an update is in progress or triggered.
                    // Status 0 passes the returned container ID on; status 4 repeats the request
                    // after 10 s with no retry limit; 29 and any other status continue without a
                    // container ID.
                    if (containerId != null && (mIsTPTUpdateInProgress || mIsNewTSUpdateTrigger)) {
                        switch (containerId.getStatus()) {
                            case 0:
                                Log.d(LOG_TAG, " Container ID received");
                                // Send trust store update request to the backend
                                triggerTruststoreUpdate(mRenewalReason, mOperationId, new String(containerId.getContainerId()));
                                break;
                            case 4:
                                // Retry to send the container id request
                                Log.d(LOG_TAG, " CAIMAN not ready send container ID request again");
                                mHandler.postDelayed(() -> mBackendMessageBroker.publish(SystemPubSubTopic.ThirdPartyTruststore.CAIMAN_TRUSTSTORE_CONTAINERID_REQ, null), RETRY_TIMESTAMP_DELAY);
                                break;
                            case 29:
                                Log.d(LOG_TAG, " No Container ID data received");
                                triggerTruststoreUpdate(mRenewalReason, mOperationId, "");
                                break;
                            default:
                                Log.d(LOG_TAG, " Not a valid state empty Container ID");
                                triggerTruststoreUpdate(mRenewalReason, mOperationId, "");
                                break;
                        }
                    }
                }
            } else if (SystemPubSubTopic.Vkms.VKMS_DLC_UPDATE_INITIATION.equals(topic)) {
                Log.d(LOG_TAG, "Received VKMS DLC Update Job from Backend.");
                publishVkmsDlcChallengeRequest();
            } else if(SystemPubSubTopic.Vkms.VKMS_DLC_UPDATE_JOB.equals(topic)) {
                publishVkmsDlcChallengeRequest();
            } else if(SystemPubSubTopic.Vkms.VKMS_DLC_CHALLENGE_RESPONSE.equals(topic)) {
                handleVkmsDlcChallengeResponse(message);
            } else if(SystemPubSubTopic.Vkms.VKMS_DLC_RESPONSE.equals(topic)) {
                handleVkmsDlcResponse(message);
            }
        }
    };

    /**
     * Detects the off-to-on edge of clamp 15; the signal counts as on only if its value is true
     * and its state is 0. Example: false then true clears mIsNewTSUpdateTrigger, while true then
     * true, or a true value with state 1, does not.
     */
    coreservices.pubsub.MessageListener mVehicleMessageListener = new coreservices.pubsub.MessageListener() {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            if(PubSubId.Vehicle.CLAMP_15.equals(id)) {
                if(message instanceof StatefulBool) {
                    StatefulBool clamp15= (StatefulBool) message;
                    boolean oldClamp15 = mLastClamp15;
                    mLastClamp15 = clamp15.getValue() && clamp15.getState() == 0;
                    Log.d(LOG_TAG, "Last C1amp15: " + oldClamp15 +" Current Clamp15: " + mLastClamp15);
                    if(!oldClamp15 && mLastClamp15) {
                        mIsNewTSUpdateTrigger = false;
                    }
                }
            }
        }
    };

    /**
     * Renewal reason 0 triggers an empty-truststore renewal without an operation ID, and 1 an
     * unknown-CA renewal carrying the request's operation ID. Both are ignored while
     * mIsNewTSUpdateTrigger is set, and unlike TRUST_STORE_REQ they neither check nor set
     * mIsTPTUpdateInProgress. The container ID request goes through mCaimanMessageBroker.
     */
    private final MessageListener<Object> mCscUpdateTrustStoreListener = new MessageListener<Object>() {
        @Override
        public void onMessage(PubSubTopic topic, Object message, Bundle metadata) {
            if (SystemPubSubTopic.CoreServiceManagemenet.CSC_UPDATE_TRUSTSTORE_REQUEST.equals(topic)){
                Log.d(LOG_TAG, "Received Csc Update TrustStore Request");
                if (message instanceof CscUpdateTruststoreReq) {
                    CscUpdateTruststoreReq request = (CscUpdateTruststoreReq) message;
                    if (0 == request.getRenewalReason()) {
                        if (!mIsNewTSUpdateTrigger) {
                            mIsNewTSUpdateTrigger = true;
                            mRenewalReason = TTVICOTruststoreUpdateRequestTSCV1.RenewalReason.RENEWAL_REASON_EMPTYTS;
                            mOperationId = "";
                            mCaimanMessageBroker.publish(SystemPubSubTopic.ThirdPartyTruststore.CAIMAN_TRUSTSTORE_CONTAINERID_REQ, null);
                        }
                    } else if (1 == request.getRenewalReason()) {
                        if (!mIsNewTSUpdateTrigger) {
                            mIsNewTSUpdateTrigger = true;
                            mRenewalReason = TTVICOTruststoreUpdateRequestTSCV1.RenewalReason.RENEWAL_REASON_UNKNOWNCA;
                            mOperationId = new String(request.getOperationId());
                            mCaimanMessageBroker.publish(SystemPubSubTopic.ThirdPartyTruststore.CAIMAN_TRUSTSTORE_CONTAINERID_REQ, null);
                        }
                    } else {
                        Log.d(LOG_TAG, "Received CSC_UPDATE_TRUSTSTORE_REQUEST with an invalid renewal reason");
                    }
                }
            }
        }
    };

    /**
     * Watches the truststore download POST: a success with code 204 means nothing to update and
     * only clears the in-progress flag, while other success codes leave it unchanged. An error
     * clears it and reports a download error.
     */
    private final pubsub.MessageObserver mTPTruststoreRCCRequestWirelessCarObserver = new pubsub.MessageObserver() {
        @Override
        public void onSuccess(int id, pubsub.PublicationReport report) {
            if(204 == report.getErrorCode()) {
                Log.i(LOG_TAG, "TrustStore is already up-to-date");
                mIsTPTUpdateInProgress = false;
            }
        }

        @Override
        public void onError(int id, pubsub.PublicationReport report) {
            int httpStatusCode = report.getErrorCode();
            Log.e(LOG_TAG, "Request to download the ThirdPartyTruststore RCC failed. Error code: " + httpStatusCode);
            mIsTPTUpdateInProgress = false;
            publishTruststoreUpdateStatus(StatusCode.STATUS_CODE_DOWNLOAD_ERROR);
        }
    };

    /**
     * Holds one deferred truststore trigger; a second deferral before it fires overwrites the
     * first. On a state change it replays the trigger through triggerTruststoreUpdate once the
     * download topic is enabled and all three values are set, then clears them so it fires only
     * once.
     */
    private class TSPubSubTopicStateListener extends PubSubTopicStateListener {
        private TTVICOTruststoreUpdateRequestTSCV1.RenewalReason renewalReason;
        private String operationId;
        private String containerId;

        void setValuesAndEnableListener(final TTVICOTruststoreUpdateRequestTSCV1.RenewalReason renewalReason, final String operationId, final String containerId){
            this.renewalReason = renewalReason;
            this.operationId = operationId;
            this.containerId = containerId;
        }

        @Override
        public void onStateChanged(Map<PubSubTopic, PubSubTopicState> pubSubTopicStateMap) {
            // Only enabled is checked here, whereas the VKMS listeners also require connected.
            if(mConfigurationManager.getState(SystemPubSubTopic.ThirdPartyTruststore.TRUSTSTORE_DOWNLOAD_CERT_HTTP_REQ).isEnabled()){
                // Publish Trust Store Trigger
                if(areValuesValid()) {
                    SystemConfigurationService.this.triggerTruststoreUpdate(this.renewalReason, this.operationId, this.containerId);
                    // Reset stored values
                    resetValues();
                }
            }
        }

        private void resetValues() {
            this.renewalReason = null;
            this.operationId = null;
            this.containerId = null;
        }

        private boolean areValuesValid() {
            // Empty strings count as set; only null means nothing is pending.
            return (null != this.renewalReason && null != this.operationId && null != this.containerId);
        }
    }

    /**
     * Holds the store for a deferred WIRELESSCAR feedback report and publishes it once the topic
     * is both enabled and connected; clearing the reference afterwards keeps later state changes
     * from sending it twice.
     */
    private class VkmsPubSubTopicStateListenerFeedbackReq extends PubSubTopicStateListener {
        private VkmsManagerValues vkmsManStore = null;

        void setValuesAndEnableListener(final VkmsManagerValues vkmsManStore){
            this.vkmsManStore = vkmsManStore;
        }

        @Override
        public void onStateChanged(Map<PubSubTopic, PubSubTopicState> pubSubTopicStateMap) {
            final PubSubTopicState state = mConfigurationManager.getState(SystemPubSubTopic.Vkms.VKMS_DLC_STATUS_FEEDBACK_REQUEST);
            if(state.isEnabled() && state.isConnected() && null != this.vkmsManStore) {
                publishVkmsFeedbackRequestWiCar(this.vkmsManStore);
                vkmsManStore = null;
            }
        }
    }

    /**
     * Same pattern for the deferred DLC download request; publishVkmsDlcRequestWiCar moves the
     * held store to DLC_DOWNLOAD when it is finally sent.
     */
    private class VkmsPubSubTopicStateListenerDownloadReq extends PubSubTopicStateListener {

        private VkmsManagerValues vkmsManStore = null;

        void setValuesAndEnableListener(final VkmsManagerValues vkmsManStore){
            this.vkmsManStore = vkmsManStore;
        }

        @Override
        public void onStateChanged(Map<PubSubTopic, PubSubTopicState> pubSubTopicStateMap) {
            final PubSubTopicState state = mConfigurationManager.getState(SystemPubSubTopic.Vkms.VKMS_DLC_REQUEST);
            if(state.isEnabled() && state.isConnected() && null != this.vkmsManStore) {
                publishVkmsDlcRequestWiCar(this.vkmsManStore);
                this.vkmsManStore = null;
            }
        }
    }

    /**
     * Only a flag is kept because the challenge request has no content to capture; it is reset
     * after publishing so that a later state change does not repeat the request.
     */
    private class VkmsPubSubTopicStateListenerChallengeReq extends PubSubTopicStateListener {
        private boolean challengeRequestPending = false;

        void setChallengeRequestPending(boolean state) {
            this.challengeRequestPending = state;
        }

        @Override
        public void onStateChanged(Map<PubSubTopic, PubSubTopicState> pubSubTopicStateMap) {
            final PubSubTopicState state = mConfigurationManager.getState(SystemPubSubTopic.Vkms.VKMS_DLC_CHALLENGE_REQUEST);
            if(state.isEnabled() && state.isConnected() && challengeRequestPending) {
                publishVkmsChallengeRequestWiCar();
                challengeRequestPending = false;
            }
        }
    }
}
