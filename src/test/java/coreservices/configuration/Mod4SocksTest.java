package coreservices.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import domain.backend.proto.TTVICOVkmsDlcChallengeRequestV1;

import java.net.URI;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pubsub.MessageObservable;
import pubsub.MessageObserver;
import pubsub.PublicationReport;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

import standins.Backend;
import standins.SocksGateway;
import standins.ViwiPeers;
import standins.peer.SitmResponders;

/**
 * The Mod4 variant sends its cloud requests through the SOCKS5 gateway (SOCKS_ENABLED), logging in with the
 * operation id and the SITM token, to the URL of the CSM's HTTP operation (with its port); the answer comes back to
 * the publisher. A login the gateway refuses (the SITM hands out another token) fails the request, which is retried.
 */
public class Mod4SocksTest {
    private static final String DLC = "TTVI-OnlineDLC-0075";
    private static final String OPERATION = DLC + ".DlcChallenge";
    private static final String PATH = URI.create(SocksGateway.url(DLC, OPERATION)).getPath();
    /** The gateway user: the operation id as the unit has it under IntegrationTest ('.' as '_'). */
    private static final String USER = DLC + "_DlcChallenge";

    @BeforeClass
    public static void startProgram() throws Exception {
        Mod4Run.start();
        Mod4Run.csmTransactions();
        ViwiPeers.httpOperation(USER, SocksGateway.url(DLC, OPERATION));
        ViwiPeers.transaction(DLC, "b2b", USER);
        Mod4Run.vehicleReady();
        IConfigurationManagerIntern configuration = ProgramRun.await(Mod4Run.TIMEOUT, "configurationService");
        assertTrue(Mod4Run.until(Mod4Run.TIMEOUT, () -> {
            PubSubTopicState state = configuration.getState(SystemPubSubTopic.Vkms.VKMS_DLC_CHALLENGE_REQUEST);
            return state.isEnabled() && state.isConnected();
        }));
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        Mod4Run.stop();
    }

    @Test
    public void requestGoesThroughTheGatewayAndItsAnswerComesBack() throws Exception {
        BlockingQueue<Integer> answers = publishChallengeRequest();
        assertNotNull(Backend.await(PATH, Mod4Run.TIMEOUT));
        assertEquals(Integer.valueOf(200), answers.poll(Mod4Run.TIMEOUT, TimeUnit.MILLISECONDS));
        assertTrue(SocksGateway.logins().toString(), SocksGateway.logins().contains(USER + " accepted"));
    }

    @Test
    public void refusedLoginFailsTheRequestUntilTheTokenMatches() throws Exception {
        SitmResponders.setToken("renewed-token", 0);
        BlockingQueue<Integer> answers = publishChallengeRequest();
        assertTrue(Mod4Run.until(Mod4Run.TIMEOUT, () -> SocksGateway.logins().contains(USER + " refused")));
        assertNull(Backend.await(PATH, 1000));
        // the failed request is retried; it goes through once the gateway takes the unit's token again
        SitmResponders.setToken("sitm-token", 0);
        assertNotNull(Backend.await(PATH, Mod4Run.TIMEOUT));
        assertEquals(Integer.valueOf(200), answers.poll(Mod4Run.TIMEOUT, TimeUnit.MILLISECONDS));
    }

    @Test
    public void requestKeepsTheQueryOfTheUrl() throws Exception {
        ViwiPeers.httpOperation(USER, SocksGateway.url(DLC, OPERATION) + "?challengeType=dlc");
        Backend.Request request = null;
        long end = System.currentTimeMillis() + Mod4Run.TIMEOUT;
        while ((request == null || request.getQuery() == null) && System.currentTimeMillis() < end) {
            publishChallengeRequest();
            request = Backend.await(PATH, 5000);
            Thread.sleep(1000);
        }
        while (Backend.await(PATH, 1000) != null) {
            // requests of earlier rounds
        }
        assertNotNull(request);
        assertEquals("challengeType=dlc", request.getQuery());
    }

    /** The DLC challenge request as SystemConfigurationService publishes it; the queue gets the answer's status. */
    private static BlockingQueue<Integer> publishChallengeRequest() throws InterruptedException {
        BlockingQueue<Integer> answers = new ArrayBlockingQueue<>(2);
        Mod4Run.onLooper(() -> new MessageBroker().publish(SystemPubSubTopic.Vkms.VKMS_DLC_CHALLENGE_REQUEST,
                TTVICOVkmsDlcChallengeRequestV1.getDefaultInstance(), new MessageObservable(new MessageObserver() {
                    @Override
                    public void onSuccess(int id, PublicationReport report) {
                        answers.add(report.getErrorCode());
                    }

                    @Override
                    public void onError(int id, PublicationReport report) {
                        answers.add(report.getErrorCode());
                    }
                })));
        return answers;
    }
}
