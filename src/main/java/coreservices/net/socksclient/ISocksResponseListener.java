package coreservices.net.socksclient;

/**
 * Receives errors of a request sent through the SOCKS proxy.
 */
public interface ISocksResponseListener {
    void onError(SocksErrorStates error);
}
