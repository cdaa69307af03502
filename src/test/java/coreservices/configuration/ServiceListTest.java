package coreservices.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import coreservices.viwi.ViwiServiceCapabilitiesManagementData;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.enabledisableservicestate.StatusReasonType;
import domain.vehicle.v1.models.ServiceList;
import domain.vehicle.v1.models.ServiceListItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import mitetec.os.Environment;
import mitetec.os.ServiceManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.Backend;
import standins.VehiclePeer;
import standins.backend.ConfigurationAnswers;
import standins.peer.Fields;

/**
 * After the registration the configuration manager fetches the service list. The backend does not
 * know the installed base yet (404), so the unit PUTs it; told to fetch the list again, it gets it, tells the vehicle
 * (ServiceList with the service the backend disabled off, ModCommunicationState 3), asks the system ECU to forward the
 * MQTT broker and writes the list file.
 * An ECU announced later changes the installed base: its checksum makes the backend answer 404 and the unit PUT again.
 */
public class ServiceListTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        ConfigurationAnswers.disableService("authtime_v1", StatusReasonType.Deactivated);
        ProgramRun.start();
        ProgramRun.vehicleAwake();
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        ProgramRun.stop();
    }

    @Test
    public void serviceListIsFetchedAfterInstalledBasePut() throws Exception {
        assertNotNull("no GET", Backend.await("InstalledBaseGetRequest", 30000));
        Backend.Request put = Backend.await("InstalledBasePutRequest", 10000);
        assertNotNull("no PUT after 404", put);
        assertNotNull("no GET after the PUT", Backend.await("InstalledBaseGetRequest", 10000));

        // the vehicle gets the new list (at most 6 items per message) and the communication state 3
        Set<String> services = new HashSet<>();
        int expected = -1;
        while (expected < 0 || services.size() < expected) {
            ServiceList list = (ServiceList) VehiclePeer.await("ServiceList", 10000);
            assertNotNull("ServiceList incomplete: " + services, list);
            if ((Boolean) Fields.get(list, "isNewServiceList")) {
                ServiceListItem[] items = (ServiceListItem[]) Fields.get(list, "serviceListItems");
                assertTrue(items.length <= 6);
                for (ServiceListItem item : items) {
                    services.add((String) Fields.get(item, "serviceId"));
                    if ("authtime_v1".equals(Fields.get(item, "serviceId"))) {
                        // the service the backend disabled is off at the vehicle
                        assertEquals(0, Fields.getLong(item, "serviceState") & 0x01);
                    }
                }
                expected = (Integer) Fields.get(list, "sendItemCount");
            }
        }
        assertTrue(services.toString(), services.contains("servicelist_v1") && services.contains("authtime_v1"));
        IConfigurationManagerIntern configuration = (IConfigurationManagerIntern) ServiceManager
                .getSystemServiceInterface("configurationService");
        assertFalse(configuration.getSubscription(new OnlineServiceId("authtime_v1")).isEnabled());
        assertTrue(ProgramRun.until(10000, () -> communicationState() == 3));
        // the list names a broker: the system ECU is asked to forward it
        assertNotNull(VehiclePeer.await("CAIMAN_SET_MQTT_FORWARDING_REQ", 10000));

        File file = new File(Environment.getDataDirectory(), "OnlineServiceList.json");
        assertTrue(ProgramRun.until(10000, file::exists));
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("servicelist_v1"));

        // an ECU announces its capabilities later (as the ViWi capabilities management's test ECU): the GET carries the
        // new checksum, which the backend does not know (404), so the unit PUTs its installed base again and fetches
        assertTrue(ViwiServiceCapabilitiesManagementData.getInstance().createMbbTestCapabilities("005F"));
        ViwiServiceCapabilitiesManagementData.getInstance().notifyCapabilitiesChanged();
        Backend.Request again = Backend.await("InstalledBasePutRequest", 30000);
        assertNotNull("no PUT of the changed installed base", again);
        assertEquals(2, ConfigurationAnswers.getInstalledBase().getInstalledBase().size());
        assertTrue(ProgramRun.until(10000, () -> Backend.requests("InstalledBaseGetRequest").size() >= 4));
    }

    private static long sLastState = -1;

    private static long communicationState() {
        try {
            Object state;
            while ((state = VehiclePeer.await("ModCommunicationState", 0)) != null) {
                sLastState = Fields.getLong(state, "value");
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        return sLastState;
    }
}
