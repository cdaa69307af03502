// Stand-in for the SITM (security token manager) of the system ECU on the IcasSystem channel: it answers each
// SitmTokenReq with SitmToken {result, sitmToken}. The run sets the token and the result (a line "sitm token=<token>"
// sets the token); without a token it stays silent (the unit keeps asking every 2 s).
package standins.peer;

import standins.VehiclePeer;

public final class SitmResponders {

    private static volatile String sToken = "sitm-token";
    private static volatile int sResult = 0;

    private SitmResponders() {
    }

    /** The token the SITM hands out (null: no answer) and its result code (0 = SITM_OK). */
    public static void setToken(String token, int result) {
        sToken = token;
        sResult = result;
    }

    /** @return the token the SITM hands out now, null if none (no token or a result other than SITM_OK) */
    public static String token() {
        return sResult == 0 ? sToken : null;
    }

    public static void install() {
        // "sitm token=<token>": the token the SITM hands out from now on
        VehiclePeer.command("sitm", words -> setToken(String.valueOf(VehiclePeer.values(words, 0)[1]), 0));
        VehiclePeer.respond("SitmTokenReq", (id, request) -> {
            String token = sToken;
            if (token != null) {
                VehiclePeer.send("SitmToken", VehiclePeer.model("SitmToken", "result", sResult,
                        "sitmToken", sResult == 0 ? token : ""));
            }
        });
    }
}
