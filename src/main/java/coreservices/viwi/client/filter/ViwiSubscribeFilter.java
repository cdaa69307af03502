package coreservices.viwi.client.filter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import mitetec.util.Log;

import viwi.common.v1_0.ViwiResource;

/**
 * Singleton holding one filter per resource. The registry filter is built when the enum is first
 * used, so the system configuration must be readable by then.
 */
public enum ViwiSubscribeFilter
{
    INSTANCE;


    private static final String LOG_TAG = ViwiSubscribeFilter.class.getSimpleName();


    // Map used to store the filter strings for given ViwiResources
    private Map<ViwiResource, IViwiSubscribeFilter> mResourceToFilterMapping = new HashMap<>();


    private ViwiSubscribeFilter()
    {
        initializeFiltersMapping();
    }


    private void initializeFiltersMapping()
    {
        // put default filters for resources
        mResourceToFilterMapping.put( ViwiResource.CSM_SERVICE_REGISTRY,
                                      new ServiceRegistryViwiSubscribeFilter() );
    }


    /**
     * Get the subscribe filter string for given ViwiResource
     * 
     * @param resource
     * @return filter string, null if no filter is available
     */
    public String getSubscribeFilter( final ViwiResource resource )
    {
        // Null is returned both for a null or unmapped resource and for a mapped filter that has
        // no names.
        String subscribeFilter = null;

        if( resource != null )
        {
            final IViwiSubscribeFilter subFilter = mResourceToFilterMapping.get( resource );

            if( subFilter != null )
            {
                subscribeFilter = subFilter.getSubscribeFilter();
            }
            else
            {
                Log.d( LOG_TAG, "No subscribe filter defined for resource: " + resource );
            }
        }
        return subscribeFilter;
    }


    /**
     * Get the subscribe filter post data for given ViwiResource
     *
     * @param resource
     * @return filter map, null if no filter is available
     */
    public Map<String, Set<String>> getSubscribeFilterMap( final ViwiResource resource )
    {
        // An unmapped or null resource gives null here, while a mapped filter without names gives
        // an empty map.
        Map<String, Set<String>> subscribeFilterMap = null;

        if( resource != null )
        {
            final IViwiSubscribeFilter subFilter = mResourceToFilterMapping.get( resource );

            if( subFilter != null )
            {
                subscribeFilterMap = subFilter.getSubscribeParameterMap();
            }
            else
            {
                Log.d( LOG_TAG, "No subscribe filter defined for resource: " + resource );
            }
        }
        return subscribeFilterMap;
    }


    /**
     * Add {@link IViwiSubscribeFilter} for {@link ViwiResource}
     *
     * @return true, if set, false if a filter was already registered
     */
    public boolean addViwiSubscribeFilter( final ViwiResource res, final IViwiSubscribeFilter filter )
    {
        boolean succ = false;
        // The first registration wins, so the default CSM_SERVICE_REGISTRY filter cannot be
        // replaced. A filter stored under a null key is never returned, because both getters
        // return null for a null resource.
        if( !mResourceToFilterMapping.containsKey( res ) )
        {
            mResourceToFilterMapping.put( res, filter );
            succ = true;
        }
        else
        {
            Log.w( LOG_TAG, "Tried adding second filter for: " + res );
        }
        return succ;
    }
}
