package domain.backend.atc.v1_0.models.commconfig;

public class SetCommunicationParametersErrorRequest {
    private String mTid;
    private String mType;
    private long mProfileID;
    private int mApnType;
    private long mEventTimestamp;
    private String mResultsCode;

    public void setTid(String tid) {
        mTid = tid;
    }

    public void setType(String type) {
        mType = type;
    }

    public void setProfileID(long profileID) {
        mProfileID = profileID;
    }

    public void setApnType(int apnType) {
        mApnType = apnType;
    }

    public void setEventTimestamp(long eventTimestamp) {
        mEventTimestamp = eventTimestamp;
    }

    public void setResultsCode(String resultsCode) {
        mResultsCode = resultsCode;
    }
}
