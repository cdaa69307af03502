package mitetec.telephony;

import mitetec.content.Context;
import mitetec.os.ServiceManager;
import mitetec.util.Log;

/**
 * Client side access to the telephony service ("telephonyService"). The service registers only once modem
 * control has reported its initial state; until then the getters return their "unknown" values.
 */
public class TelephonyManager {
    private static final String LOG_TAG = "TelephonyManager";

    /**
     * Why the last phone call ended.
     */
    public enum TerminationReason {
        NOT_AVAILABLE,
        NETWORK_FAILURE,
        NOT_REACHABLE,
        LINEBUSY_NUMBERBUSY,
        LOCAL_ENDED,
        REMOTE_ENDED,
        SYSTEM_BUSY,
        CALL_FAILED_TIMEOUT,
        WAIT_TONE_TIMEOUT,
        NUMBER_INVALID_INCOMPLETE
    }

    public TelephonyManager() {
    }

    public TelephonyManager(Context context) {
    }

    static ITelephonyManager getService() {
        return (ITelephonyManager) ServiceManager.getSystemServiceInterface("telephonyService");
    }

    public String getDeviceId() {
        ITelephonyManager service = getService();
        return (service != null) ? service.getDeviceId() : null;
    }

    public String getDeviceSoftwareVersion() {
        ITelephonyManager service = getService();
        return (service != null) ? service.getDeviceSoftwareVersion() : null;
    }

    public String getSubscriberId() {
        ITelephonyManager service = getService();
        return (service != null) ? service.getSubscriberId() : null;
    }

    public String getSimSerialNumber() {
        ITelephonyManager service = getService();
        return (service != null) ? service.getSimSerialNumber() : null;
    }

    public String getLine1Number() {
        ITelephonyManager service = getService();
        return (service != null) ? service.getLine1Number() : null;
    }

    public String getSimId() {
        ITelephonyManager service = getService();
        return (service != null) ? service.getSimId() : null;
    }

    public String getSimOperator() {
        ITelephonyManager service = getService();
        return (service != null) ? service.getSimOperator() : null;
    }

    public String getSimCountryIso() {
        ITelephonyManager service = getService();
        return (service != null) ? service.getSimCountryIso() : null;
    }

    public int getDataState() {
        ITelephonyManager service = getService();
        return (service != null) ? service.getDataState() : -1;
    }

    public boolean isNetworkRoaming() {
        ITelephonyManager service = getService();
        return (service != null) && service.isNetworkRoaming();
    }

    public String getNetworkOperator() {
        ITelephonyManager service = getService();
        return (service != null) ? service.getNetworkOperator() : null;
    }

    public String getNetworkOperatorName() {
        ITelephonyManager service = getService();
        return (service != null) ? service.getNetworkOperatorName() : null;
    }

    public String getNetworkCountryIso() {
        ITelephonyManager service = getService();
        return (service != null) ? service.getNetworkCountryIso() : null;
    }

    public int getNetworkType() {
        ITelephonyManager service = getService();
        return (service != null) ? service.getNetworkType() : 0;
    }

    public boolean getInitialAPNStatus(MobileNetworkParameterSet.PdpId pdpId) {
        ITelephonyManager service = getService();
        return (service != null) && service.getInitialAPNStatus(pdpId);
    }

    /**
     * @param mccMnc MCC (3 digits) followed by the MNC, e.g. "26202"
     * @return the operator parameters, or null if mccMnc is not a valid MCC/MNC
     */
    public MobileNetworkParameterSet getNetworkOperatorInfo(String mccMnc) {
        ITelephonyManager service = getService();
        if (service == null || mccMnc == null || mccMnc.length() < 4) {
            return null;
        }
        try {
            return service.getNetworkOperatorInfo(Integer.parseInt(mccMnc.substring(0, 3)),
                    Integer.parseInt(mccMnc.substring(3)));
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, "Invalid MCC/MNC: " + mccMnc);
            return null;
        }
    }

    /**
     * Registers the listener for the given event bits; events == 0 removes it.
     */
    public void listen(PhoneStateListener listener, int events) {
        ITelephonyManager service = getService();
        if (service != null) {
            service.listen(listener.getInterface(), events);
        } else {
            Log.w(LOG_TAG, "listen: telephony service not available");
        }
    }

    public void addSmsListener(SmsListener listener) {
        ITelephonyManager service = getService();
        if (service != null) {
            service.addSmsListener(listener.getInterface());
        } else {
            Log.w(LOG_TAG, "addSmsListener: telephony service not available");
        }
    }

    public void removeSmsListener(SmsListener listener) {
        ITelephonyManager service = getService();
        if (service != null) {
            service.removeSmsListener(listener.getInterface());
        }
    }

    /**
     * @return the MCC as 3 digits, or null if mcc is unknown (negative)
     */
    public static String toMccString(int mcc) {
        return (mcc >= 0) ? String.format("%03d", mcc) : null;
    }

    /**
     * @return the MNC as 2 digits (3 if above 99), or null if mnc is unknown (negative)
     */
    public static String toMncString(int mnc) {
        if (mnc < 0) {
            return null;
        }
        return (mnc > 99) ? String.format("%03d", mnc) : String.format("%02d", mnc);
    }

    public static String getNetworkTypeName(int networkType) {
        switch (networkType) {
            case 1:
                return "GPRS";
            case 2:
                return "EDGE";
            case 3:
                return "UMTS";
            case 4:
                return "CDMA";
            case 13:
                return "LTE";
            default:
                return "UNKNOWN";
        }
    }
}
