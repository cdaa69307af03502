/*
 * Provisioning service variant that runs no register-and-pairing at all. onCreate registers a
 * proxy for mImpl as "provisioningService" and fixes the state to publish from a feature flag.
 * serviceStartUpCompleted publishes the readiness, OSAL version and communication-state messages
 * on the vehicle channel, marks startup as complete and flushes the listeners that were queued.
 * Listeners added before startup wait in mListener; listeners added afterwards are called back at
 * once and are not kept. Reset, trust-store update and removal do nothing, and both getters return
 * null.
 */
package coreservices.provisioning;

import coreservices.configuration.ConfigurationManagerIntern;
import coreservices.configuration.SystemConfigData;
import coreservices.net.DataConnectionState;
import coreservices.pubsub.Channel;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.SystemPubSubId;

import domain.vehicle.v1.models.OsalVersion;
import domain.vehicle.v1.models.UInt16;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mitetec.app.Service;
import mitetec.os.IBinder;
import mitetec.os.ServiceManager;
import mitetec.util.Log;

public class ProvisioningServiceNoRnP extends Service {

    private static final String LOG_TAG = "ProvisioningServiceNoRnP";
    /**
     * Decides whether addListener queues the listener or answers it immediately; it is set only in
     * serviceStartUpCompleted.
     */
    private boolean mStartupCompleted = false;
    /**
     * Holds only listeners added before startup; each one is notified once and then removed.
     */
    private List<IProvisioningListener> mListener = new ArrayList<IProvisioningListener>();
    private Messenger mMessenger;

    private final IProvisioningManager mImpl = new IProvisioningManager() {

        @Override
        public void addListener(IProvisioningListener listener) {
            if (mStartupCompleted == true){
                // A late listener receives the fixed state immediately and is not stored.
                listener.onIsProvisioningStateChanged(mProvisioningStateToBePublished);
            } else {
                mListener.add(listener);
            }
        }

        @Override
        public void removeListener(IProvisioningListener listener) {
        }

        @Override
        public void resetProvisioning() {
        }

        @Override
        public void serviceStartUpCompleted() {
            Log.d(LOG_TAG, "Service start up called");
            mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.CoreServiceManagemenet.JAVA_SERVICES_READY,null);
            OsalVersion version = new OsalVersion(0, 0, 0, 16, 4, 0);
            mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.CoreServiceManagemenet.OSAL_VERSION, version);
            // The shared connection state gets the same value that listeners receive.
            DataConnectionState.getInstance().setIsRegisterAndPairingSuccessful(mProvisioningStateToBePublished);
            // The state's integer value is published as a UInt16: REGISTRATION_DONE gives 2 and
            // NOT_REGISTERED gives 0.
            mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.CoreServiceManagemenet.MOD_COMMUNICATION_STATE, new UInt16(mProvisioningStateToBePublished.getValState()));
            Log.d(LOG_TAG, "Register and Pairing service is successfully completed");
            // The flag is set before notifyListeners, so from this point on, addListener answers
            // directly instead of adding to the list that is being drained.
            mStartupCompleted = true;
            notifyListeners();
        }

        @Override
        public void updateTrustStoreCert(String registrationUrl) {
        }

        @Override
        public String getAmpConfig() {
            return null;
        }

        @Override
        public <T> T getBackendActivationList(Class<T> clazz) {
            return null;
        }
    };

    private IBinder mBinder;
    private ConfigurationManagerIntern mConfigurationManager;
    private ProvisioningState mProvisioningStateToBePublished;

    private void notifyListeners() {
        Iterator<IProvisioningListener> iterator = mListener.iterator();
        while (iterator.hasNext()) {
            IProvisioningListener listener = iterator.next();
            listener.onIsProvisioningStateChanged(mProvisioningStateToBePublished);
            // Removing through the iterator drains the list safely while it is being walked,
            // leaving it empty afterwards.
            iterator.remove();
        }
    }

    @Override
    public void onCreate() {
        mMessenger = new Messenger(this);
        mConfigurationManager = new ConfigurationManagerIntern(this);
        // External callers reach mImpl only through the proxy's binder, registered under the name
        // that onDestroy removes.
        mBinder = new ProvisioningManagerProxy(mImpl).asBinder();
        ServiceManager.addService("provisioningService", mBinder);
        // The feature flag alone decides the published state; nothing else changes it afterwards.
        if(SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.DISABLE_RNP_REGISTRATION_DONE)) {
            mProvisioningStateToBePublished = ProvisioningState.REGISTRATION_DONE;
        } else {
            mProvisioningStateToBePublished = ProvisioningState.NOT_REGISTERED;
        }
        Log.d(LOG_TAG, "Provisioning Service Started - " + mProvisioningStateToBePublished);
    }

    @Override
    public void onDestroy() {
        ServiceManager.removeService("provisioningService");
    }

}
