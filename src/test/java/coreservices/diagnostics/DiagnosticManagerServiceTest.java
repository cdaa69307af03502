package coreservices.diagnostics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import coreservices.diagnostics.jsonconverter.BackendAddressConfigJsonConverter;
import coreservices.power.VehicleRun;

import domain.javasystem.v1.models.DiagmgrGetAdaptationReqds;
import domain.javasystem.v1.models.DiagmgrGetAdaptationRespds;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import mitetec.app.PreferencesImpl;
import mitetec.content.SharedPreferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standins.VehiclePeer;
import standins.peer.DiagnosisResponders;
import standins.peer.Fields;

/**
 * The real DiagnosticManagerService with the diagnosis master of the system ECU played by the VehiclePeer
 * (its default responders), behind the OCU power manager.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DiagnosticManagerServiceTest {

    @BeforeClass
    public static void startRun() throws Exception {
        VehicleRun.start(null);
        VehicleRun.start("coreservices.power", "OcuPowerManagerService", "powerManager", false);
        VehicleRun.start("coreservices.diagnostics", "DiagnosticManagerService", "diagnosticService", true);
    }

    @AfterClass
    public static void stopRun() {
        VehicleRun.stop();
    }

    @Test
    public void test1MasterAnswersStartUpQueueAndServiceRegisters() throws Exception {
        assertNotNull(VehicleRun.awaitService("diagnosticService"));

        assertNotNull(VehiclePeer.await("DIAGMGR_JAVA_GET_CODING_REQ", 0));
        assertEquals(194L, Fields.getLong(VehiclePeer.await("DIAGMGR_GET_DATASET_VERSION_REQ", 0), "datasetId"));
        assertEquals(193L, Fields.getLong(VehiclePeer.await("DIAGMGR_GET_DATASET_VERSION_REQ", 0), "datasetId"));
        assertNotNull(VehiclePeer.await("DIAGMGR_GET_ADAPTATIONSET_REQ", 0));
        assertEquals(7L, Fields.getLong(VehiclePeer.await("DIAGMGR_JAVA_CONTROL_MONITOR_PATH_REQ", 0), "componentId"));
    }

    @Test
    public void test2MeasurementRequestGetsItsResponse() throws Exception {
        VehiclePeer.clear("DiagnosticsResponse");
        assertTrue(VehiclePeer.send("DiagnosticsRequest", VehiclePeer.model("DiagnosticsRequest", "value", 9434)));

        Object response = VehiclePeer.await("DiagnosticsResponse", 5000);
        assertEquals(9434L, Fields.getLong(response, "requestId"));
        assertEquals(0L, Fields.getLong(response, "offset"));
        byte[] data = (byte[]) Fields.get(response, "data");
        assertTrue(data.length > 0);
        assertEquals(data.length, Fields.getLong(response, "totalLength"));
    }

    @Test
    public void test3AdaptationValueFromMasterIsStoredAndReadBack() throws Exception {
        String url = ((BackendAddressConfig) new BackendAddressConfigJsonConverter().fromJsonString(new String(
                Files.readAllBytes(Paths.get("config", "BackendAddressConfig.json")), StandardCharsets.UTF_8)))
                .getBackendConfigs().get("0").getUrl();

        // the master's backend address changes: type MBB, selection 0 of BackendAddressConfig.json
        DiagnosisResponders.setAdaptation(169L, (short) 0x00);
        VehiclePeer.clear("DIAGMGR_GET_ADAPTATION_REQ");
        VehiclePeer.send("DIAGMGR_ADAPTATION_IND", VehiclePeer.model("DIAGMGR_ADAPTATION_IND",
                "adaptationID", 169L, "status", 0L));
        DiagmgrGetAdaptationReqds request = (DiagmgrGetAdaptationReqds) VehiclePeer.await(
                "DIAGMGR_GET_ADAPTATION_REQ", 5000);
        assertEquals("the program reads the changed value", 169L, request.getAdaptationID());

        SharedPreferences provisioner = PreferencesImpl.getSharedPreference("Provisioner");
        long end = System.currentTimeMillis() + 5000;
        while (!url.equals(provisioner.getString("registrationUrl", null)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(url, provisioner.getString("registrationUrl", null));
        assertEquals(0, provisioner.getInt("PrimaryBackendSelection", -1));

        // the master reads it back
        VehiclePeer.clear("DIAGMGR_GET_ADAPTATION_RESP");
        VehiclePeer.send("DIAGMGR_GET_ADAPTATION_REQ", VehiclePeer.model("DIAGMGR_GET_ADAPTATION_REQ",
                "adaptationID", 169L, "transactionID", 4711L));
        DiagmgrGetAdaptationRespds value = (DiagmgrGetAdaptationRespds) VehiclePeer.await(
                "DIAGMGR_GET_ADAPTATION_RESP", 5000);
        assertEquals(169L, value.getAdaptationID());
        short[] expected = new short[url.length() + 1];
        for (int i = 0; i < url.length(); i++) {
            expected[i + 1] = (short) url.charAt(i);
        }
        assertArrayEquals(expected, value.getData());
    }

    @Test
    public void test4UnknownRequestIdIsOnlyLogged() throws Exception {
        VehiclePeer.clear("DiagnosticsResponse");
        VehiclePeer.send("DiagnosticsRequest", VehiclePeer.model("DiagnosticsRequest", "value", 1234));
        VehiclePeer.send("DiagnosticsRequest", VehiclePeer.model("DiagnosticsRequest", "value", 9435));

        Object response = VehiclePeer.await("DiagnosticsResponse", 5000);
        assertEquals("no response to 1234", 9435L, Fields.getLong(response, "requestId"));
    }
}
