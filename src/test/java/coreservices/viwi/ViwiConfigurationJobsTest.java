package coreservices.viwi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import coreservices.configuration.ProgramRun;
import coreservices.token.ITokenHandler;
import coreservices.token.ITokenService;
import coreservices.token.Token;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.State;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.AbstractOperationEntryType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.ServiceEntryType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import mitetec.os.ServiceManager;

import org.eclipse.jetty.util.ajax.JSON;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.Backend;
import standins.VehiclePeer;
import standins.backend.ConfigurationAnswers;

/**
 * Issues 13 and 14, the ViWi side of the MBB configuration manager in the full program (ViWi server of an ICAS1
 * instance on 127.0.0.1:29773): the token management lists the tokens the token service holds; the service
 * management lists the backend's services, disables one on a POST and confirms a licence's expiry warning.
 */
public class ViwiConfigurationJobsTest {

    private static final String VIWI = "http://127.0.0.1:29773";
    private static final String SERVICES = "/servicemanagement/services/";
    private static final String LICENSES = "/servicemanagement/licenses/";
    private static final String TOKENS = "/tokenmanagement/accesstokens/";

    @BeforeClass
    public static void startProgram() throws Exception {
        // the shipped configuration with the ViWi server of an ICAS1 instance, which starts Jetty on 127.0.0.1
        ProgramRun.copyConfigIcas1();

        ConfigurationAnswers.setLicense("authtime_v1", "L-TIME-1", State.Activated, "203001010000Z", true);
        ProgramRun.start();
        ProgramRun.vehicleAwake();
        ProgramRun.awaitServiceList();
        assertTrue("ViWi services", ProgramRun.until(20000, () -> names(SERVICES).contains("authtime_v1")));
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        ProgramRun.stop();
    }

    /** The GET of the access tokens lists the tokens the token service holds for the service list's scopes. */
    @Test(timeout = 60000)
    public void accessTokensAreThoseOfTokenService() throws Exception {
        Set<String> scopes = new HashSet<>();
        for (ServiceEntryType entry : ConfigurationAnswers.getInstalledBase().getInstalledBase().get(0).getServiceEntry()) {
            List<AbstractOperationEntryType> operations = new ArrayList<>(entry.getJobEntry());
            operations.addAll(entry.getOperationEntry());
            for (AbstractOperationEntryType operation : operations) {
                if ("MQTT".equals(operation.getProtocol())) {
                    scopes.add(entry.getId()); // the backend's token scope of an MQTT operation
                }
            }
        }
        assertFalse(scopes.isEmpty());

        List<Map<String, Object>> tokens = data(TOKENS);
        Set<String> names = new HashSet<>();
        ITokenService tokenService = ServiceManager.getSystemServiceInterfaceEx("tokenService");
        int requests = Backend.requests("AccessTokenRequest").size();
        for (Map<String, Object> token : tokens) {
            names.add((String) token.get("name"));
            BlockingQueue<Object> held = new ArrayBlockingQueue<>(1);
            tokenService.getAccessToken((String) token.get("name"), "0075", ITokenService.AuthType.DEVICE, false,
                    new ITokenHandler() {
                        @Override
                        public void handleToken(Token kept) {
                            held.add(kept.getContent());
                        }

                        @Override
                        public void handleError(String scope, String diagAddress, int errorCode) {
                            held.add(errorCode);
                        }
                    });
            assertEquals(held.poll(10, TimeUnit.SECONDS), token.get("token"));
        }
        assertEquals(scopes, names);
        assertEquals("no new token request", requests, Backend.requests("AccessTokenRequest").size());
    }

    /** The services are those of the backend's list; a POST disables one; an unknown uuid gets 404. */
    @Test(timeout = 60000)
    public void servicesListedAndDisabled() throws Exception {
        Set<String> expected = new HashSet<>();
        for (ServiceEntryType entry : ConfigurationAnswers.getInstalledBase().getInstalledBase().get(0).getServiceEntry()) {
            expected.add(entry.getId());
        }
        assertEquals(expected, names(SERVICES));

        String uri = (String) find(SERVICES, "onlinekvs_v1").get("uri");
        assertEquals(200, request("POST", uri, "{\"disableReasons\":[\"localVehicleDisabled\"]}")[0]);
        assertTrue(ProgramRun.until(10000, () -> Arrays.asList((Object[]) find(SERVICES, "onlinekvs_v1")
                .get("disableReasons")).contains("localVehicleDisabled")));

        assertEquals(404, request("POST", SERVICES + "00000000-0000-5000-8000-000000000000",
                "{\"disableReasons\":[\"localVehicleDisabled\"]}")[0]);
    }

    /** A licence-expiry confirmation from ViWi reaches the backend. */
    @Test(timeout = 60000)
    public void licenseConfirmationReachesBackend() throws Exception {
        Map<String, Object> license = find(LICENSES, "authtime_v1");
        assertEquals("L-TIME-1", license.get("licenseId"));
        String uri = (String) license.get("uri");
        assertEquals(400, request("POST", uri, "{}")[0]);
        VehiclePeer.clear("ConfirmLicenseExpiryWarningStatus");

        assertEquals(200, request("POST", uri, "{\"confirmLicenseExpiryWarning\":true}")[0]);
        Backend.Request confirmation = Backend.await("ConfirmLicenseExpiry", 10000);
        assertNotNull("no confirmation", confirmation);
        assertEquals("LicenseWarnRequest", confirmation.getModel().getClass().getSimpleName());
        assertEquals(true, find(LICENSES, "authtime_v1").get("confirmLicenseExpiryWarning"));
        // the vehicle's status answers only the vehicle's own confirmations
        assertEquals(null, VehiclePeer.await("ConfirmLicenseExpiryWarningStatus", 2000));
    }

    private static Set<String> names(String path) {
        Set<String> names = new HashSet<>();
        for (Map<String, Object> element : data(path)) {
            names.add((String) element.get("name"));
        }
        return names;
    }

    private static Map<String, Object> find(String path, String name) {
        for (Map<String, Object> element : data(path)) {
            if (name.equals(element.get("name"))) {
                return element;
            }
        }
        return new HashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> data(String path) {
        List<Map<String, Object>> elements = new ArrayList<>();
        Object[] response = request("GET", path, null);
        if ((int) response[0] == 200) {
            for (Object element : (Object[]) ((Map<String, Object>) JSON.parse((String) response[1])).get("data")) {
                elements.add((Map<String, Object>) element);
            }
        }
        return elements;
    }

    /** @return {status code, body}; status -1 if the server does not answer */
    private static Object[] request(String method, String path, String json) {
        return ViwiHttp.request(method, VIWI + path, json, 20000);
    }
}
