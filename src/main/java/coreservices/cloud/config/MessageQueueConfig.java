/*
 * Bean holding a queue's retryTiming and retryRandom lists, its list of message strings, two flags
 * and a backend type string, with getters, setters and a one-line toString.
 */
package coreservices.cloud.config;

import coreservices.configuration.SystemConfigData;

import java.util.List;

public class MessageQueueConfig {

    /**
     * The three lists stay null until set, and the setters keep the caller's list itself, so later
     * changes made by the caller show through the getters.
     */
    private List<Integer> retryTiming;
    private List<Integer> retryRandom;
    private List<String> messages;
    /**
     * Package-private, so same-package code can read and write these fields directly; both flags
     * start false.
     */
    boolean defaultQueue;
    boolean useBearerMqtt;
    /**
     * Defaults to the string form of SystemConfigData.BackendType.UNKNOWN; the setter accepts any
     * string, not only enum names.
     */
    String backendType = SystemConfigData.BackendType.UNKNOWN.toString();

    public MessageQueueConfig() {
        // Default constructor
    }

    public List<Integer> getRetryTiming() {
        return retryTiming;
    }

    public void setRetryTiming(final List<Integer> retryTiming) {
        this.retryTiming = retryTiming;
    }

    public List<Integer> getRetryRandom() {
        return retryRandom;
    }

    public void setRetryRandom(final List<Integer> retryRandom) {
        this.retryRandom = retryRandom;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(final List<String> messages) {
        this.messages = messages;
    }

    public boolean isDefaultQueue() {
        return defaultQueue;
    }

    public void setDefaultQueue(final boolean defaultQueue) {
        this.defaultQueue = defaultQueue;
    }

    public boolean isUseBearerMqtt() {
        return useBearerMqtt;
    }

    public void setUseBearerMqtt(final boolean useBearerMqtt) {
        this.useBearerMqtt = useBearerMqtt;
    }

    public String getBackendType() {
        return backendType;
    }

    public void setBackendType(final String backendType) {
        this.backendType = backendType;
    }

    @Override
    public String toString() {
        // Lists that were never set print as null.
        return "MessageQueueConfig{" +
                "retryTiming=" + retryTiming +
                ", retryRandom=" + retryRandom +
                ", messages=" + messages +
                ", defaultQueue=" + defaultQueue +
                ", useBearerMqtt=" + useBearerMqtt +
                ", backendType=" + backendType +
                '}';
    }
}
