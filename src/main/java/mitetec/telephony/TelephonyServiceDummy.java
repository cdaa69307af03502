/*
 * A do-nothing ITelephonyManager that keeps no state: every action method returns without effect
 * and every query returns a fixed placeholder. Object results are null, int results are -1 and
 * boolean results are false, so callers must read those values as no data or as failure. The only
 * non-trivial member is asBinder, which wraps this same instance in a fresh IBinder on each call.
 */
package mitetec.telephony;

import java.util.List;

import mitetec.os.IBinder;
import mitetec.os.IInterface;

public class TelephonyServiceDummy implements ITelephonyManager {

    /**
     * Ignores both the call and the number, so no call is placed and no listener hears of one.
     */
    @Override
    public void dial(IPhoneCall call, String number) {
    }

    @Override
    public void accept(IPhoneCall call) {
    }

    @Override
    public void hangUp(IPhoneCall call) {
    }

    /**
     * Listeners are not stored, so adding one has no effect and removing one that was never added
     * cannot fail.
     */
    @Override
    public void addPhoneCallListener(IPhoneCallListener listener) {
    }

    @Override
    public void removePhoneCallListener(IPhoneCallListener listener) {
    }

    /**
     * Returns false without sending anything, so a caller checking the result sees the send as
     * failed.
     */
    @Override
    public boolean sendTextMessage(String destination, String smsc, String text) {
        return false;
    }

    /**
     * The parts list is never read, so a null or empty list gives the same false.
     */
    @Override
    public boolean sendMultipartTextMessage(String destination, String smsc, List parts) {
        return false;
    }

    @Override
    public boolean sendDataMessage(String destination, String smsc, short port, byte[] data) {
        return false;
    }

    @Override
    public void addSmsListener(ISmsListener listener) {
    }

    @Override
    public void removeSmsListener(ISmsListener listener) {
    }

    @Override
    public String getDeviceSoftwareVersion() {
        return null;
    }

    @Override
    public String getDeviceId() {
        return null;
    }

    @Override
    public CellLocation getCellLocation() {
        return null;
    }

    /**
     * Updates are never started, so getCellLocation still returns null after this call.
     */
    @Override
    public void enableLocationUpdates() {
    }

    @Override
    public void disableLocationUpdates() {
    }

    @Override
    public List getNeighboringCellInfo() {
        return null;
    }

    /**
     * Returns -1 whatever the device state, like the other int queries here.
     */
    @Override
    public int getCurrentPhoneType() {
        return -1;
    }

    @Override
    public String getNetworkOperatorName() {
        return null;
    }

    @Override
    public String getNetworkOperator() {
        return null;
    }

    @Override
    public boolean isNetworkRoaming() {
        return false;
    }

    @Override
    public String getNetworkCountryIso() {
        return null;
    }

    @Override
    public int getNetworkType() {
        return -1;
    }

    @Override
    public boolean hasIccCard() {
        return false;
    }

    @Override
    public int getSimState() {
        return -1;
    }

    @Override
    public String getSimOperator() {
        return null;
    }

    @Override
    public String getSimOperatorName() {
        return null;
    }

    @Override
    public String getSimCountryIso() {
        return null;
    }

    @Override
    public String getSimSerialNumber() {
        return null;
    }

    @Override
    public String getSubscriberId() {
        return null;
    }

    @Override
    public String getLine1Number() {
        return null;
    }

    @Override
    public int getCallState() {
        return -1;
    }

    @Override
    public int getDataActivity() {
        return -1;
    }

    @Override
    public int getDataState() {
        return -1;
    }

    /**
     * The events mask is ignored and the listener is never called back.
     */
    @Override
    public void listen(IPhoneStateListener listener, int events) {
    }

    @Override
    public List getAllCellInfo() {
        return null;
    }

    @Override
    public String getSimId() {
        return null;
    }

    @Override
    public int getSignalStrength() {
        return -1;
    }

    /**
     * Airplane mode is neither changed nor remembered.
     */
    @Override
    public void setAirplaneMode(boolean airplaneMode) {
    }

    @Override
    public MobileNetworkParameterSet getNetworkOperatorInfo(int mcc, int mnc) {
        return null;
    }

    /**
     * Both timeouts, given in seconds, are discarded.
     */
    @Override
    public void setCallEstablishmentParams(int callAttemptTimeout_s, int waitToneTimeout_s) {
    }

    @Override
    public TelephonyManager.TerminationReason getTerminationReason(IPhoneCall call) {
        return null;
    }

    @Override
    public boolean getInitialAPNStatus(MobileNetworkParameterSet.PdpId pdpid) {
        return false;
    }

    /**
     * Builds a new anonymous IBinder on every call, so two calls give different binder objects
     * that both lead back to this manager.
     */
    @Override
    public IBinder asBinder() {
        return new IBinder() {
            // The name is not checked, so any name, null included, yields this dummy.
            @Override
            public IInterface queryInterface(String name) {
                return TelephonyServiceDummy.this;
            }

            // No descriptor is reported, so code comparing descriptors gets null.
            @Override
            public String getInterfaceDescriptor() {
                return null;
            }
        };
    }

}
