package coreservices.viwi.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the configuration information for ViWi.
 *
 */

public class ViwiSystemConfiguration {
    private String viwiVersion;
    private int serviceRegistryPort;
    private List<ViwiServiceConfiguration> viwiServices = new ArrayList<>();
    private List<String> viwiClients = new ArrayList<>();
    /**
     * Service name to server port, rebuilt only by setViwiServices. Edits to the list from
     * getViwiServices do not reach this map.
     */
    private Map<String, Integer> mViwiServerServicesMap = new HashMap<>();
    private int maxSubscriptionCount;
    private List<String> viwiNotSupportedUrlFilterParameters = new ArrayList<>();

    /**
     * Filled on the first isViwiVersion1_6_0 call and never reset, so a later setViwiVersion does
     * not change that method's answer.
     */
    private Boolean mIsViwiVersion160;

    public String getViwiVersion() {
        return viwiVersion;
    }

    public void setViwiVersion(final String viwiVersion) {
        this.viwiVersion = viwiVersion;
    }

    public int getServiceRegistryPort() {
        return serviceRegistryPort;
    }

    public void setServiceRegistryPort(final int serviceRegistryPort) {
        this.serviceRegistryPort = serviceRegistryPort;
    }

    public List<ViwiServiceConfiguration> getViwiServices() {
        return viwiServices;
    }

    public Map<String, Integer> getViwiServerServicesMap() {
        return mViwiServerServicesMap;
    }

    public int getMaxSubscriptionCount() {
        return maxSubscriptionCount;
    }

    public void setMaxSubscriptionCount(final int maxSubscriptionCount) {
        this.maxSubscriptionCount = maxSubscriptionCount;
    }

    /**
     * Copies entries into the owned list and map instead of keeping the caller's list. A null
     * argument throws before anything is added but after both are cleared. For duplicate service
     * names the list keeps all entries and the map keeps the last port.
     */
    public void setViwiServices(final List<ViwiServiceConfiguration> viwiServices) {
        this.viwiServices.clear();
        mViwiServerServicesMap.clear();
        for (final ViwiServiceConfiguration serviceInfo : viwiServices) {
            mViwiServerServicesMap.put(serviceInfo.getService(), serviceInfo.getServerPort());
            this.viwiServices.add(serviceInfo);
        }
    }

    /**
     * Finds service configuration information for given service name
     *
     * @param service name of the service. e.g.: CSM, VHM, VES...
     * @return null if service is not found or found {@link ViwiServiceConfiguration}
     */
    public ViwiServiceConfiguration getViwiServiceConfiguration(final String service) {
        ViwiServiceConfiguration foundConfig = null;

        if (viwiServices != null && !viwiServices.isEmpty()) {
            for (final ViwiServiceConfiguration item : viwiServices) {
                // First match wins here, while the version, port and class lookups below return
                // the last match. A null service throws NullPointerException once the list is
                // non-empty.
                if (item.getService() != null && service.equals(item.getService())) {
                    foundConfig = item;
                    break;
                }
            }
        }

        return foundConfig;
    }

    /**
     * Returns ViWi version for the given service
     *
     * @param service the service name, e.g.: CSM, VHM, VES...
     * @return  service ViWi version or an empty string if the given service is not found
     */
    public String getServiceVersion(final String service) {
        String serviceVersion = "";

        if (viwiServices != null && !viwiServices.isEmpty()) {
            for (final ViwiServiceConfiguration item : viwiServices) {
                if (item.getService() != null && service.equals(item.getService())) {
                    // No break, so with duplicate service names the last entry's version is
                    // returned.
                    serviceVersion = item.getVersion();
                }
            }
        }

        return serviceVersion;
    }

    /**
     * Returns the service port for the given service
     *
     * @param service the service name , e.g.: CSM, VHM, VES...
     * @return service port or -1 if service is not found
     */
    public int getServerPort(final String service) {
        int serverPort = -1;

        if (viwiServices != null && !viwiServices.isEmpty()) {
            for (final ViwiServiceConfiguration item : viwiServices) {
                if (item.getService() != null && service.equals(item.getService())) {
                    serverPort = item.getServerPort();
                }
            }
        }

        return serverPort;
    }


    /**
     * Returns the last matching entry's service class, or an empty string if none matches.
     */
    public String getSerivceClass(final String service) {
        String serviceClass = "";

        if (viwiServices != null && !viwiServices.isEmpty()) {
            for (final ViwiServiceConfiguration item : viwiServices) {
                if (item.getService() != null && service.equals(item.getService())) {
                    serviceClass = item.getServiceClass();
                }
            }
        }

        return serviceClass;
    }


    /**
     * Returns the Major version from the ViWi version as a String
     * example : use 2 from 2.72.1.72
     *
     * @return the first character of the ViWi version, or an empty string if no version is set
     */
    public String getViwiApiMajorVersion() {
        String majorVersion = "";

        if (null != viwiVersion && !viwiVersion.isEmpty()) {
            majorVersion = viwiVersion.substring(0, 1);
        }

        return majorVersion;
    }

    @Override
    public String toString() {
        // The port is quoted like the strings. maxSubscriptionCount and viwiClients are not
        // included.
        String ret = "ViwiSystemConfiguration{" +
                "viwiVersion='" + viwiVersion + '\'' +
                ", serviceRegistryPort='" + serviceRegistryPort + '\'' +
                ", viwiServices=[\n";

        if (null != viwiServices) {
            for (final ViwiServiceConfiguration key : viwiServices) {
                ret += "\n" + key;
            }
        }

        ret += "\n" + "], viwiNotSupportedUrlFilterParameters=[\n";

        if (null != viwiNotSupportedUrlFilterParameters) {
            for (final String parameter : viwiNotSupportedUrlFilterParameters) {
                ret += "\n" + parameter;
            }
        }

        ret += "\n" + "]}";

        return ret;
    }

    public boolean isServiceAvailable(final String serviceName) {
        // A null or empty name returns false without scanning, so no entry with a null service can
        // match.
        if (serviceName != null && !serviceName.isEmpty()) {
            for (final ViwiServiceConfiguration service : viwiServices) {
                if (serviceName.equals(service.getService())) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isViwiVersion1_6_0() {
        if (mIsViwiVersion160 == null) {
            mIsViwiVersion160 = "1.6.0".equals(viwiVersion);
        }

        return mIsViwiVersion160;
    }

    public List<String> getViwiNotSupportedUrlFilterParameters() {
        return viwiNotSupportedUrlFilterParameters;
    }

    public void setViwiNotSupportedUrlFilterParameters(final List<String> viwiNotSupportedUrlParameters) {
        // Keeps the caller's list itself, and null is allowed; toString checks for null.
        this.viwiNotSupportedUrlFilterParameters = viwiNotSupportedUrlParameters;
    }

    public List<String> getViwiClients() {
        return viwiClients;
    }

    public void setViwiClients(final List<String> viwiClients) {
        // Keeps the caller's list itself rather than a copy.
        this.viwiClients = viwiClients;
    }
}
