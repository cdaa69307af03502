package domain.javasystem.v1.models;

public class DiagmgrJavaControlMonitorPathIndds {

    private byte[] mDataBlock;

    public byte[] getDataBlock() {
        return mDataBlock;
    }
}
