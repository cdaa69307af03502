package domain.backend.atc.v1_0.models.commconfig;

import java.util.ArrayList;
import java.util.List;

public class CommunicationParameters {
    private long mProfileID;
    private List<NetworkOperators> mNetworkOperators = new ArrayList<>();

    public long getProfileID() {
        return mProfileID;
    }

    public List<NetworkOperators> getNetworkOperators() {
        return mNetworkOperators;
    }
}
