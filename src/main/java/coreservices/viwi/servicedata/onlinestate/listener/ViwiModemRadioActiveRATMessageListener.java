package coreservices.viwi.servicedata.onlinestate.listener;

import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;
import coreservices.viwi.servicedata.onlinestate.ViwiModemStateMappings;
import coreservices.viwi.servicedata.onlinestate.data.IViwiListenerNotifier;

import domain.javasystem.v1.models.ModemctrlRadioActiveRatIndds;

import java.util.HashMap;
import java.util.Map;

import mitetec.os.Bundle;
import mitetec.util.Log;

import viwi.onlinestate.v1_0.models.ModemDeviceObject;
import viwi.onlinestate.v1_0.models.NetworkTechnology;
import viwi.onlinestate.v1_0.models.NetworkTechnologyGeneration;

/**
 * Message listener for modem radio active rat indicator of viwi online state servicedata
 *
 */
public class ViwiModemRadioActiveRATMessageListener extends MessageListener {

    private static final String LOG_TAG = ViwiModemRadioActiveRATMessageListener.class.getSimpleName();

    private final Map<String, ModemDeviceObject> mModemDeviceMap;
    private final IViwiListenerNotifier mNotifyChanges;


    /**
     * Constructor
     *
     * @param modemDeviceMap   data map of viwi online state modem device map
     * @param notifyChanges   interface to notify changes on the modem device map
     */
    public ViwiModemRadioActiveRATMessageListener(Map<String, ModemDeviceObject> modemDeviceMap, IViwiListenerNotifier notifyChanges) {

        mModemDeviceMap = modemDeviceMap;
        mNotifyChanges = notifyChanges;
    }

    /**
     * Register for publishes of messages and perform an initial call of the message listener.
     * <p>
     * Must be called by the owner of this class to register for message events.
     */
    public void init() {
        // Any already published indication is applied before subscribing, so devices start with
        // the current RAT.
        Messenger messenger = new Messenger();
        Object message = messenger.get(ChannelIntern.MODEMCTRL_CHANNEL,
                SystemPubSubId.ModemInfo.RADIO_ACTIVE_RAT_IND);
        if (null != message) {
            onMessage(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.ModemInfo.RADIO_ACTIVE_RAT_IND,
                    message, null);
        }
        messenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.ModemInfo.RADIO_ACTIVE_RAT_IND, this);
    }

    /**
     * Code to handle the content of a common pub sub message.
     *
     * @param channel  The channel of the published message
     * @param id       Pub Sub ID of the message which was published
     * @param message  The published message, the listener must know what to expect here
     * @param metaData Additional meta data for the message
     */
    @Override
    public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {

        // Messages with any other id are ignored.
        if (id.equals(SystemPubSubId.ModemInfo.RADIO_ACTIVE_RAT_IND)) {

            Log.d(LOG_TAG, "RADIO_ACTIVE_RAT_IND message: " + message);
            // Keyed by device id, so a device whose technology and generation both changed is
            // reported once.
            Map<String,Object> changedViwiObjectMap = new HashMap<>();
            // Throws ClassCastException if the payload under this id is not a
            // ModemctrlRadioActiveRatIndds.
            ModemctrlRadioActiveRatIndds activeRat = (ModemctrlRadioActiveRatIndds) message;
            Boolean objectChanged = false;

            int mcRat = activeRat.getActiveRat();

            NetworkTechnology networkTechnology = ViwiModemStateMappings.modemCtrlActiveRatToNetworkTechnology(mcRat);

            NetworkTechnologyGeneration networkTechnologyGeneration = ViwiModemStateMappings.modemCtrlActiveRatToNetworkTechnologyGeneration(mcRat);

            // Every device receives the same technology and generation. A field counts as changed
            // when the stored value is null or different.
            for (Map.Entry<String, ModemDeviceObject> entry : mModemDeviceMap.entrySet()) {
                if (null == entry.getValue().getNetworkTechnology() || !entry.getValue().getNetworkTechnology().equals(networkTechnology)) {
                    Log.d(LOG_TAG, "Changed NetworkTechnology " + entry.getValue().getName() + ": " + networkTechnology);
                    objectChanged = true;
                    entry.getValue().setNetworkTechnology(networkTechnology);
                    changedViwiObjectMap.put(entry.getValue().getId(),entry.getValue());
                }
                if (null == entry.getValue().getNetworkTechnologyGeneration() || !entry.getValue().getNetworkTechnologyGeneration().equals(networkTechnologyGeneration)) {
                    Log.d(LOG_TAG, "Changed NetworkTechnologyGeneration " + entry.getValue().getName() + ": " + networkTechnologyGeneration);
                    objectChanged = true;
                    entry.getValue().setNetworkTechnologyGeneration(networkTechnologyGeneration);
                    changedViwiObjectMap.put(entry.getValue().getId(),entry.getValue());
                }
            }

            // Listeners are told only when at least one field changed, and they receive only the
            // changed devices. A repeated identical indication produces no notification.
            if (objectChanged) {
                mNotifyChanges.notifyListener(changedViwiObjectMap);
            }

        }
    }
}
