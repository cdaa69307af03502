package coreservices.viwi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coreservices.configuration.ProgramRun;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.util.ajax.JSON;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.peer.ModemResponders;

/**
 * Issue 25: the ViWi server of the icas variant (MBB configuration on an ICAS1 instance: 127.0.0.1, port 9773 moved by
 * 20000 for Mod3) lists its services with the versions the variant selects, and they answer with the program's data.
 */
public class IcasViwiServicesTest {

    private static final String VIWI = "http://127.0.0.1:29773/api/v1/";

    @BeforeClass
    public static void startProgram() throws Exception {
        ProgramRun.variant("icas");
        ProgramRun.start();
        ProgramRun.await(30000, "viwiServerService");
        assertTrue("ViWi server", ProgramRun.until(30000, () -> get("").contains("\"status\":\"ok\"")));
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        ProgramRun.stop();
    }

    @Test(timeout = 60000)
    @SuppressWarnings("unchecked")
    public void servicesOfTheSelectedVersionsAnswer() throws Exception {
        Map<String, Object> versions = new HashMap<>();
        for (Object service : (Object[]) ((Map<String, Object>) JSON.parse(get(""))).get("data")) {
            Map<String, Object> entry = (Map<String, Object>) service;
            versions.put((String) entry.get("name"), ((Object[]) entry.get("versions"))[0]);
        }
        assertEquals("3.0.0", versions.get("servicemanagement"));
        assertEquals("1.6.1", versions.get("privacysetup"));
        assertEquals("2.0.0", versions.get("capabilitiesmanagement"));
        assertEquals("1.0", versions.get("onlinestate"));

        // online state v1: the SIM the modem reports
        ModemResponders.setSim("8949000000000002501", "262010000002501", "+4915100002501");
        assertTrue(ProgramRun.until(10000,
                () -> get("onlinestate/simdata/").contains("\"iccid\":\"8949000000000002501\"")));
        // service management v3: the connection states of the transactions
        assertTrue(get("servicemanagement/connectionstates/").contains("\"name\":\"b2b\""));
        // capabilities management v2: the ECU capabilities
        assertTrue(get("capabilitiesmanagement/ecucapabilities/").contains("\"status\":\"ok\""));
        // privacy setup v1.6.1: the groups of the configuration manager (the dormant group always on); a change
        // waits for the SIM operational status, which only the Mod4 configuration manager publishes
        String groups = get("privacysetup/privacygroups/");
        assertTrue(groups, groups.contains("\"dormantData\":true"));
        String group = groups.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        Object[] post = ViwiHttp.request("POST", VIWI + "privacysetup/privacygroups/" + group,
                "{\"trackingData\":false}", 10000);
        assertEquals(post[1].toString(), 503, post[0]);
    }

    private static String get(String path) {
        return ViwiHttp.request("GET", VIWI + path, null, 10000)[1].toString();
    }
}
