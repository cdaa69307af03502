/*
 * Opens a TCP connection to a host and port on its own thread, retrying every ten seconds until
 * the listener accepts the streams. open starts the retry loop in run. Once the listener has the
 * socket's streams, the thread ends while the socket stays open. close interrupts the thread,
 * waits for it and then closes the socket, which also ends the streams the listener holds.
 */
package coreservices.vehicle;

import java.io.IOException;
import java.net.Socket;

import mitetec.util.Log;

public class SocketConnector extends Thread {
    private static final int SHUTDOWN_TIMEOUT = 30000;
    private final String mLogTag;
    private final IVehicleConnectionListener mListener;
    private final String mHost;
    private Socket mSocket;
    private final int mPort;
    private final String mConnAddr;

    /**
     * connAddr must have the form "host:port" and is split at the first colon. Without a colon the
     * substring call throws, and a non-numeric port makes parseInt throw.
     */
    public SocketConnector(String logTag, String connAddr, IVehicleConnectionListener listener) {
        super(logTag);
        mLogTag = logTag;
        mConnAddr = connAddr;
        mListener = listener;
        int colon = mConnAddr.indexOf(':');
        mHost = mConnAddr.substring(0, colon);
        mPort = Integer.parseInt(mConnAddr.substring(colon + 1, mConnAddr.length()));
    }

    /**
     * starts the SocketConnector-Thread {@link SocketConnector#run()}
     *
     * @throws IOException
     */
    public void open() throws IOException {
        start();
    }

    /**
     * Closes the socket (TCP Socket) and joins the SocketConnector-Thread
     *
     * @throws IOException
     */
    public void close() throws IOException {
        interrupt();
        try {
            // Waits for run to finish, so mSocket is no longer being replaced while it is closed
            // below.
            join();
        } catch (InterruptedException e) {
        }
        if (mSocket != null) {
            Log.d(mLogTag, "Closing channel " + mHost + ":" + mPort);
            mSocket.close();
            Log.d(mLogTag, "Channel " + mHost + ":" + mPort + " has been closed");
        }
        try {
            // Bounded by SHUTDOWN_TIMEOUT (30000 ms); a thread still alive afterwards is only
            // logged, not forced.
            join(SHUTDOWN_TIMEOUT);
            if (isAlive()) {
                Log.e(mLogTag, "Cannot shutdown VehicleConnector");
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Connects the socket via Tcp ({@link Socket}) to Host and Port (set in constructor),
     * retrying until a listener has been notified or the thread is interrupted.
     */
    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                Log.d(mLogTag, "Opening channel " + mHost + ":" + mPort);
                mSocket = new Socket(mHost, mPort);
                if (mListener != null) {
                    try {
                        mListener.onConnectionEstablished(mSocket.getInputStream(), mSocket.getOutputStream());
                        // Success ends the loop and leaves the socket open for the listener.
                        break;
                    } catch (IOException e) {
                        // If the listener fails, the socket is closed and another attempt follows
                        // after the pause.
                        Log.e(mLogTag, e.getMessage());
                        try {
                            Log.d(mLogTag, "Closing channel " + mHost + ":" + mPort);
                            mSocket.close();
                        } catch (IOException e1) {
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(mLogTag, "Cannot open vehicle connection: ", e);
                if (mSocket != null) {
                    try {
                        Log.d(mLogTag, "Closing channel " + mHost + ":" + mPort);
                        mSocket.close();
                    } catch (IOException e1) {
                    }
                }
            }
            try {
                Thread.sleep(10000L);
            } catch (InterruptedException e) {
                // An interrupt during the pause, as sent by close, ends the loop.
                break;
            }
        }
    }
}
