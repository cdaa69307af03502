/*
 * Applies the modem controller's initial-state response to shared online-state objects, changing
 * them in place. init processes the response already held on the channel, if there is one, and
 * then subscribes so that later responses take the same path through onMessage. onMessage maps the
 * raw PDP1 state, active RAT and registration state to enum values and sets them on every modem
 * device. It then decodes the SIM identifiers and the operator data into the configured SIM and
 * network provider entries, and writes the DNS addresses into the APN1 and APN2 repository
 * entries. Last, every device is given id/name/uri-only JSON maps of all DNS configurations and of
 * the provider.
 */
package coreservices.viwi.servicedata.onlinestate.listener;

import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;
import coreservices.viwi.servicedata.onlinestate.ViwiModemStateMappings;
import coreservices.viwi.servicedata.onlinestate.repository.ViwiDnsConfigurationRepository;

import domain.javasystem.v1.models.ModemctrlInitialStateRespds;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import mitetec.os.Bundle;
import mitetec.util.Log;

import viwi.onlinestate.v1_0.jsonconverter.DnsConfigurationObjectJsonConverter;
import viwi.onlinestate.v1_0.jsonconverter.NetworkProviderObjectJsonConverter;
import viwi.onlinestate.v1_0.models.DnsConfigurationObject;
import viwi.onlinestate.v1_0.models.ModemDeviceObject;
import viwi.onlinestate.v1_0.models.ModemOperationState;
import viwi.onlinestate.v1_0.models.NetworkConnectionState;
import viwi.onlinestate.v1_0.models.NetworkProviderObject;
import viwi.onlinestate.v1_0.models.NetworkRegistrationState;
import viwi.onlinestate.v1_0.models.NetworkTechnology;
import viwi.onlinestate.v1_0.models.NetworkTechnologyGeneration;
import viwi.onlinestate.v1_0.models.SimDataObject;

/**
 * Message listener for modem initial state response of viwi online state servicedata
 *
 */
public class ViwiModemInitialStateMessageListener extends MessageListener {

    private static final String LOG_TAG = ViwiModemInitialStateMessageListener.class.getSimpleName();

    /**
     * Map owned by the caller. Every value in it is changed in place, and the keys are never read
     * here.
     */
    private final Map<String, ModemDeviceObject> mModemDeviceMap;
    /**
     * Only the entry stored under mUuidSimData is updated. If no entry exists under that key, the
     * SIM fields are skipped.
     */
    private final Map<String, SimDataObject> mSimDataMap;
    private final String mUuidSimData;
    /**
     * Only the entry stored under mUuidNetwork is updated. If it is absent, the devices get a null
     * network provider.
     */
    private final Map<String, NetworkProviderObject> mNetworkProviderMap;
    private final String mUuidNetwork;
    /**
     * These two UUIDs are looked up once, in the constructor, and the same values are used for
     * every later message.
     */
    private final String mUuidApn1;
    private final String mUuidApn2;

    /**
     * The converters are created once and reused for each message. They only ever serialize
     * trimmed copies that hold id, name and uri.
     */
    private final DnsConfigurationObjectJsonConverter mDnsConfigurationObjectJsonConverter = new DnsConfigurationObjectJsonConverter();
    private final NetworkProviderObjectJsonConverter mNetworkProviderObjectJsonConverter = new NetworkProviderObjectJsonConverter();
    private final ViwiDnsConfigurationRepository mDnsConfigurationRepository;

    /**
     * Constructor
     *
     * @param modemDeviceMap           data map of viwi online state modem device map
     * @param simDataMap               data map of viwi online state sim data
     * @param uuidSimData              uuid for the sim data map
     * @param networkProviderMap       data map of viwi online state network provider map
     * @param uuidNetwork              uuid for the network provider map
     * @param dnsConfigurationRepository repository of viwi online state dns configurations
     */
    public ViwiModemInitialStateMessageListener(Map<String, ModemDeviceObject> modemDeviceMap,
                                                Map<String, SimDataObject> simDataMap,
                                                String uuidSimData,
                                                Map<String, NetworkProviderObject> networkProviderMap,
                                                String uuidNetwork,
                                                ViwiDnsConfigurationRepository dnsConfigurationRepository) {

        mModemDeviceMap = modemDeviceMap;
        mSimDataMap = simDataMap;
        mUuidSimData = uuidSimData;
        mNetworkProviderMap = networkProviderMap;
        mUuidNetwork = uuidNetwork;
        mDnsConfigurationRepository = dnsConfigurationRepository;
        // The repository must be given before these lookups run, because they dereference it
        // during construction.
        mUuidApn1 = mDnsConfigurationRepository.getDnsConfigurationsUuid("APN1");
        mUuidApn2 = mDnsConfigurationRepository.getDnsConfigurationsUuid("APN2");
    }

    /**
     * Register for publishes of messages and perform an initial call of the message listener.
     * <p>
     * Must be called by the owner of this class to register for message events.
     */
    public void init() {
        Messenger messenger = new Messenger();
        // Reads the value already held for this id, so a response published before this listener
        // existed is still applied.
        Object message = messenger.get(ChannelIntern.MODEMCTRL_CHANNEL,
                SystemPubSubId.ModemInfo.INITIAL_STATE_RESP);
        // A null result means no response is held yet, so only the subscription below takes
        // effect.
        if (null != message) {
            onMessage(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.ModemInfo.INITIAL_STATE_RESP,
                    message, null);
        }
        // Subscribing after the initial call keeps the initial call from running alongside a
        // published message inside init.
        messenger.subscribe(ChannelIntern.MODEMCTRL_CHANNEL, SystemPubSubId.ModemInfo.INITIAL_STATE_RESP, this);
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

        // Any other id is ignored, and nothing is changed.
        if (id.equals(SystemPubSubId.ModemInfo.INITIAL_STATE_RESP)) {

            Log.d(LOG_TAG, "INITIAL_STATE_RESP message: " + message);
            // The payload must be a ModemctrlInitialStateRespds. Any other type makes this cast
            // throw ClassCastException.
            ModemctrlInitialStateRespds mcInitialState = (ModemctrlInitialStateRespds) message;

            // The single PDP1 value drives two enums, the operation state and the connection
            // state, so both always come from the same raw state.
            int mcConnStat = mcInitialState.getPdp1State();

            ModemOperationState modemOperationStateApn1 = ViwiModemStateMappings.modemCtrlMcConnStatToModemOperationState(mcConnStat);

            NetworkConnectionState networkConnectionStateApn1 = ViwiModemStateMappings.modemCtrlMcConnStatToNetworkConnectionState(mcConnStat);

            // The one active RAT value gives both the technology and its generation.
            int mcRat = mcInitialState.getActiveRat();

            NetworkTechnology networkTechnology = ViwiModemStateMappings.modemCtrlActiveRatToNetworkTechnology(mcRat);

            NetworkTechnologyGeneration networkTechnologyGeneration = ViwiModemStateMappings.modemCtrlActiveRatToNetworkTechnologyGeneration(mcRat);

            int mcRegState = mcInitialState.getRegisterState();

            NetworkRegistrationState networkRegistrationState = ViwiModemStateMappings.modemCtrlRegisterStateToNetworkRegistrationState(mcRegState);


            // Every device gets the same five values. Each field is written, and logged, only when
            // it is null or differs from the mapped value. If a mapping returns null for a field
            // that is currently set, equals gives false, so the field is set to null.
            for (Map.Entry<String, ModemDeviceObject> entry : mModemDeviceMap.entrySet()) {

                if (null == entry.getValue().getModemOperationState() || !entry.getValue().getModemOperationState().equals(modemOperationStateApn1)) {
                    Log.d(LOG_TAG, "Changed ModemOperationState " + entry.getValue().getName() + ": " + modemOperationStateApn1);
                    entry.getValue().setModemOperationState(modemOperationStateApn1);
                }
                if (null == entry.getValue().getNetworkConnectionState() || !entry.getValue().getNetworkConnectionState().equals(networkConnectionStateApn1)) {
                    Log.d(LOG_TAG, "Changed NetworkConnectionState " + entry.getValue().getName() + ": " + networkConnectionStateApn1);
                    entry.getValue().setNetworkConnectionState(networkConnectionStateApn1);
                }

                if (null == entry.getValue().getNetworkTechnology() || !entry.getValue().getNetworkTechnology().equals(networkTechnology)) {
                    Log.d(LOG_TAG, "Changed NetworkTechnology " + entry.getValue().getName() + ": " + networkTechnology);
                    entry.getValue().setNetworkTechnology(networkTechnology);
                }
                if (null == entry.getValue().getNetworkTechnologyGeneration() || !entry.getValue().getNetworkTechnologyGeneration().equals(networkTechnologyGeneration)) {
                    Log.d(LOG_TAG, "Changed NetworkTechnologyGeneration " + entry.getValue().getName() + ": " + networkTechnologyGeneration);
                    entry.getValue().setNetworkTechnologyGeneration(networkTechnologyGeneration);
                }
                if (null == entry.getValue().getNetworkRegistrationState() || !entry.getValue().getNetworkRegistrationState().equals(networkRegistrationState)) {
                    Log.d(LOG_TAG, "Changed NetworkRegistrationState " + entry.getValue().getName() + ": " + networkRegistrationState);
                    entry.getValue().setNetworkRegistrationState(networkRegistrationState);
                }
            }

            // The byte arrays are decoded with the platform default charset, up to their length
            // fields. A null array becomes an empty string. A length larger than the array makes
            // the String constructor throw IndexOutOfBoundsException.
            String euiccid = null == mcInitialState.getEuiccid() ? "" : new String(mcInitialState.getEuiccid(), 0, mcInitialState.getEuiccidLen());
            String iccid = null == mcInitialState.getIccid() ? "" : new String(mcInitialState.getIccid(), 0, mcInitialState.getIccidLen());
            String imsi = null == mcInitialState.getImsi() ? "" : new String(mcInitialState.getImsi(), 0, mcInitialState.getImsiLen());
            String imei = null == mcInitialState.getImei() ? "" : new String(mcInitialState.getImei(), 0, mcInitialState.getImeiLen());

            // An empty decoded string never overwrites a stored value, so an identifier the modem
            // did not report keeps its last known value.
            SimDataObject simData = mSimDataMap.get(mUuidSimData);
            if (null != simData) {
                if (!euiccid.isEmpty()) {
                    if (null == simData.getEuiccid() || !simData.getEuiccid().contentEquals(euiccid)) {
                        Log.d(LOG_TAG, "Changed EUICCID: " + euiccid);
                        simData.setEuiccid(euiccid);
                    }
                }
                if (!imsi.isEmpty()) {
                    // The stored IMSI is an array, but only element 0 is compared. On a change the
                    // whole array is replaced by a one-element array holding the new IMSI.
                    if (null == simData.getImsi() || !simData.getImsi()[0].contentEquals(imsi)) {
                        Log.d(LOG_TAG, "Changed IMSI: " + imsi);
                        simData.setImsi(new String[]{imsi});
                    }
                }
                if (!iccid.isEmpty()) {
                    if (null == simData.getIccid() || !simData.getIccid().contentEquals(iccid)) {
                        Log.d(LOG_TAG, "Changed ICCID: " + iccid);
                        simData.setIccid(iccid);
                    }
                }
                if (!imei.isEmpty()) {
                    if (null == simData.getImei() || !simData.getImei().contentEquals(imei)) {
                        Log.d(LOG_TAG, "Changed IMEI: " + imei);
                        simData.setImei(imei);
                    }
                }
            }

            // The operator name, MCC and MNC are decoded explicitly as UTF-8, unlike the SIM
            // identifiers above.
            String providername = null == mcInitialState.getOpName() ? "" : new String(mcInitialState.getOpName(), 0, mcInitialState.getOpNameLen(), StandardCharsets.UTF_8);
            String mccString = null == mcInitialState.getOpMcc() ? "" : new String(mcInitialState.getOpMcc(), 0, mcInitialState.getOpMccLen(), StandardCharsets.UTF_8);
            String mncString = null == mcInitialState.getOpMnc() ? "" : new String(mcInitialState.getOpMnc(), 0, mcInitialState.getOpMncLen(), StandardCharsets.UTF_8);

            NetworkProviderObject networkProvider = mNetworkProviderMap.get(mUuidNetwork);
            // This stays null when there is no provider entry, and that null is then set on every
            // device at the end.
            Map<String, Object> networkJasonMap = null;

            if (null != networkProvider) {
                int mcc;
                int mnc;
                if (!providername.isEmpty()) {
                    if (null == networkProvider.getNetworkProviderName() || !networkProvider.getNetworkProviderName().contentEquals(providername)) {
                        Log.d(LOG_TAG, "Changed NetworkProviderName: " + providername);
                        networkProvider.setNetworkProviderName(providername);
                    }
                }
                // The MCC is parsed as a decimal number, so "262" gives 262 and "01" gives 1.
                // Non-numeric text is logged as an error, and the stored MCC is left as it was.
                if (!mccString.isEmpty()) {
                    try {
                        mcc = Integer.parseInt(mccString);
                        if (null == networkProvider.getMcc() || networkProvider.getMcc() != mcc) {
                            Log.d(LOG_TAG, "Changed MCC: " + mccString);
                            networkProvider.setMcc(mcc);
                        }
                    } catch (NumberFormatException ex) {
                        Log.e(LOG_TAG, "MCC has a wrong format: " + mccString, ex);
                    }
                }

                // Parsed in the same way as the MCC. A parse failure here does not affect the MCC
                // or provider name already applied.
                if (!mncString.isEmpty()) {
                    try {
                        mnc = Integer.parseInt(mncString);
                        if (null == networkProvider.getMnc() || networkProvider.getMnc() != mnc) {
                            Log.d(LOG_TAG, "Changed MNC: " + mncString);
                            networkProvider.setMnc(mnc);
                        }
                    } catch (NumberFormatException ex) {
                        Log.e(LOG_TAG, "MNC has a wrong format: " + mncString, ex);
                    }
                }

                // The JSON attached to the devices is built from a new object that carries only
                // id, name and uri, not the name, MCC or MNC set above.
                NetworkProviderObject newNetworkViwiObject = new NetworkProviderObject();
                newNetworkViwiObject.setId(networkProvider.getId());
                newNetworkViwiObject.setName(networkProvider.getName());
                newNetworkViwiObject.setUri(networkProvider.getUri());
                networkJasonMap = mNetworkProviderObjectJsonConverter.toJsonMap(newNetworkViwiObject);
            }

            String primaryDnsIpVFourApn1 = convertToString(mcInitialState.getGrey_dns_ipv4_1(), mcInitialState.getGrey_ipv4_1_Len());
            String primaryDnsIpVSixApn1 = convertToString(mcInitialState.getGrey_dns_ipv6_1(), mcInitialState.getGrey_ipv6_1_Len());
            String secondaryDnsIpVFourApn1 = convertToString(mcInitialState.getGrey_dns_ipv4_2(), mcInitialState.getGrey_ipv4_2_Len());
            String secondaryDnsIpVSixApn1 = convertToString(mcInitialState.getGrey_dns_ipv6_2(), mcInitialState.getGrey_ipv6_2_Len());
            // If the repository has no entry for this UUID, the APN1 addresses are dropped without
            // a log.
            DnsConfigurationObject dnsApn1 = mDnsConfigurationRepository.get(mUuidApn1);
            if (null != dnsApn1) {
                if (!Objects.equals(primaryDnsIpVFourApn1, dnsApn1.getPrimaryDnsIpVFour())) {
                    Log.d(LOG_TAG, "Changed primaryDnsIpVFour APN1: " + primaryDnsIpVFourApn1);
                    dnsApn1.setPrimaryDnsIpVFour(primaryDnsIpVFourApn1);
                }
                if (!Objects.equals(primaryDnsIpVSixApn1, dnsApn1.getPrimaryDnsIpVSix())) {
                    Log.d(LOG_TAG, "Changed primaryDnsIpVSix APN1: " + primaryDnsIpVSixApn1);
                    dnsApn1.setPrimaryDnsIpVSix(primaryDnsIpVSixApn1);
                }
                if (!Objects.equals(secondaryDnsIpVFourApn1, dnsApn1.getSecondaryDnsIpVFour())) {
                    Log.d(LOG_TAG, "Changed secondaryDnsIpVFour APN1: " + secondaryDnsIpVFourApn1);
                    dnsApn1.setSecondaryDnsIpVFour(secondaryDnsIpVFourApn1);
                }
                if (!Objects.equals(secondaryDnsIpVSixApn1, dnsApn1.getSecondaryDnsIpVSix())) {
                    Log.d(LOG_TAG, "Changed secondaryDnsIpVSix APN1: " + secondaryDnsIpVSixApn1);
                    dnsApn1.setSecondaryDnsIpVSix(secondaryDnsIpVSixApn1);
                }
            }

            // The color fields feed APN2, with the same null-clearing rule as APN1.
            String primaryDnsIpVFourApn2 = convertToString(mcInitialState.getColor_dns_ipv4_1(), mcInitialState.getColor_ipv4_1_Len());
            String primaryDnsIpVSixApn2 = convertToString(mcInitialState.getColor_dns_ipv6_1(), mcInitialState.getColor_ipv6_1_Len());
            String secondaryDnsIpVFourApn2 = convertToString(mcInitialState.getColor_dns_ipv4_2(), mcInitialState.getColor_ipv4_2_Len());
            String secondaryDnsIpVSixApn2 = convertToString(mcInitialState.getColor_dns_ipv6_2(), mcInitialState.getColor_ipv6_2_Len());
            DnsConfigurationObject dnsApn2 = mDnsConfigurationRepository.get(mUuidApn2);
            if (null != dnsApn2) {
                if (!Objects.equals(primaryDnsIpVFourApn2, dnsApn2.getPrimaryDnsIpVFour())) {
                    Log.d(LOG_TAG, "Changed primaryDnsIpVFour APN2: " + primaryDnsIpVFourApn2);
                    dnsApn2.setPrimaryDnsIpVFour(primaryDnsIpVFourApn2);
                }
                if (!Objects.equals(primaryDnsIpVSixApn2, dnsApn2.getPrimaryDnsIpVSix())) {
                    Log.d(LOG_TAG, "Changed primaryDnsIpVSix APN2: " + primaryDnsIpVSixApn2);
                    dnsApn2.setPrimaryDnsIpVSix(primaryDnsIpVSixApn2);
                }
                if (!Objects.equals(secondaryDnsIpVFourApn2, dnsApn2.getSecondaryDnsIpVFour())) {
                    Log.d(LOG_TAG, "Changed secondaryDnsIpVFour APN2: " + secondaryDnsIpVFourApn2);
                    dnsApn2.setSecondaryDnsIpVFour(secondaryDnsIpVFourApn2);
                }
                if (!Objects.equals(secondaryDnsIpVSixApn2, dnsApn2.getSecondaryDnsIpVSix())) {
                    Log.d(LOG_TAG, "Changed secondaryDnsIpVSix APN2: " + secondaryDnsIpVSixApn2);
                    dnsApn2.setSecondaryDnsIpVSix(secondaryDnsIpVSixApn2);
                }
            }

            // The list holds every repository entry, not just APN1 and APN2, in the order the
            // iterator returns them. Each entry is reduced to id, name and uri.
            List<HashMap<String, Object>> dnsJsonList = new ArrayList<>();
            // This is a raw Iterator, so each element is cast unchecked to a map entry of DNS
            // configurations.
            Iterator it = mDnsConfigurationRepository.getIterator();
            while (it.hasNext()) {
                Map.Entry<String, DnsConfigurationObject> dnsEntry =
                        (Map.Entry<String, DnsConfigurationObject>) it.next();
                DnsConfigurationObject newDnsViwiObject = new DnsConfigurationObject();
                newDnsViwiObject.setId(dnsEntry.getValue().getId());
                newDnsViwiObject.setName(dnsEntry.getValue().getName());
                newDnsViwiObject.setUri(dnsEntry.getValue().getUri());
                Map<String, Object> jasonMap = mDnsConfigurationObjectJsonConverter.toJsonMap(newDnsViwiObject);
                // The converter's result must be a HashMap for this cast to succeed. Otherwise it
                // throws ClassCastException.
                dnsJsonList.add((HashMap<String, Object>) jasonMap);
            }

            // toArray makes a new array for each device, but all of those arrays refer to the same
            // JSON maps. Every device also gets the same provider map instance, or null.
            for (Map.Entry<String, ModemDeviceObject> entry : mModemDeviceMap.entrySet()) {
                entry.getValue().setDnsConfiguration(dnsJsonList.toArray());
                entry.getValue().setNetworkProvider(networkJasonMap);
            }
        }
    }

    private String convertToString(byte[] dnsIp, short dnsIpLength) {
        // A null array, an empty array and a zero length all give null, which the caller treats as
        // "no address" and writes through as null. A negative length, or one larger than the
        // array, makes the String constructor throw.
        if (dnsIp == null || dnsIp.length == 0 || dnsIpLength == 0) {
            return null;
        }
        return new String(dnsIp, 0, dnsIpLength, StandardCharsets.UTF_8);
    }

}
