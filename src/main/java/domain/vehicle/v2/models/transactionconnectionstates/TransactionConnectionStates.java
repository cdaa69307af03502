package domain.vehicle.v2.models.transactionconnectionstates;

import domain.vehicle.v2.models.PubSubMsgModel;
import java.util.Map;

public class TransactionConnectionStates extends PubSubMsgModel {

    private Map<String, Boolean> mConnectionStates;

    public TransactionConnectionStates() {
    }

    public TransactionConnectionStates(Map<String, Boolean> connectionStates) {
        mConnectionStates = connectionStates;
    }

    public Map<String, Boolean> getConnectionStates() {
        return mConnectionStates;
    }
}
