/*
 * Holds, in final fields, a payload from one native read together with the message id and sender
 * mailbox id taken with it; the payload array is stored as given, not copied.
 */
package coreservices.vehicle;

public class OSALMessage {

    private final byte[] mBuffer;
    private final int mId;
    private final int mSenderId;

    public OSALMessage(byte[] payload, int id, int senderId) {
        mBuffer = payload;
        mId = id;
        mSenderId = senderId;
    }

    public int getId() {
        return mId;
    }

    public int getSenderId() {
        return mSenderId;
    }

    public byte[] getPayload() {
        return mBuffer;
    }
}
