/*
 * Keeps message config items indexed by service id plus operation id, hands them out as a fresh
 * list and prints them one per line.
 */
package coreservices.cloud.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudPusherMessageConfig {

    private List<CloudPusherMessageConfigItem> configList = new ArrayList<>();
    /**
     * Key example: serviceId "svc" and operationId "op" give "svcop"; a later item with the same
     * key replaces the earlier one, and a null list passed to setConfigList throws
     * NullPointerException.
     */
    private Map<String, CloudPusherMessageConfigItem> mConfigMap = new HashMap<>();

    public CloudPusherMessageConfig() {
    }

    public List<CloudPusherMessageConfigItem> getConfigList() {
        // Copies the values, so callers can change the returned list without touching the index;
        // order follows the HashMap.
        return new ArrayList<>(mConfigMap.values());
    }

    public void setConfigList(final List<CloudPusherMessageConfigItem> configList) {
        mConfigMap.clear();
        for (final CloudPusherMessageConfigItem item : configList) {
            mConfigMap.put(item.serviceId + item.operationId, item);
        }
    }

    public CloudPusherMessageConfigItem getConfigItem(final String serviceId, final String operationId) {
        return mConfigMap.get(serviceId + operationId);
    }

    @Override
    public String toString() {
        String ret = "CloudPusherMessageConfig messages[";
        for (final CloudPusherMessageConfigItem key : mConfigMap.values()) {
            ret += "\n" + key;
        }
        ret += "\n]";
        return ret;
    }
}
