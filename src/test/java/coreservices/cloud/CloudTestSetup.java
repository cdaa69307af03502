package coreservices.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import coreservices.cloud.config.CloudPusherMessageConfig;
import coreservices.cloud.config.CloudPusherMessageConfigItem;
import coreservices.cloud.config.CloudPusherMessageConfigUrlItem;
import coreservices.cloud.config.jsonconverter.CloudPusherMessageConfigJsonConverter;
import coreservices.configuration.IConfigurationManagerIntern;
import coreservices.configuration.ProgramRun;
import coreservices.configuration.SystemConfigData;
import coreservices.models.HttpOperation;
import coreservices.net.DataConnectionState;
import coreservices.provisioning.ProvisioningState;
import coreservices.pubsub.Channel;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.MessageObservable;
import coreservices.pubsub.MessageObserver;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.PublicationReport;
import coreservices.pubsub.SystemPubSubId;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import mitetec.content.ComponentName;
import mitetec.content.Intent;
import mitetec.os.Bundle;
import mitetec.os.Binder;
import mitetec.os.Handler;
import mitetec.os.HandlerThread;
import mitetec.os.IServiceManager;
import mitetec.os.ServiceManager;

import standins.Backend;

/**
 * Starts what the cloud path needs in one JVM: the platform's ServiceManager with the real MessengerService and
 * CloudPusherService and ClockService (and the cloud services a test names), the backend stand-in on localhost:8383, and plays the
 * configuration manager's part: the HTTP message configuration with the stand-in's URLs, and a data connection
 * after register and pairing. The handlers the test does not start are registered without binder, as in the startup.
 */
final class CloudTestSetup {

    private static final String[] UNCONFIGURED = {"mqttService", "vehicleService", "sysCompService",
        "aracomServicePubSub", "diagAraServicePubSub", "viwiPubsub", "icasServicePubSub",
        "diagnosticService", "tokenService", "userListService"};

    private CloudTestSetup() {
    }

    static ICloudPusher start(String... services) throws Exception {
        // HttpRequestHandlerImpl sends to localhost:8383 only under this environment (else to the unit's proxy)
        assertEquals("ExecutionEnvironment", "IntegrationTest", System.getenv("ExecutionEnvironment"));
        System.setProperty("mos.dataDir", Files.createTempDirectory("cloud-test").toString());
        Backend.start();
        new ServiceManager().start();
        IServiceManager manager = ServiceManager.getSystemServiceInterfaceEx("serviceManager");
        startService(manager, "coreservices.pubsub", "MessengerService", "main");
        // the cloud services wait for the messenger's service-ready observer, as in the startup order
        waitFor(() -> ServiceManager.getSystemService("serviceManagerObserver") != null, 5000);
        startService(manager, "coreservices.time", "ClockService", "main");
        startService(manager, "coreservices.cloud", "CloudPusherService", "commCloud");
        for (String name : UNCONFIGURED) {
            ServiceManager.addService(name, null);
        }
        ServiceManager.addService("configurationService", configurationManager());
        waitFor(() -> ServiceManager.getSystemService("messengerService") != null, 5000);
        // the startup starts them after the messenger (their Messenger subscribes on creation)
        for (String service : services) {
            startService(manager, "coreservices.cloud", service, "main");
        }
        ICloudPusher pusher = ServiceManager.getSystemServiceInterfaceEx("cloudPusherService");
        waitFor(() -> pusher.getMsgQueueConfig() != null, 5000);
        pusher.setHttpMessageConfig(httpMessageConfig(), null);
        DataConnectionState.getInstance().setDataAvailability(true);
        DataConnectionState.getInstance().setIsRegisterAndPairingSuccessful(ProvisioningState.REGISTRATION_DONE);
        return pusher;
    }

    static void stop() throws Exception {
        Backend.stop();
    }

    /**
     * The configuration manager's HTTP configuration: every entry of CloudMessageConfig.json, with the stand-in's URL
     * for those with a service id.
     */
    private static List<CloudPusherMessageConfigUrlItem> httpMessageConfig() throws Exception {
        CloudPusherMessageConfig config = (CloudPusherMessageConfig) new CloudPusherMessageConfigJsonConverter()
                .fromJsonString(new String(Files.readAllBytes(SystemConfigData.getInstance().getCloudMessageConfigFile().toPath())));
        List<CloudPusherMessageConfigUrlItem> items = new ArrayList<>();
        for (CloudPusherMessageConfigItem item : config.getConfigList()) {
            boolean hasService = item.getServiceId() != null && !item.getServiceId().isEmpty();
            items.add(new CloudPusherMessageConfigUrlItem(item,
                    hasService ? new HttpOperation(Backend.url(item.getServiceId(), item.getOperationId())) : null));
        }
        return items;
    }

    /** A configuration manager that accepts the host-name bookkeeping of the download manager and does nothing else. */
    private static Binder configurationManager() {
        IConfigurationManagerIntern manager = (IConfigurationManagerIntern) Proxy.newProxyInstance(
                CloudTestSetup.class.getClassLoader(), new Class<?>[] {IConfigurationManagerIntern.class},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return "equals".equals(method.getName()) ? proxy == args[0]
                                : "hashCode".equals(method.getName()) ? System.identityHashCode(proxy) : "ConfigurationManagerStandIn";
                    }
                    Class<?> type = method.getReturnType();
                    return (type.isPrimitive() && type != void.class) ? Array.get(Array.newInstance(type, 1), 0) : null;
                });
        Binder binder = new Binder();
        binder.attachInterface(manager, "coreservices.configuration.IConfigurationManager");
        return binder;
    }

    private static void startService(IServiceManager manager, String pkg, String cls, String process) {
        manager.startSystemService(new Intent()
                .setComponent(new ComponentName(pkg, cls, ""))
                .putExtra("processName", process));
    }

    static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        assertTrue("condition not met within " + timeoutMs + " ms", ProgramRun.until(timeoutMs, condition));
    }

    static HandlerThread thread(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        assertNotNull(thread.getLooper());
        return thread;
    }

    /** Runs the code on the thread's Looper, as the service living there would, and waits for it. */
    static void run(HandlerThread thread, Runnable code) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        new Handler(thread.getLooper()).post(() -> {
            code.run();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** Subscribes on the cloud channel from the subscriber's Looper; the queue gets the messages. */
    static BlockingQueue<Object> subscribe(HandlerThread subscriber, PubSubId id) throws InterruptedException {
        BlockingQueue<Object> received = new ArrayBlockingQueue<>(4);
        MessageListener[] listener = new MessageListener[1];
        run(subscriber, () -> listener[0] = new MessageListener() {
            @Override
            public void onMessage(Channel channel, PubSubId pubSubId, Object message, Bundle metaData) {
                received.add(message);
            }
        });
        new Messenger().subscribe(Channel.CLOUD_CHANNEL, id, listener[0]);
        return received;
    }

    /** Publishes on the cloud channel from the publisher's Looper; the queue gets {"success"|"error", report}. */
    static BlockingQueue<Object[]> publish(HandlerThread publisher, String id, Object model) throws InterruptedException {
        BlockingQueue<Object[]> reports = new ArrayBlockingQueue<>(4);
        run(publisher, () -> new Messenger().publish(Channel.CLOUD_CHANNEL,
                SystemPubSubId.getPubSubIdForString(id), model, new MessageObservable(new MessageObserver() {
                    @Override
                    public void onSuccess(int publicationId, PublicationReport report) {
                        reports.add(new Object[] {"success", report});
                    }

                    @Override
                    public void onError(int publicationId, PublicationReport report) {
                        reports.add(new Object[] {"error", report});
                    }
                })));
        return reports;
    }
}
