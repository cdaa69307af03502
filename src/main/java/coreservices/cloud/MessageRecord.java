package coreservices.cloud;

import coreservices.cloud.config.CloudPusherMessageConfigItem;
import coreservices.pubsub.IMessageObserver;
import coreservices.token.ITokenService;
import coreservices.token.Token;

import java.util.EnumSet;
import java.util.Map;

import mitetec.os.Bundle;
import mitetec.os.SystemClock;

/**
 * Holds the properties of a cloud request.
 */
public class MessageRecord {

    /**
     * Shared by all records. It is 0 before the first record, so the first id is 1.
     */
    private static int lastId = 0;

    /**
     * Returns the next record id, wrapping back to 1 on overflow.
     *
     * @return the id to be used
     */
    private static int getNextId() {
        // After Integer.MAX_VALUE the increment goes negative and is reset to 1, so ids stay
        // positive as getId promises. Ids repeat only after a wrap.
        lastId++;

        if (lastId <= 0) {
            lastId = 1;
        }

        return lastId;
    }

    // record specific data
    private final int mId;
    private final long mCreationTimeMs;
    /**
     * Changed only by increaseSendFailCount and setSendFailCount.
     */
    private int mSendFailCount = 0;

    // message data
    private final String     mMessageId;
    private final int        mPublicationId;
    private final IMessageObserver mObserver;
    private final Bundle           mMetaData;
    private final String           mUserId;

    // JSON or Byte
    private byte[] mSerializedByteData;
    private Map<String, Object> mSerializedJsonMap;

    // Message Config from a MessageRecord
    private final CloudPusherMessageConfigItem mMsgConfig;

    // Message Model type
    private final Object mModel;
    private final CloudPusherQueue.ModelType mModelType;

    // len, timeouts etc.
    private final long    mTtlExpiry;
    private final int     mMaxRetries;
    /**
     * Stays 0 until setNextRetry is called.
     */
    private long  mNextRetry;

    // Network Queue
    private Token mToken;
    private ITokenService.AuthType mAuthType;
    // JobId
    private long mJobId;
    private boolean mHasJobId = false;

    /**
     * Creates a new MessageRecord for a publish. It reads the TTL and maxretries
     * data either from the metadata bundle or from the currently known message config.
     *
     * @param messageId
     * @param model
     * @param metadata
     * @param msgCfg
     * @param userId
     * @param publicationId
     * @param observer
     */
    public MessageRecord(String messageId, Object model, Bundle metadata, CloudPusherMessageConfigItem msgCfg, String userId,
            int publicationId, IMessageObserver observer) {

        // A null model gives NONE. A model whose class matches no configured type gives
        // NOT_SUPPORTED and is dropped, stored as null.
        if(model != null) {
            // check the configured model types, if the assigned class has a configured model type
            CloudPusherQueue.ModelType modelType = null;
            // The first constant in declaration order whose class equals the model's class or is a
            // supertype of it wins, so reordering ModelType can change the chosen type. Constants
            // without a class are skipped.
            for(CloudPusherQueue.ModelType type : EnumSet.allOf(CloudPusherQueue.ModelType.class)){
                if(type.getClassForType() != null && type.getClassForType().isAssignableFrom(model.getClass())) {
                    modelType = type;
                    break;
                }
            }
            if(modelType != null) {
                this.mModel = model;
                this.mModelType = modelType;
            } else {
                this.mModelType = CloudPusherQueue.ModelType.NOT_SUPPORTED;
                this.mModel = null;
            }

        } else {
            this.mModelType = CloudPusherQueue.ModelType.NONE;
            this.mModel = null;
        }

        this.mMessageId = messageId;
        this.mMetaData = metadata;

        this.mMsgConfig = msgCfg;

        this.mPublicationId = publicationId;
        this.mObserver = observer;
        this.mId = getNextId();   // id for the current record

        this.mUserId = userId;

        // Base for mTtlExpiry, so the expiry is on the same uptimeMillis scale.
        mCreationTimeMs = SystemClock.uptimeMillis();

        // read max retries, could be eventually overwritten by metadata
        if(null != metadata && metadata.containsKey("#Meta#MaxRetries")) {
            // read the value from metadata if present, otherwise from the config
            mMaxRetries = metadata.getInt("#Meta#MaxRetries");
        } else {
            // "#Meta#MaxRetries" in the metadata wins over the config. With neither, maxRetries is
            // 0.
            mMaxRetries = (mMsgConfig == null) ? 0 : mMsgConfig.getMaxRetries();
        }

        // read ttl, could be eventually overwritten by metadata
        int timeToLive = (mMsgConfig == null) ? 0 : mMsgConfig.getTtlSec();
        // The metadata TTL replaces the config TTL, even when it is 0. Example: created at uptime
        // 5000 ms with a TTL of 30 s gives an expiry of 35000. A TTL of 0 gives an expiry of 0,
        // meaning no limit. The 1000L keeps the product in long range.
        if (null != metadata
            && metadata.containsKey("#Meta#TimeToLiveSeconds")) {
            // read the value either from metadata or from the config
            timeToLive = metadata.getInt("#Meta#TimeToLiveSeconds");
        }
        // assign ttl limit (if set) otherwise field is set to 0
        mTtlExpiry = (timeToLive == 0) ? 0 : (mCreationTimeMs + (1000L * timeToLive));
    }

    //
    // Getters and setters
    //

    public CloudPusherQueue.ModelType getMessageModelType() {
        return mModelType;
    }

    public <T> T getMessageModel(Class<T> clazz) {
        // This is an identity check, not assignability. A superclass of the registered class
        // returns null even when the model is an instance of it.
        if(clazz != null && mModelType.getClassForType() == clazz) {
            return clazz.cast(mModel);
        } else {
            return null;
        }
    }

    /**
     * Untyped access. It is null for NONE and NOT_SUPPORTED.
     */
    public Object getMessageModel() {
        return mModel;
    }

    /**
     * Always positive.
     *
     * @return id for the MessageRecord.
     */
    public int getId() {
        return mId;
    }

    public long getCreationTimeMs() {
        return mCreationTimeMs;
    }

    public int getSendFailCount() {
        return mSendFailCount;
    }

    public void increaseSendFailCount() {
        mSendFailCount ++;
    }

    public void setSendFailCount(int count) {
        mSendFailCount = count;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public int getPublicationId() {
        return mPublicationId;
    }

    public IMessageObserver getObserver() {
        return mObserver;
    }

    public Bundle getMetaData() {
        return mMetaData;
    }

    public byte[] getRequestByteData() {
        return mSerializedByteData;
    }

    public void setRequestByteData(byte[] byteData) {
        mSerializedByteData = byteData;
    }

    public CloudPusherMessageConfigItem getMsgConfig() {
        return mMsgConfig;
    }

    /**
     * 0 when no TTL applies, otherwise an uptimeMillis value.
     */
    public long getTtlExpiry() {
        return mTtlExpiry;
    }

    public int getMaxRetries() {
        return mMaxRetries;
    }

    public long getNextRetry() {
        return mNextRetry;
    }

    public void setNextRetry(long nextRetry) {
        this.mNextRetry = nextRetry;
    }

    public Token getToken() {
        return mToken;
    }

    public void setToken(Token token) {
        mToken = token;
    }

    /**
     * Returns the user id.
     *
     * @return the user id given at creation
     */
    public String getUserId() {
        return mUserId;
    }

    public Map<String, Object> getRequestJsonMap() {
        return mSerializedJsonMap;
    }

    public void setRequestJsonMap(Map<String, Object> jsonMap) {
        mSerializedJsonMap = jsonMap;
    }

    public ITokenService.AuthType getAuthType() {
        return mAuthType;
    }

    public void setAuthType(ITokenService.AuthType authType) {
        mAuthType = authType;
    }

    public boolean hasJobId() {
        return mHasJobId;
    }

    public long getJobId() {
        return mJobId;
    }

    /**
     * The flag tells "no job id" apart from a job id of 0.
     */
    public void setJobId(long jobId) {
        mHasJobId = true;
        mJobId = jobId;
    }

    //
    // Override Object
    //

    @Override
    public String toString() {
        // Metadata and observer are shown only by presence, never by content.
        return "id=" + mId + ",messageId=" + mMessageId + ", userId=" + mUserId
            + ", publicationId=" + mPublicationId + ", hasMetaData="
            + (null != mMetaData) + ", hasObserver=" + (null != mObserver)
            + ", ttlExpiry=" + mTtlExpiry + ", msgConfig=" + mMsgConfig;
    }

    public String toStringShort() {
        return "id=" + mId + ",messageId=" + mMessageId + ",sendFailed="
            + mSendFailCount;
    }

}
