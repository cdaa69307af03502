/*
 * Holds a fixed subscribe filter built from a caller-supplied set of names. The constructor
 * exposes it both as a "name=..." string and as a one-entry parameter map under key "name".
 */
package coreservices.viwi.client.filter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ServiceManagementViwiSubscribeFilter implements IViwiSubscribeFilter
{

    private final Map<String, Set<String>> mUsedViwiServicesNames;
    private final String mNameFilter;


    public ServiceManagementViwiSubscribeFilter( final Set<String> names )
    {
        // Null or empty input gives a null filter string and an empty, unmodifiable map.
        if( names != null && !names.isEmpty() )
        {
            mNameFilter = "name=" + String.join( ",", names );
            mUsedViwiServicesNames = new HashMap<>( 1 );
            // The map holds the caller's set itself, not a copy.
            mUsedViwiServicesNames.put( "name", names );
        }
        else
        {
            mUsedViwiServicesNames = Collections.emptyMap();
            mNameFilter = null;
        }
    }


    @Override
    public String getSubscribeFilter()
    {
        return mNameFilter;
    }


    @Override
    public Map<String, Set<String>> getSubscribeParameterMap()
    {
        return mUsedViwiServicesNames;
    }
}
