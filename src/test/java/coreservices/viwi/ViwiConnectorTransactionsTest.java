package coreservices.viwi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import coreservices.configuration.IConfigurationManagerIntern;
import coreservices.configuration.Mod4Run;
import coreservices.configuration.PubSubTopicState;

import domain.backend.proto.TTVICOTransactionActivationReportV1;
import domain.backend.proto.TTVICOVkmsDlcChallengeRequestV1;

import mitetec.os.ServiceManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

import standins.Backend;
import standins.SocksGateway;
import standins.ViwiPeers;
import standins.VehiclePeer;
import standins.peer.Fields;

/**
 * The ViWi connector finds the CSM through the service registry, subscribes, and the CSM's
 * transaction list reaches ConfigurationManagerMod4Service: topic states, the HTTP URLs (cloud pusher) and the MQTT
 * routes are set, ModCommunicationState goes to the vehicle, the vehicle language too; a service that leaves the
 * registry's list is disconnected (WebSocket closed with 1012).
 */
public class ViwiConnectorTransactionsTest {
    private static final String DLC = "TTVI-OnlineDLC-0075";
    private static final String DLC_URL = SocksGateway.url(DLC, DLC + ".DlcChallenge");

    @BeforeClass
    public static void startProgram() throws Exception {
        Mod4Run.start();
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        Mod4Run.stop();
    }

    @Test
    public void csmTransactionListReachesTheMod4Manager() throws Exception {
        Mod4Run.csmTransactions();
        ViwiPeers.httpOperation(DLC + "_DlcChallenge", DLC_URL);
        ViwiPeers.transaction(DLC, "b2b", DLC + "_DlcChallenge");
        ViwiPeers.vehicleLanguage(7);
        Mod4Run.vehicleReady();

        // discovery through the registry: the unit asks for the services it uses, then subscribes at the CSM
        String registry = ViwiPeers.registry().awaitSubscribe("/serviceregistry/services/", Mod4Run.TIMEOUT);
        assertNotNull(registry);
        assertTrue(registry, registry.contains("servicemanagement") && registry.contains("vehiclelanguage"));
        String transactions = ViwiPeers.csm().awaitSubscribe(ViwiPeers.TRANSACTION_TYPES, Mod4Run.TIMEOUT);
        assertTrue(ViwiPeers.csm().userAgents().get(0).startsWith("MOD4CSJAVA0075"));
        assertNotNull(transactions);
        assertTrue(transactions, transactions.contains(Mod4Run.TM) && transactions.contains(DLC));

        // the list reaches the Mod4 manager: states of the topics of its operations, connected on "b2b"
        IConfigurationManagerIntern configuration = (IConfigurationManagerIntern) ServiceManager
                .getSystemServiceInterface("configurationService");
        assertTrue(Mod4Run.until(Mod4Run.TIMEOUT, () -> {
            PubSubTopicState state = configuration.getState(SystemPubSubTopic.CoreServiceManagemenet.TRANSACTION_ACTIVATION_REPORT);
            return state.isEnabled() && state.isConnected();
        }));
        assertTrue(configuration.getState(SystemPubSubTopic.ECUInfo.VEHICLE_INSTALLED_BASE).isEnabled());

        // MQTT routes: the TAR goes out on its operation's topic
        assertNotNull(Mod4Run.await(Mod4Run.TAR_TOPIC, TTVICOTransactionActivationReportV1.class, Mod4Run.TIMEOUT));

        // HTTP URLs: a request of the HTTP operation goes to the operation's URL
        Mod4Run.onLooper(() -> new MessageBroker().publish(SystemPubSubTopic.Vkms.VKMS_DLC_CHALLENGE_REQUEST,
                TTVICOVkmsDlcChallengeRequestV1.getDefaultInstance()));
        assertNotNull(Backend.await(java.net.URI.create(DLC_URL).getPath(), Mod4Run.TIMEOUT));

        // the vehicle hears the communication state (registered, VTTL master without full VTTL) and the language
        Object state = VehiclePeer.await("ModCommunicationState", Mod4Run.TIMEOUT);
        assertNotNull(state);
        assertEquals(2, Fields.getLong(state, "value"));
        Object language = VehiclePeer.await("Language", Mod4Run.TIMEOUT);
        assertNotNull(language);
        assertEquals(7, Fields.getLong(language, "value"));

        // the vehicle language service leaves the registry's list: the unit closes its WebSocket (1012 "service
        // restart", which this Jetty server reports as 1006), the service management one stays open
        assertTrue(ViwiPeers.unregister("vehiclelanguage"));
        assertNotNull(ViwiPeers.csm().awaitClose("vehiclelanguage", Mod4Run.TIMEOUT));
        assertNull(ViwiPeers.csm().awaitClose("servicemanagement", 3000));
    }
}
