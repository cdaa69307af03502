/*
 * Mutable holder for one wakeup table entry: a topic, a condition timeout, a set of integer
 * clusters and a set of release-reason strings. Each has a getter and setter, and toString prints
 * all four.
 */
package coreservices.wakeup;

import java.util.Set;

public class WakeupTableEntryModel {
    private String topic;
    /**
     * Stays 0 until setConditionTimeout is called, and no unit or range is enforced here.
     */
    private int conditionTimeout;
    private Set<Integer> clusters;
    private Set<String> releaseReasons;

    public WakeupTableEntryModel() {}

    public String getTopic() {
        return this.topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public Set<String> getReleaseReasons() {
        return this.releaseReasons;
    }

    public void setReleaseReasons(Set<String> releaseReasons) {
        this.releaseReasons = releaseReasons;
    }

    public int getConditionTimeout() {
        return this.conditionTimeout;
    }

    public void setConditionTimeout(int conditionTimeout) {
        this.conditionTimeout = conditionTimeout;
    }

    public Set<Integer> getClusters() {
        return this.clusters;
    }

    public void setClusters(Set<Integer> clusters) {
        this.clusters = clusters;
    }

    @Override
    public String toString() {
        // Fields never set print as null, and conditionTimeout prints as 0.
        return "WakeupTableEntryModel{Topic="
                + this.topic
                + ", conditionTimeout="
                + this.conditionTimeout
                + ", clusters="
                + this.clusters
                + ", releaseReasons="
                + this.releaseReasons
                + '}';
    }
}
