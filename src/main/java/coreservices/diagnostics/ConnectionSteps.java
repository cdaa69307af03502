package coreservices.diagnostics;

/**
 * Steps of the connection to the online services, in the order of the diagnostic measurement block.
 */
public enum ConnectionSteps {
    Connection_Establishment(0),
    TLS_Connection_Establishment(1),
    Certificate_Generation(2),
    CAI_Backend_Registration(3),
    CAI_Backend_Authentication(4),
    Download_Service_List(5),
    Installed_Base(6),
    MOD_Service_Use(7);

    private final int mId;

    ConnectionSteps(int id) {
        mId = id;
    }

    public int id() {
        return mId;
    }
}
