/*
 * Immutable description of one MQTT broker connection: id, URL, credentials, keep-alive,
 * clean-session flag, proxy port and a persistence flag, all set once by the constructor.
 * validate() checks that the identifying fields are present, equals() compares all eight fields,
 * and toString() masks the password so the object can be logged.
 */
package coreservices.models;

import java.util.Objects;

/**
 * Model information to define the broker config structure.
 */

public class MqttBroker {

    /**
     * Marker for a broker without a proxy port; it and any other port of zero or below fail
     * isProxyPortValid().
     */
    public static final int UNKNOWN_PROXY_PORT = -1;
    public static final String ATC_BROKER_ID = "AtcBroker";
    private final String mBrokerId;
    private final String mUrl;
    private final String mUserName;
    private final String mPassword;
    private final int mKeepAlive;
    private final boolean mCleanSession;
    private final int mProxyPort;
    private final boolean mPersistent;


    public MqttBroker(final String brokerId,
                      final String url,
                      final String userName,
                      final String password,
                      final int keepAlive,
                      final boolean cleanSession,
                      final int proxyPort,
                      final boolean persistent) {

        mBrokerId = brokerId;
        mUrl = url;
        mUserName = userName;
        mPassword = password;
        mKeepAlive = keepAlive;
        mCleanSession = cleanSession;
        mProxyPort = proxyPort;
        mPersistent = persistent;
    }

    /**
     * Checks that all required members are set.
     *
     * @return true if valid
     */
    public boolean validate() throws IllegalArgumentException {
        // Id, URL and user name must each be non-null and non-empty; keep-alive and the proxy port
        // are not checked, so a broker with port -1 still validates.
        return (mBrokerId != null
                && !mBrokerId.isEmpty()
                && mUrl != null
                && !mUrl.isEmpty()
                && mUserName != null
                && !mUserName.isEmpty());
        //password is allowed to be empty or null
    }

    public String getBrokerId() {
        return mBrokerId;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPassword() {
        return mPassword;
    }

    public int getKeepAlive() {
        return mKeepAlive;
    }

    public boolean getCleanSession() {
        return mCleanSession;
    }

    public int getProxyPort() {
        return mProxyPort;
    }

    /**
     * Only strictly positive ports count, so both 0 and UNKNOWN_PROXY_PORT return false.
     */
    public boolean isProxyPortValid() {
        return mProxyPort > 0;
    }

    public boolean isPersistent() {
        return mPersistent;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;

        final MqttBroker broker = (MqttBroker) obj;
        // The password goes through Objects.equals, so two brokers with null passwords match on
        // that field; the other strings are compared with equals and the numbers and flags with
        // ==.
        return (broker.getUrl().equals(mUrl)
                && broker.getBrokerId().equals(mBrokerId)
                && Objects.equals(broker.getPassword(), mPassword)
                && broker.getProxyPort() == mProxyPort
                && broker.getUserName().equals(mUserName)
                && broker.getCleanSession() == mCleanSession
                && broker.getKeepAlive() == mKeepAlive
                && broker.isPersistent() == mPersistent);
    }

    @Override
    public String toString() {
        // The password is shown as four asterisks whenever it is set, even when empty, and as null
        // only when absent, so its value does not reach the logs.
        return "Broker{"
                + "Id=" + mBrokerId
                + ", Url=" + mUrl
                + ", UserName=" + mUserName
                + ", Password=" + (mPassword == null ? "null" : "****")
                + ", KeepAlive=" + mKeepAlive
                + ", CleanSession=" + mCleanSession
                + ", ProxyPort=" + mProxyPort
                + ", Persistent=" + mPersistent
                + '}';
    }
}
