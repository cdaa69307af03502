package coreservices.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.enabledisableservicestate.StatusReasonType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.PrivacyGroupType;
import domain.vehicle.v1.models.ServiceList;
import domain.vehicle.v1.models.ServiceListItem;
import domain.vehicle.v1.models.UInt16;

import mitetec.os.ServiceManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.Backend;
import standins.VehiclePeer;
import standins.backend.ConfigurationAnswers;
import standins.peer.Fields;

/**
 * Issue 14, job 3: the vehicle disables a privacy group; the configuration manager answers with the group setup
 * (the dormant group always on), disables the service of that group in the vehicle's service list and reports the
 * local service and group states to the backend. A service the backend disabled is off at the vehicle and in the
 * unit's subscriptions.
 */
public class PrivacyGroupsTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        ConfigurationAnswers.setPrivacyGroups("onlinekvs_v1", PrivacyGroupType.PersonalGps);
        ConfigurationAnswers.disableService("authtime_v1", StatusReasonType.Deactivated);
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
        ServiceListItem time = null;
        while (kvs == null || time == null) {
            ServiceList list = (ServiceList) VehiclePeer.await("ServiceList", 10000);
            assertNotNull("no service list items of onlinekvs_v1 and authtime_v1", list);
            for (ServiceListItem item : (ServiceListItem[]) Fields.get(list, "serviceListItems")) {
                if ("onlinekvs_v1".equals(Fields.get(item, "serviceId"))) {
                    kvs = item;
                } else if ("authtime_v1".equals(Fields.get(item, "serviceId"))) {
                    time = item;
                }
            }
        }
        assertEquals("disabled", 0, Fields.getLong(kvs, "serviceState") & 0x01);
        // the service the backend disabled is off at the vehicle and in the unit's subscriptions
        assertEquals("disabled by the backend", 0, Fields.getLong(time, "serviceState") & 0x01);
        IConfigurationManagerIntern configuration = (IConfigurationManagerIntern) ServiceManager
                .getSystemServiceInterface("configurationService");
        assertFalse(configuration.getSubscription(new OnlineServiceId("authtime_v1")).isEnabled());

        assertTrue(ProgramRun.until(10000, () -> Backend.requests("LocalServiceState").size() > reports));
        String report = String.valueOf(Backend.requests("LocalServiceState").get(reports).getModel());
        // a disabled service that is no master service is left out of the report
        assertTrue(report, report.contains("<serviceId>localservicestate_v1</serviceId>") && !report.contains("<serviceId>onlinekvs_v1</serviceId>"));
        assertTrue(report, report.contains("<name>PersonalGps</name><enabled>false<"));
    }
}
