package coreservices.power;

import coreservices.configuration.ProgramRun;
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

/**
 * Starts what the power, clock and diagnostics tests run on, as MobileOnlineServicesStartup does: the
 * platform ServiceManager, the MessengerService and the connectors (VehicleManagerService over TCP to the VehiclePeer,
 * which plays the vehicle and the system ECU with its power and diagnosis masters). SystemEcuRun builds the telephony
 * and voice runs on it.
 */
public final class VehicleRun {

    private static final String[] HANDLERS = {"cloudPusherService", "mqttService", "aracomServicePubSub",
        "diagAraServicePubSub", "viwiPubsub", "icasServicePubSub"};

    private VehicleRun() {
    }

    /** What a test starts or registers itself once the messenger runs, before the messenger's handlers are complete. */
    public interface Hook {
        void run() throws Exception;
    }

    /**
     * Starts the peer (if the test has not yet), the platform, the messenger and the connectors; beforeHandlers (may be
     * null) starts the test's own handlers; the other handlers the messenger waits for are registered empty.
     */
    public static void start(Hook beforeHandlers) throws Exception {
        System.setProperty("mos.dataDir", Files.createTempDirectory("vehicle-run").toString());
        VehiclePeer.start();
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
                .putExtra("processName", "commVehicle")
                .putExtra("connectorChannel", "ConnectorOcuVehicle")
                .putExtra("handshakeMsg", "ValcarReady")
                .putExtra("handshakeChannel", Channel.VEHICLE_CHANNEL.toString())
                .putExtra("messageManager", messageManager)
                .putExtra("channelMappings", channelMapping)
                .putExtra("interfaceName", "vehicleService"));
        startService(component("coreservices.vehicle", "VehicleManagerService", "ConnectorOcuSystem")
                .putExtra("processName", "commVehicle")
                .putExtra("connectorChannel", "ConnectorOcuSystem")
                .putExtra("messageManager", messageManager)
                .putExtra("channelMappings", channelMapping)
                .putExtra("interfaceName", "sysCompService"));
        if (beforeHandlers != null) {
            beforeHandlers.run();
        }
        for (String name : HANDLERS) {
            if (ServiceManager.getSystemService(name) == null) {
                ServiceManager.addService(name, null);
            }
        }
        awaitService("vehicleService");
        awaitService("sysCompService");
        awaitService("messengerService");
        if (!ProgramRun.until(20000, () -> VehiclePeer.isConnected(true) && VehiclePeer.isConnected(false))) {
            throw new AssertionError("the connectors did not connect to the peer");
        }
    }

    /** Stops the peer (the service threads end with the test JVM). */
    public static void stop() {
        VehiclePeer.stop();
    }

    /**
     * Starts a service in the "main" process as the startup does, with the extras given as name, value pairs; waits
     * for its binder unless async.
     */
    public static void start(String packageName, String className, String binderName, boolean async,
            String... extras) throws InterruptedException {
        Intent intent = component(packageName, className, "")
                .putExtra("processName", "main")
                .putExtra("serviceName", binderName);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        startService(intent);
        if (!async) {
            awaitService(binderName);
        }
    }

    /** Waits (at most 20 s) for the binder of the service. */
    public static IBinder awaitService(String name) throws InterruptedException {
        if (!ProgramRun.until(20000, () -> ServiceManager.getSystemService(name) != null)) {
            throw new AssertionError(name + " not registered");
        }
        return ServiceManager.getSystemService(name);
    }

    /** The power manager's interface. */
    public static IPowerManager powerManager() {
        return ServiceManager.getSystemServiceInterfaceEx("powerManager");
    }

    private static Intent component(String packageName, String className, String serviceName) {
        return new Intent().setComponent(new ComponentName(packageName, className, serviceName));
    }

    private static void startService(Intent intent) {
        IServiceManager manager = ServiceManager.getSystemServiceInterfaceEx("serviceManager");
        manager.startSystemService(intent);
    }
}
