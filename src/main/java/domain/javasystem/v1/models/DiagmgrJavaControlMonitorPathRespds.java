package domain.javasystem.v1.models;

public class DiagmgrJavaControlMonitorPathRespds {

    private byte[] mDataBlock;

    public byte[] getDataBlock() {
        return mDataBlock;
    }
}
