/*
 * Keeps backend transactions keyed by string in a map and offers the whole map or a filtered copy
 * holding only entries backed by VTTL data. The no-arg constructor starts with an empty sorted
 * TreeMap; the other constructor and the setter store the caller's map itself.
 */
package coreservices.models;

import java.util.Map;
import java.util.TreeMap;

public class BackendTransactionList {

    private Map<String, BackendTransaction> backendTransactionMap = null;

    public BackendTransactionList() {
        backendTransactionMap = new TreeMap<>();
    }

    public BackendTransactionList(Map<String, BackendTransaction> backendTransactionMap) {
        this.backendTransactionMap = backendTransactionMap;
    }
    public Map<String, BackendTransaction> getValidAndInvalidTransactions() {
        return backendTransactionMap;
    }
    /**
     * Builds a new TreeMap of the entries whose transaction is available in VTTL, keeping the same
     * transaction objects; VTATL-only entries are left out.
     */
    public Map<String, BackendTransaction> getValidTransactions() {
       Map<String, BackendTransaction> transactionMap = new TreeMap<>();
        backendTransactionMap.forEach( (key, transaction) -> {
            if(transaction.isAvailableInVttl()) {
                transactionMap.put(key, transaction);
            }
        } );
        return transactionMap;
    }

    public void setBackendTransactionMap(Map<String,BackendTransaction> map) {
        backendTransactionMap = map;
    }

    @Override
    public String toString() {
        StringBuilder output = new StringBuilder();

        for (Map.Entry<String, BackendTransaction> entry : backendTransactionMap.entrySet()) {

            output.append(entry.getKey()).append(" == ").append(entry.getValue().toString()).append("\n");
        }
        return output.toString();
    }
}
