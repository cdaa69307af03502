/*
 * Keeps the eSIM's SIM data object in a shared map in step with SIM info indications. The map key
 * is a UUID string built once in the constructor from the SIM data namespace and the lowercase
 * name "esim". onMessage decodes the EUICCID, ICCID and IMSI from length-limited byte buffers and
 * overwrites each non-empty value that differs from the stored one. The IMSI is kept as a
 * one-element array. The notifier is called once if anything changed, and init replays the current
 * value before subscribing, as the modem listeners do.
 */
package coreservices.viwi.servicedata.onlinestate.listener;

import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;
import coreservices.viwi.ViwiUUIDType5;
import coreservices.viwi.servicedata.onlinestate.ViwiOnlineStateConst;
import coreservices.viwi.servicedata.onlinestate.data.IViwiListenerNotifier;

import domain.javasystem.v1.models.ModemctrlSimInfoIndds;

import java.util.HashMap;
import java.util.Map;

import mitetec.os.Bundle;
import mitetec.util.Log;

import viwi.onlinestate.v1_0.models.SimDataObject;

public class ViwiModemSIMInfoMessageListener extends MessageListener {

    private static final String TAG = ViwiModemSIMInfoMessageListener.class.getSimpleName();

    /**
     * The map must hold the eSIM object under exactly this string, or onMessage finds nothing and
     * changes nothing.
     */
    private final String mUuidSimData;
    private final Map<String, SimDataObject> mSimDataMap;
    private final IViwiListenerNotifier mNotifyChanges;

    public ViwiModemSIMInfoMessageListener(
            Map<String, SimDataObject> simDataMap, IViwiListenerNotifier notifyChanges) {

        // save parameters
        mUuidSimData = ViwiUUIDType5.nameUUIDFromNamespaceAndString(
                ViwiOnlineStateConst.NAMESPACE_SIM_DATA, "eSIM".toLowerCase()).toString();
        mSimDataMap = simDataMap;
        mNotifyChanges = notifyChanges;
    }

    public void init() {
        // The SIM info id is read and subscribed on the modem control channel, and the stored
        // value is replayed first so the SIM data is filled before any new indication.
        Messenger messenger = new Messenger();

        // process the current value, if any
        Object message = messenger.get(ChannelIntern.MODEMCTRL_CHANNEL,
                SystemPubSubId.TelephonyService.SIM_INFO_IND);
        if (null != message) {
            onMessage(ChannelIntern.MODEMCTRL_CHANNEL,
                    SystemPubSubId.TelephonyService.SIM_INFO_IND, message, null);
        }

        messenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL,
                SystemPubSubId.TelephonyService.SIM_INFO_IND, this);
    }

    @Override
    public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {

        // TelephonyService
        if (id.equals(SystemPubSubId.TelephonyService.SIM_INFO_IND)) {

            Log.d(TAG, "SIM_INFO_IND message: " + message);
            // The cast assumes the SIM_INFO_IND payload is a ModemctrlSimInfoIndds; any other
            // payload type throws ClassCastException.
            ModemctrlSimInfoIndds mcSimInfo = (ModemctrlSimInfoIndds) message;

            // changed object map
            Map<String, Object> changedViwiObjectMap = new HashMap<>();
            Boolean objectChanged = false;

            // update modem device sim data
            String euiccid = null == mcSimInfo.getEuiccid() ? ""
                    : new String(mcSimInfo.getEuiccid(), 0, mcSimInfo.getEuiccidLen());
            // These decodings pass no charset, so the platform default charset applies, unlike the
            // UTF-8 used for operator data. A length beyond the buffer throws
            // IndexOutOfBoundsException.
            String iccid = null == mcSimInfo.getIccid() ? ""
                    : new String(mcSimInfo.getIccid(), 0, mcSimInfo.getIccidLen());
            String imsi = null == mcSimInfo.getImsi() ? ""
                    : new String(mcSimInfo.getImsi(), 0, mcSimInfo.getImsiLen());

            // get sim data
            SimDataObject simData = mSimDataMap.get(mUuidSimData);
            // Without an eSIM entry the message is dropped and no notification is sent.
            if (null != simData) {
                if (!euiccid.isEmpty()) {
                    if (null == simData.getEuiccid()
                            || !simData.getEuiccid().contentEquals(euiccid)) {
                        // changed
                        Log.d(TAG, "Changed EUICCID: " + euiccid);
                        objectChanged = true;
                        simData.setEuiccid(euiccid);
                        changedViwiObjectMap.put(simData.getId(), simData);
                    }
                }

                if (!imsi.isEmpty()) {
                    // Only the first stored IMSI is compared, and an empty stored array would
                    // throw ArrayIndexOutOfBoundsException. A change replaces the whole array with
                    // a one-element array.
                    if (null == simData.getImsi() || !simData.getImsi()[0].contentEquals(imsi)) {
                        // changed
                        Log.d(TAG, "Changed IMSI: " + imsi);
                        objectChanged = true;
                        simData.setImsi(new String[] {
                                imsi
                        });
                        changedViwiObjectMap.put(simData.getId(), simData);
                    }
                }

                if (!iccid.isEmpty()) {
                    if (null == simData.getIccid() || !simData.getIccid().contentEquals(iccid)) {
                        // changed
                        Log.d(TAG, "Changed ICCID: " + iccid);
                        objectChanged = true;
                        simData.setIccid(iccid);
                        changedViwiObjectMap.put(simData.getId(), simData);
                    }
                }
            }

            // notify changes
            if (objectChanged) {
                // Called without a null check; the single SIM data object is reported once, even
                // if all three fields changed.
                mNotifyChanges.notifyListener(changedViwiObjectMap);
            }
        }

    }
}
