/*
 * Applies modem data-call state indications to the shared online-state model. For pdp id 0 it
 * updates the default modem's operation and connection states and the APN1 DNS addresses. For pdp
 * id 1 it updates only the APN2 DNS addresses. Each field is written only when it differs from the
 * stored value. The changed objects are collected by id, and the notifier fires at most once per
 * message. init first replays any APN1 and APN2 state already available, then subscribes to live
 * indications.
 */
package coreservices.viwi.servicedata.onlinestate.listener;

import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;
import coreservices.viwi.servicedata.onlinestate.ViwiModemStateMappings;
import coreservices.viwi.servicedata.onlinestate.ViwiOnlineStateConst;
import coreservices.viwi.servicedata.onlinestate.data.IViwiListenerNotifier;
import coreservices.viwi.servicedata.onlinestate.repository.ViwiDnsConfigurationRepository;

import domain.javasystem.v1.models.ModemctrlDataCallStateIndds;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import mitetec.os.Bundle;
import mitetec.util.Log;

import viwi.onlinestate.v1_0.models.DnsConfigurationObject;
import viwi.onlinestate.v1_0.models.ModemDeviceObject;
import viwi.onlinestate.v1_0.models.ModemOperationState;
import viwi.onlinestate.v1_0.models.NetworkConnectionState;

/**
 * ViwiModemDataCallStateMessageListener
 * is subscribing to data call state updates on the modem control channel
 */
public class ViwiModemDataCallStateMessageListener extends MessageListener {

    private static final String LOG_TAG = ViwiModemDataCallStateMessageListener.class.getSimpleName();
    private final Map<String, ModemDeviceObject> mModemDeviceMap;
    private final IViwiListenerNotifier mNotifyChanges;
    private final ViwiDnsConfigurationRepository mDnsConfigurationRepository;
    /**
     * Both APN ids are resolved once at construction and reused for every message that follows.
     */
    private final String mUuidApn1;
    private final String mUuidApn2;

    public ViwiModemDataCallStateMessageListener(Map<String, ModemDeviceObject> modemDeviceMap,
                                                 ViwiDnsConfigurationRepository dnsConfigurationRepository,
                                                 IViwiListenerNotifier notifyChanges) {
        this.mModemDeviceMap = modemDeviceMap;
        this.mNotifyChanges = notifyChanges;
        this.mDnsConfigurationRepository = dnsConfigurationRepository;
        this.mUuidApn1 = mDnsConfigurationRepository.getDnsConfigurationsUuid("APN1");
        this.mUuidApn2 = mDnsConfigurationRepository.getDnsConfigurationsUuid("APN2");
    }

    /**
     * A value already available for APN1 or APN2 is pushed through onMessage under the
     * DATA_CALL_STATE_IND id, because onMessage ignores every other id; a null value means there
     * is nothing to replay and is skipped.
     */
    public void init() {
        final Messenger messenger = new Messenger();
        Object message = messenger.get(ChannelIntern.MODEMCTRL_CHANNEL,
                SystemPubSubId.ModemInfo.DATA_CALL_STATE_APN1);
        if (null != message) {
            this.onMessage(ChannelIntern.MODEMCTRL_CHANNEL,
                    SystemPubSubId.ModemInfo.DATA_CALL_STATE_IND, message, null);
        }
        message = messenger.get(ChannelIntern.MODEMCTRL_CHANNEL,
                SystemPubSubId.ModemInfo.DATA_CALL_STATE_APN2);
        if (null != message) {
            this.onMessage(ChannelIntern.MODEMCTRL_CHANNEL,
                    SystemPubSubId.ModemInfo.DATA_CALL_STATE_IND, message, null);
        }
        // Subscribing only after the replay applies stored state before live indications arrive.
        messenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL,
                SystemPubSubId.ModemInfo.DATA_CALL_STATE_IND, this);
    }



    @Override
    public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
        if (id.equals(SystemPubSubId.ModemInfo.DATA_CALL_STATE_IND)) {
            Log.d(LOG_TAG, "DATA_CALL_STATE_IND message: " + message);
            final ModemctrlDataCallStateIndds mcState = (ModemctrlDataCallStateIndds) message;
            // Keyed by object id, so an object changed in several fields appears once. For
            // example, if the connection state and the primary IPv4 DNS of APN1 both change, the
            // map holds two entries: the modem id and the APN1 DNS id.
            final Map<String, Object> changedViwiObjectMap = new HashMap<>();
            Boolean objectChanged = false;
            // Only pdp ids 0 and 1 lead to updates; any other id just logs and returns without
            // notifying.
            byte pdpId = mcState.getPdpId();
            String pdpName = ViwiModemStateMappings.modemCtrlPipIdToName(pdpId);
            Log.d(LOG_TAG, pdpName);

            // Maps the raw connection status twice, once to the operation state and once to the
            // connection state, and applies both to the single default modem.
            if (pdpId == 0) {
                int mcConnStat = mcState.getStatus();
                ModemOperationState modemOperationState = ViwiModemStateMappings.modemCtrlMcConnStatToModemOperationState(mcConnStat);
                NetworkConnectionState networkConnectionState = ViwiModemStateMappings.modemCtrlMcConnStatToNetworkConnectionState(mcConnStat);

                // The modem is looked up under the fixed id seeded by the base data; if it is
                // absent, the state part is skipped and the DNS part still runs.
                final ModemDeviceObject modemDeviceApn1 = mModemDeviceMap.get(ViwiOnlineStateConst.UUID_MODEM);
                if (null != modemDeviceApn1) {
                    // A stored null counts as a change, so the first indication always fills a
                    // state that was never set.
                    if (null == modemDeviceApn1.getModemOperationState()
                            || !modemDeviceApn1.getModemOperationState().equals(modemOperationState)) {
                        Log.d(LOG_TAG, "Changed ModemOperationState " + pdpName + ": " + modemOperationState);
                        objectChanged = true;
                        modemDeviceApn1.setModemOperationState(modemOperationState);
                        // Putting the same modem twice when both states change is harmless because
                        // the key is its id.
                        changedViwiObjectMap.put(modemDeviceApn1.getId(), modemDeviceApn1);
                    }

                    if (null == modemDeviceApn1.getNetworkConnectionState()
                            || !modemDeviceApn1.getNetworkConnectionState().equals(networkConnectionState)) {
                        Log.d(LOG_TAG, "Changed NetworkConnectionState " + pdpName + ": " + networkConnectionState);
                        objectChanged = true;
                        modemDeviceApn1.setNetworkConnectionState(networkConnectionState);
                        changedViwiObjectMap.put(modemDeviceApn1.getId(), modemDeviceApn1);
                    }
                }
            }

            // Each of the four addresses is decoded with its own length field, so one absent
            // address becomes null while the others keep their values.
            if (pdpId == 0) {
                String primaryDnsIpVFourApn1 = convertToString(mcState.getDns_ipv4_1(), mcState.getIpv4_1_Len());
                String primaryDnsIpVSixApn1 = convertToString(mcState.getDns_ipv6_1(), mcState.getIpv6_1_Len());
                String secondaryDnsIpVFourApn1 = convertToString(mcState.getDns_ipv4_2(), mcState.getIpv4_2_Len());
                String secondaryDnsIpVSixApn1 = convertToString(mcState.getDns_ipv6_2(), mcState.getIpv6_2_Len());

                // A missing repository entry skips the APN1 DNS update entirely.
                final DnsConfigurationObject dnsApn1 = mDnsConfigurationRepository.get(mUuidApn1);

                if (null != dnsApn1) {
                    // Objects.equals treats two nulls as equal, so an address that stays empty
                    // causes no change, while going from a value to null clears it and counts as a
                    // change.
                    if (!Objects.equals(primaryDnsIpVFourApn1, dnsApn1.getPrimaryDnsIpVFour())) {
                        Log.d(LOG_TAG, "Changed primaryDnsIpVFour APN1: " + primaryDnsIpVFourApn1);
                        dnsApn1.setPrimaryDnsIpVFour(primaryDnsIpVFourApn1);
                        objectChanged = true;
                        changedViwiObjectMap.put(dnsApn1.getId(), dnsApn1);
                    }

                    if (!Objects.equals(primaryDnsIpVSixApn1, dnsApn1.getPrimaryDnsIpVSix())) {
                        Log.d(LOG_TAG, "Changed primaryDnsIpVSix APN1: " + primaryDnsIpVSixApn1);
                        dnsApn1.setPrimaryDnsIpVSix(primaryDnsIpVSixApn1);
                        objectChanged = true;
                        changedViwiObjectMap.put(dnsApn1.getId(), dnsApn1);
                    }

                    if (!Objects.equals(secondaryDnsIpVFourApn1, dnsApn1.getSecondaryDnsIpVFour())) {
                        Log.d(LOG_TAG, "Changed secondaryDnsIpVFour APN1: " + secondaryDnsIpVFourApn1);
                        dnsApn1.setSecondaryDnsIpVFour(secondaryDnsIpVFourApn1);
                        objectChanged = true;
                        changedViwiObjectMap.put(dnsApn1.getId(), dnsApn1);
                    }

                    if (!Objects.equals(secondaryDnsIpVSixApn1, dnsApn1.getSecondaryDnsIpVSix())) {
                        Log.d(LOG_TAG, "Changed secondaryDnsIpVSix APN1: " + secondaryDnsIpVSixApn1);
                        dnsApn1.setSecondaryDnsIpVSix(secondaryDnsIpVSixApn1);
                        objectChanged = true;
                        changedViwiObjectMap.put(dnsApn1.getId(), dnsApn1);
                    }
                }
            }

            // Pdp id 1 touches only the APN2 DNS object; the modem's operation and connection
            // states are driven solely by pdp id 0.
            if (pdpId == 1) {
                String primaryDnsIpVFourApn2 = convertToString(mcState.getDns_ipv4_1(), mcState.getIpv4_1_Len());
                String primaryDnsIpVSixApn2 = convertToString(mcState.getDns_ipv6_1(), mcState.getIpv6_1_Len());
                String secondaryDnsIpVFourApn2 = convertToString(mcState.getDns_ipv4_2(), mcState.getIpv4_2_Len());
                String secondaryDnsIpVSixApn2 = convertToString(mcState.getDns_ipv6_2(), mcState.getIpv6_2_Len());

                final DnsConfigurationObject dnsApn2 = mDnsConfigurationRepository.get(mUuidApn2);

                if (null != dnsApn2) {
                    if (!Objects.equals(primaryDnsIpVFourApn2, dnsApn2.getPrimaryDnsIpVFour())) {
                        Log.d(LOG_TAG, "Changed primaryDnsIpVFour APN2: " + primaryDnsIpVFourApn2);
                        dnsApn2.setPrimaryDnsIpVFour(primaryDnsIpVFourApn2);
                        objectChanged = true;
                        changedViwiObjectMap.put(dnsApn2.getId(), dnsApn2);
                    }

                    if (!Objects.equals(primaryDnsIpVSixApn2, dnsApn2.getPrimaryDnsIpVSix())) {
                        Log.d(LOG_TAG, "Changed primaryDnsIpVSix APN2: " + primaryDnsIpVSixApn2);
                        dnsApn2.setPrimaryDnsIpVSix(primaryDnsIpVSixApn2);
                        objectChanged = true;
                        changedViwiObjectMap.put(dnsApn2.getId(), dnsApn2);
                    }

                    if (!Objects.equals(secondaryDnsIpVFourApn2, dnsApn2.getSecondaryDnsIpVFour())) {
                        Log.d(LOG_TAG, "Changed secondaryDnsIpVFour APN2: " + secondaryDnsIpVFourApn2);
                        dnsApn2.setSecondaryDnsIpVFour(secondaryDnsIpVFourApn2);
                        objectChanged = true;
                        changedViwiObjectMap.put(dnsApn2.getId(), dnsApn2);
                    }

                    if (!Objects.equals(secondaryDnsIpVSixApn2, dnsApn2.getSecondaryDnsIpVSix())) {
                        Log.d(LOG_TAG, "Changed secondaryDnsIpVSix APN2: " + secondaryDnsIpVSixApn2);
                        dnsApn2.setSecondaryDnsIpVSix(secondaryDnsIpVSixApn2);
                        objectChanged = true;
                        changedViwiObjectMap.put(dnsApn2.getId(), dnsApn2);
                    }
                }
            }

            // One notification per message however many fields changed, and none when nothing did.
            // Observers receive the collected map holding the same objects stored in the model.
            if (objectChanged) {
                mNotifyChanges.notifyListener(changedViwiObjectMap);
            }
        }
    }

    /**
     * Returns null when the array is null or empty or the length is 0. Otherwise it decodes the
     * first dnsIpLength bytes as UTF-8: a 16-byte array with length 7 yields a string from bytes 0
     * to 6, and the rest are ignored. A length larger than the array, or a negative one, makes the
     * String constructor throw.
     */
    private String convertToString(byte[] dnsIp, short dnsIpLength) {
        final String dnsIpStr;
        if (null == dnsIp || 0 == dnsIp.length || 0 == dnsIpLength) {
            dnsIpStr = null;
        } else {
            dnsIpStr = new String(dnsIp, 0, dnsIpLength, StandardCharsets.UTF_8);
        }
        return dnsIpStr;
    }
}
