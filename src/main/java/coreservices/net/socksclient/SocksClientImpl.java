package coreservices.net.socksclient;

import coreservices.net.httpparser.HttpResponse;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import mitetec.util.Log;

/**
 * SOCKS5 client (RFC 1928) with username/password authentication (RFC 1929). Connections to the same server
 * with the same credentials are kept open and reused until the server closes them.
 */
public class SocksClientImpl implements ISocksClient {
    private static final String LOG_TAG = "SocksClientImpl";
    private static final int SOCKS_VERSION = 5;
    private static final int AUTH_USERNAME_PASSWORD = 2;
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 60000;

    private final String mProxyHost;
    private final int mProxyPort;
    private final Map<String, Socket> mConnections = new HashMap<>();

    public SocksClientImpl(String proxyHost, int proxyPort) {
        mProxyHost = proxyHost;
        mProxyPort = proxyPort;
    }

    @Override
    public synchronized HttpResponse handleRequest(SocksConnectionInfo connectionInfo, byte[] request,
            ISocksResponseListener listener, String logTag) {
        String key = connectionInfo.getServerHostname() + ":" + connectionInfo.getServerPort() + ":"
                + connectionInfo.getUsername();
        Socket socket = mConnections.remove(key);
        if (socket != null) {
            // A kept alive connection may have been closed by the server meanwhile: retry on a new one.
            HttpResponse response = exchange(socket, request, logTag);
            if (response != null) {
                keepOrClose(key, socket, response);
                return response;
            }
        }
        try {
            socket = connect(connectionInfo);
        } catch (IOException e) {
            Log.e(LOG_TAG, logTag + ": SOCKS connection to " + mProxyHost + ":" + mProxyPort + " failed: "
                    + e.getMessage());
            return null;
        }
        HttpResponse response = exchange(socket, request, logTag);
        if (response != null) {
            keepOrClose(key, socket, response);
        }
        return response;
    }

    @Override
    public synchronized void closeAllConnections() {
        for (Socket socket : mConnections.values()) {
            close(socket);
        }
        mConnections.clear();
    }

    private void keepOrClose(String key, Socket socket, HttpResponse response) {
        if ("close".equalsIgnoreCase(response.getHeader("Connection"))) {
            close(socket);
        } else {
            mConnections.put(key, socket);
        }
    }

    private HttpResponse exchange(Socket socket, byte[] request, String logTag) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write(request);
            out.flush();
            return HttpResponse.read(socket.getInputStream());
        } catch (IOException | RuntimeException e) {
            Log.w(LOG_TAG, logTag + ": request over SOCKS failed: " + e.getMessage());
            close(socket);
            return null;
        }
    }

    private Socket connect(SocksConnectionInfo info) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(mProxyHost, mProxyPort), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(READ_TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());

            out.write(new byte[] {SOCKS_VERSION, 1, AUTH_USERNAME_PASSWORD});
            out.flush();
            if (in.readUnsignedByte() != SOCKS_VERSION || in.readUnsignedByte() != AUTH_USERNAME_PASSWORD) {
                throw new IOException("SOCKS proxy does not accept username/password authentication");
            }

            byte[] user = info.getUsername().getBytes(StandardCharsets.UTF_8);
            byte[] password = info.getPassword().getBytes(StandardCharsets.UTF_8);
            byte[] auth = new byte[3 + user.length + password.length];
            auth[0] = 1;
            auth[1] = (byte) user.length;
            System.arraycopy(user, 0, auth, 2, user.length);
            auth[2 + user.length] = (byte) password.length;
            System.arraycopy(password, 0, auth, 3 + user.length, password.length);
            out.write(auth);
            out.flush();
            in.readUnsignedByte();
            if (in.readUnsignedByte() != 0) {
                throw new IOException("SOCKS authentication failed for " + info.getUsername());
            }

            byte[] host = info.getServerHostname().getBytes(StandardCharsets.US_ASCII);
            byte[] connect = new byte[7 + host.length];
            connect[0] = SOCKS_VERSION;
            connect[1] = 1; // CONNECT
            connect[3] = 3; // domain name
            connect[4] = (byte) host.length;
            System.arraycopy(host, 0, connect, 5, host.length);
            connect[5 + host.length] = (byte) (info.getServerPort() >> 8);
            connect[6 + host.length] = (byte) info.getServerPort();
            out.write(connect);
            out.flush();
            in.readUnsignedByte();
            int reply = in.readUnsignedByte();
            in.readUnsignedByte();
            skipAddress(in, in.readUnsignedByte());
            if (reply != 0) {
                throw new IOException("SOCKS CONNECT to " + info.getServerHostname() + ":" + info.getServerPort()
                        + " failed with reply " + reply);
            }
            return socket;
        } catch (IOException e) {
            close(socket);
            throw e;
        }
    }

    private static void skipAddress(DataInputStream in, int addressType) throws IOException {
        int length;
        switch (addressType) {
            case 1:
                length = 4;
                break;
            case 4:
                length = 16;
                break;
            case 3:
                length = in.readUnsignedByte();
                break;
            default:
                throw new IOException("Unknown SOCKS address type " + addressType);
        }
        in.readFully(new byte[length + 2]);
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
