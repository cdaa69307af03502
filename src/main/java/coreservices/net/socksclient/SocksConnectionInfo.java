package coreservices.net.socksclient;

/**
 * Target server of a request through the SOCKS proxy and the credentials (operation id, password) for the proxy.
 */
public class SocksConnectionInfo {
    private final String mServerHostname;
    private final int mServerPort;
    private final String mUrlPath;
    private final String mUsername;
    private final String mPassword;

    public SocksConnectionInfo(String serverHostname, int serverPort, String urlPath, String username,
            String password) {
        mServerHostname = serverHostname;
        mServerPort = serverPort;
        mUrlPath = urlPath;
        mUsername = username;
        mPassword = password;
    }

    public String getServerHostname() {
        return mServerHostname;
    }

    public int getServerPort() {
        return mServerPort;
    }

    public String getUrlPath() {
        return mUrlPath;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }
}
