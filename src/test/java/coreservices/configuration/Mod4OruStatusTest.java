package coreservices.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import domain.backend.proto.TTVICOTransactionActivationReportV1;
import domain.backend.proto.TTVICOTransactionActivationReportV1.VehicleDeactivationReason;
import domain.backend.proto.TTVICTVehicleTransactionActivationTypeListV1;
import domain.backend.proto.TTVICTVehicleTransactionTypeListV1;
import domain.backend.proto.TTVICTVehicleTransactionTypeListV1.OruCategory;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.VehiclePeer;

/**
 * While the vehicle reports a running over-the-air update (ORUStatus 2..5) the transactions of the
 * ORU-inactive category are disabled (TransactionStateListInd to the vehicle, ORU reason in the activation report);
 * 255 is ignored; when the update is over they are active again.
 */
public class Mod4OruStatusTest {
    private static final String ORU_INACTIVE = "TTVI-InactiveDuringUpdate";
    private static final String ORU_ACTIVE = "TTVI-ActiveDuringUpdate";

    @BeforeClass
    public static void startProgram() throws Exception {
        Mod4Run.start();
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        Mod4Run.stop();
    }

    @Test
    public void oruStatusDisablesTheOruInactiveTransactions() throws Exception {
        Mod4Run.csmTransactions();
        Mod4Run.vehicleReady();
        assertNotNull(Mod4Run.await(Mod4Run.TAR_TOPIC, TTVICOTransactionActivationReportV1.class, Mod4Run.TIMEOUT));
        Mod4Run.publish(Mod4Run.VTTL_TOPIC, TTVICTVehicleTransactionTypeListV1.newBuilder()
                .addTransactionTypes(transactionType(ORU_INACTIVE, OruCategory.ORU_CATEGORY_INACTIVE_DURING_UPDATE))
                .addTransactionTypes(transactionType(ORU_ACTIVE, OruCategory.ORU_CATEGORY_ACTIVE_DURING_UPDATE))
                .setVehicleTransactionTypeListHash("vttl-oru").build());
        Mod4Run.publish(Mod4Run.VTATL_TOPIC, TTVICTVehicleTransactionActivationTypeListV1.newBuilder()
                .addTransactionActivationTypes(activation(ORU_INACTIVE))
                .addTransactionActivationTypes(activation(ORU_ACTIVE))
                .setVehicleTransactionActivationTypeListHash("vtatl-oru").build());
        assertTrue(awaitStates(true, true));

        // an update runs: the ORU-inactive transaction is disabled, and reported so
        VehiclePeer.send("ORUStatus", VehiclePeer.model("ORUStatus", "oruStatus", 4));
        assertTrue(awaitStates(false, true));
        TTVICOTransactionActivationReportV1 report = null;
        long end = System.currentTimeMillis() + Mod4Run.TIMEOUT;
        boolean oruReported = false;
        while (!oruReported && System.currentTimeMillis() < end) {
            report = Mod4Run.await(Mod4Run.TAR_TOPIC, TTVICOTransactionActivationReportV1.class,
                    end - System.currentTimeMillis());
            oruReported = report != null && report.getTransactionActivationStatesList().stream().anyMatch(state ->
                    ORU_INACTIVE.equals(state.getTransactionTypeId()) && state.getVehicleDeactivationReasonsList()
                            .contains(VehicleDeactivationReason.VEHICLE_DEACTIVATION_REASON_ORU));
        }
        assertTrue(oruReported);

        // 255 (no information) changes nothing; the end of the update enables the transaction again
        VehiclePeer.clear("TransactionStateListInd");
        VehiclePeer.send("ORUStatus", VehiclePeer.model("ORUStatus", "oruStatus", 255));
        assertNull(VehiclePeer.await("TransactionStateListInd", 3000));
        VehiclePeer.send("ORUStatus", VehiclePeer.model("ORUStatus", "oruStatus", 0));
        assertTrue(awaitStates(true, true));
    }

    /** Waits for a TransactionStateListInd with these activation states of the two transactions. */
    private static boolean awaitStates(boolean inactiveCategory, boolean activeCategory) throws Exception {
        long end = System.currentTimeMillis() + Mod4Run.TIMEOUT;
        while (System.currentTimeMillis() < end) {
            Object indication = VehiclePeer.await("TransactionStateListInd", end - System.currentTimeMillis());
            if (indication != null) {
                Map<String, Boolean> states = Mod4TransactionListsTest.transactionStates(indication);
                if (Boolean.valueOf(inactiveCategory).equals(states.get(ORU_INACTIVE))
                        && Boolean.valueOf(activeCategory).equals(states.get(ORU_ACTIVE))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static TTVICTVehicleTransactionTypeListV1.TransactionType transactionType(String id, OruCategory category) {
        return TTVICTVehicleTransactionTypeListV1.TransactionType.newBuilder().setTransactionTypeId(id)
                .setSocksWanInterface(TTVICTVehicleTransactionTypeListV1.WanInterface.WAN_INTERFACE_BUSINESS_2_BUSINESS)
                .setOruCategory(category)
                .addPrivacyGroups(TTVICTVehicleTransactionTypeListV1.PrivacyGroup.PRIVACY_GROUP_ANONYMOUS_DATA)
                .build();
    }

    private static TTVICTVehicleTransactionActivationTypeListV1.TransactionActivationType activation(String id) {
        return TTVICTVehicleTransactionActivationTypeListV1.TransactionActivationType.newBuilder()
                .setTransactionTypeId(id).setActivationState(true).build();
    }
}
