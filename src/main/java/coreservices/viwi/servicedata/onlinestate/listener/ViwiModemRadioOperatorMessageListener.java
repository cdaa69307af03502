/*
 * Keeps one network provider object in a shared map in step with the modem's radio operator
 * indication. init reads the last published indication and feeds it through onMessage, then
 * subscribes so that later indications take the same path. onMessage decodes the operator name,
 * MCC and MNC from length-limited byte buffers. It writes each non-empty value that differs from
 * the stored one into the provider found under the uuid given at construction. Only when at least
 * one field changed is the provider, keyed by its id, handed to the notifier.
 */
package coreservices.viwi.servicedata.onlinestate.listener;

import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;
import coreservices.viwi.servicedata.onlinestate.data.IViwiListenerNotifier;

import domain.javasystem.v1.models.ModemctrlRadioOperatorIndds;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import mitetec.os.Bundle;
import mitetec.util.Log;

import viwi.onlinestate.v1_0.models.NetworkProviderObject;

public class ViwiModemRadioOperatorMessageListener extends MessageListener {

    private static final String TAG = ViwiModemRadioOperatorMessageListener.class.getSimpleName();

    /**
     * The map is kept by reference, not copied: each message looks up mUuidNetwork in it anew and
     * mutates the object found there in place.
     */
    private final Map<String, NetworkProviderObject> mNetworkProviderMap;
    private final String mUuidNetwork;
    /**
     * May be null; onMessage then still updates the provider but tells no one.
     */
    private final IViwiListenerNotifier mNotifyChanges;

    public ViwiModemRadioOperatorMessageListener(
            Map<String, NetworkProviderObject> networkProviderMap, String uuidNetwork,
            IViwiListenerNotifier notifyChanges) {

        // save parameters
        mNetworkProviderMap = networkProviderMap;
        mUuidNetwork = uuidNetwork;
        mNotifyChanges = notifyChanges;
    }

    public void init() {
        // The current value is replayed through onMessage before subscribing, so the provider
        // reflects the latest published state without waiting for the next indication; metaData is
        // passed as null, which onMessage never reads.
        Messenger messenger = new Messenger();

        // process the current value, if any
        Object message = messenger.get(ChannelIntern.MODEMCTRL_CHANNEL,
                SystemPubSubId.ModemInfo.RADIO_OPERATOR_IND);
        if (null != message) {
            onMessage(ChannelIntern.MODEMCTRL_CHANNEL,
                    SystemPubSubId.ModemInfo.RADIO_OPERATOR_IND, message, null);
        }

        messenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL,
                SystemPubSubId.ModemInfo.RADIO_OPERATOR_IND, this);
    }

    @Override
    public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {

        // ModemInfo
        if (id.equals(SystemPubSubId.ModemInfo.RADIO_OPERATOR_IND)) {

            Log.d(TAG, "RADIO_OPERATOR_IND message: " + message);
            // The cast assumes the RADIO_OPERATOR_IND payload is a ModemctrlRadioOperatorIndds;
            // any other payload type throws ClassCastException.
            ModemctrlRadioOperatorIndds mcOperator = (ModemctrlRadioOperatorIndds) message;

            // changed object map
            Map<String, Object> changedViwiObjectMap = new HashMap<>();
            // Set by any of the three field updates below and gates the notification at the end.
            Boolean objectChanged = false;

            // update modem device network operator data
            String providername = null == mcOperator.getOpName() ? ""
                    : new String(mcOperator.getOpName(), 0, mcOperator.getOpNameLen(),
                            StandardCharsets.UTF_8);
            // Each buffer is decoded only up to its length field, so bytes past that length are
            // ignored. A null buffer becomes the empty string, which below means leave the field
            // as it is.
            String mccString = null == mcOperator.getMcc() ? ""
                    : new String(mcOperator.getMcc(), 0, mcOperator.getMccLen(),
                            StandardCharsets.UTF_8);
            String mncString = null == mcOperator.getMnc() ? ""
                    : new String(mcOperator.getMnc(), 0, mcOperator.getMncLen(),
                            StandardCharsets.UTF_8);

            // get network provider
            NetworkProviderObject networkProvider = mNetworkProviderMap.get(mUuidNetwork);

            // update network operator data
            if (null != networkProvider) {
                // An empty name, from a null buffer or a zero length, never clears the stored
                // name; only a non-empty, different name replaces it.
                if (!providername.isEmpty()) {
                    if (null == networkProvider.getNetworkProviderName()
                            || !networkProvider.getNetworkProviderName().contentEquals(
                                    providername)) {
                        // changed
                        Log.d(TAG, "Changed NetworkProviderName: " + providername);
                        objectChanged = true;
                        networkProvider.setNetworkProviderName(providername);
                        // All three updates put the same object under the same id, so the change
                        // map holds at most one entry however many fields changed.
                        changedViwiObjectMap.put(networkProvider.getId(), networkProvider);
                    }
                }

                if (!mccString.isEmpty()) {
                    try {
                        // For example, bytes "262" with length 3 parse to 262 and replace a stored
                        // MCC of 228. Text such as "26a" throws NumberFormatException, which is
                        // logged; the stored MCC stays, and the MNC is still processed.
                        int mccInt = Integer.parseInt(mccString);
                        if (null == networkProvider.getMcc()
                                || networkProvider.getMcc().intValue() != mccInt) {
                            // changed
                            Log.d(TAG, "Changed MCC: " + mccString);
                            objectChanged = true;
                            networkProvider.setMcc(mccInt);
                            changedViwiObjectMap.put(networkProvider.getId(), networkProvider);
                        }
                    } catch (NumberFormatException ex) {
                        // wrong format
                        Log.e(TAG, "MCC has a wrong format: " + mccString, ex);
                    }
                }

                if (!mncString.isEmpty()) {
                    try {
                        // Parsing drops leading zeros, so MNC text "01" becomes 1 and counts as
                        // unchanged if 1 is already stored.
                        int mncInt = Integer.parseInt(mncString);
                        if (null == networkProvider.getMnc()
                                || networkProvider.getMnc().intValue() != mncInt) {
                            // changed
                            Log.d(TAG, "Changed MNC: " + mncString);
                            objectChanged = true;
                            networkProvider.setMnc(mncInt);
                            changedViwiObjectMap.put(networkProvider.getId(), networkProvider);
                        }
                    } catch (NumberFormatException ex) {
                        // wrong format
                        Log.e(TAG, "MNC has a wrong format: " + mncString, ex);
                    }
                }
            }

            // notify changes
            if (objectChanged && null != mNotifyChanges) {
                // Sent once per message, with the single changed provider, and only if something
                // actually changed.
                mNotifyChanges.notifyListener(changedViwiObjectMap);
            }
        }
    }
}
