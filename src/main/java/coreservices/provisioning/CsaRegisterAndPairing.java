/*
 * Runs the CSA variant of register-and-pairing. A CSR container is wrapped into a backend-specific
 * HTTP request and sent to Caiman as an activation request. The HTTP response that comes back is
 * unpacked into a VKMS certificate, which is then handed to Caiman as a client certificate chain.
 * Both requests are published on the Caiman channel, and each arms a 60-second timer on the shared
 * handler that reports BACKEND_ERROR if no answer arrives. Each stage reports through the
 * provisioning service's onRegisterAndPairingResult, and SUCCESS is reported only after Caiman
 * accepts the chain with status 0.
 */
package coreservices.provisioning;

import coreservices.configuration.SystemConfigData;
import coreservices.configuration.Vehicle;
import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;
import coreservices.util.TypeConvertUtils;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.error.genericerror.ErrorResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.certificatevkms.DeviceRegisteredResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.registerandpairingvkms.DeviceRegisteredRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.registerandpairingvkmstype.RegisterAndPairingVkmsType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.ServiceListType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.ServiceType;
import domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmscommontypes.EcuCapabilityType;
import domain.backend.proto.GenericErrorV2;
import domain.backend.proto.TTVICTVkmsCertificateResponseV1;
import domain.javasystem.v1.models.CaimanActivationReqds;
import domain.javasystem.v1.models.CaimanActivationRespds;
import domain.javasystem.v1.models.CaimanActivationResponseData;
import domain.javasystem.v1.models.CaimanCertData;
import domain.javasystem.v1.models.CaimanClientCertChainReqds;
import domain.javasystem.v1.models.CaimanClientCertChainRespds;
import domain.javasystem.v1.models.CaimanString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import mitetec.os.Bundle;
import mitetec.util.Log;

/**
 * Keeps two pieces of state across the asynchronous stages: the certificate bytes from the latest
 * activation response and the pending chain-response timer. The activation timer lives in the
 * inherited mProvisionerTimeOutHandler.
 */
class CsaRegisterAndPairing extends Provisioner {

    private static final String LOG_TAG = "CsaRnP [RNP]";
    /**
     * These are keys into the map returned by parseHeadersFromHttpResponse; the status code is
     * looked up there under its own key, next to real header names such as Content-Type.
     */
    private static final String RESPONSE_SCHEMA = "Schema";
    private static final String STATUS_CODE = "StatusCode";
    private static final String DIAG_ADDRESS = "0075";
    /**
     * Activation reason codes for the request; createRnPReq always sends ACT_REASON_CLAMP30.
     */
    private static final int ACT_REASON_CLAMP30 = 0;
    private static final int ACT_REASON_FORCE_REACTIVATION = 1;
    private static final int ACT_REASON_CLIENTCERT_EXPIRED = 2;
    private static final int ACT_REASON_VKMSCERT_UPDATE = 3;
    private static final int ACT_REASON_FACTORY_RESET = 4;
    private static final int ACT_REASON_OTHER = 5;

    private final CaimanCSAMessageListener mCsaMesssageListener;
    private final RegisterAndPairingStatusCodeHandler mStatusCodeHandler;
    /**
     * Cleared at the start of each processRnPResponse, so a certificate from an earlier response
     * cannot be forwarded by a later one.
     */
    private byte[] mCertificateBase64 = null;
    /**
     * Non-null only while a client certificate chain request is outstanding; it is cleared by the
     * timer itself, by the chain-response listener or by cleanUp.
     */
    private Runnable mCsaTimeOutHandler = null;

    /**
     * Subscribes the chain-response listener at once, so this instance receives
     * CLIENT_CERT_CHAIN_RESP until cleanUp unsubscribes it.
     */
    CsaRegisterAndPairing(ProvisioningService ps, String mregistrationUrl) {
        super(ps, mregistrationUrl);
        mCsaMesssageListener = new CaimanCSAMessageListener();
        subscribeToChannels();
        mRnPType = ProvisioningService.RnPType.CSA;
        mStatusCodeHandler = new RegisterAndPairingStatusCodeHandler();
    }

    /**
     * Returns null when the CSR bytes or the backend type is missing, or when the backend type
     * matches none of ATC, MBB and WIRELESSCAR. Otherwise it returns the HTTP request bytes built
     * by the matching RnPHttpMessageUtil builder.
     */
    @Override
    byte[] createRnPReq(byte[] certData) {
        if (null != certData && null != mBackendType) {

            Vehicle vehicle = mConfigurationManager.getVehicle();
            DeviceRegisteredRequest regPairVkmsRequest = new DeviceRegisteredRequest();
            RegisterAndPairingVkmsType registrationVKMS = new RegisterAndPairingVkmsType();
            registrationVKMS.setActivationReason(ACT_REASON_CLAMP30);
            // Decodes the CSR bytes with the platform default charset; the same string goes into
            // the request body and to setParameters.
            String csrContainerString = new String(certData);
            Log.d(LOG_TAG, " CSA-DEBUG : The csrContainer created by Java : "+csrContainerString);
            registrationVKMS.setCSRContainer(csrContainerString);

            EcuCapabilityType ecuCapability = new EcuCapabilityType();

            ecuCapability.setPartNumber(vehicle.getEcuPartNumber());
            ecuCapability.setSwVersion(vehicle.getEcuSoftwareVersion());
            // Falls back to H12 when the vehicle has no hardware version.
            String hwVersion = vehicle.getEcuHardwareVersion();
            ecuCapability.setHwVersion(hwVersion != null ? hwVersion : "H12");

            // Diagnostic address is fixed.
            ecuCapability.setDiagnosticAddress(DIAG_ADDRESS);
            registrationVKMS.setEcuCapability(ecuCapability);
            regPairVkmsRequest.setRegisterAndPairingVkms(registrationVKMS);
            // Vehicle, CSR and registration URL are handed to the utility before the payload is
            // built below.
            RnPHttpMessageUtil.setParameters(vehicle, csrContainerString, mRegistrationUrl);

            byte[] httpRequestByteArr = null;

            //Set encoding from the backend encoding feature flags
            String encoding = "";
            // EXI wins when both flags are set, and only the MBB builder receives this value;
            // processRnPResponse derives its decoding encoding the same way.
            if (SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.BE_ENCODING_XML_EXI)) {
                encoding = "x-exi";
            } else if (SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.BE_ENCODING_XML_GZIP)) {
                encoding = "gzip";
            }

            switch (mBackendType) {
                case ATC:
                    httpRequestByteArr = RnPHttpMessageUtil.createHttpRequestPayloadATC(regPairVkmsRequest);
                    break;
                case MBB:
                    httpRequestByteArr = RnPHttpMessageUtil.createHttpRequestPayloadMBB(regPairVkmsRequest, encoding);
                    break;
                case WIRELESSCAR:
                    httpRequestByteArr = RnPHttpMessageUtil.createHttpRequestPayloadWiCar(regPairVkmsRequest);
                    break;
                default:
                    httpRequestByteArr = null;
            }
            return httpRequestByteArr;
        }
        return null;
    }

    /**
     * Cancels only the chain-response timer and undoes the constructor's subscription;
     * mProvisionerTimeOutHandler is not touched here.
     */
    @Override
    void cleanUp() {
        if (mCsaTimeOutHandler != null) {
            mHandler.removeCallbacks(mCsaTimeOutHandler);
            mCsaTimeOutHandler = null;
        }
        mMessenger.unsubscribe(ChannelIntern.CAIMAN_CHANNEL, SystemPubSubId.CaiManager.CLIENT_CERT_CHAIN_RESP,
            mCsaMesssageListener);
    }

    /**
     * A null CSR is reported as INTERNAL_ERROR only when the service has a retry backoff; without
     * one the call returns without reporting anything.
     */
    @Override
    void publishActivationRequest(byte[] certData) {
        if (certData != null) {
            Log.d(LOG_TAG, "Extracted CSR_MOSE from the CSR_RESP");
            publishCsaActivationRequest(certData);
            Log.d(LOG_TAG, "Successfully published Caiman Activation Request");
        } else if (null != mProvisioningService.getRetryBackoff()) {
            Log.e(LOG_TAG, "Invalid CSR_MOSE in CSR_RESP..getProvisioningService()");
            mProvisioningService.onRegisterAndPairingResult(ProvisioningService.RnPResult.INTERNAL_ERROR);
        }
    }

    /**
     * Only a CaimanActivationRespds with status 0 and a non-null activation response goes on to
     * processing. A nonzero status or a message of another type becomes BACKEND_ERROR, again only
     * when a retry backoff exists.
     */
    @Override
    void handleActivationResponse(Object message) {
        if (message instanceof CaimanActivationRespds) {
            CaimanActivationRespds mCaimanActivationRespds = (CaimanActivationRespds) message;

            if ((mCaimanActivationRespds.getStatus() == 0) && (mCaimanActivationRespds
                .getActivationResponse() != null)) {
                processRnPResponse(mCaimanActivationRespds);
            } else if (null != mProvisioningService.getRetryBackoff()) {
                Log.e(LOG_TAG, " Invalid Caiman Client Cert for Caiman Set Client Certificate "
                    + "Request.getProvisioningService()");
                mProvisioningService.onRegisterAndPairingResult(ProvisioningService.RnPResult.BACKEND_ERROR);
            }
        } else if (null != mProvisioningService.getRetryBackoff()) {
            Log.e(LOG_TAG, " Invalid received Activation Response from Caiman." +
                "getProvisioningService()");
            mProvisioningService.onRegisterAndPairingResult(ProvisioningService.RnPResult.BACKEND_ERROR);
        }
    }

    /**
     * Final stage: status 0 from Caiman is the only path to SUCCESS. A nonzero status is logged
     * through getCaimanStatusErrorString and reported as BACKEND_ERROR, as is a message of the
     * wrong type.
     */
    @Override
    void finalizeRegisterandPairing(Object message) {
        if (message instanceof CaimanClientCertChainRespds) {
            CaimanClientCertChainRespds mCertChainResp = (CaimanClientCertChainRespds) message;
            int clientCertChainRespStatus = mCertChainResp.getStatus();

            if (clientCertChainRespStatus == 0) {
                Log.d(LOG_TAG, "Successful Set Caiman Client Certificate Chain Verification");
                mProvisioningService.onRegisterAndPairingResult(ProvisioningService.RnPResult.SUCCESS);

            } else {
                Log.d(LOG_TAG, " Error in Client Certificate Chain Validation by " +
                    "Caiman. " +
                    "Reason : " + getCaimanStatusErrorString(clientCertChainRespStatus));
                mProvisioningService.onRegisterAndPairingResult(ProvisioningService.RnPResult.BACKEND_ERROR);
            }
        } else {
            Log.e(LOG_TAG, " Invalid Set Client Certificate Chain Response from " +
                "Caiman");
            mProvisioningService.onRegisterAndPairingResult(ProvisioningService.RnPResult.BACKEND_ERROR);
        }
    }


    /**
     * Saves the certificate's service list as the backend activation list. If the certificate has
     * no service entry, an empty list is saved; either way the list is wrapped read-only first.
     */
    private void saveInitialServiceList(DeviceRegisteredResponse response) {
        List<ServiceType> services = new ArrayList<ServiceType>();
        if (response.getCertificateVkms().hasService()) {
            services = response.getCertificateVkms().getService();
        }
        ServiceListType serviceListType = new ServiceListType();
        serviceListType.setService(Collections.unmodifiableList(services));
        mProvisioningService.saveBackendActivationList(serviceListType);
    }

    /**
     * Saves both transaction lists only when both are present; if either is missing, neither is
     * saved.
     */
    private void saveInitialBackendTransactionList(TTVICTVkmsCertificateResponseV1 response) {
        if (response.hasVehicleTransactionTypeList() && response.hasVehicleTransactionActivationTypeList()) {
            mProvisioningService.saveBackendActivationList(response.getVehicleTransactionTypeList());
            mProvisioningService.saveBackendActivationList(response.getVehicleTransactionActivationTypeList());
        }
    }

    /**
     * Builds the request and converts its bytes to the short array that CaimanCertData carries. It
     * then arms the activation timer and publishes ACTIVATION_REQ. If the converted array is null,
     * nothing is published and no timer is armed.
     */
    private void publishCsaActivationRequest(byte[] certData) {

        if (null != certData) {
            byte[] request = createRnPReq(certData);
            short[] reqShort = TypeConvertUtils.byteArrayToShortArray(request);
            if (null != reqShort) {
                CaimanCertData csadata = new CaimanCertData(reqShort.length, reqShort);

                // Clears its own field before reporting, which marks that no activation timeout is
                // pending any more.
                mProvisionerTimeOutHandler = new Runnable() {
                    @Override
                    public void run() {
                        Log.e(LOG_TAG, "Csa Activation Response Timeout.");
                        mProvisionerTimeOutHandler = null;
                        mProvisioningService.onRegisterAndPairingResult(ProvisioningService.RnPResult.BACKEND_ERROR);
                    }
                };
                // Waits 60000 ms, that is 60 seconds, for the activation response.
                mHandler.postDelayed(mProvisionerTimeOutHandler, 60000L);

                CaimanActivationReqds mCSAActivationReqd = new CaimanActivationReqds(csadata);
                Log.d(LOG_TAG, "Sending CSA Activation Request to Caiman after receiving CSR " +
                    "Response." + Arrays.toString(csadata.getData()));
                mMessenger.publish(ChannelIntern.CAIMAN_CHANNEL,
                    SystemPubSubId.CaiManager.ACTIVATION_REQ,
                    mCSAActivationReqd);
            }
        } else {
            Log.d(LOG_TAG, "Activation Request Null ");
            mProvisioningService.onRegisterAndPairingResult(ProvisioningService.RnPResult.INTERNAL_ERROR);
        }
    }

    /**
     * Follows the same pattern as the activation stage but uses its own field, mCsaTimeOutHandler,
     * which the listener and cleanUp can cancel.
     */
    private void publishCsaClientCertRequest(CaimanCertData mRequestData) {
        mCsaTimeOutHandler = new Runnable() {
            @Override
            public void run() {
                Log.e(LOG_TAG, "Csa Client Certificate Response Timeout.");
                mCsaTimeOutHandler = null;
                mProvisioningService.onRegisterAndPairingResult(ProvisioningService.RnPResult.BACKEND_ERROR);
            }
        };
        mHandler.postDelayed(mCsaTimeOutHandler, 60000L);

        // The request carries an empty CaimanString.
        CaimanString dummy = new CaimanString();
        CaimanClientCertChainReqds mCaimanClientCertChainReqds = new CaimanClientCertChainReqds(mRequestData, dummy);
        Log.d(LOG_TAG, "Sending Client Certificate Chain Request to Caiman after receiving " +
            "Activation response.");
        mMessenger.publish(ChannelIntern.CAIMAN_CHANNEL, SystemPubSubId.CaiManager
                .CLIENT_CERT_CHAIN_REQ,
            mCaimanClientCertChainReqds);
    }

    /**
     * Reacts only to CLIENT_CERT_CHAIN_RESP; other ids on the channel are ignored.
     */
    class CaimanCSAMessageListener extends MessageListener {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {

            if (SystemPubSubId.CaiManager.CLIENT_CERT_CHAIN_RESP.equals(id)) {

                // A chain response that arrives while the type is not CSA is reported as
                // INTERNAL_ERROR before the timer is touched.
                if (mRnPType != ProvisioningService.RnPType.CSA) {
                    Log.d(LOG_TAG, "Type not CSA when chain client cert is received");
                    mProvisioningService.onRegisterAndPairingResult(ProvisioningService.RnPResult.INTERNAL_ERROR);
                    return;
                }

                //Stop timer
                if (mCsaTimeOutHandler != null) {
                    // The timer is cancelled before finalizing, so it cannot report a second
                    // result after the chain response has been handled.
                    mHandler.removeCallbacks(mCsaTimeOutHandler);
                    mCsaTimeOutHandler = null;
                }
                Log.d(LOG_TAG, " Received Client Cert Chain Response from Caiman");

                finalizeRegisterandPairing(message);
            }
        }

    }


    /**
     * Unpacks the HTTP response that Caiman returns. Shorts are turned back into bytes, trimmed to
     * the reported size, split into headers and a backend-specific payload, and decoded into a
     * response object. The status code alone then decides between BACKEND_ERROR and validating the
     * certificate.
     */
    private void processRnPResponse(final CaimanActivationRespds message) {
        CaimanActivationResponseData activationResponseData = null;

        if (null != message) {
            activationResponseData = message.getActivationResponse();
        }
        if (null != activationResponseData && null != activationResponseData.getData()) {
            mCertificateBase64 = null;
            byte[] payLoad = null;
            byte[] dataPro = null;

            DeviceRegisteredResponse response = new DeviceRegisteredResponse();

            byte[] dataBody = TypeConvertUtils.shortArrayToByteArray(activationResponseData
                .getData());
            // The data may hold more than the meaningful bytes. For example, a converted buffer of
            // 512 bytes with size 300 keeps bytes 0 to 299, while a size larger than the buffer is
            // padded with zero bytes by copyOfRange.
            dataPro = Arrays.copyOfRange(dataBody, 0, activationResponseData.getSize());

            String mResponse = new String(dataPro);
            Map<String, Object> headersValues = RnPHttpMessageUtil.parseHeadersFromHttpResponse
                (mResponse);

            // With no parsed headers, nothing further happens and no result is reported.
            if (null != headersValues && !headersValues.isEmpty()) {
                String schema = (String) headersValues.getOrDefault(RESPONSE_SCHEMA,
                    null);
                String contentType = (String) headersValues.getOrDefault("Content-Type",
                    null);
                String contentEnc = (String) headersValues.getOrDefault("Content-Encoding",
                    null);
                String transferEncoding = (String) headersValues.getOrDefault("Transfer-Encoding",
                    null);
                // A missing status header yields 0, which the status code handler then judges like
                // any other code.
                int statusCode = (Integer) headersValues.getOrDefault(STATUS_CODE, 0);

                Log.d(LOG_TAG, "MSG BE HTTP FROM INFO: Message Id :"
                    + response
                    .getClass()
                    .getSimpleName()
                    + "\nBackend Type:" + (null != mBackendType ? mBackendType.toString() : "NULL")
                    + "\nStatus Code :" + statusCode
                    + "\nSchema :" + schema + "\nContent-Encoding :" + contentEnc
                    + "\nContent-Type :" + contentType
                    + "\nTransfer-Encoding :" +
                    transferEncoding
                    + "\nENDOFMSG");

                Object extractedResponseObj = null;
                switch (mBackendType) {
                    // ATC responses also carry an AMP config, which is stored on the service. A
                    // null payload leaves the extracted object null, so it falls through to the
                    // final else branch below.
                    case ATC:
                        payLoad = RnPHttpMessageUtil.parsePayloadHttpResponseATC(dataPro);

                        if (null != payLoad) {
                            RnPAtcContainer container = RnPHttpMessageUtil.parseRnPResponseATC
                                (payLoad);
                            extractedResponseObj = container.getResponse();
                            String ampConfig = container.getAmpConfig();
                            mProvisioningService.setAmpConfig(ampConfig);
                        }
                        break;
                    case MBB:
                        // The decoding encoding is chosen as in createRnPReq, with EXI before
                        // GZIP.
                        payLoad = RnPHttpMessageUtil.parsePayloadHttpResponseMBB(dataPro);
                        String encoding = "";
                        if (SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.BE_ENCODING_XML_EXI)) {
                            encoding = "x-exi";
                        } else if (SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.BE_ENCODING_XML_GZIP)) {
                            encoding = "gzip";
                        }
                        extractedResponseObj = RnPHttpMessageUtil.parseRnPResponseMBB(payLoad, schema,
                            encoding, transferEncoding);
                        break;
                    case WIRELESSCAR:
                        payLoad = RnPHttpMessageUtil.parsePayloadHttpResponseWiCar(dataPro);
                        extractedResponseObj = RnPHttpMessageUtil.parseRnPResponseWiCar(payLoad,
                            contentType);
                        break;
                    default:
                        payLoad = null;
                        extractedResponseObj = null;
                }
                // A DeviceRegisteredResponse replaces the empty placeholder. For the WiCar proto
                // type, the certificate is captured here directly, because the validation below is
                // skipped for WIRELESSCAR. Error types are only logged and do not end the attempt
                // by themselves.
                if (extractedResponseObj instanceof DeviceRegisteredResponse) {
                    response = (DeviceRegisteredResponse) extractedResponseObj;
                    Log.d(LOG_TAG, "MSG BE HTTP FROM CONTENT: " + response
                        + "\nENDOFMSG");
                } else if (extractedResponseObj instanceof TTVICTVkmsCertificateResponseV1) {
                    TTVICTVkmsCertificateResponseV1 certificateVkms =
                        (TTVICTVkmsCertificateResponseV1) extractedResponseObj;
                    Log.d(LOG_TAG, "WiCar cert is set!");
                    saveInitialBackendTransactionList(certificateVkms);
                    mCertificateBase64 = certificateVkms.getCertificate().getBytes();
                } else if (extractedResponseObj instanceof GenericErrorV2) {
                    GenericErrorV2 genericErrorResponse = (GenericErrorV2) extractedResponseObj;
                    Log.d(LOG_TAG, "MSG BE HTTP FROM ERROR" +
                        " CODE: " + genericErrorResponse.getErrorCode() +
                        " DESCRIPTION: " + genericErrorResponse.getErrorDescription());
                } else {
                    ErrorResponse eResponse = null;
                    if (extractedResponseObj instanceof ErrorResponse) {
                        eResponse = (ErrorResponse) extractedResponseObj;
                    }
                    Log.d(LOG_TAG, "MSG BE HTTP FROM ERROR" + " ErrorResponse: "
                        + eResponse + "\nENDOFMSG");
                }

                // The decision rests on the HTTP status alone. Example: if the status counts as
                // success but an MBB body decodes to GenericErrorV2, response stays empty and
                // hasCertificateVkms fails, giving BACKEND_ERROR. On WIRELESSCAR the same case
                // leaves mCertificateBase64 null, and the check below reports it.
                if (scheduleRetryBackoffIfRequired(statusCode)) {
                    mProvisioningService.onRegisterAndPairingResult(ProvisioningService.RnPResult.BACKEND_ERROR);
                } else {
                    if (mBackendType != SystemConfigData.BackendType.WIRELESSCAR) {
                        // The certificate container, the certificate and the service list must all
                        // be present; any gap is reported as BACKEND_ERROR.
                        if (!response.hasCertificateVkms()) {
                            Log.e(LOG_TAG, "Cannot parse Activation Response message");
                            mProvisioningService.onRegisterAndPairingResult(ProvisioningService.RnPResult.BACKEND_ERROR);
                            return;
                        } else if (!response.getCertificateVkms().hasCertificate()) {
                            Log.e(LOG_TAG, "Cannot parse Activation Response message");
                            mProvisioningService.onRegisterAndPairingResult(ProvisioningService.RnPResult.BACKEND_ERROR);
                            return;
                        }else if (!response.getCertificateVkms().hasService()) {
                            Log.e(LOG_TAG, "Cannot parse Activation Response message");
                            mProvisioningService.onRegisterAndPairingResult(ProvisioningService.RnPResult.BACKEND_ERROR);
                            return;
                        }

                        if (response.getCertificateVkms().getCertificate() == null) {
                            Log.e(LOG_TAG, "Cannot parse Activation Response message");
                            mProvisioningService.onRegisterAndPairingResult(ProvisioningService.RnPResult.BACKEND_ERROR);
                            return;
                        }

                        // The service list is saved only after every check has passed.
                        saveInitialServiceList(response);

                        mCertificateBase64 = TypeConvertUtils.toByteArray(response.getCertificateVkms()
                            .getCertificate());
                    }

                    // Covers WIRELESSCAR when no certificate response was extracted, and a null
                    // conversion result on the other backends.
                    if (mCertificateBase64 == null) {
                        Log.d(LOG_TAG, "Certificate is null while extracting it from the response");
                        mProvisioningService.onRegisterAndPairingResult(ProvisioningService.RnPResult.BACKEND_ERROR);
                        return;
                    }

                    String cert = new String(mCertificateBase64);
                    Log.d(LOG_TAG, "Register and Pairing cert byte array from Caiman\n" + cert);
                    // Converted to shorts for CaimanCertData, as on the request path.
                    short[] mCertificateShortArray = TypeConvertUtils.byteArrayToShortArray
                        (mCertificateBase64);

                    if (mCertificateShortArray != null) {
                        CaimanCertData certChainData = new CaimanCertData(mCertificateShortArray
                            .length, mCertificateShortArray);
                        publishCsaClientCertRequest(certChainData);
                    } else {
                        Log.e(LOG_TAG, "Certificate VKMS returned in Register and Pairing " +
                            "response is NULL");
                    }

                }
            }
        } else {
            Log.e(LOG_TAG, "Null Activation response");
            mProvisioningService.onRegisterAndPairingResult(ProvisioningService.RnPResult.BACKEND_ERROR);
        }
    }

    /**
     * Schedules nothing itself. It returns true for every code the status code handler does not
     * count as success, and the caller turns true into BACKEND_ERROR.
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
     * Called from the constructor; cleanUp removes the same subscription.
     */
    private void subscribeToChannels() {
        mMessenger.subscribe(ChannelIntern.CAIMAN_CHANNEL, SystemPubSubId.CaiManager
                .CLIENT_CERT_CHAIN_RESP,
            mCsaMesssageListener);
    }
}
