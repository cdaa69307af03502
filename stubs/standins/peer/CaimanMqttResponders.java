// Stand-in for the CAIMAN's MQTT forwarding on the system ECU (CAIMAN_SET_MQTT_FORWARDING_REQ/_RESP on the CaiManager
// channel), as ConfigurationManagerService asks for it under MBB: for each broker URL of the service list the CAIMAN
// opens a local port (tcp://127.0.0.1:<port>) that forwards to the backend's broker (standins.Broker.forward) and
// answers the URL with that port.
package standins.peer;

import domain.javasystem.v1.models.CaimanMqttBroker;
import domain.javasystem.v1.models.CaimanString;

import standins.Broker;
import standins.VehiclePeer;

public final class CaimanMqttResponders {

    private CaimanMqttResponders() {
    }

    public static void install() {
        VehiclePeer.respond("CAIMAN_SET_MQTT_FORWARDING_REQ", (id, request) -> {
            CaimanString[] urls = (CaimanString[]) Fields.get(request, "brokerUrls");
            CaimanMqttBroker[] brokers = new CaimanMqttBroker[urls == null ? 0 : urls.length];
            for (int i = 0; i < brokers.length; i++) {
                String url = new String(urls[i].getData());
                brokers[i] = Fields.create(CaimanMqttBroker.class, "mqttBrokerUrl", urls[i], "port", Broker.forward(url));
            }
            VehiclePeer.send("CAIMAN_SET_MQTT_FORWARDING_RESP",
                    VehiclePeer.model("CAIMAN_SET_MQTT_FORWARDING_RESP", "mqttBrokers", brokers));
        });
    }
}
