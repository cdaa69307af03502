/*
 * Mutable holder for a map of OnlineServiceListModel entries keyed by string; the setter stores
 * the passed map itself, without copying.
 */
package coreservices.models;

import java.util.Map;

public class CombinedServiceListModel {

    private Map<String, OnlineServiceListModel> combinedServiceList;

    public Map<String, OnlineServiceListModel> getCombinedServiceList() {
        return combinedServiceList;
    }

    public void setCombinedServiceList(Map<String, OnlineServiceListModel> combinedServiceList) {
        this.combinedServiceList = combinedServiceList;
    }
}
