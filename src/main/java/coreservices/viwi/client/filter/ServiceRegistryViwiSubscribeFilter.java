/*
 * Builds a subscribe filter from the system configuration singleton, read once in the constructor.
 * Configured client names and each configured service's name are merged into one set, exposed as a
 * "name=..." string and under key "name" in a parameter map. Without configuration or names, the
 * string stays null and the map empty.
 */
package coreservices.viwi.client.filter;

import coreservices.configuration.SystemConfigData;
import coreservices.viwi.configuration.ViwiServiceConfiguration;
import coreservices.viwi.configuration.ViwiSystemConfiguration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import mitetec.util.Log;

public class ServiceRegistryViwiSubscribeFilter implements IViwiSubscribeFilter
{

    private final String LOG_TAG = ServiceRegistryViwiSubscribeFilter.class.getSimpleName();

    // Map of configured ViwiSet as well as configured clients
    private final Map<String, Set<String>> mUsedViwiServicesNames = new HashMap<>();
    // Filtered used ViwiSet/clients names:
    private String mUsedViwiServicesFilter;


    public ServiceRegistryViwiSubscribeFilter()
    {
        final ViwiSystemConfiguration viwiSysConf = SystemConfigData.getInstance().getViwiSystemConfiguration();

        if( viwiSysConf != null )
        {
            // The HashSet drops a name that appears both as client and service, and its iteration
            // order decides the joined order.
            final Set<String> usedViwiServicesNames = new HashSet<>();

            // Add clients
            if( viwiSysConf.getViwiClients() != null && !viwiSysConf.getViwiClients().isEmpty() )
            {
                usedViwiServicesNames.addAll( viwiSysConf.getViwiClients() );
            }
            else
            {
                // Missing clients are only logged; services alone can still produce a filter.
                Log.w( LOG_TAG, "Clients not configured." );
            }

            // Add ViwiServices if they are configured
            if( viwiSysConf.getViwiServices() != null )
            {
                for( final ViwiServiceConfiguration service : viwiSysConf.getViwiServices() )
                {
                    final String serviceName = service.getService();
                    // Null service names are skipped, since String.join would write them as
                    // "null".
                    if( serviceName != null )
                    {
                        usedViwiServicesNames.add( serviceName );
                    }
                }
            }

            if( !usedViwiServicesNames.isEmpty() )
            {
                // Example: client "x" plus services "y" and "x" give the set {x, y} and the filter
                // "name=x,y" (or "name=y,x").
                mUsedViwiServicesFilter = "name=" + String.join( ",", usedViwiServicesNames );
                mUsedViwiServicesNames.put( "name", usedViwiServicesNames );
            }
        }
    }


    @Override
    public String getSubscribeFilter()
    {
        return mUsedViwiServicesFilter;
    }


    @Override
    public Map<String, Set<String>> getSubscribeParameterMap()
    {
        return mUsedViwiServicesNames;
    }
}
