/*
 * Indexes job config items by the concatenation of their service id and operation id, so a caller
 * can look one up by that pair.
 */
package coreservices.cloud.config;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudPusherJobConfig {

    private final Map<String, CloudPusherJobConfigItem> mConfigMap = new HashMap<>();

    public CloudPusherJobConfig() {
        // Default constructor
    }

    public Collection<CloudPusherJobConfigItem> getConfigList() {
        // Returns the map's live values view in HashMap order, not a copy.
        return mConfigMap.values();
    }

    public void setConfigList(final List<CloudPusherJobConfigItem> configList) {
        // Replaces the whole index; an item whose key repeats an earlier one replaces it, and a
        // null list throws NullPointerException.
        mConfigMap.clear();
        for (final CloudPusherJobConfigItem item : configList) {
            mConfigMap.put(item.serviceId + item.operationId, item);
        }
    }

    public CloudPusherJobConfigItem getConfigItem(final String serviceId, final String operationId) {
        return mConfigMap.get(serviceId + operationId);
    }
}
