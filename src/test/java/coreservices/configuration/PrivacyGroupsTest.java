package coreservices.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.PrivacyGroupType;
import domain.vehicle.v1.models.ServiceList;
import domain.vehicle.v1.models.ServiceListItem;
import domain.vehicle.v1.models.UInt16;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.Backend;
import standins.VehiclePeer;
import standins.backend.ConfigurationAnswers;
import standins.peer.Fields;

/**
 * The vehicle disables a privacy group; the configuration manager answers with the group setup
 * (the dormant group always on), disables the service of that group in the vehicle's service list and reports the
 * local service and group states to the backend.
 */
public class PrivacyGroupsTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        ConfigurationAnswers.setPrivacyGroups("onlinekvs_v1", PrivacyGroupType.PersonalGps);
        ProgramRun.start();
        ProgramRun.vehicleAwake();
        ProgramRun.awaitServiceList();
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        ProgramRun.stop();
    }

    @Test
    public void privacyGroupSetDisablesItsServices() throws Exception {
        // let the start-up's own local service state reports pass
        ProgramRun.until(3000, () -> false);
        int reports = Backend.requests("LocalServiceState").size();
        VehiclePeer.clear("PrivacyGroupSetup");
        VehiclePeer.clear("ServiceList");

        VehiclePeer.send("PrivacyGroupSet", new UInt16(0x000E)); // all but personal GPS (tracking)

        Object setup = VehiclePeer.await("PrivacyGroupSetup", 10000);
        assertNotNull(setup);
        assertEquals(0x004E, Fields.getLong(setup, "value"));

        ServiceListItem kvs = null;
        while (kvs == null) {
            ServiceList list = (ServiceList) VehiclePeer.await("ServiceList", 10000);
            assertNotNull("no service list item of onlinekvs_v1", list);
            for (ServiceListItem item : (ServiceListItem[]) Fields.get(list, "serviceListItems")) {
                if ("onlinekvs_v1".equals(Fields.get(item, "serviceId"))) {
                    kvs = item;
                }
            }
        }
        assertEquals("disabled", 0, Fields.getLong(kvs, "serviceState") & 0x01);

        assertTrue(ProgramRun.until(10000, () -> Backend.requests("LocalServiceState").size() > reports));
        String report = String.valueOf(Backend.requests("LocalServiceState").get(reports).getModel());
        // a disabled service that is no master service is left out of the report
        assertTrue(report, report.contains("<serviceId>localservicestate_v1</serviceId>") && !report.contains("<serviceId>onlinekvs_v1</serviceId>"));
        assertTrue(report, report.contains("<name>PersonalGps</name><enabled>false<"));
    }
}
