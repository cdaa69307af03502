package domain.javasystem.v1.models;

public class DiagmgrDatasetCheckIndds {

    private long mDatasetId;
    private boolean mIsValid;
    private boolean mIsPlausible;

    public long getDatasetId() {
        return mDatasetId;
    }

    public boolean getIsValid() {
        return mIsValid;
    }

    public boolean getIsPlausible() {
        return mIsPlausible;
    }
}
