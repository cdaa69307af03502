package domain.vehicle.v2.converters.transactionconnectionstates;

import domain.vehicle.v2.models.transactionconnectionstates.TransactionConnectionStates;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import viwi.servicemanagement.v3_0_0.models.ConnectionState;
import viwi.servicemanagement.v3_0_0.models.ConnectionStateObject;

/**
 * Maps the ViWi connection states by name to whether they are connected.
 */
public class TransactionConnectionStatesConverter {

    public TransactionConnectionStates convertFromViwiModelCollection(Collection<ConnectionStateObject> objects) {
        Map<String, Boolean> states = new HashMap<>();
        if (objects != null) {
            for (ConnectionStateObject object : objects) {
                if (object.getName() != null) {
                    states.put(object.getName(),
                            ConnectionState.connectionStateConnected == object.getConnectionState());
                }
            }
        }
        return new TransactionConnectionStates(states);
    }
}
