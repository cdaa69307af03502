// Stand-in for the backend's MQTT broker (and for the CAIMAN's MQTT forwarding towards it): Moquette on loopback at
// tcp://[::1]:1882, the address the Mod4 configuration manager hands MqttService under IntegrationTest. MBB brokers are
// reached through the CAIMAN forwarding port (tcp://127.0.0.1:<port>, see forward()). A client must send a user name
// and a password, as every client of the code does (broker user + access token, "Java" + SITM token, ATC user + password).
// start() also connects the backend's MQTT side (standins.MqttBackend).
package standins;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.IConfig;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import mitetec.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

public final class Broker {

    private static final String LOG_TAG = "Broker";

    public static final String HOST = "::1";
    public static final int PORT = 1882;
    public static final String URL = "tcp://[" + HOST + "]:" + PORT;

    private static Server sServer;
    private static final Map<String, ServerSocket> sForwardings = new HashMap<>();

    private Broker() {
    }

    public static synchronized void start() throws IOException {
        if (sServer != null) {
            return;
        }
        Properties props = new Properties();
        props.setProperty(IConfig.HOST_PROPERTY_NAME, HOST);
        props.setProperty(IConfig.PORT_PROPERTY_NAME, String.valueOf(PORT));
        props.setProperty(IConfig.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
        props.setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        props.setProperty(IConfig.ENABLE_TELEMETRY_NAME, "false");
        props.setProperty(IConfig.ALLOW_ANONYMOUS_PROPERTY_NAME, "false");
        // MBB wire messages may be up to 64000 bytes
        props.setProperty(IConfig.NETTY_MAX_BYTES_PROPERTY_NAME, "131072");
        Server server = new Server();
        server.startServer(new MemoryConfig(props), Collections.emptyList(), null,
                (clientId, username, password) -> username != null && !username.isEmpty()
                        && password != null && password.length > 0,
                null);
        sServer = server;
        Log.i(LOG_TAG, "MQTT broker listening on " + URL);
        try {
            MqttBackend.start();
        } catch (MqttException ex) {
            throw new IOException("backend MQTT client: " + ex, ex);
        }
    }

    public static synchronized void stop() {
        MqttBackend.stop();
        for (ServerSocket socket : sForwardings.values()) {
            try {
                socket.close();
            } catch (IOException ex) {
                Log.w(LOG_TAG, "closing forwarding " + socket, ex);
            }
        }
        sForwardings.clear();
        if (sServer != null) {
            sServer.stopServer();
            sServer = null;
            Log.i(LOG_TAG, "MQTT broker stopped");
        }
    }

    /**
     * Connects a client of this broker and subscribes it to topicFilter (QoS 1; listener may be null). Moquette may
     * read a SUBSCRIBE that follows its CONNACK at once before it marks the connection as connected, and then drops
     * the connection (seen under load): then both are done again.
     */
    public static void connect(MqttClient client, MqttConnectOptions options, String topicFilter,
            IMqttMessageListener listener) throws MqttException {
        for (int attempt = 1; ; attempt++) {
            try {
                client.connect(options);
                if (listener != null) {
                    client.subscribe(topicFilter, 1, listener);
                } else {
                    client.subscribe(topicFilter, 1);
                }
                return;
            } catch (MqttException ex) {
                if (attempt == 3 || client.isConnected()) {
                    throw ex;
                }
                Log.w(LOG_TAG, "connection dropped, connecting again", ex);
            }
        }
    }

    /**
     * The CAIMAN's MQTT forwarding: a local port on 127.0.0.1 whose connections are relayed to this broker (the one
     * broker of the backend stand-in, whatever URL the service list names). One port per broker URL.
     *
     * @return the forwarding port of brokerUrl
     */
    public static synchronized int forward(String brokerUrl) throws IOException {
        ServerSocket listener = sForwardings.get(brokerUrl);
        if (listener == null) {
            final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread acceptor = new Thread(() -> relay(socket), "MqttForwarding-" + socket.getLocalPort());
            acceptor.setDaemon(true);
            acceptor.start();
            sForwardings.put(brokerUrl, socket);
            listener = socket;
            Log.i(LOG_TAG, "MQTT forwarding 127.0.0.1:" + socket.getLocalPort() + " for " + brokerUrl + " -> " + URL);
        }
        return listener.getLocalPort();
    }

    private static void relay(ServerSocket listener) {
        while (!listener.isClosed()) {
            try {
                Socket client = listener.accept();
                Socket broker = new Socket();
                broker.connect(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 5000);
                copy(client, broker);
                copy(broker, client);
            } catch (IOException ex) {
                if (!listener.isClosed()) {
                    Log.w(LOG_TAG, "MQTT forwarding failed", ex);
                }
            }
        }
    }

    static void copy(final Socket from, final Socket to) {
        Thread copier = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    out.flush();
                }
            } catch (IOException ex) {
                // the other side closed
            } finally {
                try {
                    from.close();
                    to.close();
                } catch (IOException ex) {
                    // already closed
                }
            }
        }, "MqttForwardingCopy");
        copier.setDaemon(true);
        copier.start();
    }
}
