package domain.backend.xml.coreservices.coreservicecommunication.synchronouscommunicationmechanism;

import domain.backend.mbb.v1.models.ModelObject;

/**
 * Base of the plain XML requests published on pub/sub and sent over HTTP. The transient fields are request metadata
 * (HTTP method and headers, related job id), not elements of the document.
 */
public abstract class SynchronousRequest extends ModelObject {
    private final transient String mHTTPMethod;
    private final transient String mHTTPContentType;
    private final transient String mHTTPAcceptType;
    private transient Long mJobId;

    protected SynchronousRequest(String httpMethod, String contentType, String acceptType) {
        mHTTPMethod = httpMethod;
        mHTTPContentType = contentType;
        mHTTPAcceptType = acceptType;
    }

    public String getHTTPMethod() {
        return mHTTPMethod;
    }

    public String getHTTPContentType() {
        return mHTTPContentType;
    }

    public String getHTTPAcceptType() {
        return mHTTPAcceptType;
    }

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
