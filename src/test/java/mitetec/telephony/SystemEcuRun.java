package mitetec.telephony;

import coreservices.power.VehicleRun;

import mitetec.os.IBinder;

import standins.VehiclePeer;
import standins.peer.ModemResponders;

/**
 * Starts what the telephony and voice tests run on: the VehicleRun (platform ServiceManager, MessengerService, the
 * vehicle and system connectors to the VehiclePeer, which plays the system ECU with its modem and baseband here), the
 * power manager, then the telephony, media player and voice services.
 */
public final class SystemEcuRun {

    private SystemEcuRun() {
    }

    /** Starts the run up to the services given by binder name ("telephonyService", "voiceService", ...). */
    public static void start(String... services) throws Exception {
        VehiclePeer.start();
        ModemResponders.install();
        VehicleRun.start(null);
        VehicleRun.start("coreservices.power", "OcuPowerManagerService", "powerManager", false);
        for (String service : services) {
            switch (service) {
                case "telephonyService":
                    VehicleRun.start("mitetec.telephony", "TelephonyServiceImpl", service, false);
                    break;
                case "mediaPlayerService":
                    VehicleRun.start("mitetec.media", "MediaPlayerServiceImpl", service, false);
                    break;
                case "voiceService":
                    VehicleRun.start("coreservices.voice", "VoiceManagerService", service, false,
                            "voicePromptsDirectory", "voice-prompts");
                    break;
                default:
                    throw new IllegalArgumentException(service);
            }
        }
    }

    public static void stop() {
        VehicleRun.stop();
    }

    /** Waits (at most 20 s) for the binder of the service. */
    public static IBinder awaitService(String name) throws InterruptedException {
        return VehicleRun.awaitService(name);
    }
}
