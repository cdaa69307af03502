package coreservices.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import coreservices.viwi.ViwiHttp;

import domain.backend.proto.TTVICOTransactionActivationReportV1;
import domain.backend.proto.TTVICOUploadVehicleInstalledBaseV1;
import domain.backend.proto.TTVICTRequestVehicleInstalledBaseV1;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.ViwiPeers;
import standins.peer.ManifestResponders;
import standins.viwi.ViwiPeer;

/**
 * The backend's VehicleInstalledBaseRequest gets the installed base (SIM data of the modem, the ECU
 * capabilities posted to the unit's ViWi capabilities management 2.0, the supported operations of the
 * manifest manager, the CCP version) once all its inputs are there; the unit's ECU capability (diagnostic address,
 * part number, software version of the vehicle) is posted to the CSM.
 */
public class Mod4InstalledBaseTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        ManifestResponders.setOperationIds((String[]) null);
        Mod4Run.start();
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        Mod4Run.stop();
    }

    @Test
    public void installedBaseRequestGetsTheInstalledBase() throws Exception {
        Mod4Run.csmTransactions();
        Mod4Run.vehicleReady();
        assertNotNull(Mod4Run.await(Mod4Run.TAR_TOPIC, TTVICOTransactionActivationReportV1.class, Mod4Run.TIMEOUT));

        // the ECU capability goes to the CSM with the vehicle's software version
        assertNotNull(ViwiPeers.csm().awaitRequest("POST", ViwiPeers.ECU_CAPABILITIES, Mod4Run.TIMEOUT));
        Map<String, Object> capability = null;
        long end = System.currentTimeMillis() + Mod4Run.TIMEOUT;
        while ((capability == null || !"0456".equals(capability.get("softwareVersion")))
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            capability = ViwiPeers.csm().get(ViwiPeers.ECU_CAPABILITIES,
                    ViwiPeer.idOf(ViwiPeers.ECU_CAPABILITIES, "0075"));
        }
        assertNotNull(capability);
        assertEquals("0456", capability.get("softwareVersion"));
        assertEquals("5NA035284", String.valueOf(capability.get("partNumber")).trim());

        // an ECU announces itself at the unit's capabilities management 2.0
        Mod4Run.ecuAnnounced("ecuA", "5NA035999", "0777");

        // without the supported operations of the manifest manager the installed base is not ready
        TTVICTRequestVehicleInstalledBaseV1 request = TTVICTRequestVehicleInstalledBaseV1.newBuilder()
                .setSendVehicleInstalledBase(true).build();
        Mod4Run.publish(Mod4Run.IB_REQUEST_TOPIC, request);
        assertNull(Mod4Run.await(Mod4Run.IB_TOPIC, TTVICOUploadVehicleInstalledBaseV1.class, 5000));

        // the manifest manager reports its operations: the next request gets the installed base
        ManifestResponders.setOperationIds("TTVI-TransactionManagement.Hashes", "TTCALL-iCall.Call");
        ManifestResponders.indicate();
        TTVICOUploadVehicleInstalledBaseV1 installedBase = null;
        end = System.currentTimeMillis() + Mod4Run.TIMEOUT;
        while (installedBase == null && System.currentTimeMillis() < end) {
            Mod4Run.publish(Mod4Run.IB_REQUEST_TOPIC, request);
            installedBase = Mod4Run.await(Mod4Run.IB_TOPIC, TTVICOUploadVehicleInstalledBaseV1.class, 2000);
        }
        assertNotNull(installedBase);
        List<String> operations = installedBase.getSupportedOperationsList().stream()
                .map(TTVICOUploadVehicleInstalledBaseV1.OperationType::getOperationTypeId).collect(Collectors.toList());
        assertEquals(Arrays.asList("TTCALL-iCall.Call", "TTVI-TransactionManagement.Hashes"), operations);
        TTVICOUploadVehicleInstalledBaseV1.ECUPartitionData partition = installedBase.getEcuPartitionData(0);
        assertEquals(Arrays.asList("ecuA", "5NA035999", "0777"), Arrays.asList(partition.getDiagnosticsAddress(),
                partition.getPartNumber(), partition.getSoftwareVersion()));
        assertFalse(installedBase.getSimCardData().getImei().isEmpty());
        assertFalse(installedBase.getCcpVersionNumber().isEmpty());
        assertFalse(installedBase.getVehicleInstalledBaseHash().isEmpty());
    }

    /** The unit's ViWi onlinekvs service answers, as the key-value store runs in the variant. */
    @Test
    public void onlineKvsRequestIsAnswered() throws Exception {
        String items = "http://[::1]:9773/api/v1/onlinekvs/items/";
        assertTrue(Mod4Run.until(Mod4Run.TIMEOUT, () -> (int) ViwiHttp.request("GET", items, null, 10000)[0] != -1));
        Object[] answer = ViwiHttp.request("GET", items, null, 10000);
        assertEquals(answer[1].toString(), 200, answer[0]);
        assertTrue(answer[1].toString(), answer[1].toString().contains("\"status\":\"ok\""));
    }
}
