/*
 * Turns message callbacks from a native vehicle connector into a readable byte stream. handleMsg
 * queues each incoming message, tagged with a sender id fixed by the channel. read takes one
 * message at a time and frames it as big-endian sender id (16 bits), message id (16 bits), payload
 * length (32 bits) and payload. A frame is handed out over as many read calls as the caller's
 * buffer size needs. A read with no frame in progress blocks until a message arrives.
 */
package coreservices.vehicle.icas;

import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.vehicle.OSALMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import vwif.vehicle.services.val.IValMessageCallback;

public class ICASInputStream extends InputStream implements IValMessageCallback {
    /**
     * mData holds the current frame. mLastPos is the offset of its next unread byte, and 0 means
     * no frame is in progress.
     */
    private byte[] mData = null;
    private int mLastPos = 0;
    private final int mSenderId;

    public  ICASInputStream(VehicleConnectorICAS.ConnectorChannel channel){
        switch (channel) {
            case BAP:
                mSenderId = ChannelIntern.toId(Channel.VEHICLE_CHANNEL.toString());
                break;
            case SYS_ICAS:
                mSenderId = ChannelIntern.toId(ChannelIntern.ICAS_CHANNEL.toString());
                break;
            case DIAG_ARA:
                mSenderId = ChannelIntern.toId(Channel.DIAGNOSTICS_CHANNEL.toString());
                break;
            case ARA_COM:
            default:
                mSenderId = ChannelIntern.toId(Channel.ARACOM_CHANNEL.toString());
        }
    }


    /**
     * Unbounded LinkedBlockingQueue, so put in handleMsg does not wait for capacity.
     */
    BlockingQueue<OSALMessage> mQueue = new LinkedBlockingQueue<OSALMessage>();

    @Override
    @Deprecated
    public int read() throws IOException {
        // Single-byte reads always fail, so callers must use the array form.
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public int read(byte[] data, int pos, int size) throws IOException {
        try {
            OSALMessage newMessage;
            // A new frame is built only once the previous one has been fully consumed.
            if (mLastPos == 0) {
                newMessage = mQueue.take();
                byte[] dataBuffer = newMessage.getPayload();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeShort(newMessage.getSenderId());
                dos.writeShort((short) newMessage.getId());
                int len = ((dataBuffer != null) ? dataBuffer.length : 0);
                dos.writeInt(len);
                if (0 < len) {
                    dos.write(dataBuffer, 0, len);
                }
                dos.flush();
                mData = baos.toByteArray();
            }
            // A single call never spans two frames. For example, a 12-byte frame (4-byte payload)
            // read with size 5 returns 5, 5 and then 2, after which mLastPos goes back to 0.
            int count = Math.min(size, mData.length - mLastPos);
            System.arraycopy(mData, mLastPos, data, pos, count);
            mLastPos += count;
            if (mLastPos >= mData.length) {
                mLastPos = 0;
            }
            return count;
        } catch (InterruptedException e) {
            // An interrupt during take is rethrown as an IOException.
            throw new IOException(e);
        }
    }

    @Override
    public void handleMsg(int iId, byte[] aData) {
        try {
            // If the put is interrupted, the message is dropped without notice.
            mQueue.put(new OSALMessage(aData, iId, mSenderId));
        } catch (InterruptedException e) {

        }
    }
}
