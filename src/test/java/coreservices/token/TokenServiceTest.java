package coreservices.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import coreservices.cloud.ICloudPusher;
import coreservices.cloud.config.CloudPusherMessageConfig;
import coreservices.cloud.config.CloudPusherMessageConfigItem;
import coreservices.cloud.config.CloudPusherMessageConfigUrlItem;
import coreservices.cloud.config.jsonconverter.CloudPusherMessageConfigJsonConverter;
import coreservices.configuration.SystemConfigData;
import coreservices.models.HttpOperation;
import coreservices.net.DataConnectionState;
import coreservices.provisioning.ProvisioningState;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import mitetec.content.ComponentName;
import mitetec.content.Intent;
import mitetec.os.IServiceManager;
import mitetec.os.ServiceManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.Backend;
import standins.backend.TokenAnswers;

/**
 * The real TokenService, started by the platform's ServiceManager beside MessengerService and the real
 * CloudPusherService, gets its tokens from the backend stand-in over HTTP.
 */
public class TokenServiceTest {

    private static final String[] ABSENT = {"mqttService", "vehicleService", "sysCompService", "aracomServicePubSub",
        "diagAraServicePubSub", "viwiPubsub", "icasServicePubSub", "diagnosticService", "configurationService",
        "userListService"};

    private static ITokenService sTokenService;

    @BeforeClass
    public static void startServices() throws Exception {
        System.setProperty("mos.dataDir", Files.createTempDirectory("token-test").toString());
        Backend.start();
        TokenAnswers.install();
        new ServiceManager().start();
        IServiceManager manager = ServiceManager.getSystemServiceInterfaceEx("serviceManager");
        start(manager, "coreservices.pubsub", "MessengerService", "main");
        ServiceManager.waitForSystemService("serviceManagerObserver");
        start(manager, "coreservices.time", "ClockService", "main");
        start(manager, "coreservices.cloud", "CloudPusherService", "commCloud");
        start(manager, "coreservices.token", "TokenService", "token");
        for (String name : ABSENT) {
            ServiceManager.addService(name, null);
        }
        ServiceManager.waitForSystemService("messengerService");
        ServiceManager.waitForSystemService("tokenService");
        sTokenService = ServiceManager.getSystemServiceInterfaceEx("tokenService");
        // what the configuration manager hands the cloud pusher once the service list names the token operations
        CloudPusherMessageConfig config = (CloudPusherMessageConfig) new CloudPusherMessageConfigJsonConverter()
                .fromJsonString(new String(Files.readAllBytes(SystemConfigData.getInstance().getCloudMessageConfigFile().toPath())));
        List<CloudPusherMessageConfigUrlItem> items = new ArrayList<>();
        for (CloudPusherMessageConfigItem item : config.getConfigList()) {
            if ("mbboauth_v1".equals(item.getServiceId()) || "idp_v1".equals(item.getServiceId())) {
                items.add(new CloudPusherMessageConfigUrlItem(item, new HttpOperation(Backend.url(item.getServiceId(), item.getOperationId()))));
            }
        }
        ICloudPusher cloudPusher = ServiceManager.getSystemServiceInterfaceEx("cloudPusherService");
        cloudPusher.setHttpMessageConfig(items, null);
        for (int i = 0; i < 100 && cloudPusher.getMsgQueueConfig() == null; i++) {
            TimeUnit.MILLISECONDS.sleep(50);
        }
        // data connection up and registered, as telephony and provisioning report it
        DataConnectionState.getInstance().setDataAvailability(true);
        DataConnectionState.getInstance().setIsRegisterAndPairingSuccessful(ProvisioningState.REGISTRATION_DONE);
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        Backend.stop();
    }

    @Test
    public void tokenIsRequestedOnceAndKept() throws Exception {
        Token first = ask("vehicle_status", ITokenService.AuthType.DEVICE);
        Token second = ask("vehicle_status", ITokenService.AuthType.DEVICE);
        assertEquals(first.getContent(), second.getContent());
        List<Backend.Request> requests = requests("vehicle_status");
        assertEquals(1, requests.size());
        assertTrue(new String(requests.get(0).getBody(), "UTF-8").startsWith("grant_type=client_credentials&scope="));
    }

    @Test
    public void expiredTokenIsRequestedAgain() throws Exception {
        TokenAnswers.setLifetime(61); // valid for 1 s after the service's 60 s margin
        try {
            Token first = ask("rlu_v1", ITokenService.AuthType.DEVICE);
            TimeUnit.MILLISECONDS.sleep(1200);
            Token second = ask("rlu_v1", ITokenService.AuthType.DEVICE);
            assertNotEquals(first.getContent(), second.getContent());
            assertEquals(2, requests("rlu_v1").size());
        } finally {
            TokenAnswers.setLifetime(3600);
        }
    }

    @Test
    public void backendErrorReachesHandleError() throws Exception {
        Backend.errorOnce("AccessTokenRequest", 401);
        BlockingQueue<Object> results = new ArrayBlockingQueue<>(1);
        sTokenService.getAccessToken("honk_flash", null, ITokenService.AuthType.DEVICE, false, handler(results));
        assertEquals("honk_flash/401", results.poll(10, TimeUnit.SECONDS));
    }

    private static List<Backend.Request> requests(String scope) {
        return Backend.requests("AccessTokenRequest").stream()
                .filter(request -> new String(request.getBody()).contains("scope=" + scope)).collect(Collectors.toList());
    }

    private static Token ask(String scope, ITokenService.AuthType authType) throws InterruptedException {
        BlockingQueue<Object> results = new ArrayBlockingQueue<>(1);
        sTokenService.getAccessToken(scope, null, authType, false, handler(results));
        Object result = results.poll(10, TimeUnit.SECONDS);
        assertTrue("no token for " + scope + ": " + result, result instanceof Token);
        return (Token) result;
    }

    private static ITokenHandler handler(final BlockingQueue<Object> results) {
        return new ITokenHandler() {
            @Override
            public void handleToken(Token token) {
                results.add(token);
            }

            @Override
            public void handleError(String scope, String diagAddress, int errorCode) {
                results.add(scope + "/" + errorCode);
            }
        };
    }

    private static void start(IServiceManager manager, String pkg, String name, String process) {
        manager.startSystemService(new Intent()
                .setComponent(new ComponentName(pkg, name, ""))
                .putExtra("processName", process));
    }
}
