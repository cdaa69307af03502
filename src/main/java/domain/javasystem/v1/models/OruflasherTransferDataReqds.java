package domain.javasystem.v1.models;

public class OruflasherTransferDataReqds {

    private long mSeqNum;
    private byte[] mPayload;

    public void setSeqNum(long seqNum) {
        mSeqNum = seqNum;
    }

    public void setPayload(byte[] payload) {
        mPayload = payload;
    }
}
