package coreservices.viwi.configuration;

/**
 * Configuration of one ViWi service served by the program (an entry of ViwiSystemConfiguration.json): the service
 * name, its server port, its version and its class in coreservices.viwi.
 */
public class ViwiServiceConfiguration {
    private String mService;
    private int mServerPort;
    private String mVersion;
    private String mServiceClass;

    public String getService() {
        return mService;
    }

    public void setService(String service) {
        mService = service;
    }

    public int getServerPort() {
        return mServerPort;
    }

    public void setServerPort(int serverPort) {
        mServerPort = serverPort;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public String getServiceClass() {
        return mServiceClass;
    }

    public void setServiceClass(String serviceClass) {
        mServiceClass = serviceClass;
    }

    @Override
    public String toString() {
        return "ViwiServiceConfiguration{service='" + mService + "', serverPort=" + mServerPort + ", version='"
                + mVersion + "', serviceClass='" + mServiceClass + "'}";
    }
}
