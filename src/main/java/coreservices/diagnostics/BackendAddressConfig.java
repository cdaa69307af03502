package coreservices.diagnostics;

import java.util.Map;

/**
 * Backend addresses that the diagnosis can select (BackendAddressConfig.json), keyed by the selection number.
 */
public class BackendAddressConfig {
    private Map<String, BackendData> mBackendConfigs;

    /**
     * One selectable backend.
     */
    public static class BackendData {
        private String mUrl;

        public String getUrl() {
            return mUrl;
        }

        public void setUrl(String url) {
            mUrl = url;
        }
    }

    public Map<String, BackendData> getBackendConfigs() {
        return mBackendConfigs;
    }

    public void setBackendConfigs(Map<String, BackendData> backendConfigs) {
        mBackendConfigs = backendConfigs;
    }
}
