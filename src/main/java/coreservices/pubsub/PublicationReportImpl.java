/*
 * Carries the outcome of one publication: a result code and description fixed at construction,
 * plus an optional response, error code and response metadata set afterwards. setResponse and
 * setErrorCode return the report so calls can be chained, and toString yields only the
 * description.
 */
package coreservices.pubsub;

import mitetec.os.Bundle;

public class PublicationReportImpl implements PublicationReport {

    private int mResult;
    private final String mDescription;
    private Object mResponse;
    private int mErrorCode;
    private boolean mHasErrorCode;
    private Bundle mMetaData;

    /**
     * The one-argument form uses an empty description.
     */
    public PublicationReportImpl(int result) {
        this(result, "");
    }

    public PublicationReportImpl(int result, String message) {
        // Until setErrorCode is called, hasErrorCode is false and getErrorCode returns -1. Because
        // setErrorCode(-1) is also allowed, callers should check hasErrorCode rather than compare
        // the code with -1.
        mErrorCode = -1;
        mHasErrorCode = false;
        this.mResult = result;
        this.mDescription = message;
    }

    @Override
    public int getResult() {
        return mResult;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public boolean hasResponse() {
        // A response set to null counts as no response.
        return mResponse != null;
    }

    @Override
    public Object getResponse() {
        return mResponse;
    }

    /**
     * Sets a response value.
     *
     * @param response Any object.
     *
     * @return {@code this} object for chaining
     */
    public PublicationReport setResponse(Object response) {
        this.mResponse = response;
        return this;
    }

    @Override
    public boolean hasErrorCode() {
        return mHasErrorCode;
    }
    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    public PublicationReportImpl setErrorCode(int errorCode) {
        this.mHasErrorCode = true;
        this.mErrorCode = errorCode;
        return this;
    }

    public Bundle getResponseMetaData() {
        return mMetaData;
    }

    public void setResponseMetaData(Bundle metaData) {
        this.mMetaData = metaData;
    }

    @Override public String toString() {
        return this.mDescription;
    }
}
