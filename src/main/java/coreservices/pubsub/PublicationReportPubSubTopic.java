/*
 * Holds the same report as PublicationReportImpl but implements pubsub.PublicationReport. A result
 * and description are fixed at construction, and a response, error code and metadata may be set
 * later. It can also be built directly with an error code, or copied from a PublicationReportImpl,
 * which converts a report from one interface to the other.
 */
package coreservices.pubsub;

import mitetec.os.Bundle;

public class PublicationReportPubSubTopic implements pubsub.PublicationReport {

    private int mResult;
    private final String mDescription;
    private Object mResponse;
    private int mErrorCode;
    private boolean mHasErrorCode;
    private Bundle mMetaData;

    public PublicationReportPubSubTopic(int result) {
        this(result, "");
    }

    public PublicationReportPubSubTopic(int result, String message) {
        mErrorCode = -1;
        mHasErrorCode = false;
        this.mResult = result;
        this.mDescription = message;
    }

    /**
     * The -1 default is overwritten at once and hasErrorCode becomes true, with an empty
     * description. For example, PublicationReportPubSubTopic(0, -1) still reports hasErrorCode as
     * true.
     */
    public PublicationReportPubSubTopic(int result, int errorCode) {
        mErrorCode = -1;
        mHasErrorCode = false;
        this.mResult = result;
        this.mErrorCode = errorCode;
        this.mHasErrorCode = true;
        this.mDescription = "";
    }

    /**
     * Copies all six values, including hasErrorCode, so a source with no error code keeps -1 and
     * false here. The response and metadata are copied as references, so both reports share the
     * same objects.
     */
    public PublicationReportPubSubTopic(PublicationReportImpl pubSubIdReport) {
        mResult = pubSubIdReport.getResult();
        mErrorCode = pubSubIdReport.getErrorCode();
        mHasErrorCode = pubSubIdReport.hasErrorCode();
        mDescription = pubSubIdReport.getDescription();
        mResponse = pubSubIdReport.getResponse();
        mMetaData = pubSubIdReport.getResponseMetaData();
    }


    public int getResult() {
        return mResult;
    }

    public String getDescription() {
        return mDescription;
    }

    public boolean hasResponse() {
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
    public PublicationReportPubSubTopic setResponse(Object response) {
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

    public PublicationReportPubSubTopic setErrorCode(int errorCode) {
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
