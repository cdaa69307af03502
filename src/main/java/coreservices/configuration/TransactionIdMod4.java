/*
 * Maps each constant to a fixed transaction id string, such as the TAR transaction's own id, for
 * looking up or naming specific backend transactions.
 */
package coreservices.configuration;

/**
 * Enumeration of transaction ids for specific applications (e.g. TT-CALL)
 */
public enum  TransactionIdMod4 {

    /**
     * Ids are plain strings with a service prefix before the hyphen; enum names do not always
     * mirror them.
     */
    EU_ECALL("TTCALL-EUeCall"),
    PRIVATE_ECALL("TTCALL-PrivateECall"),

    TRANSACTION_ACTIVATION_REPORT("TTVI-TransactionActivationReport"),
    TRANSACTION_MANAGEMENT("TTVI-TransactionManagement"),
    TRANSACTION_GENERATE_MOS_CERT("TTVI-GenerateMOSCert"),
    TRANSACTION_GENERATE_MOS_CERT_0075("TTVI-GenerateMOSCert-0075"),
    TRANSACTION_TOKEN_MANAGEMENT("TTVI-TokenManagement"),
    TRANSACTION_READINESS_PROVIDER("TTVI-ReadinessProvider"),
    TRANSACTION_TRUSTSTORE_OCSP("TTVI-TruststoreOCSP"),
    TRANSACTION_TRUSTSTORE_UPDATE_OCU("TTVI-TruststoreUpdateOCU"),
    TRANSACTION_AUTHENTIC_TIME("TTATI-AuthenticTime"),
    TRANSACTION_COMMUNICATION_PARAMETERS("TTCCP-CommunicationParameters"),
    TRANSACTION_FULL_VTTL_AVAILABLE("TTCALL-FullVttlAvailable"),
    TRANSACTION_ONLINE_DLC_0075("TTVI-OnlineDLC-0075"),
    TRANSACTION_INFO_CALL("TTCALL-iCall"),
    TRANSACTION_ROADSIDE_ASSISTANCE("TTCALL-bCall");

    private final String transactionId;

    TransactionIdMod4(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    /**
     * toString returns the id rather than the constant name, so string concatenation and logging
     * print the id; name() still gives the constant name.
     */
    @Override
    public String toString() {
        return transactionId;
    }
}
