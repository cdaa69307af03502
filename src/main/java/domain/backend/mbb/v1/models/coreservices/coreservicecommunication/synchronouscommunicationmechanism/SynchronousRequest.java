package domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism;

import domain.backend.mbb.v1.models.ModelObject;

/**
 * Base of the requests sent to the MBB backend over HTTP. Each request names its XSD schema, the HTTP method and
 * the schema it accepts as response; the content types follow "application/vnd.vwg.mbb.<schema>+xml".
 * The transient fields are request metadata (HTTP headers), not elements of the document.
 */
public abstract class SynchronousRequest extends ModelObject {
    private static final String CONTENT_TYPE_PREFIX = "application/vnd.vwg.mbb.";
    private static final String CONTENT_TYPE_SUFFIX = "+xml";

    private final transient String mXSDschemaName;
    private final transient String mHTTPMethod;
    private final transient String mAcceptSchemaName;
    private transient Long mJobId;

    protected SynchronousRequest(String schemaName, String httpMethod, String acceptSchemaName) {
        mXSDschemaName = schemaName;
        mHTTPMethod = httpMethod;
        mAcceptSchemaName = acceptSchemaName;
    }

    public String getXSDschemaName() {
        return mXSDschemaName;
    }

    public String getHTTPMethod() {
        return mHTTPMethod;
    }

    public String getHTTPAcceptType() {
        return CONTENT_TYPE_PREFIX + mAcceptSchemaName + CONTENT_TYPE_SUFFIX;
    }

    public String getHTTPContentType() {
        return CONTENT_TYPE_PREFIX + mXSDschemaName + CONTENT_TYPE_SUFFIX;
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
