package coreservices.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import domain.backend.proto.TTVICOHashesV1;
import domain.backend.proto.TTVICOTransactionActivationReportV1;
import domain.backend.proto.TTVICOTransactionActivationReportV1.VehicleDeactivationReason;
import domain.backend.proto.TTVICTHashesAckV1;
import domain.backend.proto.TTVICTTransactionActivationAcknowledgeV1;
import domain.backend.proto.TTVICTVehicleTransactionActivationTypeListV1;
import domain.backend.proto.TTVICTVehicleTransactionTypeListV1;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.VehiclePeer;
import standins.peer.Fields;

/**
 * The backend publishes the vehicle transaction type list (VTTL) and the activation type list (VTATL)
 * on the broker; ConfigurationManagerMod4Service merges them, the vehicle (service router of the system ECU) gets the
 * TransactionStateListInd, the transaction activation report (a transaction missing in the VTATL: invalid) and, after
 * the inhibit time, the hashes are published; acknowledgements (same TAR message id, equal hashes) stop the retries.
 */
public class Mod4TransactionListsTest {
    private static final String ICALL = "TTCALL-iCall";
    private static final String VTTL_ONLY = "TTVI-OnlyInVttl";
    private static final String VTATL_ONLY = "TTVI-OnlyInVtatl";

    @BeforeClass
    public static void startProgram() throws Exception {
        Mod4Run.start();
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        Mod4Run.stop();
    }

    @Test
    public void vttlAndVtatlAreMergedReportedAndAcknowledged() throws Exception {
        Mod4Run.csmTransactions();
        Mod4Run.vehicleReady();
        Mod4Run.ecuAnnounced("ecuA", "5NA035999", "0777"); // the installed base, whose hash is sent
        // MQTT is up: the (empty) first report goes out
        assertNotNull(Mod4Run.await(Mod4Run.TAR_TOPIC, TTVICOTransactionActivationReportV1.class, Mod4Run.TIMEOUT));

        Mod4Run.publish(Mod4Run.VTTL_TOPIC, TTVICTVehicleTransactionTypeListV1.newBuilder()
                .addTransactionTypes(transactionType(ICALL))
                .addTransactionTypes(transactionType(VTTL_ONLY))
                .setVehicleTransactionTypeListHash("vttl-hash-1").build());
        Mod4Run.publish(Mod4Run.VTATL_TOPIC, TTVICTVehicleTransactionActivationTypeListV1.newBuilder()
                .addTransactionActivationTypes(activation(ICALL, true))
                .addTransactionActivationTypes(activation(VTATL_ONLY, true))
                .setVehicleTransactionActivationTypeListHash("vtatl-hash-1").build());

        // the vehicle: the VTTL's transactions, iCall active once the VTATL is merged, the VTTL-only one not
        Map<String, Boolean> states = null;
        long end = System.currentTimeMillis() + Mod4Run.TIMEOUT;
        while ((states == null || !Boolean.TRUE.equals(states.get(ICALL))) && System.currentTimeMillis() < end) {
            Object indication = VehiclePeer.await("TransactionStateListInd", end - System.currentTimeMillis());
            states = indication != null ? transactionStates(indication) : states;
        }
        assertNotNull(states);
        assertEquals(Boolean.TRUE, states.get(ICALL));
        assertEquals(Boolean.FALSE, states.get(VTTL_ONLY));
        assertFalse(states.containsKey(VTATL_ONLY));

        // the backend: the report of the merged list (the VTTL-only transaction invalid)
        TTVICOTransactionActivationReportV1 report = null;
        Map<String, List<VehicleDeactivationReason>> reasons = new HashMap<>();
        end = System.currentTimeMillis() + Mod4Run.TIMEOUT;
        while (!(reasons.containsKey(ICALL) && reasons.get(ICALL).isEmpty()) && System.currentTimeMillis() < end) {
            report = Mod4Run.await(Mod4Run.TAR_TOPIC, TTVICOTransactionActivationReportV1.class,
                    end - System.currentTimeMillis());
            if (report != null) {
                reasons.clear();
                report.getTransactionActivationStatesList().forEach(state ->
                        reasons.put(state.getTransactionTypeId(), state.getVehicleDeactivationReasonsList()));
            }
        }
        assertNotNull(report);
        assertTrue(reasons.toString(), reasons.get(ICALL).isEmpty());
        assertTrue(reasons.get(VTTL_ONLY).contains(VehicleDeactivationReason.VEHICLE_DEACTIVATION_REASON_INVALID));
        Mod4Run.publish(Mod4Run.TAR_ACK_TOPIC, TTVICTTransactionActivationAcknowledgeV1.newBuilder()
                .setMessageId(report.getMessageId()).build());

        // the hashes after the inhibit time, with the hashes of both lists; an equal acknowledgement ends the retries
        TTVICOHashesV1 hashes = null;
        end = System.currentTimeMillis() + Mod4Run.TIMEOUT;
        while ((hashes == null || !"vtatl-hash-1".equals(hashes.getVehicleTransactionActivationTypeListHash()))
                && System.currentTimeMillis() < end) {
            hashes = Mod4Run.await(Mod4Run.HASHES_TOPIC, TTVICOHashesV1.class, end - System.currentTimeMillis());
        }
        assertNotNull(hashes);
        assertEquals("vttl-hash-1", hashes.getVehicleTransactionTypeListHash());
        assertFalse(hashes.getVehicleInstalledBaseHash().isEmpty());
        // unacknowledged, the hashes come again (every 5 s under IntegrationTest)
        assertNotNull(Mod4Run.await(Mod4Run.HASHES_TOPIC, TTVICOHashesV1.class, 15000));
        Mod4Run.publish(Mod4Run.HASHES_ACK_TOPIC, TTVICTHashesAckV1.newBuilder()
                .setVehicleInstalledBaseHashAck(hashes.getVehicleInstalledBaseHash())
                .setVehicleTransactionTypeListHashAck(hashes.getVehicleTransactionTypeListHash())
                .setVehicleTransactionActivationTypeListHashAck(hashes.getVehicleTransactionActivationTypeListHash())
                .build());
        Thread.sleep(1000);
        while (Mod4Run.await(Mod4Run.HASHES_TOPIC, TTVICOHashesV1.class, 0) != null) {
            // publications sent before the acknowledgement arrived
        }
        assertNull(Mod4Run.await(Mod4Run.HASHES_TOPIC, TTVICOHashesV1.class, 12000));
        assertNull(Mod4Run.await(Mod4Run.TAR_TOPIC, TTVICOTransactionActivationReportV1.class, 0));
    }

    private static TTVICTVehicleTransactionTypeListV1.TransactionType transactionType(String id) {
        return TTVICTVehicleTransactionTypeListV1.TransactionType.newBuilder().setTransactionTypeId(id)
                .setSocksWanInterface(TTVICTVehicleTransactionTypeListV1.WanInterface.WAN_INTERFACE_BUSINESS_2_BUSINESS)
                .setOruCategory(TTVICTVehicleTransactionTypeListV1.OruCategory.ORU_CATEGORY_ACTIVE_DURING_UPDATE)
                .addPrivacyGroups(TTVICTVehicleTransactionTypeListV1.PrivacyGroup.PRIVACY_GROUP_PERSONAL_DATA)
                .build();
    }

    private static TTVICTVehicleTransactionActivationTypeListV1.TransactionActivationType activation(String id, boolean active) {
        return TTVICTVehicleTransactionActivationTypeListV1.TransactionActivationType.newBuilder()
                .setTransactionTypeId(id).setActivationState(active).build();
    }

    static Map<String, Boolean> transactionStates(Object indication) {
        Map<String, Boolean> states = new HashMap<>();
        Object[] list = (Object[]) Fields.get(indication, "transactionStates");
        for (Object state : list) {
            states.put(new String((byte[]) Fields.get(state, "transactionId")), (Boolean) Fields.get(state, "activationState"));
        }
        return states;
    }
}
