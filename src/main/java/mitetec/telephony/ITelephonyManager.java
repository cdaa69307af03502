package mitetec.telephony;

import java.util.List;

import mitetec.os.IInterface;

/**
 * Interface of the telephony service ("telephonyService"): voice calls, SMS and the modem/SIM/network state.
 */
public interface ITelephonyManager extends IInterface<ITelephonyManager> {
    String DESCRIPTOR = "mitetec.telephony.ITelephonyManager";

    void dial(IPhoneCall call, String number);

    void accept(IPhoneCall call);

    void hangUp(IPhoneCall call);

    void addPhoneCallListener(IPhoneCallListener listener);

    void removePhoneCallListener(IPhoneCallListener listener);

    boolean sendTextMessage(String destination, String smsc, String text);

    boolean sendMultipartTextMessage(String destination, String smsc, List parts);

    boolean sendDataMessage(String destination, String smsc, short port, byte[] data);

    void addSmsListener(ISmsListener listener);

    void removeSmsListener(ISmsListener listener);

    String getDeviceSoftwareVersion();

    String getDeviceId();

    CellLocation getCellLocation();

    void enableLocationUpdates();

    void disableLocationUpdates();

    List getNeighboringCellInfo();

    int getCurrentPhoneType();

    String getNetworkOperatorName();

    String getNetworkOperator();

    boolean isNetworkRoaming();

    String getNetworkCountryIso();

    int getNetworkType();

    boolean hasIccCard();

    int getSimState();

    String getSimOperator();

    String getSimOperatorName();

    String getSimCountryIso();

    String getSimSerialNumber();

    String getSubscriberId();

    String getLine1Number();

    int getCallState();

    int getDataActivity();

    int getDataState();

    /**
     * Registers (events != 0) or removes (events == 0) a phone state listener. Event bits: 0x1 service state,
     * 0x40 data connection state, 0x800 APN configuration response, 0x1000 SIM info.
     */
    void listen(IPhoneStateListener listener, int events);

    List getAllCellInfo();

    String getSimId();

    int getSignalStrength();

    void setAirplaneMode(boolean airplaneMode);

    MobileNetworkParameterSet getNetworkOperatorInfo(int mcc, int mnc);

    void setCallEstablishmentParams(int callFailedTimeout, int waitToneTimeout);

    TelephonyManager.TerminationReason getTerminationReason(IPhoneCall call);

    boolean getInitialAPNStatus(MobileNetworkParameterSet.PdpId pdpId);
}
