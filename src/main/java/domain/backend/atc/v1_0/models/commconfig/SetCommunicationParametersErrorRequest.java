package domain.backend.atc.v1_0.models.commconfig;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class SetCommunicationParametersErrorRequest extends SynchronousRequest {
    private String mTid;
    private String mType;
    private long mProfileID;
    private int mApnType;
    private long mEventTimestamp;
    private String mResultsCode;

    public SetCommunicationParametersErrorRequest() {
        super("communicationConfSync_v1_0_0", "POST", "communicationConfSync_v1_0_0");
    }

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
