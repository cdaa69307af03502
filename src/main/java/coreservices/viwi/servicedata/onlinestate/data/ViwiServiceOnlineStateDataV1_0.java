/*
 * Lazily created singleton that adds three more modem listeners to the base data and then starts
 * all seven. The base constructor has already seeded the maps and the DNS repository, so the new
 * listeners are built on populated state. Every init call runs inside this constructor, so
 * replayed messages can fire notifications before getInstance has returned and before any observer
 * can register.
 */
package coreservices.viwi.servicedata.onlinestate.data;

import coreservices.viwi.servicedata.onlinestate.ViwiOnlineStateConst;
import coreservices.viwi.servicedata.onlinestate.listener.ViwiModemDataCallStateMessageListener;
import coreservices.viwi.servicedata.onlinestate.listener.ViwiModemInitialStateMessageListener;
import coreservices.viwi.servicedata.onlinestate.listener.ViwiModemRadioRegisterStateMessageListener;

public class ViwiServiceOnlineStateDataV1_0 extends ViwiServiceOnlineStateDataBase {

    private static final String LOG_TAG = ViwiServiceOnlineStateDataV1_0.class.getSimpleName();

    private static ViwiServiceOnlineStateDataV1_0 sInstance;

    private final ViwiModemInitialStateMessageListener mModemInitialStateMessageListener;
    private final ViwiModemDataCallStateMessageListener mModemDataCallStateMessageListener;
    private final ViwiModemRadioRegisterStateMessageListener mModemRadioRegisterStateMessageListener;

    /**
     * The initial-state listener gets the fixed SIM and network ids and the DNS repository but no
     * notifier, unlike the other listeners.
     */
    private ViwiServiceOnlineStateDataV1_0() {
        mModemInitialStateMessageListener = new ViwiModemInitialStateMessageListener(mModemDeviceMap, mSimDataMap, ViwiOnlineStateConst.UUID_SIMDATA,
                mNetworkProviderMap, ViwiOnlineStateConst.UUID_NETWORK, mViwiDnsConfigurationRepository);

        mModemDataCallStateMessageListener = new ViwiModemDataCallStateMessageListener(mModemDeviceMap,
                mViwiDnsConfigurationRepository, mIViwiListenerNotifier);

        mModemRadioRegisterStateMessageListener = new ViwiModemRadioRegisterStateMessageListener(mModemDeviceMap, mIViwiListenerNotifier);

        mModemInitialStateMessageListener.init();
        mModemRadioRegisterStateMessageListener.init();
        mModemDataCallStateMessageListener.init();
        mModemRadioActiveRATMessageListener.init();
        mModemRadioOperatorMessageListener.init();
        mModemRadioSignalMessageListener.init();
        mModemSIMInfoMessageListener.init();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance, and the listener setup
     * and subscriptions in the constructor happen once.
     */
    public static synchronized ViwiServiceOnlineStateDataV1_0 getInstance() {
        if (sInstance == null) {
            sInstance = new ViwiServiceOnlineStateDataV1_0();
        }
        return sInstance;
    }
}
