package domain.javasystem.v1.models;

public class OruflasherRequestDownloadReqds {

    private int mMemAddressLength;
    private byte[] mMemAddress;
    private long mTotalSize;
    private long mEncryptionType;

    public OruflasherRequestDownloadReqds() {
    }

    public OruflasherRequestDownloadReqds(int memAddressLength, byte[] memAddress, long totalSize, long encryptionType) {
        mMemAddressLength = memAddressLength;
        mMemAddress = memAddress;
        mTotalSize = totalSize;
        mEncryptionType = encryptionType;
    }
}
