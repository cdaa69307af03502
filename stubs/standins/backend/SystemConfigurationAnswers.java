// Part of the backend stand-in (standins.Backend): the MBB operations that SystemConfigurationService and
// MobileNetworkConfigurationService call. Communication parameters: the backend keeps the unit's communication profile
// (the mobile network parameter sets and voice numbers the run gives); every change makes a new profile id; each voice
// number goes out with its CRC-16/CCITT checksum; the unit's report names its error code in the URL's query. VKMS DLC:
// a challenge is 16 random bytes (hex); the download container is the challenge of the request followed by the key
// data the run gives for the ECU (a WirelessCar request gets the challenge as TTVI_CT_VkmsDlcChallengeResponse_v1).
// CAI trust store: the root certificate the run stored under the relative URL the request names (404 if there is none).
// An ATC unit asks for the communication parameters in JSON (over MQTT, standins.MqttBackend): the same profile as its
// ATC JSON form.
package standins.backend;

import com.google.protobuf.Message;

import domain.backend.atc.v1_0.jsonconverter.CommunicationParametersJsonConverter;
import domain.backend.atc.v1_0.models.commconfig.APNs;
import domain.backend.atc.v1_0.models.commconfig.CommunicationParameters;
import domain.backend.atc.v1_0.models.commconfig.NetworkOperators;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf.APNAuthTypeType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf.CommunicationParametersType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf.GSMOperatorListType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf.MobileNetworkParametersType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf.PDPTypeType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf.VoiceConnectionParameterType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf.VoiceConnectionParametersSetType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf.VoiceConnectionParametersType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconfsync.GetCommunicationParametersResponse;
import domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmsdlcchallengeresponse.VkmsDlcChallengeResponse;
import domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmsdlcchallengeresponse.VkmsDlcChallengeResponseType;
import domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmsdlcresponse.VkmsDlcResponse;
import domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmsdlcresponse.VkmsDlcResponseType;
import domain.backend.proto.TTVICTVkmsDlcChallengeResponseV1;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import mitetec.util.Log;

import org.bouncycastle.util.encoders.Hex;

import standins.Backend;
import standins.VehiclePeer;

public final class SystemConfigurationAnswers {
    private static final String LOG_TAG = "SystemConfigurationAnswers";

    private static final SecureRandom sRandom = new SecureRandom();

    private static final Object sLock = new Object();
    private static long sProfileId = 1;
    private static final List<MobileNetworkParametersType> sParameterSets = new ArrayList<>();
    /** service id -> (number type -> number) */
    private static final Map<String, Map<String, String>> sVoiceNumbers = new LinkedHashMap<>();

    private static volatile byte[] sDlcKeyData = "VKMS key data".getBytes(StandardCharsets.US_ASCII);
    private static final Map<String, byte[]> sTruststores = new ConcurrentHashMap<>();

    private static final String CHALLENGE_SCHEMA = "TTVI_CT_VkmsDlcChallengeResponse_v1";

    private SystemConfigurationAnswers() {
    }

    public static void install() {
        Backend.handle("GetCommunicationParameters", request -> request.getModel() instanceof Map
                ? Backend.Reply.json(atcCommunicationParameters((Map<?, ?>) request.getModel()))
                : Backend.Reply.model(request, communicationParameters()));
        Backend.handle("VkmsDlcChallengeRequest", request -> {
            byte[] challenge = new byte[16];
            sRandom.nextBytes(challenge);
            if (request.getModel() instanceof Message) {
                // WirelessCar (Mod4)
                return Backend.Reply.proto(TTVICTVkmsDlcChallengeResponseV1.newBuilder()
                        .setFazitChallenge(Hex.toHexString(challenge).toUpperCase()).build(), CHALLENGE_SCHEMA);
            }
            VkmsDlcChallengeResponseType type = Models.create(VkmsDlcChallengeResponseType.class);
            Models.set(type, "fazitChallenge", byteList(Hex.toHexString(challenge).toUpperCase()
                    .getBytes(StandardCharsets.US_ASCII)));
            return Backend.Reply.model(request, Models.set(new VkmsDlcChallengeResponse(), "vkmsDlcChallengeResponse",
                    type));
        });
        Backend.handle("VkmsDlcRequest", request -> {
            String challenge = (String) Models.get(Models.get(request.getModel(), "vkmsDlcRequest"), "fazitChallenge");
            byte[] container = concat(Hex.decode(challenge), sDlcKeyData);
            VkmsDlcResponseType type = Models.create(VkmsDlcResponseType.class);
            Models.set(type, "downloadContainer", byteList(container));
            return Backend.Reply.model(request, Models.set(new VkmsDlcResponse(), "vkmsDlcResponse", type));
        });
        // the unit fills the error code into the query of the URL the service list gives (errorCode=$(errorCode)):
        // 0 the profile is applied, 1 it is not
        Backend.handle("SetCommunicationParametersErrorRequest", request -> {
            Log.i(LOG_TAG, "communication parameters report: " + request.getQuery());
            return Backend.Reply.status(200);
        });
        Backend.handle("CAIGetUpdateTrustStore", request -> {
            String relativeUrl = (String) Models.get(request.getModel(), "HTTPResourceQualifyingURI");
            byte[] certificate = relativeUrl != null ? sTruststores.get(relativeUrl) : null;
            return certificate != null ? Backend.Reply.bytes(200, "application/x-x509-ca-cert", certificate)
                    : Backend.Reply.status(404);
        });
        // "backend network <APN> <APN2> <MCCMNC> ...", "backend voice <service> <type> <number>"
        VehiclePeer.command("backend network", words ->
                addMobileNetworkParameters(words[0], words[1], Arrays.copyOfRange(words, 2, words.length)));
        VehiclePeer.command("backend voice", words -> setVoiceNumber(words[0], words[1], words[2]));
        // "backend dlc <key data hex>", "backend truststore <relative URL> <certificate file>"
        VehiclePeer.command("backend dlc", words -> setDlcKeyData(Hex.decode(words[0])));
        VehiclePeer.command("backend truststore", words ->
                setTruststore(words[0], TrustStoreAnswers.certificate(words[1]).getEncoded()));
    }

    // ====== communication profile ===============================================================

    /** Adds a mobile network parameter set (APN and APN2, IPv4v6, no authentication) for the MCC/MNCs (up to 3). */
    public static void addMobileNetworkParameters(String apn, String apn2, String... mccMncs) {
        GSMOperatorListType operators = Models.create(GSMOperatorListType.class);
        for (int i = 0; i < mccMncs.length && i < 3; i++) {
            Models.set(operators, "MCCMNC" + (i + 1), mccMncs[i]);
        }
        MobileNetworkParametersType parameters = Models.create(MobileNetworkParametersType.class);
        Models.set(parameters, "APN", apn);
        Models.set(parameters, "APN2", apn2);
        Models.set(parameters, "APNAuthType", APNAuthTypeType.NONE);
        Models.set(parameters, "PDPType", PDPTypeType.IPv4v6);
        Models.set(parameters, "GSMOperatorList", operators);
        synchronized (sLock) {
            sParameterSets.add(parameters);
            sProfileId++;
        }
    }

    /** Sets a voice number of a service (e.g. "ecall_v1", "eCall_MEC_Number_TSP"). */
    public static void setVoiceNumber(String serviceId, String type, String number) {
        synchronized (sLock) {
            sVoiceNumbers.computeIfAbsent(serviceId, id -> new LinkedHashMap<>()).put(type, number);
            sProfileId++;
        }
    }

    /** @return the id of the current communication profile */
    public static long profileId() {
        synchronized (sLock) {
            return sProfileId;
        }
    }

    private static GetCommunicationParametersResponse communicationParameters() {
        CommunicationParametersType parameters = Models.create(CommunicationParametersType.class);
        synchronized (sLock) {
            Models.set(parameters, "profileID", sProfileId);
            for (MobileNetworkParametersType set : sParameterSets) {
                Models.add(parameters, "mobileNetworkParameters", set);
            }
            if (!sVoiceNumbers.isEmpty()) {
                VoiceConnectionParametersSetType voiceSet = Models.create(VoiceConnectionParametersSetType.class);
                for (Map.Entry<String, Map<String, String>> service : sVoiceNumbers.entrySet()) {
                    VoiceConnectionParametersType voice = Models.create(VoiceConnectionParametersType.class);
                    Models.set(voice, "serviceId", service.getKey());
                    for (Map.Entry<String, String> number : service.getValue().entrySet()) {
                        VoiceConnectionParameterType parameter = Models.create(VoiceConnectionParameterType.class);
                        Models.set(parameter, "type", number.getKey());
                        Models.set(parameter, "value", number.getValue());
                        Models.set(parameter, "checksum", String.format("%04X",
                                crc16(number.getValue().getBytes(StandardCharsets.US_ASCII))));
                        Models.add(voice, "voiceConnectionParameter", parameter);
                    }
                    Models.add(voiceSet, "voiceConnectionParameters", voice);
                }
                Models.set(parameters, "voiceConnectionParametersSet", voiceSet);
            }
        }
        return Models.set(new GetCommunicationParametersResponse(), "communicationParameters", parameters);
    }

    /** ATC (JSON): the profile with a network operator per MCC/MNC of each set, its APN as type 1, APN2 as type 2. */
    private static Map<String, Object> atcCommunicationParameters(Map<?, ?> request) {
        CommunicationParameters parameters = new CommunicationParameters();
        synchronized (sLock) {
            Models.set(parameters, "profileID", sProfileId);
            for (MobileNetworkParametersType set : sParameterSets) {
                for (int i = 1; i <= 3; i++) {
                    Object mccMnc = Models.get(Models.get(set, "GSMOperatorList"), "MCCMNC" + i);
                    if (mccMnc != null) {
                        NetworkOperators operator = new NetworkOperators();
                        Models.set(operator, "mnoMccMnc", mccMnc);
                        operator.getApns().add(atcApn(1, Models.get(set, "APN")));
                        operator.getApns().add(atcApn(2, Models.get(set, "APN2")));
                        parameters.getNetworkOperators().add(operator);
                    }
                }
            }
        }
        Map<String, Object> answer = new CommunicationParametersJsonConverter().toJsonMap(parameters);
        answer.put("tid", request.get("tid"));
        answer.put("type", "communicationParameters");
        return answer;
    }

    private static APNs atcApn(int apnType, Object name) {
        APNs apn = new APNs();
        Models.set(apn, "apnType", apnType);
        Models.set(apn, "apnName", name);
        Models.set(apn, "pdpType", "IPV4V6");
        return apn;
    }

    /** CRC-16/CCITT: polynomial 0x1021, start 0xFFFF. */
    private static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            for (int bit = 7; bit >= 0; bit--) {
                boolean top = ((crc >> 15) & 1) != ((b >> bit) & 1);
                crc = (crc << 1) & 0xFFFF;
                if (top) {
                    crc ^= 0x1021;
                }
            }
        }
        return crc;
    }

    // ====== VKMS and CAI trust store ============================================================

    /** The key data the backend puts into the download container for the ECU. */
    public static void setDlcKeyData(byte[] keyData) {
        sDlcKeyData = keyData.clone();
    }

    /** Stores a root certificate (DER or PEM) under the relative URL of the trust store. */
    public static void setTruststore(String relativeUrl, byte[] certificate) {
        sTruststores.put(relativeUrl, certificate.clone());
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] all = new byte[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    private static List<Byte> byteList(byte[] bytes) {
        List<Byte> list = new ArrayList<>(bytes.length);
        for (byte b : bytes) {
            list.add(b);
        }
        return list;
    }
}
