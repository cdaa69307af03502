package domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism;

import domain.backend.mbb.v1.models.ModelObject;

/**
 * Base of the responses of the MBB backend. The job id comes with the message (HTTP header or MQTT wire message),
 * not in the document.
 */
public abstract class SynchronousResponse extends ModelObject {
    private transient Long mJobId;

    public long getJobId() {
        return null != mJobId ? mJobId : 0L;
    }

    public boolean hasJobId() {
        return null != mJobId;
    }

    public void setJobId(long jobId) {
        mJobId = jobId;
    }
}
