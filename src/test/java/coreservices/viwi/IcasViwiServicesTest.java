package coreservices.viwi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coreservices.configuration.IConfigurationManagerIntern;
import coreservices.configuration.ProgramRun;
import coreservices.configuration.type.PrivacyGroupEnum;

import java.util.HashMap;
import java.util.Map;

import mitetec.os.ServiceManager;

import org.eclipse.jetty.util.ajax.JSON;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.peer.ModemResponders;

/**
 * The ViWi server of the icas variant (MBB configuration on an ICAS1 instance: 127.0.0.1, port 9773 moved by
 * 20000 for Mod3) lists its services with the versions the variant selects, and they answer with the program's data;
 * those of service management, privacy setup and capabilities management are the 1.0 ones that the MBB
 * configuration manager joins.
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

    @Test(timeout = 120000)
    @SuppressWarnings("unchecked")
    public void servicesOfTheSelectedVersionsAnswer() throws Exception {
        Map<String, Object> versions = new HashMap<>();
        for (Object service : (Object[]) ((Map<String, Object>) JSON.parse(get(""))).get("data")) {
            Map<String, Object> entry = (Map<String, Object>) service;
            versions.put((String) entry.get("name"), ((Object[]) entry.get("versions"))[0]);
        }
        // the versions that the MBB configuration manager joins
        assertEquals("1.0", versions.get("servicemanagement"));
        assertEquals("1.0", versions.get("privacysetup"));
        assertEquals("1.0", versions.get("capabilitiesmanagement"));
        assertEquals("1.0", versions.get("onlinestate"));

        // online state v1: the SIM the modem reports
        ModemResponders.setSim("8949000000000002501", "262010000002501", "+4915100002501");
        assertTrue(ProgramRun.until(10000,
                () -> get("onlinestate/simdata/").contains("\"iccid\":\"8949000000000002501\"")));
        // capabilities management v1
        assertTrue(get("capabilitiesmanagement/capabilities/").contains("\"status\":\"ok\""));
        // service management v1: the backend's services, once the unit has its service list
        ProgramRun.vehicleAwake();
        ProgramRun.awaitServiceList();
        assertTrue(ProgramRun.until(30000, () -> get("servicemanagement/services/").contains("\"name\":\"onlinekvs_v1\"")));
        // privacy setup v1: the configuration manager's groups (all on before the user's choice); a POST sets them
        IConfigurationManagerIntern configuration =
                (IConfigurationManagerIntern) ServiceManager.getSystemServiceInterface("configurationService");
        String groups = get("privacysetup/privacygroups/");
        assertTrue(groups, groups.contains("\"personalVehicle\":true") && groups.contains("\"dormantService\":true"));
        String group = groups.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        Object[] post = ViwiHttp.request("POST", VIWI + "privacysetup/privacygroups/" + group,
                "{\"personalGps\":true,\"personalUser\":true,\"personalVehicle\":false}", 10000);
        assertEquals(post[1].toString(), 200, post[0]);
        assertTrue(ProgramRun.until(10000,
                () -> !configuration.getEnabledPrivacyGroups().contains(PrivacyGroupEnum.ANONYMOUS_DATA)));
        // the groups the payload leaves out stay on
        assertTrue(configuration.getEnabledPrivacyGroups().toString(),
                configuration.getEnabledPrivacyGroups().contains(PrivacyGroupEnum.LOCATION_DATA));
    }

    @Test(timeout = 60000)
    public void operationEntryOfAnHttpOperationIsTaken() throws Exception {
        Object[] post = ViwiHttp.request("POST", VIWI + "backendjobs/operationentries/",
                "{\"name\":\"getVehicleStatus\",\"serviceId\":\"vehiclestatus_v1\",\"serviceHostSystem\":\"0075\","
                + "\"payloadFormat\":\"exi\",\"payloadSchema\":\"vehiclestatus_v1_0_0\",\"protocol\":\"HTTP\"}", 10000);
        assertEquals(post[1].toString(), 201, post[0]);
        assertTrue(get("backendjobs/operationentries/").contains("\"protocol\":\"HTTP\""));
    }

    private static String get(String path) {
        return ViwiHttp.request("GET", VIWI + path, null, 10000)[1].toString();
    }
}
