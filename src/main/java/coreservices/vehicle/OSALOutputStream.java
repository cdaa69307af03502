/*
 * Collects one outgoing message as header fields followed by payload and publishes it through
 * OSALIPC. The channel, message id and payload length must be written first, one per call, through
 * write(short) or write(byte[]); payload bytes follow through any write method. Once the declared
 * length is reached, flush publishes to the mailbox mapped from the channel and resets for the
 * next message. mPos tracks which field comes next, so calls must follow this order.
 */
package coreservices.vehicle;

import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.util.UInt16;
import coreservices.util.UInt32;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mitetec.util.Log;

public class OSALOutputStream extends OutputStream {

    final String LOG_TAG = "OSALOutputStream";
    OSALIPC mSocket;
    ByteArrayOutputStream mBaos;
    DataOutputStream mDos;
    int mId;

    /**
     * Byte offset within the framed message: 0 expects the channel, 2 the message id, 4 the
     * length, and 8 or more means payload.
     */
    int mPos;
    int mChannel;
    int mDataLen;
    private final int START_POS = 0;
    private final int MAILBOX_ID_POS = START_POS;
    private final int MESSAGE_ID_POS = MAILBOX_ID_POS + Short.SIZE / 8;
    private final int PAYLOAD_LENGTH_POS = MESSAGE_ID_POS + Short.SIZE / 8;
    /**
     * The offsets work out to 0, 2, 4 and 8, matching the 8-byte header that OSALInputStream
     * builds.
     */
    private final int DATA_POS = PAYLOAD_LENGTH_POS + Integer.SIZE / 8;

    /**
     * Maps numeric channel ids to destination mailboxes; channels not listed fall back to mailbox
     * 4.
     */
    private static final Map<Integer, Integer> sChannelMailboxMappings;

    static {
        Map<Integer, Integer> mappings = new HashMap<Integer, Integer>();
        mappings.put(ChannelIntern.toId(Channel.VEHICLE_CHANNEL.toString()), 4);

        mappings.put(ChannelIntern.toId(ChannelIntern.ECALL_AUX_CHANNEL.toString()), 19);
        mappings.put(ChannelIntern.toId(ChannelIntern.POWERMAN_CHANNEL.toString()), 2);
        mappings.put(ChannelIntern.toId(ChannelIntern.MODEMCTRL_CHANNEL.toString()), 22);
        mappings.put(ChannelIntern.toId(ChannelIntern.CAIMAN_CHANNEL.toString()), 27);
        mappings.put(ChannelIntern.toId(ChannelIntern.VKMSMAN_CHANNEL.toString()), 20);
        mappings.put(ChannelIntern.toId(ChannelIntern.BASEBAND_AUX_SYSTEM_CHANNEL.toString()), 21);
        mappings.put(ChannelIntern.toId(ChannelIntern.RTM_HOM_CHANNEL.toString()), 50);
        mappings.put(ChannelIntern.toId(ChannelIntern.AUTHENTICATION_CHANNEL.toString()), 7);
        mappings.put(ChannelIntern.toId(ChannelIntern.ETHERMAN_CHANNEL.toString()), 34);
        mappings.put(ChannelIntern.toId(Channel.WLAN_CHANNEL.toString()), 48);
        mappings.put(ChannelIntern.toId(ChannelIntern.ORU_FLASHER_CHANNEL.toString()), 54);
        mappings.put(ChannelIntern.toId(ChannelIntern.SOCKS_GW_CHANNEL.toString()), 63);
        mappings.put(ChannelIntern.toId(ChannelIntern.SERVICE_ROUTER_CHANNEL.toString()), 64);
        mappings.put(ChannelIntern.toId(ChannelIntern.IDS_MASTER_CHANNEL.toString()), 66);
        mappings.put(ChannelIntern.toId(ChannelIntern.MANIFEST_MAN_CHANNEL.toString()), 62);
        mappings.put(ChannelIntern.toId(ChannelIntern.MQTT_GW_CHANNEL.toString()), 65);

        sChannelMailboxMappings = Collections.unmodifiableMap(mappings);
    }

    OSALOutputStream(OSALIPC aThis) {
        mSocket = aThis;
        initData();
    }

    @Override
    public void write(int b) throws IOException {
        // Single bytes are accepted only as payload; header fields must come through write(short)
        // or write(byte[]).
        if (mPos < DATA_POS) {
            StringBuilder exceptionMessage = new StringBuilder("invalid pos:");
            exceptionMessage.append(mPos);
            throw new IOException(exceptionMessage.toString());
        }
        mDos.writeByte(b);
        mPos++;
        // Reaching the declared length publishes at once, so with a length of 3 the third byte
        // written triggers flush.
        if (mDataLen <= mPos - DATA_POS) {
            flush();
        }
    }

    public void write(short s) throws IOException {
        if (mPos == START_POS) {
            // Header shorts have their two bytes swapped, so a value of 0x0400 is stored as
            // 0x0004.
            mChannel = Short.reverseBytes(s);
            mPos = MESSAGE_ID_POS;
        } else if (mPos == MESSAGE_ID_POS) {
            mId = Short.reverseBytes(s);
            mPos = PAYLOAD_LENGTH_POS;
        } else if (mPos == PAYLOAD_LENGTH_POS) {
            // Here the length comes as a short, while write(byte[]) reads it through UInt32.
            mDataLen = Short.reverseBytes(s);
            mBaos = new ByteArrayOutputStream();
            mDos = new DataOutputStream(mBaos);
            mPos = DATA_POS;
        } else {
            if (mPos < DATA_POS) {
                StringBuilder exceptionMessage = new StringBuilder("invalid pos:");
                exceptionMessage.append(mPos);
                Log.wtf(LOG_TAG, exceptionMessage.toString());
                throw new IOException(exceptionMessage.toString());
            }
            // Payload shorts are written big-endian and advance the position by two.
            mDos.writeShort(s);
            mPos += Short.SIZE / 8;
        }
        // After the channel or message id this never fires, because mPos minus DATA_POS is
        // negative; a declared length of 0 publishes at once with an empty payload.
        if (mDataLen <= mPos - DATA_POS) {
            flush();
        }
    }

    @Override
    public void write(byte[] data) throws IOException {
        if (data == null){
            throw new IOException ("data == null");
        }
        if (mPos == START_POS) {
            if (data.length < 2) {
                throw new IOException("Wrong data size for channel ID:" + data.length);
            }
            mChannel = fromBigEndianByteArray(data);
            mPos = MESSAGE_ID_POS;
        } else if (mPos == MESSAGE_ID_POS) {
            if (data.length < 2) {
                throw new IOException("Wrong data size for message ID:" + data.length);
            }
            mId = fromBigEndianByteArray(data);
            mPos = PAYLOAD_LENGTH_POS;
        } else if (mPos == PAYLOAD_LENGTH_POS) {
            if (data.length < 2) {
                throw new IOException("Wrong data size for message length:" + data.length);
            }
            mDataLen = (int) UInt32.fromBigEndianByteArray(data);
            mBaos = new ByteArrayOutputStream();
            mDos = new DataOutputStream(mBaos);
            mPos = DATA_POS;
        } else {
            if (mPos < DATA_POS) {
                StringBuilder exceptionMessage = new StringBuilder("invalid pos:");
                exceptionMessage.append(mPos);
                Log.wtf(LOG_TAG, exceptionMessage.toString());
                throw new IOException(exceptionMessage.toString());
            }
            // The array is written whole even if it runs past the declared length; flush then logs
            // the mismatch but still publishes everything buffered.
            mDos.write(data);

            mPos += data.length;
        }


        if (mDataLen <= mPos - DATA_POS) {
            flush();
        }
    }

    @Override
    public void flush() throws IOException {
        // mPos 0 means no message was started, so only the reset happens.
        if (mPos != 0) {
            if (mPos < DATA_POS) {
                // mPos 4 means the channel and message id are set but no length, and the message
                // is published with a null payload; mPos 2 throws instead.
                if (mPos == 4) {
                    mSocket.publish(
                            mailboxFromChannel(),
                            mId,
                            null);
                } else {
                    StringBuilder exceptionMessage = new StringBuilder("pos ");
                    exceptionMessage.append(mPos);
                    exceptionMessage.append(" too small, message header was not set");
                    throw new IOException(exceptionMessage.toString());
                }
            }
            else {
                mDos.flush();
                mBaos.flush();
                byte[] sendData = mBaos.toByteArray();
                int sendDataLen = sendData.length;
                // A mismatch is only logged, and the buffered bytes are published as they are.
                if (mDataLen != sendDataLen) {
                    Log.e(LOG_TAG, "inconsistent payload length " + sendDataLen + ":" + mDataLen);
                }
                mSocket.publish(
                        mailboxFromChannel(),
                        mId,
                        sendData);
            }
        }
        // Reached only when no exception was thrown above; after it the next write starts a new
        // header.
        initData();
    }

    private void initData() {
        mId = 0;
        mChannel = 4;
        mDataLen = 0;
        mPos = START_POS;
        mBaos = null;
        mDos = null;
    }

    private int mailboxFromChannel() {
        // Channel ids missing from the map go to mailbox 4.
        return sChannelMailboxMappings.getOrDefault(mChannel, 4);
    }

    private short fromBigEndianByteArray(byte[] byteArray) {
        return (short) UInt16.fromBigEndianByteArray(byteArray);
    }
}
