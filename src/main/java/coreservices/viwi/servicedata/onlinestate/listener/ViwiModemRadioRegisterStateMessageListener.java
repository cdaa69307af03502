/*
 * Mirrors the modem's voice registration state and radio access technology into every modem device
 * object in a shared map. init replays the latest published indication through onMessage and then
 * subscribes. onMessage maps the voice register state and the voice network type through
 * ViwiModemStateMappings into a registration state, a technology and a technology generation.
 * Every device gets these same three values; those that differ are overwritten, and the device is
 * collected by id. The notifier is called once per message, and only if some device changed.
 * Unlike the operator listener, there is no empty-value guard, so the mapped values are always
 * applied.
 */
package coreservices.viwi.servicedata.onlinestate.listener;

import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;
import coreservices.viwi.servicedata.onlinestate.ViwiModemStateMappings;
import coreservices.viwi.servicedata.onlinestate.data.IViwiListenerNotifier;

import domain.javasystem.v1.models.ModemctrlRadioRegisterstateIndds;

import java.util.HashMap;
import java.util.Map;

import mitetec.os.Bundle;
import mitetec.util.Log;

import viwi.onlinestate.v1_0.models.ModemDeviceObject;
import viwi.onlinestate.v1_0.models.NetworkRegistrationState;
import viwi.onlinestate.v1_0.models.NetworkTechnology;
import viwi.onlinestate.v1_0.models.NetworkTechnologyGeneration;

public class ViwiModemRadioRegisterStateMessageListener extends MessageListener {

    private static final String TAG = ViwiModemRadioRegisterStateMessageListener.class
            .getSimpleName();

    private final Map<String, ModemDeviceObject> mModemDeviceMap;
    /**
     * Used without a null check in onMessage, so a null notifier throws NullPointerException as
     * soon as any device changes.
     */
    private final IViwiListenerNotifier mNotifyChanges;

    public ViwiModemRadioRegisterStateMessageListener(
            Map<String, ModemDeviceObject> modemDeviceMap, IViwiListenerNotifier notifyChanges) {

        // save parameters
        mModemDeviceMap = modemDeviceMap;
        mNotifyChanges = notifyChanges;
    }

    public void init() {
        // Replaying the stored indication before subscribing means the devices start from the
        // current registration state rather than staying unset until the next indication.
        Messenger messenger = new Messenger();

        // process the current value, if any
        Object message = messenger.get(ChannelIntern.MODEMCTRL_CHANNEL,
                SystemPubSubId.ModemInfo.RADIO_REGISTERSTATE_IND);
        if (null != message) {
            onMessage(ChannelIntern.MODEMCTRL_CHANNEL,
                    SystemPubSubId.ModemInfo.RADIO_REGISTERSTATE_IND, message, null);
        }

        messenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL,
                SystemPubSubId.ModemInfo.RADIO_REGISTERSTATE_IND, this);
    }

    @Override
    public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {

        // ModemInfo
        if (id.equals(SystemPubSubId.ModemInfo.RADIO_REGISTERSTATE_IND)) {

            Log.d(TAG, "RADIO_REGISTERSTATE_IND message: " + message);
            // The cast assumes the RADIO_REGISTERSTATE_IND payload is a
            // ModemctrlRadioRegisterstateIndds; any other payload type throws ClassCastException.
            ModemctrlRadioRegisterstateIndds mcRegisterState = (ModemctrlRadioRegisterstateIndds) message;

            // changed object map
            Map<String, Object> changedViwiObjectMap = new HashMap<>();
            Boolean objectChanged = false;

            // NetworkRegistrationState
            int mcRegState = mcRegisterState.getRegisterStateVoice();
            // Only the voice register state and the voice network type are read from the
            // indication.
            NetworkRegistrationState networkRegistrationState = ViwiModemStateMappings
                    .modemCtrlRegisterStateToNetworkRegistrationState(mcRegState);

            // NetworkTechnology and NetworkTechnologyGeneration
            int mcRat = mcRegisterState.getNetworkTypeVoice();
            // One RAT number feeds both mappings, so technology and generation always come from
            // the same input.
            NetworkTechnology networkTechnology = ViwiModemStateMappings
                    .modemCtrlActiveRatToNetworkTechnology(mcRat);
            NetworkTechnologyGeneration networkTechnologyGeneration = ViwiModemStateMappings
                    .modemCtrlActiveRatToNetworkTechnologyGeneration(mcRat);

            // update modem object data
            for (Map.Entry<String, ModemDeviceObject> entry : mModemDeviceMap.entrySet()) {

                // NetworkRegistrationState    
                if (null == entry.getValue().getNetworkRegistrationState()
                        || !entry.getValue().getNetworkRegistrationState()
                                .equals(networkRegistrationState)) {
                    // changed
                    Log.d(TAG, "Changed NetworkRegistrationState " + entry.getValue().getName()
                            + ": " + networkRegistrationState);
                    // A stored null always counts as changed. If a mapping yields null, a device
                    // holding null is therefore reset to null and reported on every message.
                    objectChanged = true;
                    entry.getValue().setNetworkRegistrationState(networkRegistrationState);
                    // Keyed by device id, so a device changed in several fields appears once. With
                    // an empty device map nothing changes and no notification is sent.
                    changedViwiObjectMap.put(entry.getValue().getId(), entry.getValue());
                }

                // NetworkTechnology
                if (null == entry.getValue().getNetworkTechnology()
                        || !entry.getValue().getNetworkTechnology().equals(networkTechnology)) {
                    // changed
                    Log.d(TAG, "Changed NetworkTechnology " + entry.getValue().getName() + ": "
                            + networkTechnology);
                    objectChanged = true;
                    entry.getValue().setNetworkTechnology(networkTechnology);
                    changedViwiObjectMap.put(entry.getValue().getId(), entry.getValue());
                }

                // NetworkTechnologyGeneration
                if (null == entry.getValue().getNetworkTechnologyGeneration()
                        || !entry.getValue().getNetworkTechnologyGeneration()
                                .equals(networkTechnologyGeneration)) {
                    // changed
                    Log.d(TAG, "Changed NetworkTechnologyGeneration " + entry.getValue().getName()
                            + ": " + networkTechnologyGeneration);
                    objectChanged = true;
                    entry.getValue().setNetworkTechnologyGeneration(networkTechnologyGeneration);
                    changedViwiObjectMap.put(entry.getValue().getId(), entry.getValue());
                }
            }

            // notify changes
            if (objectChanged) {
                // One notification covers all changed devices of this message.
                mNotifyChanges.notifyListener(changedViwiObjectMap);
            }
        }
    }
}
