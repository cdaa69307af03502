// Stand-in launcher: starts, on loopback, what the unit talks to outside this process (the MQTT broker with the
// backend's MQTT side, the backend, the vehicle/system-ECU peer with the devices it plays), then the program itself.
// The README start command runs it.
package standins;

import coreservices.configuration.MobileOnlineServicesStartup;
import standins.backend.ConfigurationAnswers;
import standins.backend.RegistrationAnswers;
import standins.backend.SystemConfigurationAnswers;
import standins.backend.TokenAnswers;
import standins.backend.UserAnswers;
import standins.peer.ApnResponders;
import standins.peer.CaimanMqttResponders;
import standins.peer.CaimanResponders;
import standins.peer.ModemResponders;
import standins.peer.SfsResponders;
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
        VehiclePeer.start();
        ModemResponders.install();
        // as at power-up, the data call is down until the mobile network configuration starts it
        ModemResponders.setDataCallStatus(0);
        ApnResponders.install();
        CaimanResponders.install();
        CaimanMqttResponders.install();
        SfsResponders.install();
        VkmsResponders.install();
        MobileOnlineServicesStartup.main(args);
    }
}
