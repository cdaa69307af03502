package coreservices.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import coreservices.configuration.ProgramRun;
import coreservices.systeminfo.SystemInfoServiceTest;

import java.util.Map;

import mitetec.app.ContextImpl;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.Backend;
import standins.MqttBackend;
import standins.backend.ConfigurationAnswers;
import standins.backend.SystemConfigurationAnswers;

/**
 * ATC variant (SystemInfoServiceTest's start): the configuration manager fetches the service list in JSON
 * (the unknown installed base is PUT first) and the routes built from it carry HTTP over MQTT: the communication
 * parameters request of MobileNetworkConfigurationService goes on its route to the backend stand-in (through
 * standins.MqttBackend) and the profile comes back. The backend refuses the first one (errorMessage with
 * its errorCode), the status code handler retries it and the profile comes back.
 */
public class AtcHttpOnMqttTest {
    private static final long TIMEOUT = 90000;
    private static final String ROUTE = "vehicle/0075/communicationConf_v1/getCommunicationParameters/vehicleOperation/";

    @BeforeClass
    public static void start() throws Exception {
        SystemConfigurationAnswers.install();
        Backend.errorOnce("getCommunicationParameters", 500);
        SystemInfoServiceTest.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        SystemInfoServiceTest.stop();
    }

    @Test
    public void serviceListIsFetchedInJsonAndItsRoutesCarryTheRequest() throws Exception {
        Backend.Request get = Backend.await("getServiceList", TIMEOUT);
        assertNotNull("no service list request", get);
        assertEquals("installedBaseGetRequest", ((Map<?, ?>) get.getModel()).get("type"));
        assertTrue(ProgramRun.until(TIMEOUT, () -> ConfigurationAnswers.getInstalledBase() != null));
        assertEquals("0075", ConfigurationAnswers.getInstalledBase().getInstalledBase().get(0).getId());
        // the route of the service list's MQTT operation
        MqttBackend.Received request = MqttBackend.start().await(ROUTE + "request", TIMEOUT);
        assertNotNull("no request on the route", request);
        assertEquals("getCommunicationParameters", request.json.get("type"));
    }

    @Test
    public void requestOverMqttThatTheBackendRefusesIsRetriedAndAnswered() throws Exception {
        assertNotNull("no request", Backend.await("getCommunicationParameters", TIMEOUT));
        assertNotNull("the refused request was not retried", Backend.await("getCommunicationParameters", TIMEOUT));
        Backend.Request report = Backend.await("reportCommunicationParametersError", TIMEOUT);
        assertNotNull("the profile did not come back", report);
        assertEquals("Success", ((Map<?, ?>) report.getModel()).get("type"));
        assertEquals(SystemConfigurationAnswers.profileId(),
                ContextImpl.getSharedPreferences("CommunicationParametersGeneral").getLong("ProfileIdCurrent", -1));
    }
}
