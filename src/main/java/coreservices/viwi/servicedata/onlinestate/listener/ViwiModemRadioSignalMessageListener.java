/*
 * Copies the modem's signal quality into every modem device object in a shared map. init replays
 * the latest published signal indication through onMessage and then subscribes. onMessage caps the
 * reported value and writes it into each device whose stored quality differs. It collects the
 * changed devices by id and notifies once if any changed.
 */
package coreservices.viwi.servicedata.onlinestate.listener;

import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;
import coreservices.viwi.servicedata.onlinestate.data.IViwiListenerNotifier;

import domain.javasystem.v1.models.ModemctrlRadioSignalIndds;

import java.util.HashMap;
import java.util.Map;

import mitetec.os.Bundle;
import mitetec.util.Log;

import viwi.onlinestate.v1_0.models.ModemDeviceObject;

public class ViwiModemRadioSignalMessageListener extends MessageListener {

    private static final String TAG = ViwiModemRadioSignalMessageListener.class.getSimpleName();

    private final Map<String, ModemDeviceObject> mModemDeviceMap;
    /**
     * Used without a null check, so a null notifier throws NullPointerException on the first
     * change.
     */
    private final IViwiListenerNotifier mNotifyChanges;

    public ViwiModemRadioSignalMessageListener(Map<String, ModemDeviceObject> modemDeviceMap,
            IViwiListenerNotifier notifyChanges) {

        // save parameters
        mModemDeviceMap = modemDeviceMap;
        mNotifyChanges = notifyChanges;
    }

    public void init() {
        // The current value is applied first so devices get a signal quality before the next
        // indication arrives.
        Messenger messenger = new Messenger();

        // process the current value, if any
        Object message = messenger.get(ChannelIntern.MODEMCTRL_CHANNEL,
                SystemPubSubId.ModemInfo.RADIO_SIGNAL_IND);
        if (null != message) {
            onMessage(ChannelIntern.MODEMCTRL_CHANNEL,
                    SystemPubSubId.ModemInfo.RADIO_SIGNAL_IND, message, null);
        }

        messenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL,
                SystemPubSubId.ModemInfo.RADIO_SIGNAL_IND, this);
    }

    @Override
    public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {

        // ModemInfo
        if (id.equals(SystemPubSubId.ModemInfo.RADIO_SIGNAL_IND)) {

            Log.d(TAG, "RADIO_SIGNAL_IND message: " + message);
            // The cast assumes the RADIO_SIGNAL_IND payload is a ModemctrlRadioSignalIndds; any
            // other payload type throws ClassCastException.
            ModemctrlRadioSignalIndds radioSignal = (ModemctrlRadioSignalIndds) message;

            // changed object map
            Map<String, Object> changedViwiObjectMap = new HashMap<>();
            Boolean objectChanged = false;

            // SignalQuality
            int signalQualityValue = radioSignal.getSignalQualityValue();
            // Values above 100 are taken as invalid and stored as 0, so 150 becomes 0. Negative
            // values pass this check, so -5 is stored as -5.
            if (signalQualityValue > 100) {
                // value not in specified range (invalid)
                signalQualityValue = 0;
            }

            // update modem object data
            for (Map.Entry<String, ModemDeviceObject> entry : mModemDeviceMap.entrySet()) {

                // SignalQuality
                if (null == entry.getValue().getSignalQuality()
                        || entry.getValue().getSignalQuality().intValue() != signalQualityValue) {
                    // changed
                    Log.d(TAG, "Changed SignalQuality " + entry.getValue().getName() + ": "
                            + signalQualityValue);
                    // Compared by int value; a stored null always counts as a change.
                    objectChanged = true;
                    entry.getValue().setSignalQuality(signalQualityValue);
                    changedViwiObjectMap.put(entry.getValue().getId(), entry.getValue());
                }
            }

            // notify changes
            if (objectChanged) {
                // Sent once per message with every device whose quality changed.
                mNotifyChanges.notifyListener(changedViwiObjectMap);
            }
        }
    }
}
