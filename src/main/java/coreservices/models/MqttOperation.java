/*
 * Describes one MQTT operation: which broker and scope it belongs to, the topic it uses, its
 * quality of service and a set of delivery options. The identity fields are fixed in the
 * constructor, while broker id, pub/sub id, schema, diagnosis address, APN type and the delivery
 * options can be changed through setters. validate() joins base topic and topic into the complete
 * topic and checks it with Paho's MqttTopic.validate before checking the required fields;
 * getHandlerKey() and getQos() derive values from the stored strings.
 */
package coreservices.models;

import coreservices.configuration.type.ExtAuthEnum;

import org.eclipse.paho.client.mqttv3.MqttTopic;

/**
 * Model information to define the MQTT operation structure.
 */

public class MqttOperation {

    /**
     * Only these two QoS strings pass validate(); getQos() maps QOS_1 to 1 and anything else,
     * including null or unknown text, to 0.
     */
    public static final String QOS_0 = "QoS_0";
    public static final String QOS_1 = "QoS_1";

    private final String mScope;
    private final boolean mAuthUser;
    private String mBrokerId;
    private final String mBaseTopic;
    private final String mTopic;
    private final String mQos;
    private final String mServiceId;
    private final String mOperationId;
    private String mPubSubId;
    private String mSchema;
    private String mDiagnosisAddress;
    private final boolean mPermissionGranted;
    private boolean mAckRequired;
    private short mApnType;
    /**
     * TTL, retry count and replace flag are not constructor arguments and start at 0 or false
     * until their setters run.
     */
    private int mTtlSec;
    private ExtAuthEnum mExtAuth;
    private boolean mReplacePrevious;
    private int mMaxRetries;

    public MqttOperation(String scope,
                         final boolean authUser,
                         String brokerId,
                         String baseTopic,
                         String topic,
                         String qos,
                         String serviceId,
                         String operationId,
                         String pubSubId,
                         String schema,
                         String diagnosisAddress,
                         boolean permission,
                         short apnType,
                         ExtAuthEnum extAuthEnum) {
        mScope = scope;
        mAuthUser = authUser;
        mBrokerId = brokerId;
        mBaseTopic = baseTopic;
        mTopic = topic;
        mQos = qos;
        mServiceId = serviceId;
        mOperationId = operationId;
        mPubSubId = pubSubId;
        mSchema = schema;
        mDiagnosisAddress = diagnosisAddress;
        mPermissionGranted = permission;
        mApnType = apnType;
        mExtAuth = extAuthEnum;
        // Acknowledgement starts off for every new operation; only setAckRequired turns it on.
        mAckRequired = false;
    }

    /**
     * Checks that all required members are set and that the complete topic is valid.
     *
     * @return true if valid
     */
    public boolean validate() {
        try {
            // Checked before building the complete topic, since a null topic with a non-empty base
            // would otherwise yield the text base/null.
            if (mTopic == null) {
                return false;
            }
            // The second argument false forbids wildcards, so a complete topic containing + or #
            // fails; Paho reports an invalid topic by throwing IllegalArgumentException, which the
            // catch turns into false.
            MqttTopic.validate(getCompleteTopic(), false);

            // Scope, broker id and pub/sub id must be non-empty, the base topic only non-null, and
            // QoS exactly one of the two constants; service and operation ids are not checked.
            return (mScope != null
                    && !mScope.isEmpty()
                    && mBrokerId != null
                    && !mBrokerId.isEmpty()
                    && mBaseTopic != null   // Base can be empty
                    && mTopic != null
                    && mPubSubId != null
                    && !mPubSubId.isEmpty()
                    && (QOS_1.equals(mQos) || QOS_0.equals(mQos)));

        } catch (IllegalArgumentException | IllegalStateException ex) {
            return false;
        }
    }

    public String getScope() {
        return mScope;
    }

    public boolean isUserAuthentication() {
        return mAuthUser;
    }

    public String getBrokerId() {
        return mBrokerId;
    }

    public String getServiceId() {
        return mServiceId;
    }

    public String getOperationId() {
        return mOperationId;
    }

    public String getBaseTopic() {
        return mBaseTopic;
    }

    public String getTopic() {
        return mTopic;
    }

    public String getCompleteTopic() {
        // The separator is added only for a non-empty base, e.g. base a/b and topic c give a/b/c,
        // while a null or empty base gives just c.
        return (mBaseTopic != null && !mBaseTopic.isEmpty() ? mBaseTopic + "/" + mTopic : mTopic);
    }

    public int getQos() {
        return QOS_1.equals(mQos) ? 1 : 0;
    }

    public String getOriginalQos() {
        return mQos;
    }

    public String getPubSubId() {
        return mPubSubId;
    }

    public String getSchema() {
        return mSchema;
    }

    public String getDiagnosisAddress() {
        return mDiagnosisAddress;
    }

    /**
     * Joins broker id and scope with a slash, e.g. broker b1 and scope s give b1/s; a null part
     * appears as the text null.
     */
    public String getHandlerKey() {
        return mBrokerId + '/' + mScope;
    }

    public boolean getPermission() {
        return mPermissionGranted;
    }

    public short getAPNType(){
        return mApnType;
    }

    public ExtAuthEnum getExtAuth(){
        return mExtAuth;
    }

    public void setPubSubId(String pubSubId) {
        mPubSubId = pubSubId;
    }

    public void setSchema(String schema) {
        mSchema = schema;
    }

    public void setBrokerId(String brokerId) {
        mBrokerId = brokerId;
    }

    public void setDiagnosisAddress(String diagnosisAddress) {
        mDiagnosisAddress = diagnosisAddress;
    }

    public void setApnType(short apnType) {
        mApnType = apnType;
    }

    public boolean isAckRequired() {
        return mAckRequired;
    }

    public void setAckRequired(boolean ackRequired) {
        mAckRequired = ackRequired;
    }

    public int getTtlSec() {
        return mTtlSec;
    }

    public void setTtlSec(int ttlSec) {
        mTtlSec = ttlSec;
    }

    public int getMaxRetries() {
        return mMaxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        mMaxRetries = maxRetries;
    }

    public boolean getReplacePrevious(){
        return mReplacePrevious;
    }

    public void setReplacePrevious(boolean replacePrevious) {
        this.mReplacePrevious = replacePrevious;
    }

    @Override
    public String toString() {
        // Scope and schema print as empty text when null, while the other strings print null; the
        // output starts and ends with a line break for multi-line logs.
        return "\nBrokerId         = " + mBrokerId
                + "\nScope            = " + (mScope == null ? "" : mScope)
                + "\nBaseTopic        = " + mBaseTopic
                + "\nTopic            = " + mTopic
                + "\nQos              = " + mQos
                + "\nServiceId        = " + mServiceId
                + "\nOperationId      = " + mOperationId
                + "\nPubSubId         = " + mPubSubId
                + "\nSchema           = " + (mSchema == null ? "" : mSchema)
                + "\nDiagnosisAddress = " + mDiagnosisAddress
                + "\nPermission       = " + (mPermissionGranted ? "Granted" : "Denied")
                + "\nAckRequired      = " + mAckRequired
                + "\nAPN Type         = " + mApnType
                + "\nExtAuth          = " + mExtAuth
                + "\nMaxRetries       = " + mMaxRetries
                + "\nReplacePrevious  = " + mReplacePrevious
                + "\n";
    }

}
