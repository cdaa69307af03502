// Stand-in for the SOCKS5 gateway (RFC 1928, login by user name and password of RFC 1929) through which the unit sends
// its cloud requests when the feature flag SOCKS_ENABLED is set (HttpOnSocksRequestHandlerImpl with
// coreservices.net.socksclient): the gateway on the vehicle side at [::1]:1080, the address the handler names. The
// unit logs in with the operation id as user and the SITM token as password (ConfigurationManagerMod4Service hands
// the token to the cloud pusher): the gateway accepts the login if the password is the token that the SITM
// (standins.peer.SitmResponders) hands out now, and refuses it otherwise. It logs each user and target and connects
// the backend's host (Backend.HOST, port 443, as url() gives it) to the backend stand-in on localhost:8383; other
// targets get "host unreachable".
package standins;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import mitetec.util.Log;

import standins.peer.SitmResponders;

public final class SocksGateway {
    private static final String LOG_TAG = "SocksGateway";

    public static final String HOST = "::1";
    public static final int PORT = 1080;
    /** The port of the backend's host in the URLs that the handler takes. */
    public static final int BACKEND_PORT = 443;

    private static final int VERSION = 5;
    private static final int USER_PASSWORD = 2;
    private static final int NO_METHOD = 0xFF;
    private static final int HOST_UNREACHABLE = 4;

    private static ServerSocket sListener;
    private static final List<String> sLogins = new ArrayList<>();

    private SocksGateway() {
    }

    /** @return the https URL of an operation with the port of the backend's host, as the SOCKS handler takes it */
    public static String url(String serviceId, String operationId) {
        return "https://" + Backend.HOST + ":" + BACKEND_PORT + "/" + serviceId + "/" + operationId;
    }

    public static synchronized void start() throws IOException {
        if (sListener != null) {
            return;
        }
        final ServerSocket listener = new ServerSocket(PORT, 50, InetAddress.getByName(HOST));
        Thread acceptor = new Thread(() -> accept(listener), "SocksGateway");
        acceptor.setDaemon(true);
        acceptor.start();
        sListener = listener;
        Log.i(LOG_TAG, "SOCKS5 gateway listening on [" + HOST + "]:" + PORT);
    }

    public static synchronized void stop() throws IOException {
        if (sListener != null) {
            sListener.close();
            sListener = null;
        }
    }

    /** @return the logins so far, "user accepted" or "user refused", oldest first */
    public static List<String> logins() {
        synchronized (sLogins) {
            return new ArrayList<>(sLogins);
        }
    }

    private static void accept(ServerSocket listener) {
        while (!listener.isClosed()) {
            try {
                Socket client = listener.accept();
                Thread connection = new Thread(() -> serve(client), "SocksGateway-" + client.getPort());
                connection.setDaemon(true);
                connection.start();
            } catch (IOException ex) {
                if (!listener.isClosed()) {
                    Log.w(LOG_TAG, "accept failed", ex);
                }
            }
        }
    }

    private static void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            in.readUnsignedByte();
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            boolean userPassword = false;
            for (byte method : methods) {
                userPassword |= method == USER_PASSWORD;
            }
            out.write(new byte[] {VERSION, (byte) (userPassword ? USER_PASSWORD : NO_METHOD)});
            if (!userPassword) {
                client.close();
                return;
            }
            in.readUnsignedByte();
            String user = readString(in, in.readUnsignedByte());
            String password = readString(in, in.readUnsignedByte());
            boolean accepted = password.equals(SitmResponders.token());
            synchronized (sLogins) {
                sLogins.add(user + (accepted ? " accepted" : " refused"));
            }
            Log.i(LOG_TAG, "login of " + user + (accepted ? " accepted" : " refused: not the SITM token"));
            out.write(new byte[] {1, (byte) (accepted ? 0 : 1)});
            if (!accepted) {
                client.close();
                return;
            }
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            String host = readAddress(in, in.readUnsignedByte());
            int port = in.readUnsignedShort();
            boolean backend = Backend.HOST.equals(host) && port == BACKEND_PORT;
            Log.i(LOG_TAG, user + " connects to " + host + ":" + port + (backend ? " (backend stand-in)" : ": unreachable"));
            out.write(new byte[] {VERSION, (byte) (backend ? 0 : HOST_UNREACHABLE), 0, 1, 0, 0, 0, 0, 0, 0});
            if (!backend) {
                client.close();
                return;
            }
            Socket server = new Socket();
            server.connect(new InetSocketAddress(InetAddress.getByName("localhost"), Backend.PORT), 5000);
            Broker.copy(client, server);
            Broker.copy(server, client);
        } catch (IOException ex) {
            Log.w(LOG_TAG, "connection failed: " + ex.getMessage());
            try {
                client.close();
            } catch (IOException closeEx) {
                // already closed
            }
        }
    }

    private static String readAddress(DataInputStream in, int type) throws IOException {
        if (type == 3) {
            return readString(in, in.readUnsignedByte());
        }
        byte[] address = new byte[type == 4 ? 16 : 4];
        in.readFully(address);
        return InetAddress.getByAddress(address).getHostAddress();
    }

    private static String readString(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
