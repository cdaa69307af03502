/*
 * Wraps a map from string keys to MessageQueueConfig entries and prints it one entry per line.
 */
package coreservices.cloud.config;

import java.util.Map;

public class CloudPusherQueueConfig {

    /**
     * Null until setQueueConfigs is called; the setter keeps the caller's map itself rather than
     * copying it.
     */
    private Map<String, MessageQueueConfig> queueConfigs;

    public CloudPusherQueueConfig() {
        // Default constructor
    }

    public Map<String, MessageQueueConfig> getQueueConfigs() {
        return queueConfigs;
    }

    public void setQueueConfigs(final Map<String, MessageQueueConfig> queueConfigs) {
        this.queueConfigs = queueConfigs;
    }

    @Override
    public String toString() {
        String ret = "CloudPusherQueueConfig queues[";
        // Skips the loop when no map was set; a null value inside the map would throw
        // NullPointerException at toString.
        if (null != queueConfigs) {
            for (final String key : queueConfigs.keySet()) {
                ret += "\n" + key + " : " + queueConfigs.get(key).toString();
            }
        }
        ret += "\n]";
        return ret;
    }
}
