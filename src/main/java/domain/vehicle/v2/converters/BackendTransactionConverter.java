package domain.vehicle.v2.converters;

import domain.vehicle.v2.models.backendtransactionlist.AuthorizationLevel;
import domain.vehicle.v2.models.backendtransactionlist.BackendOperation;
import domain.vehicle.v2.models.backendtransactionlist.BackendTransaction;
import domain.vehicle.v2.models.backendtransactionlist.HttpBackendOperation;

import java.util.ArrayList;
import java.util.List;

import viwi.common.v1_0.models.ViwiObject;
import viwi.common.v1_0.models.ViwiReference;
import viwi.servicemanagement.v3_0_0.models.ConnectionStateObject;
import viwi.servicemanagement.v3_0_0.models.HttpOperationTypeObject;
import viwi.servicemanagement.v3_0_0.models.TransactionActivationTypeObject;
import viwi.servicemanagement.v3_0_0.models.TransactionTypeObject;

/**
 * Maps a ViWi transaction type to the backend transaction of the pub/sub model: its name is the
 * transaction id, it is active when its activation type names no disabled reason, its connection state
 * is the name of the referenced connection state and its operations are the attached operations.
 */
public class BackendTransactionConverter {

    public BackendTransaction convertFromViwiModel(TransactionTypeObject transaction) {
        if (transaction == null) {
            return null;
        }
        boolean active = false;
        ViwiReference<TransactionActivationTypeObject> activation = transaction.getTransactionActivationType();
        if ((activation != null) && (activation.getData() != null)) {
            active = (activation.getData().getDisabledReason() == null)
                    || activation.getData().getDisabledReason().isEmpty();
        }
        String connectionState = null;
        ViwiReference<ConnectionStateObject> connection = transaction.getConnectionState();
        if (connection != null) {
            connectionState = (connection.getData() != null) ? connection.getData().getName() : connection.getName();
        }
        List<BackendOperation> operations = new ArrayList<>();
        if (transaction.getAttachedOperations() != null) {
            for (ViwiReference<ViwiObject> reference : transaction.getAttachedOperations()) {
                ViwiObject operation = reference.getData();
                if (operation instanceof HttpOperationTypeObject) {
                    HttpOperationTypeObject http = (HttpOperationTypeObject) operation;
                    operations.add(new HttpBackendOperation(http.getName(), http.getUniformResourceLocator(),
                            http.getRequiredScopeOfAccessToken(), mapAuthorizationLevel(http)));
                } else if (operation != null) {
                    operations.add(new BackendOperation(operation.getName()));
                }
            }
        }
        return new BackendTransaction(transaction.getName(), active, connectionState, operations);
    }

    private AuthorizationLevel mapAuthorizationLevel(HttpOperationTypeObject operation) {
        if (operation.getAuthorizationLevel() == null) {
            return null;
        }
        switch (operation.getAuthorizationLevel()) {
            case vehicle:
                return AuthorizationLevel.VEHICLE;
            case personalised:
                return AuthorizationLevel.PERSONALISED;
            default:
                return null;
        }
    }
}
