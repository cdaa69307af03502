package coreservices.security.mose;

import java.util.Map;

/**
 * A MOSE container received from the backend: the HTTP headers (X-MOSE names the container type) and the
 * opaque container bytes, passed on unchanged to the subscriber of the response.
 */
public class MoseContainerImpl {
    private static final String HEADER_MOSE = "X-MOSE";

    private final Map<String, String> mHeaders;
    private final byte[] mData;

    public MoseContainerImpl(Map<String, String> headers, byte[] data) {
        mHeaders = headers;
        mData = data;
    }

    /**
     * @return true if the container names its type and holds data
     */
    public boolean validate() {
        String type = mHeaders.get(HEADER_MOSE);
        return type != null && !type.isEmpty() && mData != null && mData.length > 0;
    }
}
