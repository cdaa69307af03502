package domain.javasystem.v1.models;

public class DiagmgrJavaGetCodingRespds {

    private long mStatus;
    private short[] mCodings;

    public long getStatus() {
        return mStatus;
    }

    public short[] getCodings() {
        return mCodings;
    }
}
