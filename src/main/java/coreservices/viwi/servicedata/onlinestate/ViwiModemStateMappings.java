/*
 * Translates raw integer and byte codes reported by the modem controller into values of the
 * online-state model. Connection status becomes an operation state or a connection state, the
 * active radio technology becomes a technology or a generation, the registration state becomes a
 * registration state, and a PDP id becomes a symbolic name. Every method is a stateless static
 * lookup, and any code outside its listed cases falls through to a fixed default rather than
 * throwing.
 */
package coreservices.viwi.servicedata.onlinestate;

import viwi.onlinestate.v1_0.models.ModemOperationState;
import viwi.onlinestate.v1_0.models.NetworkConnectionState;
import viwi.onlinestate.v1_0.models.NetworkRegistrationState;
import viwi.onlinestate.v1_0.models.NetworkTechnology;
import viwi.onlinestate.v1_0.models.NetworkTechnologyGeneration;

/**
 * Holds no instance state; callers use the static mappings directly, and each call depends only on
 * its argument.
 */
public class ViwiModemStateMappings {

    // Mapping of network status reported by gsmadaptor
    // MC_CELLULAR_DETACH=0,
    // MC_CELLULAR_DETACH_TEMP=1,
    // MC_CELLULAR_ONLINE=2,
    // MC_CELLULAR_DATA_DORMANT=3,
    // MC_CELLULAR_DATA_ACTIVE=4,
    // MC_CELLULAR_CALL_ACTIVE,
    // MC_CELLULAR_CALL_INCOMING,
    // MC_CELLULAR_CALL_OUTGOING,
    // MC_CELLULAR_OTA_REGISTERING,
    // MC_CELLULAR_UNKNOWN
    public static ModemOperationState modemCtrlMcConnStatToModemOperationState(int mcConnStat) {
        // Only codes 0 (detach) and 1 (temporary detach) yield STAND_BY; codes 2 to 9 all yield
        // NORMAL_OPERATION.
        switch (mcConnStat) {
        case 0:
            return ModemOperationState.STAND_BY;
        case 1:
            return ModemOperationState.STAND_BY;
        case 2:
            return ModemOperationState.NORMAL_OPERATION;
        case 3:
            return ModemOperationState.NORMAL_OPERATION;
        case 4:
            return ModemOperationState.NORMAL_OPERATION;
        case 5:
            return ModemOperationState.NORMAL_OPERATION;
        case 6:
            return ModemOperationState.NORMAL_OPERATION;
        case 7:
            return ModemOperationState.NORMAL_OPERATION;
        case 8:
            return ModemOperationState.NORMAL_OPERATION;
        case 9:
            return ModemOperationState.NORMAL_OPERATION;
        // Negative values and codes beyond the listed set are also treated as NORMAL_OPERATION, so
        // an unexpected status never reads as standby.
        default:
            return ModemOperationState.NORMAL_OPERATION;
        }

    }

    // Mapping of network status reported by gsmadaptor
    // MC_CELLULAR_DETACH=0,
    // MC_CELLULAR_DETACH_TEMP=1,
    // MC_CELLULAR_ONLINE=2,
    // MC_CELLULAR_DATA_DORMANT=3,
    // MC_CELLULAR_DATA_ACTIVE=4,
    // MC_CELLULAR_CALL_ACTIVE,
    // MC_CELLULAR_CALL_INCOMING,
    // MC_CELLULAR_CALL_OUTGOING,
    // MC_CELLULAR_OTA_REGISTERING,
    // MC_CELLULAR_UNKNOWN
    public static NetworkConnectionState modemCtrlMcConnStatToNetworkConnectionState(int mcConnStat) {
        // Three states besides DISCONNECTED are reachable: 3 and 4 give AUTHENTICATING, 5 gives
        // CONNECTED and 7 gives SUSPENDING; for example 2 (online) still returns DISCONNECTED.
        switch (mcConnStat) {
        case 0:
            return NetworkConnectionState.DISCONNECTED; /* MC_CELLULAR_DETACH */
        case 1:
            return NetworkConnectionState.DISCONNECTED; /* MC_CELLULAR_DETACH_TEMP */
        case 2:
            return NetworkConnectionState.DISCONNECTED; /* MC_CELLULAR_ONLINE */
        case 3:
            return NetworkConnectionState.AUTHENTICATING; /* MC_CELLULAR_DATA_DORMANT */
        case 4:
            return NetworkConnectionState.AUTHENTICATING; /* MC_CELLULAR_DATA_ACTIVE */
        case 5:
            return NetworkConnectionState.CONNECTED; /* MC_CELLULAR_CALL_ACTIVE */
        case 6:
            return NetworkConnectionState.DISCONNECTED; /* MC_CELLULAR_CALL_INCOMING */
        case 7:
            return NetworkConnectionState.SUSPENDING; /* MC_CELLULAR_CALL_OUTGOING */
        case 8:
            return NetworkConnectionState.DISCONNECTED; /* MC_CELLULAR_OTA_REGISTERING */
        case 9:
            return NetworkConnectionState.DISCONNECTED; /* MC_CELLULAR_UNKNOWN */
        // Any value outside 0 to 9, including negatives, is reported as DISCONNECTED.
        default:
            return NetworkConnectionState.DISCONNECTED;
        }

    }

    // Mapping of Active RAT from gsmadaptor
    // MC_RAT_MODE_DFLT=0,
    // MC_RAT_MODE_GSM=1,
    // MC_RAT_MODE_EGPRS=1,
    // MC_RAT_MODE_UMTS_R99=2,
    // MC_RAT_MODE_UMTS_DC_HSPA=3,
    // MC_RAT_MODE_UTRA=4,
    // MC_RAT_MODE_MAX
    public static NetworkTechnology modemCtrlActiveRatToNetworkTechnology(int mcRat) {
        // Code 0, the default RAT mode, has no case of its own and falls to NA like any value
        // outside 1 to 5; for example 3 gives LTE, while 2, 4 and 5 all give UMTS.
        switch (mcRat) {
        case 1:
            return NetworkTechnology.EDGE;
        case 2:
            return NetworkTechnology.UMTS;
        case 3:
            return NetworkTechnology.LTE;
        case 4:
            return NetworkTechnology.UMTS;
        case 5:
            return NetworkTechnology.UMTS;
        default:
            return NetworkTechnology.NA;
        }
    }

    // Mapping of Active RAT from gsmadaptor
    // MC_RAT_MODE_DFLT=0,
    // MC_RAT_MODE_GSM=1,
    // MC_RAT_MODE_EGPRS=1,
    // MC_RAT_MODE_UMTS_R99=2,
    // MC_RAT_MODE_UMTS_DC_HSPA=3,
    // MC_RAT_MODE_UTRA=4,
    // MC_RAT_MODE_MAX
    public static NetworkTechnologyGeneration modemCtrlActiveRatToNetworkTechnologyGeneration(int mcRat) {
        // Uses the same case set as modemCtrlActiveRatToNetworkTechnology, so technology and
        // generation agree for one code: 3 gives LTE there and FOUR_GEN here, 1 gives EDGE and
        // TWO_GEN, and 0 gives NA in both.
        switch (mcRat) {
        case 1:
            return NetworkTechnologyGeneration.TWO_GEN;
        case 2:
            return NetworkTechnologyGeneration.THREE_GEN;
        case 3:
            return NetworkTechnologyGeneration.FOUR_GEN;
        case 4:
            return NetworkTechnologyGeneration.THREE_GEN;
        case 5:
            return NetworkTechnologyGeneration.THREE_GEN;
        default:
            return NetworkTechnologyGeneration.NA;
        }
    }

    // Mapping of Register State from gsmadaptor
    // MC_REGISTER_NONE=0,
    // MC_REGISTER_HOME=1,
    // MC_REGISTER_ROAM=2,
    // MC_REGISTER_NETWORK_DENIED=3,
    // MC_REGISTER_UNKNOWN=4,
    // MC_REGISTER_ROAM_UNKNOWN=5
    public static NetworkRegistrationState modemCtrlRegisterStateToNetworkRegistrationState(int mcRegisterState) {
        // The unknown codes 4 and 5 are reported as REGISTERED_AND_ROAMING, while 0, 255 and every
        // unlisted value give NOT_REGISTERED_AND_NOT_SEARCHING.
        switch (mcRegisterState) {
        case 0:
            return NetworkRegistrationState.NOT_REGISTERED_AND_NOT_SEARCHING; /* MC_REGISTER_NONE */
        case 1:
            return NetworkRegistrationState.REGISTERED; /* MC_REGISTER_HOME */
        case 2:
            return NetworkRegistrationState.REGISTERED_AND_ROAMING; /* MC_REGISTER_ROAM */
        case 3:
            return NetworkRegistrationState.DENIED; /* MC_REGISTER_NETWORK_DENIED */
        case 4:
            return NetworkRegistrationState.REGISTERED_AND_ROAMING; /* MC_REGISTER_UNKNOWN */
        case 5:
            return NetworkRegistrationState.REGISTERED_AND_ROAMING; /* MC_REGISTER_ROAM_UNKNOWN */
        case 255:
            return NetworkRegistrationState.NOT_REGISTERED_AND_NOT_SEARCHING; /* MC_REGISTER_NA */
        default:
            return NetworkRegistrationState.NOT_REGISTERED_AND_NOT_SEARCHING;
        }
    }


    /**
     * Returns a symbolic name for a PDP context id, for example 2 gives MC_PDP_USER_SERVICES;
     * since byte is signed, anything outside 0 to 3, including negative ids, yields
     * MC_PDP_INVALID.
     */
    public static String modemCtrlPipIdToName(byte pdpId) {
        if (pdpId == 1) {
            return "MC_PDP_COLORED_SERVICES";
        } else if (pdpId == 2) {
            return "MC_PDP_USER_SERVICES";
        } else if (pdpId == 3) {
            // Id 3 is reported under the MAX name, not as invalid.
            return "MC_PDP_MAX";
        } else if (pdpId == 0) {
            return "MC_PDP_GREY_SERVICES";
        }
        return "MC_PDP_INVALID";
    }
}
