package domain.javasystem.v1.models;

public class DiagmgrJavaRoutineReqds {

    private long mTransactionId;
    private long mRoutineId;
    private short mControlParameter;

    public long getTransactionId() {
        return mTransactionId;
    }

    public long getRoutineId() {
        return mRoutineId;
    }

    public short getControlParameter() {
        return mControlParameter;
    }
}
