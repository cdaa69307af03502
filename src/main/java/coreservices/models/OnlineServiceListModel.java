/*
 * Holds a set of service models keyed by service id, plus a broker list and a fleet-mode flag.
 * Duplicate ids and duplicate brokers are dropped on add, so the first entry wins. Several getters
 * hand out the internal map, its views or the internal list rather than copies. The static helper
 * compares two lists by id, and the query methods collect ids of services that match a role test.
 */
package coreservices.models;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.BrokerType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OnlineServiceListModel {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = "OnlineServiceListModel";
    /**
     * Keyed by each model's getServiceId value; values() and keySet() expose live views of this
     * map.
     */
    private final Map<String, OnlineServiceModel> serviceMap;
    private final List<BrokerType> brokerList;
    private boolean fleetMode = false;

    public OnlineServiceListModel() {
        serviceMap = new HashMap<>();
        brokerList = new ArrayList<>();
    }

    public void add(OnlineServiceModel service) {
        // A second model with an id already present is ignored rather than replacing the first
        // one.
        if (service != null && !serviceMap.containsKey(service.getServiceId())) {
            serviceMap.put(service.getServiceId(), service);
        }
    }

    public void add(BrokerType broker) {
        // Duplicates are found with List.contains, so they depend on how BrokerType implements
        // equals.
        if (broker != null && !brokerList.contains(broker)) {
            brokerList.add(broker);
        }
    }

    public void addAll(Collection<OnlineServiceModel> services) {
        if (services != null) {
            Iterator<OnlineServiceModel> itr = services.iterator();
            while (itr.hasNext()) {
                add(itr.next());
            }
        }
    }

    public OnlineServiceModel getOnlineService(String serviceId) {
        if (serviceId == null) {
            return null;
        }
        return serviceMap.get(serviceId);
    }

    public List<BrokerType> getBroker() {
        return brokerList;
    }

    public Collection<OnlineServiceModel> getAll() {
        return serviceMap.values();
    }

    public Set<String> keySet() {
        return serviceMap.keySet();
    }

    public int size() {
        return serviceMap.size();
    }

    public boolean containsService(String id) {
        return serviceMap.containsKey(id);
    }

    public Map<String,OnlineServiceModel> getServiceMap() {
        return serviceMap;
    }

    public void setServiceMap(Map<String,OnlineServiceModel> serviceMap) {
        // The map is cleared first, so passing null leaves the model empty, and the entries of the
        // given map are copied into the existing map object.
        this.serviceMap.clear();
        if (serviceMap != null) {
            this.serviceMap.putAll(serviceMap);
        }
    }

    public List<BrokerType> getBrokerList() {
        return brokerList;
    }

    public void setBrokerList(List<BrokerType> brokerList) {
        // The list is cleared first, and null leaves it empty; the final list object is kept and
        // refilled.
        this.brokerList.clear();
        if (brokerList != null) {
            this.brokerList.addAll(brokerList);
        }
    }

    public boolean getFleetMode() {
        return fleetMode;
    }

    public void setFleetMode(boolean fleetMode) {
        this.fleetMode = fleetMode;
    }

	// ======================================================================================
    //   static helper methods
    // ======================================================================================

    public static boolean isServiceDeletedInNewList(OnlineServiceListModel oldServiceList, OnlineServiceListModel newServiceList) {
        // Returns true as soon as any old id has no entry in the new list. Example: old ids {A, B}
        // and new ids {A, C} give true because B is missing; a null new list with any old service
        // also gives true, and a null old list gives false.
        if (oldServiceList != null) {
            for (OnlineServiceModel oldService : oldServiceList.getAll()) {
                OnlineServiceModel newService = (newServiceList != null) ? newServiceList.getOnlineService(oldService.getServiceId()) : null;
                if (newService == null) {
                    return true;
                }
            }
        }
        return false;
    }

    public Set<String> getAllIndependentServices() {
        // Collected into a HashSet, so the ids come back in no fixed order; the master and slave
        // queries below work the same way.
        Set<String> independentIds = new HashSet<>();
        this.getAll().forEach(service -> {
            if (service.isIndependentId()) {
                independentIds.add(service.getServiceId());
            }
        });
        return independentIds;
    }

    public Set<String> getAllMasterServices() {
        Set<String> masterServices = new HashSet<>();
        this.getAll().forEach(service -> {
            if (service.isMasterId()) {
                masterServices.add(service.getServiceId());
            }
        });
        return masterServices;
    }

    public Set<String> getAllSlaveServices() {
        Set<String> slaveServices = new HashSet<>();
        this.getAll().forEach(service -> {
            if (service.isSlaveId()) {
                slaveServices.add(service.getServiceId());
            }
        });
        return slaveServices;
    }
}
