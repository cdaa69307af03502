package coreservices.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf.SetCommunicationParametersType;

import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standins.Backend;
import standins.VehiclePeer;
import standins.backend.SystemConfigurationAnswers;
import standins.peer.ApnResponders;
import standins.peer.Fields;
import standins.peer.ModemResponders;

/**
 * MobileNetworkConfigurationService in the running program: the modem (system peer) starts without data
 * call; the APN of the SIM's MCC/MNC from DefaultApnConfig.json is configured and the data call started; after the
 * registration the backend's communication parameters for the SIM's MCC/MNC reconfigure both APNs and bring the
 * emergency numbers (reported with error code 0); a modem reply for another APN than requested is not taken; an
 * emergency-number request is answered; the backend's communication parameters job is pulled and acknowledged, its
 * parameters fetched and reported, and dismissed while a configuration is still ongoing.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MobileNetworkConfigurationServiceTest {
    private static final long T = OnlineRun.TIMEOUT;
    private static final String MEC_NUMBER = "+49800123456";
    private static final String ACN_NUMBER = "+49800654321";

    @BeforeClass
    public static void startProgram() throws Exception {
        // the backend's communication profile: the SIM's operator 262/01, and 262/02
        SystemConfigurationAnswers.addMobileNetworkParameters("b2b.backend.example", "b2c.backend.example", "26201");
        SystemConfigurationAnswers.addMobileNetworkParameters("b2b.other.example", "b2c.other.example", "26202");
        SystemConfigurationAnswers.setVoiceNumber("ecall_v1", "eCall_MEC_Number_TSP", MEC_NUMBER);
        SystemConfigurationAnswers.setVoiceNumber("ecall_v1", "eCall_ACN_Number_TSP", ACN_NUMBER);
        OnlineRun.start(false, false);
        OnlineRun.vehicleReady();
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        OnlineRun.stop();
    }

    @Test
    public void a_initialApnIsConfiguredAndTheDataCallStarted() throws Exception {
        Object config = await("MODEMCTRL_APN_CONFIG_SET_REQ", r -> true);
        assertEquals(0, Fields.getLong(config, "pdpId"));
        assertEquals("b2b.mbb.example", text(Fields.get(config, "fqdn")));
        assertEquals(0, Fields.getLong(await("MODEMCTRL_DATA_START_CALL_REQ", r -> true), "pdpId"));
        assertEquals("b2b.mbb.example", ApnResponders.apn(0));
    }

    @Test
    public void b_backendParametersReconfigureTheApnsAndSendTheEmergencyNumbers() throws Exception {
        OnlineRun.awaitOnline();
        assertNotNull(Backend.await("GetCommunicationParameters", T));

        Object numbers = Fields.get(await("ECALL_EMERGENCY_NUMBERS_IND", r -> true), "emergencyNumbers");
        assertEquals(MEC_NUMBER, text(Fields.get(numbers, "MECNumberTSP")));
        assertEquals(ACN_NUMBER, text(Fields.get(numbers, "ACNNumberTSP")));

        // the grey data call is stopped, the APN of 262/01 configured, the call started again; then the colored APN
        assertNotNull(await("MODEMCTRL_DATA_STOP_CALL_REQ", r -> Fields.getLong(r, "pdpId") == 0));
        assertNotNull(await("MODEMCTRL_APN_CONFIG_SET_REQ", r -> Fields.getLong(r, "pdpId") == 0
                && "b2b.backend.example".equals(text(Fields.get(r, "fqdn")))));
        assertNotNull(await("MODEMCTRL_DATA_START_CALL_REQ", r -> Fields.getLong(r, "pdpId") == 0));
        assertNotNull(await("MODEMCTRL_APN_CONFIG_SET_REQ", r -> Fields.getLong(r, "pdpId") == 1
                && "b2c.backend.example".equals(text(Fields.get(r, "fqdn")))));
        assertNotNull(await("MODEMCTRL_DATA_START_CALL_REQ", r -> Fields.getLong(r, "pdpId") == 1));
        assertEquals("b2b.backend.example", ApnResponders.apn(0));
        assertEquals("b2c.backend.example", ApnResponders.apn(1));

        // the configuration is reported to the backend as done: error code 0 in the URL's placeholder
        Backend.Request report = Backend.await("SetCommunicationParametersErrorRequest", T);
        assertNotNull(report);
        assertEquals("errorCode=0", report.getQuery());
    }

    @Test
    public void c_communicationParametersJobIsPulledAndReported() throws Exception {
        // the backend puts the job on the list and wakes the unit by SMS
        pullCommunicationParametersJob();
        assertNotNull(Backend.await("GetCommunicationParameters", T));
        Backend.Request report = Backend.await("SetCommunicationParametersErrorRequest", T);
        assertNotNull(report);
        assertEquals("errorCode=0", report.getQuery());
    }

    @Test
    public void d_replyForAnotherApnIsRejected() throws Exception {
        // the modem keeps its grey profile; a SIM of operator 262/02 comes in
        String kept = ApnResponders.apn(0);
        ApnResponders.lockApn(0, kept);
        VehiclePeer.clear("MODEMCTRL_DATA_START_CALL_REQ");
        ModemResponders.setSim("8949020000000000001", "262021234567890", "+4917612345678");

        assertNotNull(await("MODEMCTRL_APN_CONFIG_SET_REQ", r -> Fields.getLong(r, "pdpId") == 0
                && "b2b.other.example".equals(text(Fields.get(r, "fqdn")))));
        // the reply names the kept APN: no data call is started for it
        assertNull(VehiclePeer.await("MODEMCTRL_DATA_START_CALL_REQ", 3000));
        assertEquals(kept, ApnResponders.apn(0));
    }

    @Test
    public void e_emergencyNumberRequestIsAnswered() throws Exception {
        VehiclePeer.clear("ECALL_EMERGENCY_NUMBERS_IND");
        assertTrue(VehiclePeer.send("ECALL_EMERGENCY_NUMBERS_REQ", null));
        Object numbers = Fields.get(await("ECALL_EMERGENCY_NUMBERS_IND", r -> true), "emergencyNumbers");
        assertEquals(Boolean.TRUE, Fields.get(numbers, "MECNumberTSPValid"));
        assertEquals(MEC_NUMBER, text(Fields.get(numbers, "MECNumberTSP")));
        assertEquals(ACN_NUMBER, text(Fields.get(numbers, "ACNNumberTSP")));
        assertEquals(Boolean.FALSE, Fields.get(numbers, "testCallPhoneNumberValid"));
    }

    @Test
    public void f_jobWhileTheConfigurationIsOngoingIsDismissed() throws Exception {
        // the modem did not take the APN of 262/02 (d_): the job is acknowledged, but its parameters are not fetched
        pullCommunicationParametersJob();
        assertNull(Backend.await("GetCommunicationParameters", 3000));
    }

    private static void pullCommunicationParametersJob() throws Exception {
        Backend.addJob(new SetCommunicationParametersType());
        ModemResponders.receiveSms("+491711234567", "jobs");
        assertNotNull(Backend.await("getJobList", T));
        assertTrue(ProgramRun.until(T, () -> Backend.jobs().pending().isEmpty()));
    }

    /** The next message of that id the program sends that matches, skipping others. */
    private static Object await(String msgId, Predicate<Object> match) throws InterruptedException {
        long end = System.currentTimeMillis() + T;
        for (long left = T; left > 0; left = end - System.currentTimeMillis()) {
            Object message = VehiclePeer.await(msgId, left);
            if (message != null && match.test(message)) {
                return message;
            }
        }
        throw new AssertionError("no matching " + msgId);
    }

    private static String text(Object bytes) {
        String text = new String((byte[]) bytes, StandardCharsets.US_ASCII);
        int end = text.indexOf('\0');
        return end < 0 ? text : text.substring(0, end);
    }
}
