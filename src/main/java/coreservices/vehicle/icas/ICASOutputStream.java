/*
 * Parses frames written to it piece by piece (channel id, message id, payload length, payload) and
 * passes each finished message to the native connector as id plus payload. mPos acts as a state
 * machine over the header field offsets. The first write is the channel id, which is discarded;
 * the second is the message id; the third is the length; later writes add to the payload. Each
 * header field must come in its own write call, as VehicleDataWriter writes them. Once the payload
 * reaches the announced length, flush sends it and resets all state for the next frame.
 */
package coreservices.vehicle.icas;

import coreservices.util.UInt16;
import coreservices.util.UInt32;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import vwif.vehicle.services.val.IValConnectorNative;

public class ICASOutputStream extends OutputStream {
    /**
     * The header field offsets are 0, 2 and 4, and the payload starts at 8.
     */
    private static final int START_POS = 0;
    private static final int CHANNEL_ID_POS = START_POS;
    private static final int MESSAGE_ID_POS = CHANNEL_ID_POS + Short.BYTES;
    private static final int PAYLOAD_LENGTH_POS = MESSAGE_ID_POS + Short.BYTES;
    private static final int DATA_POS = PAYLOAD_LENGTH_POS + Integer.BYTES;

    private final IValConnectorNative mConnector;
    private int mId;
    private int mDataLen;
    ByteArrayOutputStream mBaos;
    DataOutputStream mDos;
    /**
     * In the header stages, mPos jumps from field offset to field offset whatever the array
     * length. Only in the payload stage does it count bytes.
     */
    private int mPos;

    public ICASOutputStream(IValConnectorNative connector) {
        mConnector = connector;
        resetData();
    }

    private void resetData() {
        mId = 0;
        mDataLen = 0;
        mPos = 0;
        mBaos = null;
        mDos = null;
    }

    @Override
    @Deprecated
    public void write(int b) throws IOException {
        // Single bytes are accepted only after the full header has been written.
        if (mPos >= DATA_POS) {
            mDos.writeByte(b);
            mPos++;
            if (mDataLen <= mPos - DATA_POS) {
                flush();
            }
        } else {
            throw new IOException("Invalid pos: " + mPos);
        }
    }

    /**
     * This short form uses the same stages as the array form. The message id and length are taken
     * with their bytes swapped, and the length here is limited to 16 bits.
     */
    public void write(short s) throws IOException {
        if (mPos == START_POS) {
            mPos = MESSAGE_ID_POS;
        } else if (mPos == MESSAGE_ID_POS) {
            mId = Short.reverseBytes(s);
            mPos = PAYLOAD_LENGTH_POS;
        } else if (mPos == PAYLOAD_LENGTH_POS) {
            mDataLen = Short.reverseBytes(s);
            mBaos = new ByteArrayOutputStream();
            mDos = new DataOutputStream(mBaos);
            mPos = DATA_POS;
        } else if (mPos >= DATA_POS) {
            mDos.writeShort(s);
            mPos += Short.BYTES;
        } else {
            throw new IOException("Invalid pos: " + mPos);
        }
        if (mDataLen <= mPos - DATA_POS) {
            flush();
        }
    }

    @Override
    public void write(byte[] data) throws IOException {
        if (data == null) throw new IOException("data must not be null");
        if (mPos == START_POS) {
            if (data.length < Short.BYTES) {
                throw new IOException("Wrong data size for channel ID: " + data.length);
            }
            mPos = MESSAGE_ID_POS;
        } else if (mPos == MESSAGE_ID_POS) {
            if (data.length < Short.BYTES) {
                throw new IOException("Wrong data size for message ID: " + data.length);
            }
            // Reads the first two bytes as an unsigned big-endian value; any further bytes are
            // ignored.
            mId = UInt16.fromBigEndianByteArray(data);
            mPos = PAYLOAD_LENGTH_POS;
        } else if (mPos == PAYLOAD_LENGTH_POS) {
            if (data.length < Short.BYTES) {
                throw new IOException("Wrong data size for message ID: " + data.length);
            }
            // The 32-bit length is narrowed to int.
            mDataLen = (int) (UInt32.fromBigEndianByteArray(data));
            mBaos = new ByteArrayOutputStream();
            mDos = new DataOutputStream(mBaos);
            mPos = DATA_POS;
        } else if (mPos >= DATA_POS) {
            // The payload may arrive over several writes. If more bytes arrive than were
            // announced, the length check in flush fails.
            mDos.write(data);
            mPos += data.length;
        } else {
            throw new IOException("Invalid pos: " + mPos);
        }
        // With a length of 0 this fires right after the length field (0 <= 8 - 8), so an empty
        // payload is sent. Before the header is complete the difference is negative, so it does
        // not fire.
        if (mDataLen <= mPos - DATA_POS) {
            flush();
        }
    }

    @Override
    public void flush() throws IOException {
        try {
            // When mPos is 0 nothing is pending. This makes the explicit flush after an automatic
            // one do nothing.
            if (mPos != 0) {
                if (mPos >= DATA_POS) {
                    mDos.flush();
                    mBaos.flush();
                    byte[] sendData = mBaos.toByteArray();
                    int sendDataLen = sendData.length;
                    if (mDataLen == sendDataLen) {
                        mConnector.sendMsg(mId, sendData);
                    } else {
                        resetData();
                        throw new IOException(
                                "Inconsistent payload length, data length should be " +
                                        mDataLen + " but byte-array size is " + sendDataLen);
                    }
                } else if (mPos == PAYLOAD_LENGTH_POS) {
                    // When the header stopped after the message id, the message is sent with a
                    // null payload.
                    mConnector.sendMsg(mId, null);
                } else {
                    throw new IOException(
                            "Pos " + mPos + " too small, message header was not set");
                }
            }
        } catch (IOException e) {
            // The new exception carries only the original message, not the original exception as
            // its cause.
            throw new IOException("Error flushing ICASOutputStream: " + e.getMessage());
        } finally {
            // The state is reset on every outcome, so the next write always starts a new frame.
            resetData();
        }
    }
}
