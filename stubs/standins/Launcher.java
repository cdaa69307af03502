// Stand-in launcher: starts, on loopback, what the unit talks to outside this process (the MQTT broker with the
// backend's MQTT side, the backend, the SOCKS gateway, the vehicle/system-ECU peer with the devices it plays), then the
// program itself. The README start command runs it; its standard input drives the peer (see VehiclePeer.main).
package standins;

import coreservices.configuration.ISystemConfiguration;
import coreservices.configuration.MobileOnlineServicesStartup;
import coreservices.diagnostics.OSALMessagesInterpreter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import mitetec.os.ServiceManager;

import standins.apps.ChargingApp;
import standins.apps.DownloadApp;
import standins.apps.VoiceApp;
import standins.backend.AuthTimeAnswers;
import standins.backend.ConfigurationAnswers;
import standins.backend.KvsAnswers;
import standins.backend.RegistrationAnswers;
import standins.backend.SystemConfigurationAnswers;
import standins.backend.TokenAnswers;
import standins.backend.TrustStoreAnswers;
import standins.backend.UserAnswers;
import standins.backend.WirelessCarJobs;
import standins.peer.ApnResponders;
import standins.peer.CaimanMqttResponders;
import standins.peer.CaimanResponders;
import standins.peer.DiagnosisResponders;
import standins.peer.ManifestResponders;
import standins.peer.ModemResponders;
import standins.peer.SfsResponders;
import standins.peer.SitmResponders;
import standins.peer.TrustStoreResponders;
import standins.peer.VkmsResponders;

public class Launcher {

    public static void main(String[] args) throws Exception {
        // MOS_VARIANT=<name>: the shipped config/ with config/variants/<name>/ over it, as target/<name>/config
        String variant = System.getenv("MOS_VARIANT");
        if (variant != null && !variant.isEmpty()) {
            System.setProperty("mos.rootDir", variantRoot(variant, Paths.get("target", variant)).toString());
        }
        Broker.start();
        Backend.start();
        SocksGateway.start();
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
        SitmResponders.install();
        ManifestResponders.install();
        ViwiPeers.start();
        if ("mod4".equals(variant)) {
            ViwiPeers.transactionManagement("b2b");
            // the charging app with the in-car charging services; the backend's customer data plan job over MQTT
            ViwiPeers.immediateAction(false, 60, 100, 50);
            ChargingApp.install();
            ViwiPeers.customerDataplan("b2b");
            WirelessCarJobs.install();
            // the Mod4 unit sends its cloud requests through the SOCKS gateway (SOCKS_ENABLED): the DLC challenge
            // request at an URL with the port of the backend's host; "app dlc" starts the DLC download
            ViwiPeers.httpOperation("TTVI-OnlineDLC-0075_DlcChallenge",
                    SocksGateway.url("TTVI-OnlineDLC-0075", "TTVI-OnlineDLC-0075.DlcChallenge"));
            ViwiPeers.transaction("TTVI-OnlineDLC-0075", "b2b", "TTVI-OnlineDLC-0075_DlcChallenge");
            VehiclePeer.command("app dlc", words -> ((ISystemConfiguration) ServiceManager
                    .getSystemService("systemConfigurationService")
                    .queryInterface("coreservices.cloud.ISystemConfiguration")).downloadDLC());
        } else if ("atc".equals(variant) || "icas".equals(variant)) {
            // an ATC or ICAS unit takes its APN from the coding (adaptation 112), not from DefaultApnConfig.json
            DiagnosisResponders.setAdaptation(112L,
                    OSALMessagesInterpreter.stringToShortArray(variant + ".apn.example", 0));
        }
        VoiceApp.install();
        DownloadApp.install();
        new Thread(() -> MobileOnlineServicesStartup.main(args), "main").start();
        // each line of the standard input is a message that the vehicle or the system ECU sends: "msgId field=value ..."
        VehiclePeer.main(args);
    }

    /** Copies config/ with config/variants/&lt;variant&gt;/ over it to &lt;root&gt;/config; returns root. */
    public static Path variantRoot(String variant, Path root) throws Exception {
        Path shipped = Paths.get("config");
        Path config = root.resolve("config");
        try (Stream<Path> files = Files.walk(shipped)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = config.resolve(shipped.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        try (Stream<Path> files = Files.list(shipped.resolve("variants").resolve(variant))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, config.resolve(file.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return config.getParent();
    }
}
