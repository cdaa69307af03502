/*
 * Builds, starts, stops and restarts an embedded Jetty server for ViWi requests. start first
 * creates one connector per host and distinct valid port from the ViWi system configuration. It
 * then installs a session-enabled servlet context that routes every path through
 * ViwiRequestServlet behind ViwiRequestFilter, and starts Jetty on a separate thread. Once the
 * server is up, that thread notifies IViwiServerState. Both the start thread and restart replace
 * mJettyServer with a fresh Server, so each later start configures an empty instance.
 */
package coreservices.viwi;

import coreservices.configuration.SystemConfigData;
import coreservices.viwi.configuration.ViwiSystemConfiguration;
import coreservices.viwi.requests.ViwiRequestFilter;
import coreservices.viwi.requests.ViwiRequestServlet;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.DispatcherType;

import mitetec.util.Log;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.HashSessionManager;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.LifeCycle;

/**
 * This class starts and stops ViwiServer.
 */
public class ViwiServer {


    /** Application log tag */
    private final String LOG_TAG = ViwiServer.class.getSimpleName();

    /** The Jetty Server. */
    private volatile Server mJettyServer = null;

    /**
     * Optional callback told when Jetty has started; every call site checks it for null.
     */
    private IViwiServerState mViwiServerState = null;


    /**
     * Read once from the feature flags in the constructor; chooses IPv6 hosts (true) or the IPv4
     * loopback (false) in configConnnectorPortsForServer.
     */
    private final boolean mIsUseMod4Registry;

    /**
     * Read once from the feature flags; when true, the started callback is fired from a Jetty
     * lifecycle listener rather than right after start returns.
     */
    private final boolean mIsIcas1Instance;

    /**
     * Only creates the bare Server; connectors and handlers are added later by start, so the
     * server does nothing until start is called.
     */
    public ViwiServer (IViwiServerState viwiServerState) {
        mIsUseMod4Registry = SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.VIWI_SERVICE_REGISTRY_MOD4);
        mIsIcas1Instance = SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.DIAGNOSIS_ICAS1);

        mJettyServer = new Server();
        mViwiServerState = viwiServerState;
    }


    /**
     * Connectors must exist before the handler is set and Jetty is started, so configuration comes
     * first and a configuration with no usable port aborts the start.
     */
    public void start() {

        if (!configConnnectorPortsForServer()) {
          Log.d(LOG_TAG, "Jetty server couldn't be started.");
          return;
        }

        // SESSIONS makes the context create a session handler, which is then replaced by one whose
        // manager tracks sessions without cookies.
        ServletContextHandler contextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);

        HashSessionManager sessionManager = new HashSessionManager();
        sessionManager.setUsingCookies(false);
        sessionManager.setHttpOnly(true);
        SessionHandler sessionHandler = new SessionHandler(sessionManager);

        contextHandler.setSessionHandler(sessionHandler);
        contextHandler.setContextPath("/");
        mJettyServer.setHandler(contextHandler);

        ServletHolder holder = new ServletHolder(new ViwiRequestServlet());
        // The single servlet is mapped to every path, so all requests on every connector reach
        // ViwiRequestServlet.
        contextHandler.addServlet(holder, "/*");

        FilterHolder corsFilterHolder = new FilterHolder(ViwiRequestFilter.class);
        // The filter runs on both direct requests and includes, ahead of the servlet.
        contextHandler.addFilter(corsFilterHolder, "/*", EnumSet.of(DispatcherType.INCLUDE, DispatcherType.REQUEST));

        // Jetty is started on its own thread because join below blocks until the server stops, and
        // the caller of start must not block.
        new Thread("JettyStart") {
            @Override
            public void run() {
                try {

                    if(mIsIcas1Instance) {

                        mJettyServer.addLifeCycleListener(new LifeCycle.Listener() {
                            @Override
                            public void lifeCycleStopping(LifeCycle event) {
                                Log.d(LOG_TAG, "ViwiServer stopping");
                            }

                            @Override
                            public void lifeCycleStopped(LifeCycle event) {
                                Log.d(LOG_TAG, "ViwiServer stopped");
                            }

                            @Override
                            public void lifeCycleStarting(LifeCycle event) {
                                Log.d(LOG_TAG, "ViwiServer starting");
                            }

                            @Override
                            public void lifeCycleStarted(LifeCycle event) {
                                Log.d(LOG_TAG, "ViwiServer started");
                                // In this branch the callback fires from Jetty's started event
                                // instead of after start returns.
                                if (null != mViwiServerState) mViwiServerState.onServerStarted();
                            }

                            @Override
                            public void lifeCycleFailure(LifeCycle event, Throwable cause) {
                                Log.w(LOG_TAG, "ViwiServer failure", cause);
                            }

                        });
                        mJettyServer.start();
                    }
                    else{
                        mJettyServer.start();
                        if (null != mViwiServerState) {
                            mViwiServerState.onServerStarted();
                        }
                    }
                    Log.d(LOG_TAG, "Joining Jetty server", null);
                    // Keeps this thread alive until the server stops, for example through stop or
                    // restart.
                    mJettyServer.join();

                } catch (Exception e1) {
                    // On a failed start the server is stopped, destroyed and replaced with a new
                    // empty Server, so a later start or restart does not reuse the broken instance
                    // and its connectors.
                    Log.wtf(LOG_TAG, "Failed to start the Jetty server", e1);
                    try {
                        mJettyServer.stop();
                    }catch (Exception e2){
                        Log.e(LOG_TAG, "Failed to stop the Jetty server", e2);
                    }

                    mJettyServer.destroy();
                    mJettyServer = new Server();
                }
            }
        }.start();
    }


    /**
     * Exceptions are only logged; the same Server object stays in mJettyServer, so a later start
     * would add connectors to it again.
     */
    public void stop() {
        try {
            Log.d(LOG_TAG, "Stop Jetty server", null);
            mJettyServer.stop();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to stop Jetty", e);
        }
    }

    /**
     * If running, the server is stopped and replaced by a new empty Server; either way a daemon
     * timer calls start after 1000 ms and then cancels itself so its thread can end.
     */
    public void restart() {

        // The field is volatile and reassigned by the start thread, so it is read once into a
        // local for the running check.
        final Server jServer = mJettyServer;

        if(jServer.isRunning()) {
            stop();
            mJettyServer = new Server();
        }

        final Timer jettyStartTimer = new Timer(true);
        jettyStartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                start();
                jettyStartTimer.cancel();
            }
        }, 1000);
    }

    public boolean isRunning(){

        boolean status = mJettyServer.isRunning();

        Log.d(LOG_TAG, "Jetty server is running: " + status);

        return status;
    }


    /**
     * This method adds additional ports to jetty-server for each host and for each Viwi-Service.
     * !IMPORTANT! This method assumed that which ports are to open is depend on kind of registries in SystemConfig
     *
     * @return true if at least one server-connector is added for jetty, else false
     */
    private boolean configConnnectorPortsForServer() {
        // A missing configuration or an empty service list gives false, and start then does
        // nothing.
        ViwiSystemConfiguration viwiSysConf = SystemConfigData.getInstance().getViwiSystemConfiguration();
        if (viwiSysConf == null || viwiSysConf.getViwiServices() == null || viwiSysConf.getViwiServices().isEmpty()) {
            Log.e(LOG_TAG, "'ViwiSystemConfiguration.json' doesn't exist or this file doesn't has any services.");
            return false;
        }

        // get IpV4 and IpV6 and try to register services on them
        List<String> viwiServerHost = new ArrayList<String>();

        // With the MOD4 registry the IPv6 loopback is always used, plus the device IPv6 in
        // brackets; without it only the IPv4 loopback is used.
        if (mIsUseMod4Registry) {
            viwiServerHost.add(ViwiConsts.DEFAULT_VIWI_HOST_IPV6);
            // When the environment variable ExecutionEnvironment equals IntegrationTest, the
            // device address is skipped and only the loopback remains.
            if (!"IntegrationTest".equals(System.getenv("ExecutionEnvironment"))) {
                String ipV6 = SystemConfigData.getInstance().getIpV6Address();
                if (null != ipV6 && !ipV6.trim().isEmpty()) {
                    // Brackets are added because a literal IPv6 host must be written as [address]
                    // for the connector.
                    viwiServerHost.add("[" + ipV6 + "]");
                    Log.d(LOG_TAG, "Ipv6 address of device is " + ipV6);
                } else {
                    Log.w(LOG_TAG, "Ipv6 address of device is null");
                }
           }
        } else {
            viwiServerHost.add(ViwiConsts.DEFAULT_VIWI_HOST_IPV4);
        }

        for (String host : viwiServerHost)
        {
            // The port list is reset for each host, so the same port can be opened on several
            // hosts but only once per host.
            List<Integer> portList = new ArrayList<Integer>();
            int viwiServerPort;
            String viwiServiceName;

            for (Map.Entry<String, Integer> service: viwiSysConf.getViwiServerServicesMap().entrySet())
            {
                viwiServerPort = service.getValue();
                viwiServiceName = service.getKey();

                // ignore all services with unvalid ports
                if (viwiServerPort <= 0)
                {
                    // The message shows the whole host list rather than the current host.
                    Log.e(LOG_TAG, String.format("Registering connector for Service '%s' with host address '%s' hasn't valid port '%d'", viwiServiceName, viwiServerHost, viwiServerPort), null);
                    continue;
                }

                // ignore ports that are in use
                if (portList.contains(viwiServerPort))
                    continue;

                addPortToConnector(viwiServiceName, host, viwiServerPort);

                // save property to avoid adding ports twice
                portList.add(viwiServerPort);
            }
        }

        // Counts every connector on the server, so it is true once any host and port pair has been
        // added.
        return mJettyServer.getConnectors().length > 0;
    }

    private void addPortToConnector(String viwiServiceName, String viwiServerHost, int viwiServerPort) {
        ServerConnector httpConnector = new ServerConnector(mJettyServer);

        httpConnector.setHost(viwiServerHost);
        httpConnector.setPort(viwiServerPort);
        // Idle connections on this connector are closed after DEFAULT_VIWI_SERVER_TIMEOUT_MS,
        // 30000 ms.
        httpConnector.setIdleTimeout(ViwiConsts.DEFAULT_VIWI_SERVER_TIMEOUT_MS);

        mJettyServer.addConnector(httpConnector);

        Log.d(LOG_TAG, String.format("Registered connector for Service = server:port  %s = %s:%d", viwiServiceName, viwiServerHost, viwiServerPort), null);
    }


}
