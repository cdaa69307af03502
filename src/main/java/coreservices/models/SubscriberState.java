package coreservices.models;

/**
 * Object used to transport the subscription/unsubscription state of a client.
 */
public class SubscriberState {
    /**
     * Both fields are set only in the constructor and there is no setter, so an instance keeps the
     * state it was created with.
     */
    private String mServiceName;
    private boolean state;

    /**
     * Constructor used to create an instance to report a new state for the client.
     * @param serviceName Name of the service whose state changed
     * @param state On/Off state (true=On, false=Off)
     */
    public SubscriberState(String serviceName, boolean state) {
        mServiceName = serviceName;
        this.state = state;
    }


    /**
     * Get the service name corresponding to the state
     * @return Service name
     */
    public String getServiceName() {
        return mServiceName;
    }


    /**
     * Get the client's state
     * @return On/Off state (true=On, false=Off)
     */
    public boolean getState() {
        return state;
    }


    @Override
    public String toString() {
        return "SubscriberState{" +
                "serviceName='" + mServiceName + '\'' +
                ", state=" + state +
                '}';
    }
}
