package coreservices.viwi.client.filter;

import java.util.Map;
import java.util.Set;

/**
 * Provides the subscribe filter for a ViwiResource.
 *
 */
public interface IViwiSubscribeFilter
{
    /**
     * Get the subscribe filter
     *
     * @return filter string, null if no filter
     */
    String getSubscribeFilter();

    /**
     * Get the subscribe filter map
     *
     * @return filter map
     */
    Map<String, Set<String>> getSubscribeParameterMap();
}
