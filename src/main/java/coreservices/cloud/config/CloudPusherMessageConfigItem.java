/*
 * Adds per-message settings to the job item's routing fields; CloudPusherMessageConfig indexes
 * these items by the inherited serviceId and operationId.
 */
package coreservices.cloud.config;

public class CloudPusherMessageConfigItem extends CloudPusherJobConfigItem {

    /**
     * Integer.MAX_VALUE, so an item whose setMaxRetries is never called carries the largest int as
     * its limit.
     */
    public static final int MAX_RETRIES_DEFAULT = Integer.MAX_VALUE;

    /**
     * These String fields, like responseSchema and httpMethod below, start as null, unlike the
     * inherited ones that start empty, so readers must allow for null here.
     */
    protected String responseId;
    protected String errorHandler;
    /**
     * Numeric defaults are priority 5, ttlSec 0 and maxRetries MAX_RETRIES_DEFAULT; the setters
     * store any int without range checks.
     */
    protected int priority = 5;
    protected int ttlSec = 0;
    protected int maxRetries = MAX_RETRIES_DEFAULT;
    /**
     * Both boolean flags default to false until their setters are called.
     */
    protected boolean replacePrevious = false;
    protected String responseSchema;
    protected String httpMethod;
    protected boolean ackRequired = false;

    public CloudPusherMessageConfigItem() {
        // Default constructor
    }

    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(final String responseId) {
        this.responseId = responseId;
    }

    public String getErrorHandler() {
        return errorHandler;
    }

    public void setErrorHandler(final String errorHandler) {
        this.errorHandler = errorHandler;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(final int priority) {
        this.priority = priority;
    }

    public int getTtlSec() {
        return ttlSec;
    }

    public void setTtlSec(final int ttlSec) {
        this.ttlSec = ttlSec;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(final int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public boolean isReplacePrevious() {
        return replacePrevious;
    }

    public void setReplacePrevious(final boolean replacePrevious) {
        this.replacePrevious = replacePrevious;
    }

    public String getResponseSchema() {
        return responseSchema;
    }

    public void setResponseSchema(final String responseSchema) {
        this.responseSchema = responseSchema;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(final String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public boolean isAckRequired() {
        return ackRequired;
    }

    public void setAckRequired(final boolean ackRequired) {
        this.ackRequired = ackRequired;
    }

    @Override
    public String toString() {
        // Prints inherited and own fields on one line under the label CloudPusherMessageConfig;
        // unset String fields show as null.
        return "CloudPusherMessageConfig{" +
                "serviceId=" + serviceId +
                ", operation=" + operationId +
                ", payloadSchema=" + payloadSchema +
                ", payloadFormat=" + payloadFormat +
                ", pubSubId=" + pubSubId +
                ", protocol=" + protocol +
                ", responseId=" + responseId +
                ", errorHandler=" + errorHandler +
                ", priority=" + priority +
                ", ttlSec=" + ttlSec +
                ", maxRetries=" + maxRetries +
                ", replacePrevious=" + replacePrevious +
                ", responseSchema=" + responseSchema +
                ", httpMethod =" + httpMethod +
                ", ackRequired=" + ackRequired +
                "}";
    }

}
