package mitetec.telephony;

import coreservices.pubsub.Channel;
import coreservices.pubsub.configuration.MessageManager;
import coreservices.vehicle.VehicleConnectorFactory;
import coreservices.vehicle.VehicleConnectorTestEnv;

import java.nio.file.Files;

import mitetec.content.ComponentName;
import mitetec.content.Intent;
import mitetec.os.Bundle;
import mitetec.os.IBinder;
import mitetec.os.IServiceManager;
import mitetec.os.ServiceManager;

import standins.VehiclePeer;
import standins.peer.ModemResponders;

/**
 * Starts what the telephony and voice tests run on, as MobileOnlineServicesStartup does: the platform ServiceManager,
 * the MessengerService, the vehicle and system connectors (VehicleManagerService over TCP to the VehiclePeer, which
 * plays the vehicle and the system ECU with its modem and baseband), the power manager, then the telephony, media
 * player and voice services.
 */
public final class SystemEcuRun {

    /** Handlers the messenger waits for that these runs do not start (registered empty, as unconfigured ones are). */
    private static final String[] UNCONFIGURED_HANDLERS = {"cloudPusherService", "mqttService", "aracomServicePubSub",
        "diagAraServicePubSub", "viwiPubsub", "icasServicePubSub"};

    private SystemEcuRun() {
    }

    /** Starts the run up to the services given by binder name ("telephonyService", "voiceService", ...). */
    public static void start(String... services) throws Exception {
        System.setProperty("mos.dataDir", Files.createTempDirectory("system-ecu-run").toString());
        VehiclePeer.start();
        ModemResponders.install();
        VehicleConnectorFactory.setVehicleConnector(VehicleConnectorTestEnv.class);

        new ServiceManager().start();
        startService(component("coreservices.pubsub", "MessengerService", "")
                .putExtra("processName", "main")
                .putExtra("serviceName", "messengerService"));
        awaitService("serviceManagerObserver");

        MessageManager messages = new MessageManager();
        messages.parseFromResource("VehicleMessages.xml");
        messages.parseFromResource("SystemMessages.xml");
        messages.lockMessageConfig();
        Bundle messageManager = new Bundle();
        messageManager.putObject("messageManager", messages);
        Bundle channelMapping = new Bundle();
        channelMapping.putString(Channel.DIAGNOSTICS_CHANNEL.toString(), Channel.VEHICLE_CHANNEL.toString());
        startService(component("coreservices.vehicle", "VehicleManagerService", "ConnectorOcuVehicle")
                .putExtra("processName", "vehicle")
                .putExtra("connectorChannel", "ConnectorOcuVehicle")
                .putExtra("handshakeMsg", "ValcarReady")
                .putExtra("handshakeChannel", Channel.VEHICLE_CHANNEL.toString())
                .putExtra("messageManager", messageManager)
                .putExtra("channelMappings", channelMapping)
                .putExtra("interfaceName", "vehicleService"));
        startService(component("coreservices.vehicle", "VehicleManagerService", "ConnectorOcuSystem")
                .putExtra("processName", "vehicle")
                .putExtra("connectorChannel", "ConnectorOcuSystem")
                .putExtra("messageManager", messageManager)
                .putExtra("channelMappings", channelMapping)
                .putExtra("interfaceName", "sysCompService"));
        for (String name : UNCONFIGURED_HANDLERS) {
            ServiceManager.addService(name, null);
        }
        awaitService("messengerService");

        startAndWait(component("coreservices.power", "OcuPowerManagerService", ""), "powerManager");
        for (String service : services) {
            switch (service) {
                case "telephonyService":
                    startAndWait(component("mitetec.telephony", "TelephonyServiceImpl", ""), service);
                    break;
                case "mediaPlayerService":
                    startAndWait(component("mitetec.media", "MediaPlayerServiceImpl", ""), service);
                    break;
                case "voiceService":
                    startService(component("coreservices.voice", "VoiceManagerService", "")
                            .putExtra("processName", "main")
                            .putExtra("serviceName", service)
                            .putExtra("voicePromptsDirectory", "voice-prompts"));
                    awaitService(service);
                    break;
                default:
                    throw new IllegalArgumentException(service);
            }
        }
    }

    public static void stop() {
        VehiclePeer.stop();
    }

    /** Waits (at most 20 s) for the binder of the service. */
    public static IBinder awaitService(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        IBinder binder;
        while ((binder = ServiceManager.getSystemService(name)) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " not registered");
            }
            Thread.sleep(50);
        }
        return binder;
    }

    private static Intent component(String packageName, String className, String serviceName) {
        return new Intent().setComponent(new ComponentName(packageName, className, serviceName));
    }

    private static void startAndWait(Intent intent, String binderName) throws InterruptedException {
        startService(intent.putExtra("processName", "main").putExtra("serviceName", binderName));
        awaitService(binderName);
    }

    private static void startService(Intent intent) {
        IServiceManager manager = ServiceManager.getSystemServiceInterfaceEx("serviceManager");
        manager.startSystemService(intent);
    }
}
