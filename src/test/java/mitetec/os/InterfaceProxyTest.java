package mitetec.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import coreservices.power.IPowerManager;
import coreservices.power.IPowerStateListener;
import coreservices.power.PowerManagerService;
import mitetec.content.ComponentName;
import mitetec.content.Intent;
import mitetec.util.concurrent.SettableFuture;

/**
 * Calls between service threads through the first-commit power manager and its proxies.
 */
public class InterfaceProxyTest {

    private static final long TIMEOUT = 5;

    /** The real power manager; only records the thread that runs activate(). */
    public static class RecordingPowerManagerService extends PowerManagerService {
        static final SettableFuture<Thread> sActivateThread = new SettableFuture<>();

        @Override
        public void activate(Component component) {
            sActivateThread.set(Thread.currentThread());
            super.activate(component);
        }
    }

    private static final Intent POWER_MANAGER = new Intent()
            .setComponent(new ComponentName("mitetec.os", "InterfaceProxyTest$RecordingPowerManagerService", ""))
            .putExtra("processName", "power");

    private static ServiceManager sServiceManager;
    private static HandlerThread sClient;

    @BeforeClass
    public static void startPowerManager() throws Exception {
        sServiceManager = new ServiceManager();
        sServiceManager.start();
        IServiceManager serviceManager = ServiceManager.getSystemServiceInterfaceEx("serviceManager");
        serviceManager.startSystemService(POWER_MANAGER);
        ServiceManager.waitForSystemService("powerManager");
        sClient = new HandlerThread("client");
        sClient.start();
    }

    @AfterClass
    public static void stopPowerManager() throws Exception {
        IServiceManager serviceManager = ServiceManager.getSystemServiceInterfaceEx("serviceManager");
        serviceManager.stopSystemService(POWER_MANAGER);
        ServiceManager.waitForSystemServiceShutdown("powerManager");
        sServiceManager.waitOnAllServicesClosed();
        sServiceManager.shutdown();
        sClient.quit();
    }

    /** Runs the call on the client service's thread and returns its result. */
    private static <T> T onClient(Callable<T> call) throws Exception {
        SettableFuture<T> result = new SettableFuture<>();
        new Handler(sClient.getLooper()).post(() -> {
            try {
                result.set(call.call());
            } catch (Exception ex) {
                result.setException(ex);
            }
        });
        return result.get(TIMEOUT, TimeUnit.SECONDS);
    }

    private static IPowerManager powerManager() {
        return ServiceManager.getSystemServiceInterfaceEx("powerManager");
    }

    @Test
    public void callCrossesToServiceThread() throws Exception {
        onClient(() -> {
            powerManager().activate(IPowerManager.Component.SYSTEM_COMM);
            return null;
        });
        assertEquals("power", RecordingPowerManagerService.sActivateThread.get(TIMEOUT, TimeUnit.SECONDS).getName());
    }

    @Test
    public void syncCallReturnsValue() throws Exception {
        assertEquals(IPowerManager.State.ACTIVE, onClient(() -> powerManager().getState(IPowerManager.Component.SYSTEM)));
    }

    @Test
    public void listenerCallbackArrivesOnCallersLooper() throws Exception {
        SettableFuture<Thread> callbackThread = new SettableFuture<>();
        IPowerStateListener listener = (component, state) -> callbackThread.set(Thread.currentThread());
        onClient(() -> {
            powerManager().addPowerStateListener(IPowerManager.Component.VEHICLE_COMM, listener);
            return null;
        });
        assertSame(sClient, callbackThread.get(TIMEOUT, TimeUnit.SECONDS));
    }

    @Test
    public void removedDelayedMessageNeverArrives() throws Exception {
        List<Integer> handled = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(1);
        Handler handler = new Handler(sClient.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handled.add(msg.what);
                if (msg.what == 2) {
                    done.countDown();
                }
            }
        };
        Runnable removedCallback = () -> handled.add(-1);
        handler.postDelayed(removedCallback, 100);
        handler.sendMessageDelayed(handler.obtainMessage(1), 100);
        handler.sendMessageDelayed(handler.obtainMessage(2), 300);
        handler.removeCallbacks(removedCallback);
        handler.removeMessages(1);

        assertTrue(done.await(TIMEOUT, TimeUnit.SECONDS));
        assertEquals(Collections.singletonList(2), handled);
    }
}
