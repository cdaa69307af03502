package domain.vehicle.v2.models.backendtransactionlist;

import domain.vehicle.v2.models.PubSubMsgModel;
import java.util.HashMap;
import java.util.Map;

public class BackendTransactionList extends PubSubMsgModel {

    private Map<String, BackendTransaction> mBackendTransactions = new HashMap<>();

    public Map<String, BackendTransaction> getBackendTransactions() {
        return mBackendTransactions;
    }
}
