package coreservices.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import domain.backend.proto.TTVICOTransactionActivationReportV1;

import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mitetec.os.ServiceManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pubsub.SystemPubSubTopic;

import standins.Broker;
import standins.VehiclePeer;
import standins.peer.SitmResponders;

/**
 * The SITM token that the system peer answers to SitmTokenReq becomes the password of the MQTT
 * broker that ConfigurationManagerMod4Service hands MqttService (user "Java"), and MQTT connects. Until the token is
 * there the CSM's transaction list is only cached: no MQTT connection.
 */
public class Mod4SitmTokenTest {
    private static final BlockingQueue<String[]> sLogins = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startProgram() throws Exception {
        SitmResponders.setToken(null, 0);
        Mod4Run.start();
        // the broker's logins (user, password), as the broker sees them
        Field server = Broker.class.getDeclaredField("sServer");
        server.setAccessible(true);
        ((io.moquette.broker.Server) server.get(null)).addInterceptHandler(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "Mod4SitmTokenTest";
            }

            @Override
            public void onConnect(InterceptConnectMessage message) {
                sLogins.add(new String[] {message.getUsername(),
                    new String(message.getPassword(), StandardCharsets.UTF_8)});
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        });
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        Mod4Run.stop();
    }

    @Test
    public void sitmTokenBecomesTheMqttPassword() throws Exception {
        Mod4Run.csmTransactions();
        Mod4Run.vehicleReady();
        // the list is there (the vehicle hears the communication state), but without token nothing goes to MQTT
        assertNotNull(VehiclePeer.await("ModCommunicationState", Mod4Run.TIMEOUT));
        assertNotNull(VehiclePeer.await("SitmTokenReq", Mod4Run.TIMEOUT));
        assertNull(sLogins.poll(5, TimeUnit.SECONDS));
        IConfigurationManagerIntern configuration = (IConfigurationManagerIntern) ServiceManager
                .getSystemServiceInterface("configurationService");
        assertFalse(configuration.getState(SystemPubSubTopic.CoreServiceManagemenet.TRANSACTION_ACTIVATION_REPORT).isEnabled());

        // the SITM answers: its token is the password of the unit's MQTT login, and MQTT carries the TAR
        String token = "sitm-" + System.nanoTime();
        SitmResponders.setToken(token, 0);
        String[] login = sLogins.poll(Mod4Run.TIMEOUT, TimeUnit.MILLISECONDS);
        assertNotNull(login);
        assertEquals("Java", login[0]);
        assertEquals(token, login[1]);
        assertNotNull(Mod4Run.await(Mod4Run.TAR_TOPIC, TTVICOTransactionActivationReportV1.class, Mod4Run.TIMEOUT));
    }
}
