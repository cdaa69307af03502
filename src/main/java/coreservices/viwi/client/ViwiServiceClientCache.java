package coreservices.viwi.client;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import mitetec.os.Handler;
import mitetec.os.Looper;
import mitetec.util.Log;

import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.models.ViwiObject;
import viwi.common.v1_0.models.ViwiReference;

/**
 * Caches objects per resource and uuid, keeps the last replaced or removed version of each, and
 * tracks which references point at each uuid. All mutations are posted to the handler's looper and
 * run one at a time in order; getters read the maps directly on the caller's thread.
 */
public class ViwiServiceClientCache {

	private static final String LOG_TAG = ViwiServiceClientCache.class.getSimpleName();

  private final Handler mHandler;
  
	// Resource => Uuid => ViwiObject mapping
	private final Map<ViwiResource, Map<String, ViwiObject>> mResourceCache = new HashMap<>();
	
	// Resource => Uuid => PreviousViwiObject mapping
	private final Map<ViwiResource, Map<String, ViwiObject>> mPreviousVersions = new HashMap<>();
	
	/**
	 * Keyed by the uuid of the referenced child. Holds the references in cached parents that point
	 * to it, so a later update or delete of the child can refill or null them.
	 */
	private final Map<String, Set<ViwiReference>> mUuidToParentReferences = new HashMap<>();
	
	ViwiServiceClientCache(Looper looper) {
	  mHandler = new Handler(looper);
	}
	
	/**
	 * @param viwiResource - ViwiResource related to viwiObjects collection
	 * @param viwiObjects - ViwiObjects to add to cache
	 */
	void putViwiData(ViwiResource viwiResource, Collection<ViwiObject> viwiObjects) {
	  // Asynchronous: getters see the data only after the handler has run the task.
	  mHandler.post(() -> handlePutViwiData(viwiResource, viwiObjects));
	}
	
	/**
	 * @param viwiResource - ViwiResource related to uuids collection
	 * @param uuids - Uuids of ViwiObjects to delete from cache
	 */
	void deleteViwiData(ViwiResource viwiResource, Collection<String> uuids) {
	  mHandler.post(() -> handleDeleteViwiData(viwiResource, uuids));
	}

  /**
   * Clears data for all previous versions of the given resource
   * 
   * @param resource - type of resource where clear cache
   */
  void clearPreviousVersionCache(ViwiResource resource) {
    mHandler.post(() -> getResourceDataMap(mPreviousVersions, resource).clear());
  }

  private void handlePutViwiData(ViwiResource viwiResource, Collection<ViwiObject> viwiObjects) {
    if (viwiObjects != null) {    
      for (ViwiObject viwiObject : viwiObjects) {
        // put returns the replaced object, so a uuid already cached is handled as an update.
        ViwiObject oldData = getResourceDataMap(mResourceCache, viwiResource).put(viwiObject.getId(), viwiObject);
        
        // The old version's references are removed before the new ones are added, so a reference
        // dropped by the update stops receiving child data.
        if (oldData != null) {
          // Put old data to the previous versions
          getResourceDataMap(mPreviousVersions, viwiResource).put(oldData.getId(), oldData);
          
          // Remove old child references from cached parents
          removeChildReferencesFromParentsMap(oldData);
        }
        
        // Fill data inside child ViwiReference and add updated references to cached parents
        fillAndAddNewChildReferencesToCache(viwiObject);
        
        // Fill the parent references if any for received ViwiObject
        fillParentReferences(viwiObject);
      }
    }
  }
  
  private void handleDeleteViwiData(ViwiResource viwiResource, Collection<String> uuids) {
    if (uuids != null) {
      for (String uuid : uuids) {
        // Unknown uuids are ignored.
        ViwiObject removed = getResourceDataMap(mResourceCache, viwiResource).remove(uuid);
        
        if (removed != null) {
          // Put old data to the previous versions
          getResourceDataMap(mPreviousVersions, viwiResource).put(removed.getId(), removed);
          
          // Clear parent references
          clearParentReferences(removed);
          
          // Remove old child references from cached parents
          removeChildReferencesFromParentsMap(removed);
        }
      }
    }
  }
  
  /**
   * Returns ViwiObject with the uuid from cache
   * 
   * @param resource ViwiResource specifying type of searched object
   * @param uuid Searched ViwiObject uuid
   * @return ViwiObject with uuid or null if not found
   */
  public ViwiObject getViwiData(ViwiResource resource, String uuid) {
    // UNDEFINED_RESOURCE searches every resource and returns the first match; if the same uuid
    // exists under several resources, which one wins depends on HashMap order.
    if (resource != ViwiResource.UNDEFINED_RESOURCE) {
      Map<String, ViwiObject> viwiObjects = mResourceCache.get(resource);
      if (viwiObjects != null) {
        return viwiObjects.get(uuid);
      }
    } else {
      for (Map<String, ViwiObject> viwiObjects : mResourceCache.values()) {
        if (viwiObjects != null && viwiObjects.containsKey(uuid)) {
          return viwiObjects.get(uuid);
        }
      }
    }
    
    return null;
  }
  
  /**
   * Get collection of viwi objects for required resource
   * 
   * @param resource ViwiResource specifying type of searched objects
   * @return Collection of viwi objects for required resource or empty collection. Returned value cannot be null.
   */
  public Collection<ViwiObject> getViwiData(ViwiResource resource) {
    // Returns the live map view, which changes as handler tasks run. An unseen resource gets an
    // empty map stored.
    return getResourceDataMap(mResourceCache, resource).values();
  }
	
  /**
   * Get collection of viwi objects uuids for required resource
   * 
   * @param resource ViwiResource specifying type of searched objects
   * @return Collection of viwi objects uuids for required resource or empty collection. Returned value cannot be null.
   */
  public Set<String> getViwiDataUuids(ViwiResource resource) {
    return getResourceDataMap(mResourceCache, resource).keySet();
  }
  
  /**
   * @param resource ViwiResource specifying type of searched object
   * @param uuid Searched ViwiObject uuid
   * @return Previous ViwiObject or null if not found
   */
  public ViwiObject getPreviousViwiData(ViwiResource resource, String uuid) {
    // Unlike getViwiData(resource), this does not create an entry for an unseen resource.
    Map<String, ViwiObject> previousViwiObjects = mPreviousVersions.get(resource);
    
    if (previousViwiObjects != null) {
      return previousViwiObjects.get(uuid);
    }
    
    return null;
  }
  
  /**
   * @param resource ViwiResource specifying type of searched objects
   * @return Uuids of previous ViwiObjects or null if none were stored for the resource
   */
  public Set<String> getPreviousViwiDataUuids(ViwiResource resource) {
    Map<String, ViwiObject> previousViwiObjects = mPreviousVersions.get(resource);
    
    if (previousViwiObjects != null) {
      return previousViwiObjects.keySet();
    }
    
    return null;
  }
	
	/**
	 * Clears the cached data of all resources
	 */
	void clearCache() {
	  mHandler.post(() -> {
  	  Log.d(LOG_TAG, "Clear whole cache");
  	  
  	  // Iterate through cache map in order to invalidate all the caches related to all the resources
  	  for (ViwiResource viwiResource : mResourceCache.keySet()) {
  	    handleClearCacheForResource(viwiResource);
  	  }
	  });
	}
	
	/**
	 * Clears the cached data of one resource
	 * @param viwiResource - ViwiResource whose cache needs to be cleared out
	 */
	void clearCacheForResource(ViwiResource viwiResource) {
	  mHandler.post(() -> handleClearCacheForResource(viwiResource));
	}
	
	private void handleClearCacheForResource(ViwiResource viwiResource) {
	  if (viwiResource != null) {
	    Log.d(LOG_TAG, "Clear cache for resource: " + viwiResource);
	    
	    // The resource stays in mResourceCache with an empty map.
	    Map<String, ViwiObject> objectsOfResource = mResourceCache.get(viwiResource);
      if (objectsOfResource != null) {
        for (Map.Entry<String, ViwiObject> uuidToObject : objectsOfResource.entrySet()) {  
          // Put data to the previous versions
          getResourceDataMap(mPreviousVersions, viwiResource).put(uuidToObject.getKey(), uuidToObject.getValue());
          
          // Clear parent references
          clearParentReferences(uuidToObject.getValue());
          
          // Remove old child references from cached parents
          removeChildReferencesFromParentsMap(uuidToObject.getValue());
        }
        
        // Clear cache
	      objectsOfResource.clear();
      }
	  }
	}
	
	/**
	 * Only removes entries from the sets; emptied sets stay in mUuidToParentReferences. Relies on
	 * ViwiReference equality.
	 */
	private void removeChildReferencesFromParentsMap(ViwiObject viwiObjectFromCache) {
    for (ViwiReference oldChildReference : viwiObjectFromCache.getViwiReferences()) {
      Set<ViwiReference> parentReferencesFromCache = mUuidToParentReferences.get(oldChildReference.getId());
      if (parentReferencesFromCache != null) {
        parentReferencesFromCache.remove(oldChildReference);
      }
    }
	}
	
	private void fillAndAddNewChildReferencesToCache(ViwiObject viwiObject) {
    Set<ViwiReference> newReferences = viwiObject.getViwiReferences();
    for (ViwiReference newViwiReference : newReferences) {
      // A child not yet cached leaves the reference data null; fillParentReferences fills it when
      // the child arrives.
      ViwiObject childViwiObjectFromCache = getViwiData(newViwiReference.getViwiResource(),
          newViwiReference.getId());
      newViwiReference.setData(childViwiObjectFromCache);
      // Registers the reference objects held by the passed ViwiObject itself, so their data is
      // changed in place later.
      getParentReferences(newViwiReference.getId()).add(newViwiReference);
    }
	}
	
	private void fillParentReferences(ViwiObject viwiObject) {
	  Set<ViwiReference> viwiReferences = mUuidToParentReferences.get(viwiObject.getId()); 
	  if (viwiReferences != null) {
	    for (ViwiReference viwiReference : viwiReferences) {
        viwiReference.setData(viwiObject);
      }
	  }
	}
	
	private void clearParentReferences(ViwiObject viwiObject) {
	  Set<ViwiReference> viwiReferences = mUuidToParentReferences.get(viwiObject.getId()); 
    if (viwiReferences != null) {
      for (ViwiReference viwiReference : viwiReferences) {
        viwiReference.setData(null);
      }
    }
	}
	
	/**
	 * Creates and stores an empty map for a resource on first access, including from getter calls.
	 */
	private Map<String, ViwiObject> getResourceDataMap(Map<ViwiResource, Map<String, ViwiObject>> cache,
	    ViwiResource resource) {
    Map<String, ViwiObject> resouceDataMap = cache.get(resource);
    if (resouceDataMap == null) {
      resouceDataMap = new HashMap<>();
      cache.put(resource, resouceDataMap);
    }
    
    return resouceDataMap;
	}
	
	private Set<ViwiReference> getParentReferences(String uuid) {
	  Set<ViwiReference> parentReferences = mUuidToParentReferences.get(uuid);
    if (parentReferences == null) {
      parentReferences = new HashSet<>();
      mUuidToParentReferences.put(uuid, parentReferences);
    }
    
    return parentReferences;
	}
	
}
