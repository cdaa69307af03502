package domain.javasystem.v1.models;

public class DiagmgrGetDatasetVersionRespds {

    private long mDatasetId;
    private boolean mDataset_available;
    private byte[] mDatasetVersion;

    public long getDatasetId() {
        return mDatasetId;
    }

    public boolean getDataset_available() {
        return mDataset_available;
    }

    public byte[] getDatasetVersion() {
        return mDatasetVersion;
    }
}
