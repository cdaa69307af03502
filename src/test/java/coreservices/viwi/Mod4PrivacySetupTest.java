package coreservices.viwi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coreservices.configuration.IConfigurationManagerIntern;
import coreservices.configuration.Mod4Run;
import coreservices.configuration.type.PrivacyGroupEnum;

import domain.backend.proto.TTVICTVehicleTransactionActivationTypeListV1.SimOperationStatus;

import java.util.EnumSet;

import mitetec.os.ServiceManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.backend.WirelessCarJobs;
import standins.peer.ModemResponders;

/**
 * The Mod4 variant's privacy setup 1.6.1 and service management 3.0, which ConfigurationManagerMod4Service
 * joins: a privacy POST is refused until the backend's VTATL reports the SIM fully operational (the default groups,
 * only the dormant data: full privacy), then accepted; it reaches the configuration manager and shows in the privacy
 * setup and in the full privacy of the b2b connection state (no group on but the dormant data).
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
    public void privacyPostOnceSimIsOperationalShowsInPrivacySetupAndServiceManagement() throws Exception {
        String group = get(GROUPS).replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        assertEquals(503, post(group, "{\"trackingData\":true}"));

        // all groups on until the backend's VTATL (published until the unit has subscribed it) reports the SIM fully
        // operational: then the default groups, only the dormant data
        long end = System.currentTimeMillis() + Mod4Run.TIMEOUT;
        while (!get(GROUPS).contains("\"trackingData\":false")) {
            assertTrue("SIM not operational", System.currentTimeMillis() < end);
            Mod4Run.publish(Mod4Run.VTATL_TOPIC, WirelessCarJobs.vtatl(
                    SimOperationStatus.SIM_OPERATION_STATUS_FULLY_OPERATIONAL, Mod4Run.TM, Mod4Run.TAR));
            Thread.sleep(500);
        }
        assertTrue(get(MODES), Mod4Run.until(10000, () -> get(MODES).contains("\"fullPrivacy\":true")));
        assertTrue(b2b(), Mod4Run.until(10000, () -> b2b().contains("connectionStateOnDemand")));

        assertEquals(200, post(group, "{\"trackingData\":true,\"personalData\":true}"));
        assertTrue(Mod4Run.until(10000, () -> configurationManager().getEnabledPrivacyGroups()
                .containsAll(EnumSet.of(PrivacyGroupEnum.TRACKING_DATA, PrivacyGroupEnum.PERSONAL_DATA))));
        assertTrue(get(GROUPS), get(GROUPS).contains("\"trackingData\":true,\"locationData\":false,"
                + "\"personalData\":true"));
        assertTrue(get(MODES), Mod4Run.until(10000, () -> get(MODES).contains("\"fullPrivacy\":false")));
        assertTrue(b2b(), Mod4Run.until(10000, () -> b2b().contains("connectionStateConnected")));

        // a POST of the full privacy the mode already has leaves the groups as they are
        String mode = get(MODES).replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        assertEquals(200, ViwiHttp.request("POST", MODES + mode, "{\"fullPrivacy\":false}", 10000)[0]);
        assertTrue(get(GROUPS), get(GROUPS).contains("\"locationData\":false"));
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
