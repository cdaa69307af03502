/*
 * Carries one outgoing MQTT publish: the Paho message it extends plus routing, expiry and retry
 * bookkeeping. A nested builder collects the fixed fields and hands them to the private
 * constructor, and clear() stamps each build cycle with a process-wide context id. After building,
 * the sender updates the mutable retry, timing, message-id and obsolete fields as it publishes. It
 * checks hasRemainingTries and isExpired to decide whether to try again.
 */
package coreservices.mqtt;

import coreservices.pubsub.IMessageObserver;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Contains all data related to publish messages.
 */
public class MqttPublishMessage extends MqttMessage {

    /**
     * Static builder class for constructing new instances of {@link MqttPublishMessage}
     */
    public static final class Builder {

        /**
         * Shared by all builders and only read or changed through the synchronized getNextId.
         */
        private static Long sNextId = (long) 0;

        private Long mContextId;
        private int mTimeToLive;
        private String mTopic;
        private String mPubSubTopic;
        private int mPublicationId;
        private IMessageObserver mObserver;
        private int mRemainingTries;
        private MqttRoute mRoute;

        private static synchronized Long getNextId() {
            // Wraps before the counter reaches Long.MAX_VALUE: when sNextId is MAX_VALUE - 1 it
            // resets to 0 and returns 1, so ids run from 1 to MAX_VALUE - 1.
            if (sNextId + 1 == Long.MAX_VALUE) {
                sNextId = (long) 0;
            }
            return ++sNextId;
        }

        public Builder setTtl(int ttl) {
            // Stores an absolute expiry in epoch seconds rather than a duration; for example ttl
            // 60 at epoch second 1000 becomes 1060. Zero or negative means no expiry.
            mTimeToLive = (ttl <= 0) ? 0 : (ttl + (int) (System.currentTimeMillis() / 1000L));
            return this;
        }

        public Builder setTopic(String topic) {
            mTopic = topic;
            return this;
        }

        public Builder setPublicationId(int publicationId) {
            mPublicationId = publicationId;
            return this;
        }

        public Builder setObserver(IMessageObserver observer) {
            mObserver = observer;
            return this;
        }

        public Builder setRemainingTries(int tries) {
            mRemainingTries = tries;
            return this;
        }

        public Builder setPubSubTopic(String pubSubTopic) {
            mPubSubTopic = pubSubTopic;
            return this;
        }

        public Builder setRoute(MqttRoute route) {
            mRoute = route;
            return this;
        }

        /**
         * This is the only place a context id is assigned, so clear() must be called before
         * build() for the message to carry one; each call draws a new id.
         */
        public Builder clear() {
            mContextId = getNextId();
            mTimeToLive = 0;
            mTopic = null;
            mPubSubTopic = null;
            mObserver = null;
            mRemainingTries = 0;
            mRoute = null;
            return this;
        }

        public MqttPublishMessage build() {
            return new MqttPublishMessage(this);
        }

    }

    /**
     * Null when the builder's clear() was never called.
     */
    private final Long mContextId;
    private final int mTimeToLive;
    private final String mTopic;
    private final String mPubSubTopic;
    private final int mPublicationId;
    private final IMessageObserver mObserver;
    private int mRemainingTries;
    private long mNextRetry;
    private long mTimeoutMs = 0;
    private String mMessageId = "";
    private MqttRoute mRoute;
    private long mLastPublishTime;
    private int mPublishTries = 0;
    private boolean mObsolete;

    private MqttPublishMessage(Builder builder) {
        mContextId = builder.mContextId;
        mTimeToLive = builder.mTimeToLive;
        mTopic = builder.mTopic;
        mPubSubTopic = builder.mPubSubTopic;
        mPublicationId = builder.mPublicationId;
        mObserver = builder.mObserver;
        mRemainingTries = builder.mRemainingTries;
        mRoute = builder.mRoute;
    }

    public MqttRoute getRoute() {
        return mRoute;
    }

    public void setRoute(MqttRoute route) {
        mRoute = route;
    }

    public Long getContextId() {
        return mContextId;
    }

    public int getTimeToLive() {
        return mTimeToLive;
    }

    public String getTopic() {
        return mTopic;
    }

    public String getPubSubTopic() {
        return mPubSubTopic;
    }

    public int getPublicationId() {
        return mPublicationId;
    }

    public IMessageObserver getObserver() {
        return mObserver;
    }

    public int getRemainingTries() {
        return mRemainingTries;
    }

    public void setRemainingTries(int tries) {
        mRemainingTries = tries;
    }

    public long getNextRetry() {
        return mNextRetry;
    }

    public void setNextRetry(long nextRetry) {
        mNextRetry = nextRetry;
    }

    /**
     * Sets the optional timeout of this publish.
     * @param timeout The timeout value in milliseconds.
     */
    public void setTimeout(long timeout) {
        mTimeoutMs = timeout;
    }

    /**
     * See {@link #setTimeout(long)}.
     * @return The timeout value in milliseconds.
     */
    public long getTimeout() {
        return mTimeoutMs;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    public String getMessageId() {
        return mMessageId;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Long getLastPublishTime() {
        return mLastPublishTime;
    }

    public void setLastPublishTime(long lastPublishTime) {
        mLastPublishTime = lastPublishTime;
    }

    public int getPublishTries() {
        return mPublishTries;
    }

    public void setIsObsolete(boolean obsolete) {
        mObsolete = obsolete;
    }

    public boolean isObsolete() {
        return mObsolete;
    }

    /**
     * Decrements first, then tests, so a message with one try left returns false: 1 becomes 0 and
     * 0 > 0 fails.
     */
    public boolean decreaseRemainingTries() {
        this.mRemainingTries--;
        return hasRemainingTries();
    }

    public boolean hasRemainingTries() {
        return mRemainingTries > 0;
    }

    public void increasePublishTries() {
        mPublishTries++;
    }

    /**
     * now must be in epoch seconds, the unit setTtl stored; a stored 0 never expires, and with
     * 1060 stored, isExpired(1060) is false and isExpired(1061) is true.
     */
    public boolean isExpired(int now) {
        return 0 < mTimeToLive && mTimeToLive < now;
    }

}
