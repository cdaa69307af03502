// Stand-in launcher: starts, on loopback, what the unit talks to outside this process (the MQTT broker with the
// backend's MQTT side, the backend, the vehicle/system-ECU peer with the devices it plays), then the program itself.
// The README start command runs it; its standard input drives the peer (see VehiclePeer.main).
package standins;

import coreservices.configuration.MobileOnlineServicesStartup;
import standins.backend.AuthTimeAnswers;
import standins.backend.ConfigurationAnswers;
import standins.backend.KvsAnswers;
import standins.backend.RegistrationAnswers;
import standins.backend.SystemConfigurationAnswers;
import standins.backend.TokenAnswers;
import standins.backend.TrustStoreAnswers;
import standins.backend.UserAnswers;
import standins.peer.ApnResponders;
import standins.peer.CaimanMqttResponders;
import standins.peer.CaimanResponders;
import standins.peer.ModemResponders;
import standins.peer.SfsResponders;
import standins.peer.TrustStoreResponders;
import standins.peer.VkmsResponders;

public class Launcher {

    public static void main(String[] args) throws Exception {
        Broker.start();
        Backend.start();
        TokenAnswers.install();
        RegistrationAnswers.install();
        ConfigurationAnswers.install();
        SystemConfigurationAnswers.install();
        UserAnswers.install();
        KvsAnswers.install();
        AuthTimeAnswers.install();
        TrustStoreAnswers.install();
        VehiclePeer.start();
        ModemResponders.install();
        // as at power-up, the data call is down until the mobile network configuration starts it
        ModemResponders.setDataCallStatus(0);
        ApnResponders.install();
        CaimanResponders.install();
        CaimanMqttResponders.install();
        SfsResponders.install();
        VkmsResponders.install();
        TrustStoreResponders.install();
        new Thread(() -> MobileOnlineServicesStartup.main(args), "main").start();
        // each line of the standard input is a message that the vehicle or the system ECU sends: "msgId field=value ..."
        VehiclePeer.main(args);
    }
}
