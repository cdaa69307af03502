/*
 * Turns each message queued by OSALIPC into a framed record and hands it out through read(byte[],
 * int, int). A record is a 2-byte channel id derived from the sender mailbox, a 2-byte message id,
 * a 4-byte payload length and then the payload, all written big-endian by DataOutputStream. One
 * record may span several read calls; a new message is taken from the queue only after the
 * previous record is used up. Single-byte read is not supported.
 */
package coreservices.vehicle;

import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class OSALInputStream extends InputStream {

    OSALIPC mSocket;
    public final short mMailbox = 23;
    private final String LOG_TAG = "OSALInputStream";
    public final short mChannelID = 0;

    private byte[] mData = null;
    private int mLastPos = 0;

    OSALInputStream(OSALIPC aThis) {
        mSocket = aThis;
    }

    @Override
    public int read() throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");

    }

    @Override
    public int read(byte[] data, int pos, int size) throws IOException {
        try {
            // mLastPos of 0 means the previous record was fully delivered, so the next message is
            // taken from the queue, blocking until one arrives.
            if (mLastPos == 0) {
                OSALMessage newMessage = mSocket.readChannel();
                byte[] dataBuffer = newMessage.getPayload();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeShort(channelFromMailbox(newMessage.getSenderId()));
                dos.writeShort((short)newMessage.getId());
                // A null payload is framed with length 0 and no data bytes.
                int len = dataBuffer != null ? dataBuffer.length : 0;
                dos.writeInt(len);
                if (0 < len) {
                    dos.write(dataBuffer, 0, len);
                }
                dos.flush();
                mData = baos.toByteArray();
            }
            // Example: a 20-byte record read with size 8 returns 8, 8 and then 4 bytes, while
            // mLastPos goes 8, 16 and back to 0.
            int count = Math.min(size, mData.length - mLastPos);
            System.arraycopy(mData, mLastPos, data, pos, count);
            mLastPos += count;
            if (mLastPos >= mData.length) {
                mLastPos = 0;
            }
            return count;
        } catch (InterruptedException ie) {
            throw new IOException(ie.getMessage());
        }

    }

    // Maps the sender mailbox to a channel id; unknown mailboxes map to the vehicle channel.
    private short channelFromMailbox(int mailboxId) {
        // Mailboxes 6 and 18 both map to the diagnostics channel, and mailbox 4 gives the same
        // result as the default.
        Channel retChannel = Channel.VEHICLE_CHANNEL;
        switch (mailboxId) {
            case 4:
                retChannel = Channel.VEHICLE_CHANNEL;
                break;
            case 19:
                retChannel = Channel.ECALL_AUX_CHANNEL;
                break;
            case 48:
                retChannel = Channel.WLAN_CHANNEL;
                break;
            case 27:
                retChannel = ChannelIntern.CAIMAN_CHANNEL;
                break;
            case 2:
                retChannel = ChannelIntern.POWERMAN_CHANNEL;
                break;
            case 22:
                retChannel = ChannelIntern.MODEMCTRL_CHANNEL;
                break;
            case 20:
                retChannel = ChannelIntern.VKMSMAN_CHANNEL;
                break;
            case 7:
                retChannel = ChannelIntern.AUTHENTICATION_CHANNEL;
                break;
            case 34:
                retChannel = ChannelIntern.ETHERMAN_CHANNEL;
                break;
            case 50:
                retChannel = ChannelIntern.RTM_HOM_CHANNEL;
                break;
            case 21:
                retChannel = ChannelIntern.BASEBAND_SYSTEM_CHANNEL;
                break;
            case 54:
                retChannel = ChannelIntern.ORU_FLASHER_CHANNEL;
                break;
            case 62:
                retChannel = ChannelIntern.MANIFEST_MAN_CHANNEL;
                break;
            case 63:
                retChannel = ChannelIntern.SOCKS_GW_CHANNEL;
                break;
            case 64:
                retChannel = ChannelIntern.SERVICE_ROUTER_CHANNEL;
                break;
            case 65:
                retChannel = ChannelIntern.MQTT_GW_CHANNEL;
                break;
            case 66:
                retChannel = ChannelIntern.IDS_MASTER_CHANNEL;
                break;
            case 6:
                retChannel = Channel.DIAGNOSTICS_CHANNEL;
                break;
            case 18:
                retChannel = Channel.DIAGNOSTICS_CHANNEL;
                break;
        }
        // The channel is turned into its numeric id through its string form and narrowed to short
        // to fit the 2-byte header field.
        return (short) ChannelIntern.toId(retChannel.toString());
    }
}
