package mitetec.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mitetec.os.ServiceManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.VehiclePeer;
import standins.peer.Fields;
import standins.peer.ModemResponders;

/**
 * The telephony service with the modem played by the system peer, driven through its binder as the
 * online-service apps drive it.
 */
public class TelephonyServiceTest {

    @BeforeClass
    public static void startTelephony() throws Exception {
        VehiclePeer.start();
        // the SIM the modem reports in its initial state
        ModemResponders.setSim("8949020000000000017", "262029876543210", "+491729876543");
        SystemEcuRun.start("telephonyService");
    }

    @AfterClass
    public static void stopTelephony() {
        SystemEcuRun.stop();
    }

    @Test
    public void initialStateRegistersTelephonyService() throws Exception {
        assertNotNull(VehiclePeer.await("MODEMCTRL_INITIAL_STATE_REQ", 1000));
        TelephonyManager telephony = new TelephonyManager();
        assertEquals("262029876543210", telephony.getSubscriberId());
        assertEquals("8949020000000000017", telephony.getSimSerialNumber());
        assertEquals("+491729876543", telephony.getLine1Number());
        assertEquals("26202", telephony.getSimOperator());
        assertEquals(5, telephony.getDataState());
    }

    @Test
    public void incomingSmsReachesSmsListeners() throws Exception {
        final BlockingQueue<SmsMessage> received = new LinkedBlockingQueue<>();
        new TelephonyManager().addSmsListener(new SmsListener() {
            @Override
            public void onSmsReceived(SmsMessage smsMessage) {
                received.add(smsMessage);
            }
        });
        // as the line is typed on the start command's standard input
        String[] line = ("MODEMCTRL_SMS_RECEIVED_IND msgClass=1 origAdressLen=14 origAdress=+4915198765432"
                + " textLen=6 text=wakeup").split(" ");
        VehiclePeer.send(line[0], VehiclePeer.model(line[0], VehiclePeer.values(line, 1)));

        SmsMessage sms = received.poll(5, TimeUnit.SECONDS);
        assertEquals("+4915198765432", sms.getOriginatingAddress());
        assertEquals("wakeup", ((SmsTextMessage) sms).getMessageBody());
    }

    @Test
    public void outgoingSmsReportsModemResult() throws Exception {
        ITelephonyManager telephony = ServiceManager.getSystemServiceInterfaceEx("telephonyService");
        VehiclePeer.clear("MODEMCTRL_SMS_SEND_REQ");

        assertTrue(telephony.sendTextMessage("+4915198765432", null, "status"));
        Object request = VehiclePeer.await("MODEMCTRL_SMS_SEND_REQ", 1000);
        assertEquals("+4915198765432", new String((byte[]) Fields.get(request, "destAdress"), StandardCharsets.UTF_8));
        assertEquals("status", new String((byte[]) Fields.get(request, "text"), StandardCharsets.UTF_8));

        // the modem refuses a destination that is no phone number
        assertFalse(telephony.sendTextMessage("backend", null, "status"));
        // a null destination is refused by the service itself
        VehiclePeer.clear("MODEMCTRL_SMS_SEND_REQ");
        assertFalse(telephony.sendTextMessage(null, null, "status"));
        assertNull(VehiclePeer.await("MODEMCTRL_SMS_SEND_REQ", 500));
    }

    @Test
    public void dialledCallFollowsModemStatesAndEndsWithTerminationReason() throws Exception {
        VehiclePeer.clear("MODEMCTRL_VOICE_START_CALL_IND");
        RecordingCall call = new RecordingCall();
        call.dial("+4930123456");

        Object start = VehiclePeer.await("MODEMCTRL_VOICE_START_CALL_IND", 2000);
        assertEquals("+4930123456", new String((byte[]) Fields.get(start, "destAdress"), StandardCharsets.UTF_8));
        assertEquals(Integer.valueOf(1), call.mStates.poll(2, TimeUnit.SECONDS));
        assertEquals(Integer.valueOf(2), call.mStates.poll(2, TimeUnit.SECONDS));

        ModemResponders.hangUpRemotely();
        assertEquals(Integer.valueOf(0), call.mStates.poll(2, TimeUnit.SECONDS));
        assertEquals(TelephonyManager.TerminationReason.REMOTE_ENDED, call.getTerminationReason());
    }

    @Test
    public void dialWhileCallActiveGivesSystemBusy() throws Exception {
        RecordingCall first = new RecordingCall();
        first.dial("+4930123456");
        assertEquals(Integer.valueOf(1), first.mStates.poll(2, TimeUnit.SECONDS));
        assertEquals(Integer.valueOf(2), first.mStates.poll(2, TimeUnit.SECONDS));

        RecordingCall second = new RecordingCall();
        second.dial("+4940654321");
        assertEquals(Integer.valueOf(30), second.mStates.poll(2, TimeUnit.SECONDS));
        assertEquals(TelephonyManager.TerminationReason.SYSTEM_BUSY, second.getTerminationReason());

        first.hangUp();
        assertEquals(Integer.valueOf(0), first.mStates.poll(2, TimeUnit.SECONDS));
        assertEquals(TelephonyManager.TerminationReason.LOCAL_ENDED, first.getTerminationReason());
    }

    /** A phone call of an app: it records the call states the service reports. */
    private static class RecordingCall extends PhoneCall {
        final BlockingQueue<Integer> mStates = new LinkedBlockingQueue<>();

        RecordingCall() {
            super(null, 0, 30000, 30000);
        }

        @Override
        public void onCallStateChanged(int callState) {
            mStates.add(callState);
        }
    }
}
