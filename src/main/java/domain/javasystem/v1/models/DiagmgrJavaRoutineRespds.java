package domain.javasystem.v1.models;

public class DiagmgrJavaRoutineRespds {

    private long mTransactionId;
    private long mRoutineId;
    private short mControlParameter;
    private short mRoutineStatus;
    private int mRoutineResult;

    public void setTransactionId(long transactionId) {
        mTransactionId = transactionId;
    }

    public void setRoutineId(long routineId) {
        mRoutineId = routineId;
    }

    public void setControlParameter(short controlParameter) {
        mControlParameter = controlParameter;
    }

    public void setRoutineStatus(short routineStatus) {
        mRoutineStatus = routineStatus;
    }

    public void setRoutineResult(int routineResult) {
        mRoutineResult = routineResult;
    }
}
