/*
 * Abstract base for the register-and-pairing flows. The constructor whitelists the registration
 * host, subscribes to activation responses on the Caiman channel and reads the backend type.
 * Subclasses build and publish the activation request and arm mProvisionerTimeOutHandler. The
 * inner listener acts on a response only while that timeout is pending: it cancels the timeout,
 * records the TLS connection step, and then either reports BACKEND_ERROR or passes the message to
 * handleActivationResponse. shutdown cancels any pending timeout, runs the subclass cleanUp and
 * drops the subscription.
 */
package coreservices.provisioning;

import coreservices.configuration.ConfigurationManagerIntern;
import coreservices.configuration.SystemConfigData;
import coreservices.diagnostics.ConnectionSteps;
import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;

import domain.javasystem.v1.models.CaimanActivationRespds;

import mitetec.content.SharedPreferences;
import mitetec.os.Bundle;
import mitetec.os.Handler;
import mitetec.util.Log;

public abstract class Provisioner {

    private final String LOG_TAG = "Provisioner [RNP]";
    protected static final String PVT_KEY = "clientKey.key";
    /**
     * Saved as the connection-step status when an activation response reports status 0.
     */
    protected static final int CONNECTION_STEP_OK = 40;
    protected static final int CSA_PROCESS_TIMEOUT = 60000;
    protected static final int RNP_PROCESS_TIMEOUT = 60000;
    protected final ProvisioningService mProvisioningService;
    protected final ConfigurationManagerIntern mConfigurationManager;
    protected final Messenger mMessenger;
    protected final Handler mHandler;
    protected final SharedPreferences mPreferences;
    private final CaimanMessageListener mCaimanMessageListener;
    /**
     * A non-null value marks an activation request as outstanding. Responses that arrive while it
     * is null are ignored by the listener.
     */
    protected Runnable mProvisionerTimeOutHandler = null;
    protected byte[] mSelfSignedCertificate = null;
    protected byte[] mPvtkey = null;
    protected ProvisioningService.RnPType mRnPType;
    protected String mRegistrationUrl;
    protected SystemConfigData.BackendType mBackendType;

    Provisioner(ProvisioningService provisioningService, String registrationUrl) {
        mProvisioningService = provisioningService;
        mConfigurationManager = new ConfigurationManagerIntern(provisioningService);
        mPreferences = provisioningService.getSharedPreferences("Provisioner");
        mMessenger = new Messenger(provisioningService);
        mHandler = new Handler();
        Log.i(LOG_TAG, "startRegisterAndPairing");
        mRegistrationUrl = registrationUrl;
        Log.d(LOG_TAG, "The registration URL is : " + mRegistrationUrl);
        // The host is whitelisted during construction, before any subclass can send a request to
        // it.
        mConfigurationManager.writeHostNametoWhiteList(mRegistrationUrl, "registerAndPairing");
        mCaimanMessageListener = new CaimanMessageListener();
        // The same listener instance must later be passed to unsubscribe in shutdown, which is why
        // it is kept in a field.
        mMessenger.subscribe(ChannelIntern.CAIMAN_CHANNEL, SystemPubSubId.CaiManager.ACTIVATION_RESP, mCaimanMessageListener);
        // Read Backend Type From SystemConfig data
        mBackendType = SystemConfigData.getInstance().getBackendType();
        Log.d(LOG_TAG, "onStart: backend type is: " + mBackendType);
    }

    abstract byte[] createRnPReq(byte[] message);

    abstract void cleanUp();

    abstract void publishActivationRequest(byte[] activationReq);

    abstract void handleActivationResponse(Object objectCaimanResponse);

    abstract void finalizeRegisterandPairing(Object actResponse);

    /**
     * Turns a numeric Caiman status into its readable name through the service's name extractor,
     * for log output.
     */
    protected final String getCaimanStatusErrorString(int pStatus) {
        return mProvisioningService.getmVarNameExtractor().convertExtractionMapToString("CaimanStatus", pStatus);
    }

    /**
     * The timeout is cancelled before cleanUp, so it cannot fire during or after teardown; the
     * unsubscribe comes last.
     */
    void shutdown() {
        if (mProvisionerTimeOutHandler != null) {
            mHandler.removeCallbacks(mProvisionerTimeOutHandler);
            mProvisionerTimeOutHandler = null;
        }
        cleanUp();
        mMessenger.unsubscribe(ChannelIntern.CAIMAN_CHANNEL, SystemPubSubId.CaiManager.ACTIVATION_RESP, mCaimanMessageListener);
    }

    class CaimanMessageListener extends MessageListener {

        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            if (SystemPubSubId.CaiManager.ACTIVATION_RESP.equals(id)) {
                // Clearing the handler here means that a second response for the same request is
                // ignored.
                if (mProvisionerTimeOutHandler != null) {
                    mHandler.removeCallbacks(mProvisionerTimeOutHandler);
                    mProvisionerTimeOutHandler = null;
                    Log.d(LOG_TAG, " Received Activation Response from Caiman");
                    CaimanActivationRespds actrespds = (CaimanActivationRespds) message;
                    // Only a non-null response with a non-zero status takes the error path; status
                    // 0, and also a null message, take the success branch.
                    if (null != actrespds && actrespds.getStatus() != 0) {
                        Log.d(LOG_TAG, " Activation Response returned with error " + getCaimanStatusErrorString(actrespds.getStatus()));
                        mConfigurationManager.saveConnectionSteps(ConnectionSteps.TLS_Connection_Establishment, actrespds.getStatus(), false);
                        mProvisioningService.onRegisterAndPairingResult(ProvisioningService.RnPResult.BACKEND_ERROR);
                    } else {
                        mConfigurationManager.saveConnectionSteps(ConnectionSteps.TLS_Connection_Establishment, CONNECTION_STEP_OK, true);
                        // mRnPType must be set by the subclass before a response arrives, because
                        // toString is called on it here.
                        Log.d(LOG_TAG, "The Register and Pairing Process to be followed is " + mRnPType.toString());
                        handleActivationResponse(message);
                    }
                }
            }
        }
    }
}
