package coreservices.viwi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coreservices.configuration.IConfigurationManagerIntern;
import coreservices.configuration.Mod4Run;
import coreservices.configuration.type.PrivacyGroupEnum;

import domain.backend.proto.TTVICTVehicleTransactionActivationTypeListV1;
import domain.backend.proto.TTVICTVehicleTransactionActivationTypeListV1.SimOperationStatus;
import domain.vehicle.v1.models.UInt16;

import java.util.EnumSet;

import mitetec.os.ServiceManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.VehiclePeer;
import standins.peer.ModemResponders;

/**
 * Issue 33, the Mod4 variant's privacy setup 1.6.1 and service management 3.0, which ConfigurationManagerMod4Service
 * joins: the vehicle's privacy groups show in the privacy setup and in the full privacy of the b2b connection state;
 * a privacy POST is accepted once the backend's VTATL reports the SIM fully operational and reaches the configuration
 * manager; full privacy is no group on but the dormant data.
 */
public class Mod4PrivacySetupTest {

    private static final String VIWI = "http://[::1]:9773/api/v1/";
    private static final String GROUPS = VIWI + "privacysetup/privacygroups/";
    private static final String MODES = VIWI + "privacysetup/privacymodes/";

    @BeforeClass
    public static void startProgram() throws Exception {
        Mod4Run.start();
        Mod4Run.csmTransactions();
        Mod4Run.vehicleReady();
        ModemResponders.setDataCallStatus(5);
        assertTrue("ViWi server", Mod4Run.until(Mod4Run.TIMEOUT, () -> get(GROUPS).contains("\"status\":\"ok\"")));
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        Mod4Run.stop();
    }

    @Test(timeout = 120000)
    public void vehiclePrivacyGroupsShowInPrivacySetupAndServiceManagement() throws Exception {
        VehiclePeer.send("PrivacyGroupSet", new UInt16(0x05)); // tracking and personal data
        assertTrue(get(GROUPS), Mod4Run.until(10000, () -> get(GROUPS).contains("\"trackingData\":true,"
                + "\"locationData\":false,\"personalData\":true,\"anonymousData\":false")));
        assertTrue(get(MODES), Mod4Run.until(10000, () -> get(MODES).contains("\"fullPrivacy\":false")));
        assertTrue(b2b(), Mod4Run.until(10000, () -> b2b().contains("connectionStateConnected")));
    }

    @Test(timeout = 120000)
    public void privacyPostReachesConfigurationManagerOnceSimIsOperational() throws Exception {
        String group = get(GROUPS).replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        assertEquals(503, post(group, "{\"trackingData\":true}"));

        // the backend's VTATL, published until the unit has subscribed it
        long end = System.currentTimeMillis() + Mod4Run.TIMEOUT;
        while (post(group, "{\"trackingData\":true,\"locationData\":true}") != 200) {
            assertTrue("POST refused", System.currentTimeMillis() < end);
            vtatl(SimOperationStatus.SIM_OPERATION_STATUS_FULLY_OPERATIONAL);
            Thread.sleep(500);
        }
        assertTrue(Mod4Run.until(10000, () -> configurationManager().getEnabledPrivacyGroups()
                .containsAll(EnumSet.of(PrivacyGroupEnum.TRACKING_DATA, PrivacyGroupEnum.LOCATION_DATA))));
    }

    /** Full privacy as ConfigurationManagerMod4Service has it: no group on but the dormant data. */
    @Test(timeout = 120000)
    public void onlyDormantDataIsFullPrivacy() throws Exception {
        VehiclePeer.send("PrivacyGroupSet", new UInt16(0x40)); // dormant data
        assertTrue(get(MODES), Mod4Run.until(10000, () -> get(MODES).contains("\"fullPrivacy\":true")));
        assertTrue(b2b(), Mod4Run.until(10000, () -> b2b().contains("connectionStateOnDemand")));
        VehiclePeer.send("PrivacyGroupSet", new UInt16(0x44)); // and personal data
        assertTrue(get(MODES), Mod4Run.until(10000, () -> get(MODES).contains("\"fullPrivacy\":false")));
    }

    private static void vtatl(SimOperationStatus simOperationStatus) throws Exception {
        TTVICTVehicleTransactionActivationTypeListV1.Builder vtatl = TTVICTVehicleTransactionActivationTypeListV1
                .newBuilder().setSimOperationStatus(simOperationStatus);
        for (String transaction : new String[] {Mod4Run.TM, Mod4Run.TAR}) {
            vtatl.addTransactionActivationTypes(TTVICTVehicleTransactionActivationTypeListV1.TransactionActivationType
                    .newBuilder().setTransactionTypeId(transaction).setActivationState(true));
        }
        Mod4Run.publish(Mod4Run.VTATL_TOPIC, vtatl.build());
    }

    private static IConfigurationManagerIntern configurationManager() {
        return (IConfigurationManagerIntern) ServiceManager.getSystemServiceInterface("configurationService");
    }

    private static String b2b() {
        return get(VIWI + "servicemanagement/connectionstates/").replaceAll(".*(\"name\":\"b2b\"[^}]*).*", "$1");
    }

    private static int post(String group, String json) {
        return (int) ViwiHttp.request("POST", GROUPS + group, json, 10000)[0];
    }

    private static String get(String url) {
        return ViwiHttp.request("GET", url, null, 10000)[1].toString();
    }
}
