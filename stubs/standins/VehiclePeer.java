// Stand-in for the far ends of the two connector links of VehicleConnectorTestEnv: the vehicle (VAL, TCP 127.0.0.1:14042)
// and the system ECU (the CP with power master, diagnosis master, modem, CAIMAN, auth daemon, VKMS, IDS master;
// TCP 127.0.0.1:14043). It speaks the frames of VehicleDataReader/VehicleDataWriter (UInt16 channel id, UInt16 message
// id, UInt32 length, payload) and the payload codecs that MessageManager names for VehicleMessages.xml/SystemMessages.xml.
// What the ECUs answer is computed by pluggable responders (standins.peer.*Responders); the run or a test can push a
// message with send() and see what the program sent with await().
package standins;

import com.vwif.osal.IModelParser;
import com.vwif.osal.IModelSerializer;

import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.configuration.MessageManager;
import coreservices.util.UInt16;
import coreservices.util.UInt32;

import domain.vehicle.v1.models.Null;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import mitetec.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standins.peer.DiagnosisResponders;
import standins.peer.Fields;
import standins.peer.PowerResponders;

public final class VehiclePeer {
    private static final String LOG_TAG = "VehiclePeer";

    public static final int VEHICLE_PORT = 14042;
    public static final int SYSTEM_PORT = 14043;

    /** Pseudo message ids: their responders run when the program connects a link (the model is null). */
    public static final String VEHICLE_CONNECTED = "#VehicleConnected";
    public static final String SYSTEM_CONNECTED = "#SystemConnected";

    private static final String[] MESSAGE_FILES = {"VehicleMessages.xml", "SystemMessages.xml"};
    private static final int MAX_RECORDED = 64;

    /**
     * Computes the peer's answer to a message the program sent (or to a link connect, model null).
     * It runs on the reader thread of the link and answers with {@link VehiclePeer#send}; it must not block.
     */
    public interface Responder {
        void onMessage(String msgId, Object model) throws Exception;
    }

    /**
     * Runs a line of the standard input addressed to another stand-in ("backend job ...", "app voice ..."), given its
     * words after those that name the command; {@link VehiclePeer#values} reads their field=value pairs.
     */
    public interface Command {
        void run(String[] words) throws Exception;
    }

    private static final Map<String, Command> sCommands = new ConcurrentHashMap<>();

    private static VehiclePeer sPeer;

    private final MessageManager mMessageManager = new MessageManager();
    private final Map<String, String> mChannelOfMessage = new HashMap<>();
    private final Map<String, Responder> mResponders = new ConcurrentHashMap<>();
    private final Map<String, LinkedList<Object>> mReceived = new HashMap<>();
    private final Link mVehicleLink;
    private final Link mSystemLink;

    private VehiclePeer() throws IOException {
        try {
            for (String file : MESSAGE_FILES) {
                mMessageManager.parseFromResource(file);
                readChannels(file);
            }
        } catch (Exception e) {
            throw new IOException("Cannot read the message definitions: " + e, e);
        }
        mVehicleLink = new Link("vehicle", port("ValConnectorPort", VEHICLE_PORT), VEHICLE_CONNECTED);
        mSystemLink = new Link("system", port("SysCompConnectorPort", SYSTEM_PORT), SYSTEM_CONNECTED);
    }

    // ====== API =================================================================================

    /**
     * Listens on 127.0.0.1:14042 (vehicle) and :14043 (system) (or the ports in the environment variables
     * ValConnectorPort / SysCompConnectorPort, as VehicleConnectorTestEnv) and installs the default responders
     * (handshake, power master, diagnosis master). Does nothing if already started.
     */
    public static synchronized void start() throws IOException {
        if (sPeer != null) {
            return;
        }
        VehiclePeer peer = new VehiclePeer();
        sPeer = peer;
        PowerResponders.install();
        DiagnosisResponders.install();
        try {
            peer.mVehicleLink.listen();
            peer.mSystemLink.listen();
        } catch (IOException e) {
            stop();
            throw e;
        }
        Log.i(LOG_TAG, "listening on 127.0.0.1:" + peer.mVehicleLink.mPort + " (vehicle) and :" + peer.mSystemLink.mPort
                + " (system)");
    }

    /** Closes the server sockets and all connections; the responders and recorded messages are dropped. */
    public static synchronized void stop() {
        VehiclePeer peer = sPeer;
        sPeer = null;
        if (peer != null) {
            peer.mVehicleLink.close();
            peer.mSystemLink.close();
            Log.i(LOG_TAG, "stopped");
        }
    }

    /** Registers the responder for a message id the program sends (replaces the previous one; null removes it). */
    public static void respond(String msgId, Responder responder) {
        if (responder != null) {
            peer().mResponders.put(msgId, responder);
        } else {
            peer().mResponders.remove(msgId);
        }
    }

    /**
     * Sends a message to the program on the channel its message file names (Vehicle/Diagnostics/AraCom on the vehicle
     * link, the others on the system link). A null model is sent as Null.
     *
     * @return false if the message id is unknown or the link is not connected.
     */
    public static boolean send(String msgId, Object model) {
        String channel = peer().mChannelOfMessage.get(msgId);
        if (channel == null) {
            Log.e(LOG_TAG, "unknown message id " + msgId);
            return false;
        }
        return send(channel, msgId, model);
    }

    /** Sends a message on the given channel (a ChannelIntern name such as "Vehicle" or "PowerManager"). */
    public static boolean send(String channel, String msgId, Object model) {
        return peer().write(channel, msgId, model);
    }

    /**
     * Waits for a message the program sent and returns its model (a Null instance for messages without payload);
     * returns null if none arrives in time. Each received message is returned once, oldest first.
     */
    public static Object await(String msgId, long timeoutMs) throws InterruptedException {
        VehiclePeer peer = peer();
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (peer.mReceived) {
            for (;;) {
                LinkedList<Object> list = peer.mReceived.get(msgId);
                if (list != null && !list.isEmpty()) {
                    return list.removeFirst();
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                peer.mReceived.wait(left);
            }
        }
    }

    /** Forgets the received messages of this id (so that a following await sees only new ones). */
    public static void clear(String msgId) {
        VehiclePeer peer = peer();
        synchronized (peer.mReceived) {
            peer.mReceived.remove(msgId);
        }
    }

    /** Creates the model of a message id with the given fields: model("BusSleep", "value", false, "state", 0). */
    public static Object model(String msgId, Object... nameValues) {
        Class<?> modelClass = peer().mMessageManager.getModelClassByMessageId(msgId);
        if (modelClass == null) {
            throw new IllegalArgumentException("No model class for " + msgId);
        }
        return Fields.create(modelClass, nameValues);
    }

    /**
     * Lines of the standard input that begin with these words ("backend job", or one word) go to the command instead
     * of the peer.
     */
    public static void command(String words, Command command) {
        sCommands.put(words, command);
    }

    /**
     * The field=value words of a line from index first on as name, value, ...: true/false and integers (up to 18
     * digits) are taken as such, others (a 20-digit ICCID too) as strings.
     */
    public static Object[] values(String[] words, int first) {
        List<Object> nameValues = new ArrayList<>();
        for (int i = first; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            String value = (pair.length > 1) ? pair[1] : "";
            nameValues.add(pair[0]);
            nameValues.add(value.matches("true|false") ? (Object) Boolean.valueOf(value)
                    : value.matches("-?(0|[1-9]\\d{0,17})") ? (Object) Long.valueOf(value) : value);
        }
        return nameValues.toArray();
    }

    /** True while the program is connected on the vehicle (true) or system (false) link. */
    public static boolean isConnected(boolean vehicleLink) {
        VehiclePeer peer = sPeer;
        return peer != null && !(vehicleLink ? peer.mVehicleLink : peer.mSystemLink).mConnections.isEmpty();
    }

    /**
     * Runs the peer as a program: each line of the standard input sends a message, "msgId field=value ..." (see
     * {@link VehiclePeer#values}), or runs the command its first word names. What the program sends is logged.
     */
    public static void main(String[] args) throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            int skip = 2;
            Command command = (words.length > 1) ? sCommands.get(words[0] + " " + words[1]) : null;
            if (command == null) {
                skip = 1;
                command = sCommands.get(words[0]);
            }
            try {
                if (command != null) {
                    command.run(Arrays.copyOfRange(words, skip, words.length));
                } else {
                    send(words[0], model(words[0], values(words, 1)));
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "cannot " + (command != null ? "run " : "send ") + line + ": " + e.getMessage());
            }
        }
        // no more input: keep serving until the process is ended
        Thread.currentThread().join();
    }

    // ====== internals ===========================================================================

    private static VehiclePeer peer() {
        VehiclePeer peer = sPeer;
        if (peer == null) {
            throw new IllegalStateException("VehiclePeer is not started");
        }
        return peer;
    }

    /** The port the program connects to: VehicleConnectorTestEnv reads the same environment variables. */
    private static int port(String variable, int defaultPort) {
        String value = System.getenv(variable);
        return (value != null) ? Integer.parseInt(value) : defaultPort;
    }

    private void readChannels(String file) throws Exception {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(file)) {
            NodeList channels = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("channel");
            for (int i = 0; i < channels.getLength(); i++) {
                Element channel = (Element) channels.item(i);
                NodeList messages = channel.getElementsByTagName("message");
                for (int j = 0; j < messages.getLength(); j++) {
                    mChannelOfMessage.putIfAbsent(((Element) messages.item(j)).getAttribute("id"),
                            channel.getAttribute("name"));
                }
            }
        }
    }

    private static boolean isVehicleChannel(String channel) {
        return "Vehicle".equals(channel) || "Diagnostics".equals(channel) || "AraCom".equals(channel);
    }

    private boolean write(String channel, String msgId, Object model) {
        int channelId = ChannelIntern.toId(channel);
        int number = mMessageManager.getIdNumberByMessageId(msgId);
        IModelSerializer serializer = mMessageManager.getSerializerByMessageId(msgId);
        if (channelId < 0 || number <= 0 || serializer == null) {
            Log.e(LOG_TAG, "cannot send " + msgId + " on channel " + channel);
            return false;
        }
        byte[] data;
        try {
            data = (byte[]) serializer.serialize(model != null ? model : new Null());
        } catch (Exception e) {
            Log.e(LOG_TAG, "cannot serialize " + msgId + ": " + e.getMessage());
            return false;
        }
        Link link = isVehicleChannel(channel) ? mVehicleLink : mSystemLink;
        byte[] frame = new byte[8 + data.length];
        System.arraycopy(UInt16.toBigEndianByteArray(channelId), 0, frame, 0, 2);
        System.arraycopy(new UInt16(number).toBigEndianByteArray(), 0, frame, 2, 2);
        System.arraycopy(UInt32.toBigEndianByteArray(data.length), 0, frame, 4, 4);
        System.arraycopy(data, 0, frame, 8, data.length);
        boolean sent = link.write(frame);
        Log.d(LOG_TAG, (sent ? "sent " : "NOT sent (" + link.mName + " link not connected) ") + msgId
                + " on " + channel + ": " + Fields.describe(model));
        return sent;
    }

    private void onFrame(Link link, int channelId, int number, byte[] data) {
        String msgId = mMessageManager.getMessageIdByIdNumber(number);
        if (msgId == null) {
            Log.w(LOG_TAG, "unknown message number " + number + " on channel " + channelId);
            return;
        }
        Object model;
        try {
            IModelParser parser = mMessageManager.getBinderByMessageId(msgId);
            model = (parser != null) ? parser.parse(data) : null;
        } catch (Exception e) {
            Log.e(LOG_TAG, "cannot parse " + msgId + ": " + e.getMessage());
            return;
        }
        Log.d(LOG_TAG, "received " + msgId + " on " + ChannelIntern.fromId(channelId) + " (" + link.mName + "): "
                + Fields.describe(model));
        synchronized (mReceived) {
            LinkedList<Object> list = mReceived.computeIfAbsent(msgId, k -> new LinkedList<>());
            if (list.size() >= MAX_RECORDED) {
                list.removeFirst();
            }
            list.add(model);
            mReceived.notifyAll();
        }
        dispatch(msgId, model);
    }

    private void dispatch(String msgId, Object model) {
        Responder responder = mResponders.get(msgId);
        if (responder != null) {
            try {
                responder.onMessage(msgId, model);
            } catch (Exception e) {
                Log.e(LOG_TAG, "responder for " + msgId + " failed: " + e, e);
            }
        }
    }

    private void onConnected(Link link) {
        if (link == mVehicleLink) {
            // handshake: the vehicle announces itself, the program answers JavaReady
            write("Vehicle", "ValcarReady", null);
        }
        dispatch(link.mConnectEvent, null);
    }

    /** One listening port and the connections the program opened on it. */
    private final class Link extends Thread {
        private final String mName;
        private final int mPort;
        private final String mConnectEvent;
        private final List<Socket> mConnections = new CopyOnWriteArrayList<>();
        private ServerSocket mServer;

        Link(String name, int port, String connectEvent) {
            super(LOG_TAG + "." + name);
            setDaemon(true);
            mName = name;
            mPort = port;
            mConnectEvent = connectEvent;
        }

        void listen() throws IOException {
            mServer = new ServerSocket();
            mServer.setReuseAddress(true);
            mServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort));
            start();
        }

        @Override
        public void run() {
            while (!mServer.isClosed()) {
                try {
                    final Socket socket = mServer.accept();
                    socket.setTcpNoDelay(true);
                    mConnections.add(socket);
                    Log.i(LOG_TAG, mName + " link connected from port " + socket.getPort());
                    Thread reader = new Thread(() -> read(socket), LOG_TAG + "." + mName + ".reader");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    if (!mServer.isClosed()) {
                        Log.e(LOG_TAG, mName + " accept failed: " + e.getMessage());
                    }
                }
            }
        }

        private void read(Socket socket) {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                onConnected(this);
                byte[] header = new byte[8];
                for (;;) {
                    in.readFully(header);
                    int channelId = UInt16.fromBigEndianByteArray(header, 0);
                    int number = UInt16.fromBigEndianByteArray(header, 2);
                    int size = (int) UInt32.fromBigEndianByteArray(header, 4);
                    byte[] data = new byte[size];
                    in.readFully(data);
                    onFrame(this, channelId, number, data);
                }
            } catch (IOException e) {
                Log.i(LOG_TAG, mName + " link closed: " + e);
            } finally {
                mConnections.remove(socket);
                try {
                    socket.close();
                } catch (IOException ignore) {
                }
            }
        }

        boolean write(byte[] frame) {
            boolean sent = false;
            for (Socket socket : new ArrayList<>(mConnections)) {
                try {
                    synchronized (socket) {
                        OutputStream out = socket.getOutputStream();
                        out.write(frame);
                        out.flush();
                    }
                    sent = true;
                } catch (IOException e) {
                    Log.w(LOG_TAG, mName + " write failed: " + e.getMessage());
                }
            }
            return sent;
        }

        void close() {
            try {
                mServer.close();
            } catch (IOException | NullPointerException ignore) {
            }
            for (Socket socket : mConnections) {
                try {
                    socket.close();
                } catch (IOException ignore) {
                }
            }
            mConnections.clear();
        }
    }
}
