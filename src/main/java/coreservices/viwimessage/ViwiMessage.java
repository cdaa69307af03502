/*
 * Plain holder for the service, resource, element and filter strings that the message kinds
 * extending it share; each getter returns what its setter last stored, or null if it was never
 * set.
 */
package coreservices.viwimessage;

public class ViwiMessage {
    private String mService;
    private String mResource;
    private String mElement;
    private String mFilter;

    public String getService() {
        return mService;
    }

    public void setService(String service) {
        mService = service;
    }

    public String getResource() {
        return mResource;
    }

    public void setResource(String resource) {
        mResource = resource;
    }

    public String getElement() {
        return mElement;
    }

    public void setElement(String element) {
        mElement = element;
    }

    public String getFilter() {
        return mFilter;
    }

    public void setFilter(String filter) {
        mFilter = filter;
    }
}
