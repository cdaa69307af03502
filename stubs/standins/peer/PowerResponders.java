// Stand-in for the power master of the system ECU (POWERMAN_* on the PowerManager channel) and the vehicle's bus state
// (BusSleep on the Vehicle channel), as OcuPowerManagerService talks to them. The power state and the CP mode are what
// the run sets (default: powerState 2 = on, cpMode 0 = CP awake, bus awake).
package standins.peer;

import standins.VehiclePeer;

public final class PowerResponders {

    private static volatile int sPowerState = 2;
    private static volatile int sCpMode = 0;
    private static volatile boolean sBusSleep = false;

    private PowerResponders() {
    }

    public static void install() {
        // the vehicle reports its bus state when the link comes up
        VehiclePeer.respond(VehiclePeer.VEHICLE_CONNECTED, (id, model) -> sendBusSleep());
        VehiclePeer.respond("POWERMAN_GET_STATE_2_REQ", (id, model) ->
                VehiclePeer.send("POWERMAN_GET_STATE_2_RESP", VehiclePeer.model("POWERMAN_GET_STATE_2_RESP",
                        "cpMode", sCpMode, "powerState", sPowerState)));
        VehiclePeer.respond("POWERMAN_CP_WAKE_REQ", (id, model) -> {
            // a wake request wakes the CP: answer, then report the new mode
            sCpMode = 0;
            VehiclePeer.send("POWERMAN_CP_WAKE_RESP", null);
            sendStateChange();
        });
    }

    /** Changes the power state (0 off, 1/3 standby, 2 on) and reports it with POWERMAN_STATE_CHANGE_2_IND. */
    public static void setPowerState(int powerState, int cpMode) {
        sPowerState = powerState;
        sCpMode = cpMode;
        sendStateChange();
    }

    /** Changes the vehicle bus state and reports it with BusSleep. */
    public static void setBusSleep(boolean sleep) {
        sBusSleep = sleep;
        sendBusSleep();
    }

    private static void sendStateChange() {
        VehiclePeer.send("POWERMAN_STATE_CHANGE_2_IND", VehiclePeer.model("POWERMAN_STATE_CHANGE_2_IND",
                "cpMode", sCpMode, "powerState", sPowerState));
    }

    private static void sendBusSleep() {
        VehiclePeer.send("BusSleep", VehiclePeer.model("BusSleep", "value", sBusSleep, "state", 0));
    }
}
