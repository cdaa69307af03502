// Part of the backend stand-in (standins.Backend): the communication parameters that the ATC backend gives a unit
// (communicationConf_v1/getCommunicationParameters, JSON, which the ATC unit sends over MQTT through
// standins.MqttBackend). One profile per answer (the profile id counts them) with the network operator of the SIM the
// unit registered with (MCC/MNC of the IMSI of its registration, RegistrationAnswers) and an APN of each type (1 grey,
// 2 colored services) named after the operator.
package standins.backend;

import domain.backend.atc.v1_0.jsonconverter.CommunicationParametersJsonConverter;
import domain.backend.atc.v1_0.models.commconfig.APNs;
import domain.backend.atc.v1_0.models.commconfig.CommunicationParameters;
import domain.backend.atc.v1_0.models.commconfig.NetworkOperators;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import standins.Backend;

public final class CommunicationAnswers {

    private static final AtomicLong sProfiles = new AtomicLong();

    private CommunicationAnswers() {
    }

    public static void install() {
        Backend.handle("GetCommunicationParameters", CommunicationAnswers::answer);
    }

    /** @return the APN of the type that the answers give for the operator (MCC/MNC) */
    public static String apn(String mccMnc, int apnType) {
        return (apnType == 1 ? "grey." : "colored.") + mccMnc + ".atc.example";
    }

    private static Backend.Reply answer(Backend.Request request) {
        String imsi = RegistrationAnswers.atcImsi();
        if (!(request.getModel() instanceof Map) || imsi == null) {
            return Backend.Reply.status(imsi == null ? 404 : 400);
        }
        NetworkOperators operator = new NetworkOperators();
        Models.set(operator, "mnoName", "MNO " + imsi.substring(0, 5));
        Models.set(operator, "mnoMccMnc", imsi.substring(0, 5));
        for (int apnType = 1; apnType <= 2; apnType++) {
            APNs apn = new APNs();
            Models.set(apn, "apnType", apnType);
            Models.set(apn, "apnName", apn(imsi.substring(0, 5), apnType));
            Models.set(apn, "pdpType", "IPV4");
            operator.getApns().add(apn);
        }
        CommunicationParameters parameters = new CommunicationParameters();
        Models.set(parameters, "profileID", sProfiles.incrementAndGet());
        parameters.getNetworkOperators().add(operator);
        Map<String, Object> answer = new CommunicationParametersJsonConverter().toJsonMap(parameters);
        answer.put("tid", ((Map<?, ?>) request.getModel()).get("tid"));
        answer.put("type", "communicationParameters");
        return Backend.Reply.json(answer);
    }
}
