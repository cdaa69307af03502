package viwi.backendjobs.v1_0.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi JobObject (JSON model).
 */
public class JobObject extends ViwiObject {
    private Integer mJobId;
    private String mMessageId;
    private String mJobPayload;
    private JobAcknowledgeState mJobAcknowledgeState;

    public Integer getJobId() {
        return mJobId;
    }

    public void setJobId(Integer jobId) {
        mJobId = jobId;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    public String getJobPayload() {
        return mJobPayload;
    }

    public void setJobPayload(String jobPayload) {
        mJobPayload = jobPayload;
    }

    public JobAcknowledgeState getJobAcknowledgeState() {
        return mJobAcknowledgeState;
    }

    public void setJobAcknowledgeState(JobAcknowledgeState jobAcknowledgeState) {
        mJobAcknowledgeState = jobAcknowledgeState;
    }
}
