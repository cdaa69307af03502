package coreservices.pubsub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mitetec.content.ComponentName;
import mitetec.content.Intent;
import mitetec.os.Bundle;
import mitetec.os.Handler;
import mitetec.os.HandlerThread;
import mitetec.os.IServiceManager;
import mitetec.os.ServiceManager;

import org.junit.BeforeClass;
import org.junit.Test;

import pubsub.ITopicMessageListener;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

/**
 * Messages between services through the real MessengerService, started by the ServiceManager.
 * A publisher and a subscriber run as two "services", each on its own HandlerThread.
 */
public class MessengerServiceTest {

    private static final String[] AWAITED_HANDLERS = {"cloudPusherService", "mqttService", "vehicleService",
        "sysCompService", "aracomServicePubSub", "diagAraServicePubSub", "viwiPubsub", "icasServicePubSub"};

    private static HandlerThread sPublisher;
    private static HandlerThread sSubscriber;

    @BeforeClass
    public static void startMessengerService() throws Exception {
        System.setProperty("mos.dataDir", Files.createTempDirectory("pubsub-test").toString());
        if (ServiceManager.getSystemService("serviceManager") == null) {
            new ServiceManager().start();
        }
        if (ServiceManager.getSystemService("messengerService") == null) {
            IServiceManager manager = ServiceManager.getSystemServiceInterfaceEx("serviceManager");
            manager.startSystemService(new Intent()
                    .setComponent(new ComponentName("coreservices.pubsub", "MessengerService", ""))
                    .putExtra("processName", "main")
                    .putExtra("serviceName", "messengerService"));
            // the cloud side is played by CloudStandIn; the other handlers are unconfigured, as in the startup
            HandlerThread cloud = start("cloudPusherService");
            run(cloud, () -> ServiceManager.addService("cloudPusherPubSub",
                    new PubSubHandlerProxy(new CloudStandIn()).asBinder()));
            for (String name : AWAITED_HANDLERS) {
                ServiceManager.addService(name, null);
            }
            ServiceManager.waitForSystemService("messengerService");
        }
        sPublisher = start("publisherService");
        sSubscriber = start("subscriberService");
    }

    @Test
    public void channelMessageReachesSubscriberOnItsLooper() throws Exception {
        final BlockingQueue<Object[]> received = new ArrayBlockingQueue<>(1);
        final MessageListener[] listener = new MessageListener[1];
        run(sSubscriber, () -> listener[0] = new MessageListener() {
            @Override
            public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
                received.add(new Object[] {channel, id, message, metaData, Thread.currentThread()});
            }
        });
        // subscribed from another thread: the listener still gets its messages on the Looper it was created on
        new Messenger().subscribe(Channel.MOD_SYSTEM_CHANNEL, SystemPubSubId.Services.TEST_PUBSUB, listener[0]);

        run(sPublisher, () -> new Messenger().publish(Channel.MOD_SYSTEM_CHANNEL, SystemPubSubId.Services.TEST_PUBSUB,
                "hello", metaData("#Meta#Origin", "publisherService")));

        Object[] message = received.poll(5, TimeUnit.SECONDS);
        assertEquals(Channel.MOD_SYSTEM_CHANNEL, message[0]);
        assertEquals(new PubSubId("TestPubSub"), message[1]);
        assertEquals("hello", message[2]);
        assertEquals("publisherService", ((Bundle) message[3]).getString("#Meta#Origin"));
        assertSame(sSubscriber, message[4]);
    }

    @Test
    public void topicMessageReachesSubscriberThroughMessageBroker() throws Exception {
        final PubSubTopic topic = SystemPubSubTopic.AccessPoint.WIFI_STA_CONNECTION_STATE;
        final BlockingQueue<Object[]> received = new ArrayBlockingQueue<>(1);
        run(sSubscriber, () -> new MessageBroker().subscribe(topic, new pubsub.MessageListener<String>() {
            @Override
            public void onMessage(PubSubTopic pst, String message, Bundle metaData) {
                received.add(new Object[] {pst, message, metaData, Thread.currentThread()});
            }
        }));

        run(sPublisher, () -> new MessageBroker().publish(topic, "connected", metaData("#Meta#Origin", "publisherService")));

        Object[] message = received.poll(5, TimeUnit.SECONDS);
        assertSame(topic, message[0]);
        assertEquals("connected", message[1]);
        assertEquals("publisherService", ((Bundle) message[2]).getString("#Meta#Origin"));
        assertSame(sSubscriber, message[3]);
        assertEquals("connected", new MessageBroker().get(topic));
    }

    @Test
    public void observerGetsSuccessAndErrorReports() throws Exception {
        final BlockingQueue<Object[]> reports = new ArrayBlockingQueue<>(3);
        final int[] ids = new int[3];
        run(sPublisher, () -> {
            MessageObserver observer = new MessageObserver() {
                @Override
                public void onSuccess(int id, PublicationReport report) {
                    reports.add(new Object[] {"success", id, report, Thread.currentThread()});
                }

                @Override
                public void onError(int id, PublicationReport report) {
                    reports.add(new Object[] {"error", id, report, Thread.currentThread()});
                }
            };
            MessageObservable sent = new MessageObservable(observer);
            MessageObservable empty = new MessageObservable(observer);
            ids[0] = sent.getId();
            ids[1] = empty.getId();
            Messenger messenger = new Messenger();
            messenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.Test.MOD_TEST_MESSAGE, "request", sent);
            messenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.Test.MOD_TEST_MESSAGE, null, empty);

            pubsub.MessageObservable topicSent = new pubsub.MessageObservable(new pubsub.MessageObserver() {
                @Override
                public void onSuccess(int id, pubsub.PublicationReport report) {
                    reports.add(new Object[] {"topic success", id, report, Thread.currentThread()});
                }
            });
            ids[2] = topicSent.getId();
            new MessageBroker().publish(SystemPubSubTopic.ThirdPartyTruststore.TRUSTSTORE_DOWNLOAD_CERT_HTTP_REQ,
                    "certificate request", topicSent);
        });

        Object[] success = reports.poll(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("success", ids[0]), Arrays.asList(success[0], success[1]));
        assertEquals(0, ((PublicationReport) success[2]).getResult());
        assertEquals("request", ((PublicationReport) success[2]).getResponse());
        assertSame(sPublisher, success[3]);

        Object[] error = reports.poll(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("error", ids[1]), Arrays.asList(error[0], error[1]));
        assertEquals(-1, ((PublicationReport) error[2]).getResult());
        assertTrue(((PublicationReport) error[2]).hasErrorCode());
        assertSame(sPublisher, error[3]);

        Object[] topicSuccess = reports.poll(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("topic success", ids[2]), Arrays.asList(topicSuccess[0], topicSuccess[1]));
        assertEquals("certificate request", ((pubsub.PublicationReport) topicSuccess[2]).getResponse());
        assertSame(sPublisher, topicSuccess[3]);
    }

    /**
     * Stands in for the cloud pusher's pub/sub handler: it "sends" every publication and reports success
     * with the sent message as response, or an error for a channel publication without a message.
     */
    private static class CloudStandIn implements IPubSubHandler {

        @Override
        public void publish(String channelName, String id, Object model, Bundle metaData) {
        }

        @Override
        public void publish(String channelName, String id, Object model, Bundle metaData, int publicationId,
                IMessageObserver observer) {
            if (model != null) {
                observer.onSuccess(publicationId, new PublicationReportImpl(0).setResponse(model));
            } else {
                observer.onError(publicationId, new PublicationReportImpl(-1, "nothing to send").setErrorCode(400));
            }
        }

        @Override
        public void subscribe(String channelName, String id, IMessageListener subscriber) {
        }

        @Override
        public void unsubscribe(String channelName, String id, IMessageListener subscriber) {
        }

        @Override
        public Object get(String channelName, String id) {
            return null;
        }

        @Override
        public void publish(PubSubTopic topic, Object model, Bundle metaData, int publicationId, IMessageObserver observer) {
            observer.onSuccess(publicationId, new PublicationReportPubSubTopic(0).setResponse(model));
        }

        @Override
        public void subscribe(PubSubTopic topic, ITopicMessageListener subscriber) {
        }

        @Override
        public void unsubscribe(PubSubTopic topic, ITopicMessageListener subscriber) {
        }

        @Override
        public Object get(PubSubTopic topic) {
            return null;
        }

        @Override
        public void setIncomingMessageObserver(IIncomingMessageObserver messageObserver) {
        }
    }

    private static Bundle metaData(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    private static HandlerThread start(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return thread;
    }

    /** Runs the code on the thread's Looper, as the service living there would, and waits for it. */
    private static void run(HandlerThread thread, Runnable code) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        new Handler(thread.getLooper()).post(() -> {
            code.run();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
