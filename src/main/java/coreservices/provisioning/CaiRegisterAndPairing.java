/*
 * Runs CAI register and pairing as a chain of publish/response steps over VEHICLE_CHANNEL and
 * CAIMAN_CHANNEL. A successful SET_CA_CERT response starts it: OCRN-A and the challenge come from
 * the cached OCRNA message or from fixed defaults, a self-signed certificate is built, ECFP is
 * obtained, and then the self-signed client certificate and the HTTP request go to Caiman. The
 * activation response is parsed and its certificate and challenge are checked against OCRN-A. An
 * optional OCRN-B round trip checks the certificate subject before the signed client certificate
 * is sent. Each request arms a 60-second timeout that its listener cancels, and byte-array fields
 * carry state between the callbacks.
 */
package coreservices.provisioning;

import static coreservices.provisioning.ProvisioningService.RnPResult.BACKEND_ERROR;
import static coreservices.provisioning.ProvisioningService.RnPResult.INTERNAL_ERROR;
import static coreservices.provisioning.ProvisioningService.RnPResult.SUCCESS;

import coreservices.codec.Codec;
import coreservices.codec.DecoderException;
import coreservices.configuration.SystemConfigData;
import coreservices.configuration.Vehicle;
import coreservices.diagnostics.ConnectionSteps;
import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;
import coreservices.security.cert.CAICertificateGenerator;
import coreservices.security.cert.SelfSignedCertificate;
import coreservices.time.Clock;
import coreservices.util.TypeConvertUtils;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.error.genericerror.ErrorResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.certificate.RegisterAndPairingResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.registerandpairing.RegisterAndPairingRequestCAI;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.registerandpairingtype.CAIRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.registerandpairingtype.EcuCapabilityType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.registerandpairingtype.RegisterAndPairingType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.ServiceListType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.ServiceType;
import domain.backend.mbb.v1.models.sharedservices.library.commontypes.Vin;
import domain.javasystem.v1.models.CaimanActivationReqds;
import domain.javasystem.v1.models.CaimanActivationRespds;
import domain.javasystem.v1.models.CaimanActivationResponseData;
import domain.javasystem.v1.models.CaimanCertData;
import domain.javasystem.v1.models.CaimanChallenge;
import domain.javasystem.v1.models.CaimanClientCert;
import domain.javasystem.v1.models.CaimanClientCertSelfsignedReqds;
import domain.javasystem.v1.models.CaimanClientCertSelfsignedRespds;
import domain.javasystem.v1.models.CaimanClientCertSignedReqds;
import domain.javasystem.v1.models.CaimanClientCertSignedRespds;
import domain.javasystem.v1.models.CaimanKey;
import domain.javasystem.v1.models.CaimanSetCaCertReqds;
import domain.javasystem.v1.models.CaimanSetCaCertRespds;
import domain.javasystem.v1.models.CaimanString;
import domain.vehicle.v1.models.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import mitetec.os.Bundle;
import mitetec.telephony.TelephonyManager;
import mitetec.util.Base64;
import mitetec.util.Log;

/**
 * Register and pairing Provisioner for CAI devices.
 */
class CaiRegisterAndPairing extends Provisioner {
    /**
     * Challenge wrapper built from mChallengeFromVAL. It is rebuilt in onStartCaiProvisioning and
     * again in createClientCertSignedRequest, and sendClientCertRequests requires it to be
     * non-null.
     */
    private CaimanChallenge mCaimanChallenge = null;
    /**
     * OCRN-A is either the extracted 16-byte value from the cached OCRNA message or DEFAULT_OCRN_A
     * when the immobilizer is off. It is embedded in the self-signed certificate, and the
     * challenge decoded from the backend response must equal it.
     */
    private byte[] mOcrnAFromVAL = null;
    /**
     * ECFP value returned by VAL, or DEFAULT_ECFP. createRnPReq places it in the outgoing
     * register-and-pairing request.
     */
    private byte[] mEcfpFromVAL = null;
    /**
     * Extracted 16-byte OCRN-B reply, compared against the CN=OCRN: entry of the backend
     * certificate's subject.
     */
    private byte[] mOcrnBFromVAL = null;
    /**
     * Challenge sent to the backend: the first 16 bytes of the cached OCRNA message, or
     * DEFAULT_CHALLENGE. For a 32-byte message it differs from OCRN-A, which comes from bytes 16
     * to 31.
     */
    private byte[] mChallengeFromVAL = null;
    /**
     * Encoded self-signed certificate from createSelfSignedCertificate. The tail of its SHA-256
     * becomes the ECFP request, and the certificate itself is embedded in the register-and-pairing
     * request.
     */
    private byte[] mCaiCertificate = null;
    /**
     * First holds the certificate text from the backend response, then is replaced by the
     * Base64-decoded bytes, which createClientCertSignedRequest sends to Caiman.
     */
    private byte[] mCertificateBase64 = null;
    /**
     * Backend certificate parsed in processRnPResponse. It is assigned only after the OCRN-A check
     * passes and is read by the OCRNB listener. It can be null if parsing failed, and
     * checkCertificateStructure then returns false.
     */
    private X509Certificate mX509Certificate;

    /**
     * Pending-timeout Runnables: a non-null value means the matching request is outstanding.
     * Listeners cancel and clear them on a reply, and cleanUp cancels all four. mCaiTimeOutHandler
     * is shared by the SET_CA_CERT and CLIENT_CERT_SIGNED requests.
     */
    private Runnable mOcrnBFaultHandler = null;
    private Runnable mEcfpFaultHandler = null;
    private Runnable mSelfSignedTimeOutHandler = null;
    private Runnable mCaiTimeOutHandler = null;

    /**
     * Source of the IMEI and IMSI placed in the register-and-pairing request.
     */
    private final TelephonyManager mTelephonyManager;

    private static final String LOG_TAG = "CaiRnP [RNP]";
    /**
     * The same listener instances must be passed to both subscribe and unsubscribe so that cleanUp
     * removes exactly what the constructor added.
     */
    private final MessageListener mVehicleMessageListener;
    private final CaimanCAIMessageListener mCaimanCAIMessageListener;
    private final RegisterAndPairingStatusCodeHandler mStatusCodeHandler;

    /**
     * Chooses between the immobilizer path (cached OCRN-A, ECFP and OCRN-B round trips, subject
     * check) and the path that uses the fixed default values.
     */
    private final boolean mUseImmobilizer;
    /**
     * Values stored with ConnectionSteps: 10 and 0 for certificate generation, 40 and 20 for
     * backend authentication.
     */
    private static final int CONNECTION_STEP_CERT_GEN_OK = 10;
    private static final int CONNECTION_STEP_CERT_GEN_NOK = 0;
    /**
     * OCRN-A, OCRN-B, the decoded backend challenge and the challenge prefix taken from the OCRNA
     * message are all this size.
     */
    private static final int OCRN_CHALLENGE_SIZE = 16;

    /**
     * Milliseconds to wait for VAL to answer the OCRN-B and ECFP requests before reporting
     * INTERNAL_ERROR.
     */
    private static final int OCRN_TIMEOUT = 60000; // 1min
    private static final int ECFP_TIMEOUT = 60000; // 1min

    /**
     * Immobilizer messages arrive either as the 16-byte data alone or as a 32-byte message whose
     * second half is the data; extractImmobilizerData handles both shapes.
     */
    private static final int IMMOBILZER_MESSAGE_SIZE = 32;
    private static final int IMMOBILIZER_DATA_SIZE = 16;
    private static final int CONNECTIONSTEP_BACKEND_AUTH_OK = 40;
    private static final int CONNECTIONSTEP_BACKEND_AUTH_NOK = 20;

    /**
     * Keys looked up in the header map returned by
     * RnPHttpMessageUtil.parseHeadersFromHttpResponse.
     */
    private static final String STATUS_CODE = "StatusCode";
    private static final String RESPONSE_SCHEMA = "Schema";
    /**
     * Expected value of the CN=DA: entry in the backend certificate subject, compared
     * case-insensitively.
     */
    private static final String DIAGNOSTIC_ADDRESS_CAI = "75";

    // Default values to use when the immobilizer state is off.
    private static final byte[] DEFAULT_CHALLENGE =
            { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    /**
     * Used as OCRN-A when the immobilizer is off. The decoded backend challenge must equal these
     * same 16 bytes for processing to continue.
     */
    private static final byte[] DEFAULT_OCRN_A =
            { (byte) 0xA0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Used as ECFP when the immobilizer is off, so no ECFP request is sent to VAL.
     */
    private static final byte[] DEFAULT_ECFP =
            { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

    /**
     * Constructor.
     * @param provisioningService the provisioning service
     * @param registrationUrl the registration URL
     */
    CaiRegisterAndPairing(ProvisioningService provisioningService, String registrationUrl) {
        super(provisioningService, registrationUrl);
        // Identifies this provisioner as the CAI variant.
        mRnPType = ProvisioningService.RnPType.CAI;
        mTelephonyManager = new TelephonyManager();
        // Read once at construction, so later configuration changes do not affect this instance.
        mUseImmobilizer = SystemConfigData.getInstance().useImmobilizer();
        mVehicleMessageListener = new VehicleMessageListener();
        mCaimanCAIMessageListener = new CaimanCAIMessageListener();
        mStatusCodeHandler = new RegisterAndPairingStatusCodeHandler();

        // Subscribing here means replies can be received from construction until cleanUp removes
        // the same six subscriptions.
        subscribeToChannels();
    }

    /**
     * Builds the CAI register-and-pairing model and wraps it in an HTTP request payload. It reads
     * mChallengeFromVAL and mEcfpFromVAL, so both must already be set; sendClientCertRequests
     * calls it only after checking that ECFP is present.
     */
    @Override
    byte[] createRnPReq(byte[] certificate) {
        Vehicle vehicle = mConfigurationManager.getVehicle();
        RegisterAndPairingRequestCAI caiRegistration = new RegisterAndPairingRequestCAI();

        RegisterAndPairingType registration = new RegisterAndPairingType();
        registration.setIMEI(mTelephonyManager.getDeviceId());
        registration.setIMSI(mTelephonyManager.getSubscriberId());

        CAIRequest caiRequest = new CAIRequest();
        caiRequest.setChallenge(TypeConvertUtils.toByteList(mChallengeFromVAL));
        caiRequest.setECFP(TypeConvertUtils.toByteList(mEcfpFromVAL));
        caiRequest.setCertificate(TypeConvertUtils.toByteList(certificate));
        registration.setCAIRequest(caiRequest);

        Vin vin = new Vin();
        vin.setTheVIN(vehicle.getVIN());
        registration.setVin(vin);

        EcuCapabilityType ecuCapability = new EcuCapabilityType();
        ecuCapability.setPartNumber(vehicle.getEcuPartNumber());
        ecuCapability.setSwVersion(vehicle.getEcuSoftwareVersion());
        registration.setEcuCapability(ecuCapability);

        caiRegistration.setRegisterAndPairing(registration);

        // Passes the vehicle data and registration URL to RnPHttpMessageUtil before
        // createHttpRequestPayloadCAI is called below.
        RnPHttpMessageUtil.setParameters(vehicle, null, mRegistrationUrl);

        // EXI takes precedence when both feature flags are set, and with neither flag the empty
        // encoding is passed. processRnPResponse chooses its decoding with the same precedence.
        String encoding = "";
        if (SystemConfigData.getInstance()
                .isFeatureFlagSet(SystemConfigData.FeatureFlags.BE_ENCODING_XML_EXI)) {
            encoding = "x-exi";
        } else if (SystemConfigData.getInstance()
                .isFeatureFlagSet(SystemConfigData.FeatureFlags.BE_ENCODING_XML_GZIP)) {
            encoding = "gzip";
        }

        byte[] httpRequestByteArr =
                RnPHttpMessageUtil.createHttpRequestPayloadCAI(caiRegistration, encoding);

        Log.d(LOG_TAG, "MSG BE HTTP TO CONTENT: " + caiRegistration + "\nENDOFMSG");

        return httpRequestByteArr;
    }

    /**
     * Cancels whichever of the four timeouts are pending and removes the six subscriptions made by
     * subscribeToChannels. Each handler is nulled so the fields again show that no request is
     * outstanding.
     */
    @Override
    void cleanUp() {
        if (mEcfpFaultHandler != null) {
            mHandler.removeCallbacks(mEcfpFaultHandler);
            mEcfpFaultHandler = null;
        }
        if (mOcrnBFaultHandler != null) {
            mHandler.removeCallbacks(mOcrnBFaultHandler);
            mOcrnBFaultHandler = null;
        }
        if (mSelfSignedTimeOutHandler != null) {
            mHandler.removeCallbacks(mSelfSignedTimeOutHandler);
            mSelfSignedTimeOutHandler = null;
        }
        if (mCaiTimeOutHandler != null) {
            mHandler.removeCallbacks(mCaiTimeOutHandler);
            mCaiTimeOutHandler = null;
        }
        mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, SystemPubSubId.Vehicle.OCRNA,
                mVehicleMessageListener);
        mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, SystemPubSubId.Vehicle.OCRNB,
                mVehicleMessageListener);
        mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, SystemPubSubId.Vehicle.ECFP,
                mVehicleMessageListener);
        mMessenger.unsubscribe(ChannelIntern.CAIMAN_CHANNEL,
                SystemPubSubId.CaiManager.CLIENT_CERT_SELFSIGNED_RESP, mCaimanCAIMessageListener);
        mMessenger.unsubscribe(ChannelIntern.CAIMAN_CHANNEL,
                SystemPubSubId.CaiManager.CLIENT_CERT_SIGNED_RESP, mCaimanCAIMessageListener);
        mMessenger.unsubscribe(ChannelIntern.CAIMAN_CHANNEL,
                SystemPubSubId.CaiManager.SET_CA_CERT_RESP, mCaimanCAIMessageListener);
    }

    /**
     * Wraps the HTTP request bytes as CaimanCertData and sends them as the activation request. A
     * null body reports INTERNAL_ERROR only when the service has a retry backoff; otherwise
     * nothing is reported.
     */
    @Override
    void publishActivationRequest(byte[] dataBody) {
        if (dataBody != null) {
            // Caiman message types carry data as short[], so the bytes are converted first and
            // wrapped together with the converted length.
            short[] certDataAct = TypeConvertUtils.byteArrayToShortArray(dataBody);
            final CaimanCertData certData =
                    new CaimanCertData(certDataAct.length, certDataAct);
            sendCaimanActivationRequest(certData);
            Log.d(LOG_TAG, "Successfully published Caiman Activation Request");
        }
        else {
            if (null != mProvisioningService.getRetryBackoff()) {
                Log.e(LOG_TAG, "Invalid CSR_RESP message from Caiman.");
                mProvisioningService.onRegisterAndPairingResult(INTERNAL_ERROR);
            }
        }
    }

    /**
     * Status 0 continues with processRnPResponse, and any non-zero status ends with BACKEND_ERROR.
     * A message of another type reports BACKEND_ERROR only when a retry backoff exists.
     */
    @Override
    void handleActivationResponse(final Object message) {
        if (message instanceof CaimanActivationRespds) {
            CaimanActivationRespds mActResp = ((CaimanActivationRespds) message);
            if (0 == mActResp.getStatus()) {
                // Publish the acknowledge response to Caiman and Backend
                processRnPResponse(mActResp);
            }
            else {
                Log.e(LOG_TAG, "Activation Response Contained Error : "
                        + getCaimanStatusErrorString(mActResp.getStatus()));
                mProvisioningService.onRegisterAndPairingResult(BACKEND_ERROR);
            }
        }
        else {
            if (null != mProvisioningService.getRetryBackoff()) {
                Log.e(LOG_TAG, "Invalid received Activation Response from Caiman");
                mProvisioningService.onRegisterAndPairingResult(BACKEND_ERROR);
            }
        }
    }

    /**
     * Final step of the flow. Status 0 from the signed client certificate response stores backend
     * authentication as 40/OK and reports SUCCESS. A non-zero status stores 20/NOK and reports
     * BACKEND_ERROR, but only when a retry backoff exists, and the same guard applies to a message
     * of the wrong type.
     */
    @Override
    void finalizeRegisterandPairing(final Object message) {
        if (message instanceof CaimanClientCertSignedRespds) {
            int setClientCertstatus = getClientCertSignedRespdsStatus(message);
            if (0 == setClientCertstatus) {
                Log.d(LOG_TAG, "Successful Set Caiman Client Certificate Verification");
                mConfigurationManager.saveConnectionSteps(ConnectionSteps.CAI_Backend_Authentication,
                        CONNECTIONSTEP_BACKEND_AUTH_OK, true);
                mProvisioningService.onRegisterAndPairingResult(SUCCESS);
            }
            else {
                if (null != mProvisioningService.getRetryBackoff()) {
                    mConfigurationManager.saveConnectionSteps(
                            ConnectionSteps.CAI_Backend_Authentication, 
                            CONNECTIONSTEP_BACKEND_AUTH_NOK, false);
                    Log.d(LOG_TAG, "Error in Client Certificate Validation by Caiman");
                    mProvisioningService.onRegisterAndPairingResult(BACKEND_ERROR);
                }
            }
        }
        else {
            if (null != mProvisioningService.getRetryBackoff()) {
                Log.e(LOG_TAG, " Invalid Set Client Certificate Response from Caiman");
                mProvisioningService.onRegisterAndPairingResult(BACKEND_ERROR);
            }
        }
    }

    /**
     * Hands the service list from the response certificate to the provisioning service. Without
     * services an empty list is saved, and the list is always wrapped read-only.
     */
    private void saveInitialServiceList(final RegisterAndPairingResponse response) {
        List<ServiceType> services = new ArrayList<ServiceType>();

        if (response.getCertificate().hasService()) {
            services = response.getCertificate().getService();
        }
        ServiceListType serviceListType = new ServiceListType();
        serviceListType.setService(Collections.unmodifiableList(services));

        mProvisioningService.saveBackendActivationList(serviceListType);
    }

    /**
     * Treats the activation response as an HTTP message, validates it step by step and moves to
     * the next stage. Headers and status decide on retry before any body field is used. The
     * certificate and challenge must exist, and the hex challenge must decode to 16 bytes equal to
     * OCRN-A. Only then is mX509Certificate set and the OCRN-B or signed-certificate request sent.
     * Every rejection reports BACKEND_ERROR and returns.
     */
    private void processRnPResponse(final CaimanActivationRespds message) {
        X509Certificate certificatessl = null;
        CaimanActivationResponseData activationResponseData = null;
        if (null != message)
        {
            activationResponseData = message.getActivationResponse();
        }
        if (null != activationResponseData && null != activationResponseData.getData()) {
            // Cleared at the start so that a rejection below leaves no certificate from this
            // response behind.
            mCertificateBase64 = null;
            // Empty placeholder that stays empty unless the payload parses to
            // RegisterAndPairingResponse. An ErrorResponse with a success status therefore fails
            // the certificate check further down.
            RegisterAndPairingResponse response = new RegisterAndPairingResponse();

            byte[] dataBody = TypeConvertUtils.shortArrayToByteArray(activationResponseData.getData());

            byte[] dataPro = null;
            // getSize gives the valid length, so any bytes after it are dropped before the text is
            // searched for HTTP headers.
            dataPro = Arrays.copyOfRange(dataBody, 0, activationResponseData.getSize());
            String mResponse = new String(dataPro);

            Map<String, Object> headersValues =
                              RnPHttpMessageUtil.parseHeadersFromHttpResponse(mResponse);

            if (null != headersValues && !headersValues.isEmpty()) {
                String schema = (String) headersValues.getOrDefault(RESPONSE_SCHEMA, null);
                String contentType =
                        (String) headersValues.getOrDefault("Content-Type", null);
                String contentEnc =
                        (String) headersValues.getOrDefault("Content-Encoding", null);
                String transferEncoding =
                        (String) headersValues.getOrDefault("Transfer-Encoding", null);
                // A missing status defaults to 0. That skips the connection-step record below, and
                // scheduleRetryBackoffIfRequired then judges 0 like any other code.
                int statusCode =
                        (int) headersValues.getOrDefault(STATUS_CODE, 0);

                byte[] payLoad = RnPHttpMessageUtil.parsePayloadHttpResponseCAI(dataPro);
                // The registration step is stored only when every listed header, the payload and a
                // non-zero status are present. 200 is saved as OK, and any other code, for example
                // 404, is saved as NOK with that code.
                if (null != schema && null != payLoad && null != contentType
                        && null != contentEnc && statusCode != 0) {

                    if (statusCode == 200) {
                        mConfigurationManager.saveConnectionSteps(
                                ConnectionSteps.CAI_Backend_Registration, statusCode, true);
                    } else {
                        mConfigurationManager.saveConnectionSteps(
                                ConnectionSteps.CAI_Backend_Registration, statusCode, false);
                    }
                    Log.d(LOG_TAG,
                            "MSG BE HTTP FROM INFO: Message Id :" + response.getClass()
                                    .getSimpleName() + "\nStatus Code :" + statusCode
                                    + "\nSchema :" + schema + "\nContent-Encoding :" + contentEnc
                                    + "\nContent-Type :" + contentType + "\nTransfer-Encoding: "
                                    + transferEncoding + "\nContent :" + Arrays.toString(payLoad)
                                    + "\nENDOFMSG");
                }
                // Same flag precedence as createRnPReq: EXI, then gzip, otherwise empty.
                String encoding = "";
                if (SystemConfigData.getInstance()
                        .isFeatureFlagSet(SystemConfigData.FeatureFlags.BE_ENCODING_XML_EXI)) {
                    encoding = "x-exi";
                } else if (SystemConfigData.getInstance()
                        .isFeatureFlagSet(SystemConfigData.FeatureFlags.BE_ENCODING_XML_GZIP)) {
                    encoding = "gzip";
                }

                Object extractedResponse =
                        RnPHttpMessageUtil.parseRnPResponseCAI(payLoad, schema, encoding,
                                transferEncoding);

                // Any other result, including null, leaves response empty; an ErrorResponse is
                // only logged.
                if (extractedResponse instanceof RegisterAndPairingResponse) {
                    response = (RegisterAndPairingResponse) extractedResponse;
                    Log.d(LOG_TAG, "MSG BE HTTP FROM CONTENT: " + response + "\nENDOFMSG");
                } else {
                    ErrorResponse eResponse = null;
                    if (extractedResponse instanceof ErrorResponse) {
                        eResponse = (ErrorResponse) extractedResponse;
                    }
                    Log.d(LOG_TAG,
                            "MSG BE HTTP FROM ERROR ErrorResponse: " + eResponse + "\nENDOFMSG");
                }

                // A status that the handler does not count as success ends the attempt here,
                // before the body is inspected.
                if (scheduleRetryBackoffIfRequired(statusCode)) {
                    mProvisioningService.onRegisterAndPairingResult(BACKEND_ERROR);
                    return;
                }
            }
            else {
                // An empty or missing header map means the text could not be read as an HTTP
                // response.
                Log.e(LOG_TAG, "Invalid or Null Headers in Http response. Restarting !");
                mProvisioningService.onRegisterAndPairingResult(BACKEND_ERROR);
                return;
            }

            // The certificate element must exist and carry both a certificate and a challenge.
            if (!response.hasCertificate() || !response.getCertificate().hasCertificate() ||
                    !response.getCertificate().hasChallenge()
                    || response.getCertificate().getCertificate() == null) {
                Log.e(LOG_TAG, "Cannot parse Activation Response message");
                mProvisioningService.onRegisterAndPairingResult(BACKEND_ERROR);
                return;
            }

            // The service list is saved before the challenge checks below, so it is stored even if
            // those checks later reject the response.
            saveInitialServiceList(response);
                mCertificateBase64 = TypeConvertUtils.toByteArray(
                        response.getCertificate().getCertificate());

            // The certificate bytes are handled as text, either plain Base64 or a PEM block.
            String cert = new String(mCertificateBase64);
            Log.d(LOG_TAG, "Register and Pairing cert byte array from"
                    + " Caiman\n" + cert);

            // A parse failure is only logged. certificatessl stays null, and with the immobilizer
            // on the later OCRN-B subject check then fails.
            try {
                InputStream inputStreamCert =
                        new ByteArrayInputStream(Base64.decode(cert, 0));
                CertificateFactory certFactory;

                certFactory = CertificateFactory.getInstance("X.509");
                certificatessl = (X509Certificate) certFactory.generateCertificate(inputStreamCert);
                Log.d(LOG_TAG, "The ssl certificate for regular communciation is : "
                        + certificatessl.toString());

            } catch (CertificateException ex) {
                Log.e(LOG_TAG,"Exception caught while generating certificate from "
                        + "Register and Pairing Response "+ ex);
            }

            // Reduces PEM text to its Base64 body. Index 28 skips the 27-character BEGIN marker
            // plus one separator character, and end - 1 drops the character just before the END
            // marker. The decoded DER bytes then replace mCertificateBase64.
            if (cert.startsWith("-----BEGIN CERTIFICATE-----")) {
                final int end = cert.indexOf("-----END CERTIFICATE-----");
                cert = cert.substring(28, end - 1);
                mCertificateBase64 = Base64.decode(cert, 0);
                Log.d(LOG_TAG, "CAI Register and Pairing new cert byte array"
                        + "\n" + cert);
            } else {
                mCertificateBase64 = Base64.decode(cert, 0);
            }

            // The challenge arrives as hex text, so 32 hex characters decode to the required 16
            // bytes.
            String challengeBHexString =
                    new String(TypeConvertUtils.toByteArray(
                    response.getCertificate().getChallenge()));

            // A decode failure leaves challengeB null, which the size check below rejects.
            byte[] challengeB = null;
            try {
                challengeB = Codec.decodeHex(challengeBHexString.toCharArray());
            } catch (DecoderException ex) {
                Log.e(LOG_TAG, "Decoder Exception " + ex);
            }

            if (null == challengeB	|| challengeB.length != OCRN_CHALLENGE_SIZE) {
                Log.e(LOG_TAG, "Invalid OCRN-B challenge size");
                mProvisioningService.onRegisterAndPairingResult(BACKEND_ERROR);
                return;
            }

            // The backend must echo OCRN-A. When the immobilizer is off, this means it must return
            // DEFAULT_OCRN_A.
            if (!Arrays.equals(mOcrnAFromVAL, challengeB)) {
                Log.e(LOG_TAG, "OCRN-A does not match OCRN-B challenge: "
                        + Codec.encodeHexString(mOcrnAFromVAL) + " != "
                        + Codec.encodeHexString(challengeB));
                mProvisioningService.onRegisterAndPairingResult(BACKEND_ERROR);
                return;
            }

            // Set only after both checks pass, so the OCRNB listener checks the certificate from a
            // response that matched OCRN-A.
            mX509Certificate = certificatessl;
            // With the immobilizer on, the verified challenge is sent as the OCRN-B request and
            // the flow resumes in VehicleMessageListener. Without it, the signed client
            // certificate request is sent at once.
            if (mUseImmobilizer) {
                publishOcrnBRequest(challengeB);
            }
            else {
                createClientCertSignedRequest();
            }
        }
        else {
            Log.e(LOG_TAG, "Null Activation response");
            mProvisioningService.onRegisterAndPairingResult(BACKEND_ERROR);
        }
    }

    /**
     * Registers the two listeners for three vehicle topics and three Caiman response topics;
     * cleanUp removes the same list.
     */
    private void subscribeToChannels() {
        mMessenger.subscribe(Channel.VEHICLE_CHANNEL,
                SystemPubSubId.Vehicle.OCRNA, mVehicleMessageListener);
        mMessenger.subscribe(Channel.VEHICLE_CHANNEL,
                SystemPubSubId.Vehicle.OCRNB, mVehicleMessageListener);
        mMessenger.subscribe(Channel.VEHICLE_CHANNEL,
                SystemPubSubId.Vehicle.ECFP, mVehicleMessageListener);
        mMessenger.subscribe(ChannelIntern.CAIMAN_CHANNEL,
                SystemPubSubId.CaiManager.CLIENT_CERT_SELFSIGNED_RESP, mCaimanCAIMessageListener);
        mMessenger.subscribe(ChannelIntern.CAIMAN_CHANNEL,
                SystemPubSubId.CaiManager.CLIENT_CERT_SIGNED_RESP, mCaimanCAIMessageListener);
        mMessenger.subscribe(ChannelIntern.CAIMAN_CHANNEL,
                SystemPubSubId.CaiManager.SET_CA_CERT_RESP, mCaimanCAIMessageListener);
    }

    /**
     * Generates a self-signed certificate with the VIN and OCRN-A, the root certificate's serial
     * number and the key alias clientKey.key; the last flag is true when the immobilizer is off.
     * On success it stores the encoded certificate and private key in the inherited fields, stores
     * step 10/OK and returns the bytes. Without a root certificate, or when generation returns
     * null, it stores 0/NOK and returns null.
     */
    private byte[] createSelfSignedCertificate(byte[] ocrnA) throws CertificateEncodingException {
        byte[] selfSignedCertificateBytes;

        // The realtime clock value is used only for the log line.
        final Date currentDateTime = new Date(Clock.getRealtimeClock().getTime());
        Log.d(LOG_TAG, "Generating self-signed certificate at : " + currentDateTime);

        final String vin = mConfigurationManager.getVehicle().getVIN();
        if (null != mProvisioningService.getRootCertificate()) {
            final BigInteger serialNumber = mProvisioningService.getRootCertificate().getSerialNumber();
            CAICertificateGenerator selfSignedCertGenerator = new CAICertificateGenerator();
            SelfSignedCertificate selfSignedCertificate =
                    selfSignedCertGenerator.generateSelfSignedCertificate("clientKey.key", vin,
                            serialNumber, ocrnA, !mUseImmobilizer);

            if (selfSignedCertificate != null) {
                Log.d(LOG_TAG, "Setting SelfSigned Cert with serial number " + selfSignedCertificate
                        .getCertificate().getSerialNumber()
                        + " and the root cert serial number is: " + mProvisioningService
                        .getRootCertificate().getSerialNumber());
                selfSignedCertificateBytes = selfSignedCertificate.getCertificate().getEncoded();
                mSelfSignedCertificate = selfSignedCertificateBytes;
                // The key is fetched by the same alias used for generation, so the two strings
                // must stay identical.
                mPvtkey = selfSignedCertGenerator.getPvtKey("clientKey.key");
                Log.d(LOG_TAG, "Successful Certificate Generation. Update Connection Step");
                mConfigurationManager.saveConnectionSteps(ConnectionSteps.Certificate_Generation,
                        CONNECTION_STEP_CERT_GEN_OK, true);

                return selfSignedCertificateBytes;
            }
        }
        Log.d(LOG_TAG, "Failed Certificate Generation. Update Connection Step");
        mConfigurationManager.saveConnectionSteps(ConnectionSteps.Certificate_Generation,
                CONNECTION_STEP_CERT_GEN_NOK, false);

        return null;
    }

    /**
     * Returns the response status, or 1 for a null message so the caller takes the failure branch.
     * The cast relies on the caller having checked the type first, as finalizeRegisterandPairing
     * does.
     */
    int getClientCertSignedRespdsStatus(final Object message) {
        int mClientActivationStatus = 1;
        CaimanClientCertSignedRespds clientCertSignedRespds =
                (CaimanClientCertSignedRespds) message;

        if (clientCertSignedRespds != null) {
            mClientActivationStatus = clientCertSignedRespds.getStatus();
        }

        return mClientActivationStatus;
    }

    /**
     * Sends the decoded backend certificate to Caiman as a signed client certificate request. It
     * needs that certificate, the saved private key and the challenge; if any of them is missing
     * it reports BACKEND_ERROR without sending.
     */
    void createClientCertSignedRequest() {
        final CaimanKey prvtCaimanKey = createPrivateCaimanKey();
        final short[] challengeFromValShort =
                TypeConvertUtils.byteArrayToShortArray(mChallengeFromVAL);

        if (null != mCertificateBase64 && null != prvtCaimanKey && null != challengeFromValShort) {
            final short[] shortcertData = TypeConvertUtils.byteArrayToShortArray(mCertificateBase64);
            final CaimanCertData certData = new CaimanCertData(shortcertData.length, shortcertData);
            mCaimanChallenge = new CaimanChallenge(true, challengeFromValShort);
            Log.d(LOG_TAG, "Publishing Caiman Set Client Certificate Request");

            publishCaimanClientCertSignedRequest(certData);
        } else {
            Log.d(LOG_TAG, "createClientCertiSignedRequest: cert" + (null != mCertificateBase64) + "prvt key "
                    + (null != prvtCaimanKey) + "challenge "
                    + (null != challengeFromValShort));
            mProvisioningService.onRegisterAndPairingResult(BACKEND_ERROR);
        }
    }

    /**
     * Wraps the private key saved by createSelfSignedCertificate as a CaimanKey. Returns null when
     * no key was saved or when the conversion yields null.
     */
    private CaimanKey createPrivateCaimanKey() {
        if (mPvtkey == null) {
            return null;
        }
        Log.d(LOG_TAG, "The saved private key has " + mPvtkey.length + " bytes");

        final short[] keyData = TypeConvertUtils.byteArrayToShortArray(mPvtkey);
        if (keyData == null) {
            return null;
        }

        return new CaimanKey(keyData.length, keyData);
    }

    /**
     * Needs the self-signed certificate, ECFP and challenge. It publishes the self-signed client
     * certificate first and then the register-and-pairing request from createRnPReq, and only when
     * both the request body and the private key exist. Otherwise it reports INTERNAL_ERROR, for
     * example when certificate generation returned null when the immobilizer is off.
     */
    private void sendClientCertRequests() {
        if (null != mCaiCertificate && null != mEcfpFromVAL && null != mCaimanChallenge) {
            short[] certData = TypeConvertUtils.byteArrayToShortArray(mCaiCertificate);
            final CaimanCertData caimanClCertificate = new CaimanCertData(certData.length, certData);
            final CaimanKey caimanStringPvtKey = createPrivateCaimanKey();
            // createRnPReq reads mEcfpFromVAL and mChallengeFromVAL, which the checks above imply
            // are already set.
            byte[] dataBody = createRnPReq(mCaiCertificate);

            if (null != dataBody && null != caimanStringPvtKey) {
                CaimanClientCert mCaimanClientCertSelfsigned =
                        new CaimanClientCert(caimanClCertificate, caimanStringPvtKey,
                                mCaimanChallenge);
                // The self-signed response does not gate the activation request, so its timeout
                // and the activation timeout run at the same time.
                publishCaimanClientCertSelfSignedRequest(mCaimanClientCertSelfsigned);
                publishActivationRequest(dataBody);
            }
            else {
                Log.e(LOG_TAG, "Null returned from createCaimanCaiRegisterAndPairingRequest"
                        + " function");
                mProvisioningService.onRegisterAndPairingResult(INTERNAL_ERROR);
            }
        } else {
            Log.e(LOG_TAG, "Missing certificate, ECFP or challenge for client cert requests");
            mProvisioningService.onRegisterAndPairingResult(INTERNAL_ERROR);
        }
    }

    /**
     * Returns false when the certificate or OCRN-B is null, and without the immobilizer any
     * non-null pair passes. With it, the RFC 2253 subject is split on commas. A CN=DA: part must
     * equal 75 and a CN=OCRN: part must equal the hex of OCRN-B, both case-insensitively, and both
     * parts must be present. For example, OCRN-B bytes 0x0A, 0xFF, … must match a part reading
     * CN=OCRN:0AFF….
     */
    private boolean checkCertificateStructure(X509Certificate certificate, byte[] ocrnB) {
        if (null != certificate && null != ocrnB) {
            Log.d(LOG_TAG, " The certificate to be verified is : "
                    + certificate.toString());
            if (mUseImmobilizer) {
                final String subject = certificate.getSubjectX500Principal().getName();
                Log.d(LOG_TAG, "The subject is as follwos: " + subject);

                String[] parts = subject.split(",");
                String da = null;
                String certOcrnB = null;
                final String immobilizerOcrnB = Codec.encodeHexString(ocrnB);

                // Every matching part is compared, so duplicate entries must all match; the last
                // one found is kept for the presence check.
                for (int i = 0; i < parts.length; i++) {
                    String part = parts[i].trim();
                    if (part.startsWith("CN=DA:")) {
                        da = part.substring("CN=DA:".length());
                        if (!da.equalsIgnoreCase(DIAGNOSTIC_ADDRESS_CAI)) {
                            Log.e(LOG_TAG, "DA comparison failure: " + da + " != "
                                    + DIAGNOSTIC_ADDRESS_CAI);
                            return false;
                        }
                    } else if (part.startsWith("CN=OCRN:")) {
                        certOcrnB = part.substring("CN=OCRN:".length());
                        if (!certOcrnB.equalsIgnoreCase(immobilizerOcrnB)) {
                            Log.e(LOG_TAG, "OCRN-B comparison failure: " + certOcrnB + " != "
                                    + immobilizerOcrnB);
                            return false;
                        }
                    }
                }
                // A subject missing either entry fails even when no comparison failed.
                if (da == null || certOcrnB == null) {
                    Log.e(LOG_TAG, "Cannot find DA or OCRN-B in certificate: " + da + ", "
                            + certOcrnB);
                    return false;
                }
            }
            Log.d(LOG_TAG, "CAI RnP OcrnB Verification successful!");
            return true;
        }

        return false;
    }

    /**
     * Handles VAL replies on the OCRNB and ECFP topics. A reply is used only while its timeout is
     * pending, and it cancels that timeout first so the timeout cannot report as well. Messages
     * that arrive with no pending request are ignored.
     */
    class VehicleMessageListener extends MessageListener {
        @Override
        public void onMessage(Channel channel, PubSubId id, final Object message, Bundle metaData) {
            if (SystemPubSubId.Vehicle.OCRNB.equals(id)) {
                // VAL has confirmed the receipt of OCRN-B.
                if (mOcrnBFaultHandler != null) {
                    mHandler.removeCallbacks(mOcrnBFaultHandler);
                    mOcrnBFaultHandler = null;
                    // The payload must be a ByteArray whose data is 16 or 32 bytes; any other
                    // shape reports INTERNAL_ERROR.
                    if (message instanceof ByteArray) {
                        ByteArray mOcrnBFromVALbytearr = (ByteArray) message;

                        if (null != mOcrnBFromVALbytearr.getData()) {
                            mOcrnBFromVAL =
                                    extractImmobilizerData(mOcrnBFromVALbytearr.getData());
                            if (null != mOcrnBFromVAL) {
                                Log.d(LOG_TAG,"Received OCNRN-B message from VAL"
                                        + Arrays.toString(mOcrnBFromVAL));
                                // Compares the backend certificate stored by processRnPResponse
                                // with the OCRN-B value VAL returned.
                                if (checkCertificateStructure(mX509Certificate, mOcrnBFromVAL)) {
                                    // Confirm step 2&3 with an ack when the Register and Pairing
                                    // response is received on register and pairing.
                                    createClientCertSignedRequest();
                                } else {
                                    //Handle failure here do not request certificate signing
                                    Log.e(LOG_TAG, "OCRNB Verification Failed !"
                                            + " Restarting Register and Pairing");
                                    mProvisioningService.onRegisterAndPairingResult(
                                            INTERNAL_ERROR);
                                }
                            } else {
                                Log.e(LOG_TAG, "OCRNB Null when extracted");
                                mProvisioningService
                                        .onRegisterAndPairingResult(INTERNAL_ERROR);
                            }
                        } else {
                            Log.e(LOG_TAG, "OCRN-B Message Null");
                            mProvisioningService.onRegisterAndPairingResult(INTERNAL_ERROR);
                        }
                    } else {
                        Log.d(LOG_TAG, "Received invalid message from VAL");
                        mProvisioningService.onRegisterAndPairingResult(INTERNAL_ERROR);
                    }
                }
            } else if (SystemPubSubId.Vehicle.ECFP.equals(id)) {
                /* Immobilizer step 2 */
                if (mEcfpFaultHandler != null) {
                    mHandler.removeCallbacks(mEcfpFaultHandler);
                    mEcfpFaultHandler = null;
                    // Same checks as for OCRN-B. A valid ECFP is stored for createRnPReq and
                    // immediately triggers the client certificate requests.
                    if (message instanceof ByteArray) {
                        ByteArray mEcfpFromVALbytearr = (ByteArray) message;
                        if (null != mEcfpFromVALbytearr.getData()) {
                            mEcfpFromVAL =
                                    extractImmobilizerData(mEcfpFromVALbytearr.getData());
                            if (null != mEcfpFromVAL) {
                                Log.d(LOG_TAG,"Received ECFP message from VAL "
                                        + Arrays.toString(mEcfpFromVAL));
                                sendClientCertRequests();
                            } else {
                                Log.e(LOG_TAG, "ECFP Null when extracted");
                                mProvisioningService.onRegisterAndPairingResult(
                                        INTERNAL_ERROR);
                            }
                        } else {
                            Log.e(LOG_TAG, "ECFP MesageNull");
                            mProvisioningService.onRegisterAndPairingResult(
                                    INTERNAL_ERROR);
                        }
                    } else {
                        Log.d(LOG_TAG, "Received invalid message from VAL");
                        mProvisioningService.onRegisterAndPairingResult(
                                INTERNAL_ERROR);
                    }
                }
            }
        }
    }

    /**
     * Arms a 60-second BACKEND_ERROR timeout on the shared mCaiTimeOutHandler and then publishes
     * the certificate with an empty CaimanString. Because the timeout is armed before the null
     * check, a null argument sends nothing and ends in BACKEND_ERROR when the timeout fires.
     */
    private void publishCaimanClientCertSignedRequest(final CaimanCertData activationResponse) {

        mCaiTimeOutHandler = new Runnable() {
            @Override
            public void run() {
                //Handle Time Out and restart
                Log.e(LOG_TAG, "Caiman Client Certificate Signed Response Timeout.");
                mCaiTimeOutHandler = null;
                mProvisioningService.onRegisterAndPairingResult(BACKEND_ERROR);
            }
        };

        mHandler.postDelayed(mCaiTimeOutHandler, 60000);

        if (null == activationResponse) {
            Log.d(LOG_TAG, "Activation Response to be sent from Provisioner is NULL");
            return;
        }

        final CaimanString dummy = new CaimanString();
        final CaimanClientCertSignedReqds mCaimanSetClientCertReqds =
                new CaimanClientCertSignedReqds(activationResponse, dummy);

        Log.d(LOG_TAG, "Sending Set Client Certificate Request to Caiman after receiving"
                + " Activation response.");
        mMessenger.publish(ChannelIntern.CAIMAN_CHANNEL,
                SystemPubSubId.CaiManager.CLIENT_CERT_SIGNED_REQ, mCaimanSetClientCertReqds);
    }

    /**
     * Reads the OCRNA value that mMessenger.get returns for the vehicle channel. It sets
     * mChallengeFromVAL to the first 16 bytes and returns the extracted data. For a 32-byte
     * message the challenge is bytes 0–15 and OCRN-A is bytes 16–31; for a 16-byte message both
     * are the same bytes. Other sizes, or no cached value, return null.
     */
    private byte[] getOcrnAFromCache() {
        ByteArray ocrna = (ByteArray) mMessenger
                .get(Channel.VEHICLE_CHANNEL, SystemPubSubId.Vehicle.OCRNA);
        final byte[] ocrna_extracted;
        if (null != ocrna) {
            mChallengeFromVAL = Arrays.copyOfRange(ocrna.getData(),
                    0, OCRN_CHALLENGE_SIZE);
            ocrna_extracted = extractImmobilizerData(ocrna.getData());
            if (null != ocrna_extracted && null != mChallengeFromVAL) {
                Log.d(LOG_TAG, "The OCRNA value in cache after extraction is : "
                        + Arrays.toString(ocrna_extracted) + " \n and its size is : "
                        + ocrna_extracted.length);
                Log.d(LOG_TAG, "The Challenge value in cache after extraction is : "
                        + Arrays.toString(mChallengeFromVAL) + " \n and its size is : "
                        + mChallengeFromVAL.length);
            }
            return ocrna_extracted;
        } else {
            Log.e(LOG_TAG, "No OCRNA Cache found");
            return null;
        }
    }

    /**
     * Returns a 16-byte input as is and a copy of the last 16 bytes of a 32-byte input. Null or
     * any other length, for example 24, returns null.
     */
    private byte[] extractImmobilizerData(byte[] immoMsg) {
        if (null != immoMsg) {

            switch (immoMsg.length) {
                case IMMOBILIZER_DATA_SIZE: {
                    return immoMsg;
                }

                case IMMOBILZER_MESSAGE_SIZE: {
                    final byte[] ocrna_extracted =
                            Arrays.copyOfRange(immoMsg, IMMOBILIZER_DATA_SIZE,
                                    IMMOBILZER_MESSAGE_SIZE);
                    return ocrna_extracted;
                }

                default: {
                    Log.d(LOG_TAG, "Invalid size of Immobilizer Message "
                            + " : " + immoMsg.length);
                }
            }
        } else {
            Log.e(LOG_TAG, "Immobilizer message Null");
        }

        return null;
    }

    /**
     * Arms the 60-second self-signed timeout before publishing, so the field is already set when
     * the listener looks for it to cancel.
     */
    private void publishCaimanClientCertSelfSignedRequest(
            final CaimanClientCert selfsignedcert) {


        mSelfSignedTimeOutHandler = new Runnable() {
            @Override
            public void run() {
                //Handle Time Out and restart
                Log.e(LOG_TAG, "Caiman Set Client Certificate Response in SELFSIGNED Mode "
                        + "Timeout.");
                mSelfSignedTimeOutHandler = null;
                mProvisioningService.onRegisterAndPairingResult(BACKEND_ERROR);
            }
        };

        mHandler.postDelayed(mSelfSignedTimeOutHandler, 60000);

        final CaimanClientCertSelfsignedReqds mCaimanClientCertSignedReqds =
                                            new CaimanClientCertSelfsignedReqds(selfsignedcert);

        Log.d(LOG_TAG, "Sending Set Client Certificate Request with Self Signed Certificate"
                + " before sending Activation Request.");
        mMessenger.publish(ChannelIntern.CAIMAN_CHANNEL,
                SystemPubSubId.CaiManager.CLIENT_CERT_SELFSIGNED_REQ,
                mCaimanClientCertSignedReqds);
    }

    /**
     * Sends the verified backend challenge to VAL as the OCRN-B request and arms a timeout that
     * reports INTERNAL_ERROR. A null challenge does nothing. The reply is handled by
     * VehicleMessageListener on the same OCRNB topic.
     */
    void publishOcrnBRequest(final byte[] challenge) {
        if (null != challenge) {
            byte[] ocrnBRequest = challenge;

            mOcrnBFaultHandler = new Runnable() {
                @Override
                public void run() {
                    Log.e(LOG_TAG, "OCRN-B timeout");
                    mOcrnBFaultHandler = null;

                    //Handle the reset here goes back to Idle State without ACK
                    mProvisioningService.onRegisterAndPairingResult(INTERNAL_ERROR);
                }
            };
            // Armed before publishing so that a reply on this topic finds the pending handler set.
            mHandler.postDelayed(mOcrnBFaultHandler, OCRN_TIMEOUT);

            Log.d(LOG_TAG, "Requesting OCRN-B (id , challenge "
                    + TypeConvertUtils.byteArrayToString(challenge) + ")");
            ByteArray ocrnbByteArray = new ByteArray(ocrnBRequest.length, ocrnBRequest);
            mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.Vehicle.OCRNB,
                    ocrnbByteArray);
        }
    }

    /**
     * Sends the 16-byte partial fingerprint to VAL on the ECFP topic and arms a 60-second
     * INTERNAL_ERROR timeout. The answer on the same topic becomes mEcfpFromVAL.
     */
    private void publishEcfpRequest(final byte[] partialCertificateFingerPrint) {
        byte[] ecfpRequest = partialCertificateFingerPrint;

        mEcfpFaultHandler = new Runnable() {
            @Override
            public void run() {
                //Handle Time Out
                Log.e(LOG_TAG, "ECFP timeout");
                mEcfpFaultHandler = null;

                mProvisioningService.onRegisterAndPairingResult(INTERNAL_ERROR);
            }
        };
        mHandler.postDelayed(mEcfpFaultHandler, ECFP_TIMEOUT);

        Log.d(LOG_TAG, "Requesting ECFP (id , cfp "
                + TypeConvertUtils.byteArrayToString(partialCertificateFingerPrint) + ")");
        ByteArray ecfpByteArray = new ByteArray(ecfpRequest.length, ecfpRequest);
        mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.Vehicle.ECFP, ecfpByteArray);

    }

    /**
     * Publishes the activation request carrying the HTTP payload. It arms the inherited
     * mProvisionerTimeOutHandler for 60 seconds, which reports BACKEND_ERROR if it fires.
     */
    void sendCaimanActivationRequest(final CaimanCertData activation) {

        mProvisionerTimeOutHandler = new Runnable() {
            @Override
            public void run() {
                //Handle Time Out
                Log.e(LOG_TAG, "Caiman Activation Response Timeout.");
                mProvisionerTimeOutHandler = null;
                mProvisioningService.onRegisterAndPairingResult(BACKEND_ERROR);
            }
        };

        mHandler.postDelayed(mProvisionerTimeOutHandler, 60000L);

        final CaimanActivationReqds mCaimanActivationReqd = new CaimanActivationReqds(activation);

        Log.d(LOG_TAG, "Sending Activation Request to Caiman after receiving Csr"
                + " Response." + Arrays.toString(activation.getData()));
        mMessenger.publish(ChannelIntern.CAIMAN_CHANNEL, SystemPubSubId.CaiManager.ACTIVATION_REQ,
                mCaimanActivationReqd);
    }

    /**
     * Entry step: sends the encoded root certificate to Caiman and arms a 60-second INTERNAL_ERROR
     * timeout on mCaiTimeOutHandler. A status-0 SET_CA_CERT response then calls
     * onStartCaiProvisioning, and a null root certificate reports INTERNAL_ERROR.
     */
    void publishCaimanSetCACertRequest(X509Certificate rootCertificate) {
        // schedule timeout
        mCaiTimeOutHandler = () -> {
            Log.e(LOG_TAG, "Set CA Cert Response Timeout.");
            mCaiTimeOutHandler = null;
            mProvisioningService.onRegisterAndPairingResult(INTERNAL_ERROR);
        };

        mHandler.postDelayed(mCaiTimeOutHandler, 60000);

        byte[] rtCertByteArr = null;
        if (null != rootCertificate) {
            try {
                rtCertByteArr = rootCertificate.getEncoded();
            } catch (CertificateEncodingException ex) {
                Log.e(LOG_TAG, "Certificate Encoding Exception : " + ex);
                mProvisioningService.onRegisterAndPairingResult(INTERNAL_ERROR);
            }

            final short[] rtCertShortArr =
                    TypeConvertUtils.byteArrayToShortArray(rtCertByteArr);
            if (null != rtCertShortArr) {
                final CaimanCertData rtCertData =
                        new CaimanCertData(rtCertShortArr.length, rtCertShortArr);
                final CaimanSetCaCertReqds setCaCertReqds = new CaimanSetCaCertReqds(0L, rtCertData);
                mMessenger.publish(ChannelIntern.CAIMAN_CHANNEL,
                        SystemPubSubId.CaiManager.SET_CA_CERT_REQ, setCaCertReqds);
            } else {
                Log.e(LOG_TAG, "The root certificate was not found!");
                mProvisioningService.onRegisterAndPairingResult(INTERNAL_ERROR);
            }
        }
        else{
            Log.e(LOG_TAG, "The root certificate was not found!");
            mProvisioningService.onRegisterAndPairingResult(INTERNAL_ERROR);
        }
    }

    /**
     * Only decides and does not schedule anything: returns the negation of isSuccess for the code
     * and logs it. The caller reports BACKEND_ERROR when this returns true.
     */
    private boolean scheduleRetryBackoffIfRequired(int statusCode) {
        boolean doRetry = true;

        if (mStatusCodeHandler.isSuccess(statusCode)) {
            doRetry = false;
        }

        Log.d(LOG_TAG, "Retry Required: " + doRetry + " for status code " + statusCode);
        return doRetry;
    }

    /**
     * Dispatches Caiman responses by topic. SET_CA_CERT_RESP and CLIENT_CERT_SIGNED_RESP both
     * cancel mCaiTimeOutHandler because both requests arm that same field.
     */
    class CaimanCAIMessageListener extends MessageListener {

        @Override
        public void onMessage(Channel channel, PubSubId id, final Object message, Bundle metaData) {
            if (SystemPubSubId.CaiManager.SET_CA_CERT_RESP.equals(id)) {
                if (mCaiTimeOutHandler != null) {
                    mHandler.removeCallbacks(mCaiTimeOutHandler);
                    mCaiTimeOutHandler = null;
                }
                CaimanSetCaCertRespds setCaCertRespds = (CaimanSetCaCertRespds) message;
                Log.d(LOG_TAG, "SET_CA_CERT_RESP received");
                // Status 0 starts the provisioning sequence; any other status or a null message
                // reports INTERNAL_ERROR.
                if (null != setCaCertRespds && setCaCertRespds.getStatus() == 0) {
                    Log.d(LOG_TAG, "Starting CAI Register and Pairing !");
                    onStartCaiProvisioning();
                } else {
                    Log.e(LOG_TAG, "Failed Set CA Certificate.");
                    mProvisioningService.onRegisterAndPairingResult(INTERNAL_ERROR);
                }
            } else if (SystemPubSubId.CaiManager.CLIENT_CERT_SELFSIGNED_RESP.equals(id)) {
                final CaimanClientCertSelfsignedRespds mClientCertSelfsignedRespds;
                if (message instanceof CaimanClientCertSelfsignedRespds) {
                    mClientCertSelfsignedRespds = (CaimanClientCertSelfsignedRespds) message;
                } else {
                    Log.e(LOG_TAG, "Null message received as Client Cert Selfsigned response!");
                    mProvisioningService.onRegisterAndPairingResult(INTERNAL_ERROR);
                    return;
                }

                if (mSelfSignedTimeOutHandler != null) {
                    mHandler.removeCallbacks(mSelfSignedTimeOutHandler);
                    mSelfSignedTimeOutHandler = null;
                }

                // Success only logs. The flow continues when the activation response arrives, and
                // that request was published right after this one.
                if (mClientCertSelfsignedRespds.getStatus() == 0) {
                    Log.d(LOG_TAG, "Successful acknowledgement of the self signed certificate");
                } else {
                    Log.d(LOG_TAG, "Acknowledgement of the self signed certificate Failed"
                            + getCaimanStatusErrorString(mClientCertSelfsignedRespds.getStatus()));
                    mProvisioningService.onRegisterAndPairingResult(INTERNAL_ERROR);
                }
            }
            else if(SystemPubSubId.CaiManager.CLIENT_CERT_SIGNED_RESP.equals(id)){
                // A null reply is ignored and leaves the timeout armed, so that case ends when the
                // timeout fires.
                if(null ==  message)
                {
                    Log.e(LOG_TAG, "Null message received as Client Cert Signed response!");
                    return;
                }
                if (mCaiTimeOutHandler != null) {
                    mHandler.removeCallbacks(mCaiTimeOutHandler);
                    mCaiTimeOutHandler = null;
                }
                finalizeRegisterandPairing(message);
            }
        }
    }

    /**
     * Chooses OCRN-A and the challenge, builds the Caiman challenge and the self-signed
     * certificate, and then either sends the ECFP request (immobilizer on) or uses DEFAULT_ECFP
     * and sends the client certificate requests at once. A null OCRN-A, a failed conversion or an
     * encoding error reports INTERNAL_ERROR.
     */
    private void onStartCaiProvisioning() {

        Log.d(LOG_TAG, "CAI Immobilizer Status is : " + mUseImmobilizer);

        if (mUseImmobilizer) {
            // Also sets mChallengeFromVAL from the same cached message as a side effect.
            mOcrnAFromVAL = getOcrnAFromCache();
        }
        else {
            mChallengeFromVAL = DEFAULT_CHALLENGE;
            mOcrnAFromVAL = DEFAULT_OCRN_A;
        }
        if (null == mOcrnAFromVAL) {
            Log.d(LOG_TAG, "Cannot Start Register and Pairing. OcrnA was null. Waiting for"
                    + " next Register and Pairing Trigger !");
            mProvisioningService.onRegisterAndPairingResult(INTERNAL_ERROR);
            return;
        }
        final short[] challengeFromVal = TypeConvertUtils.byteArrayToShortArray(mChallengeFromVAL);
        if (challengeFromVal == null) {
            Log.e(LOG_TAG, "Null returned from byteArraytoShortArray function");
            mProvisioningService.onRegisterAndPairingResult(INTERNAL_ERROR);
            return;
        }
        mCaimanChallenge = new CaimanChallenge(true, challengeFromVal);

        // Create the self signed certificate
        try {
            mCaiCertificate = createSelfSignedCertificate(mOcrnAFromVAL);
            Log.d(LOG_TAG, "Self Signed Certificated has been created. Certificate Details "
                    + ": " + Arrays.toString(mCaiCertificate));
            if (mUseImmobilizer) {
                // The fingerprint is the tail of the SHA-256 digest: for the 32-byte digest, the
                // copy starts at 32 − 16 = 16, so bytes 16 to 31 become the ECFP request.
                byte[] cfp = Codec.sha256(mCaiCertificate);
                if (null != cfp && cfp.length >= IMMOBILIZER_DATA_SIZE) {
                    byte[] partialCertificateFingerprint = new byte[IMMOBILIZER_DATA_SIZE];
                    System.arraycopy(cfp, cfp.length - IMMOBILIZER_DATA_SIZE,
                            partialCertificateFingerprint, 0,
                            IMMOBILIZER_DATA_SIZE);
                    // Start immobilizer step 1 and send the ECFP to VAL.
                    publishEcfpRequest(partialCertificateFingerprint);
                } else {
                    Log.e(LOG_TAG, "Invalid encrypted certificate finger print");
                    mProvisioningService.onRegisterAndPairingResult(INTERNAL_ERROR);
                }
            } else {
                // With the immobilizer off there is no ECFP round trip, so the client certificate
                // requests go out immediately.
                mEcfpFromVAL = DEFAULT_ECFP;
                sendClientCertRequests();
            }
        } catch (CertificateEncodingException e) {
            Log.e(LOG_TAG, "Cannot create self signed certificate" + e);
            mProvisioningService.onRegisterAndPairingResult(INTERNAL_ERROR);
        }
    }
}
