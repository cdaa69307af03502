/*
 * Holds one backend transaction's state, merged from two protobuf sources: a VTTL transaction
 * entry that supplies routing data (WAN interface, ORU category, privacy groups, operations, MQTT
 * broker) and a VTATL activation entry that supplies the activation flag and deactivation reasons.
 * setTransactionObject and setTransactionActivationObject each fill their own half and set the
 * matching availability flag, and each leaves defaults for the other half while that half has not
 * been applied; the two clear methods undo one half. Ids in ALWAYS_ENABLED_TRANSACTION_IDS are
 * forced active with no disabled reasons by both setters and by clearAvailableInVtatl. The Builder
 * applies both sources in VTTL-then-VTATL order through a private constructor.
 */
package coreservices.models;

import coreservices.configuration.TransactionIdMod4;

import domain.backend.proto.TTVICTVehicleTransactionActivationTypeListV1;
import domain.backend.proto.TTVICTVehicleTransactionTypeListV1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import mitetec.util.Log;

public class BackendTransaction {

    private static final String LOG_TAG = "BackendTransaction";
    /**
     * Set from the VTTL entry, or to ORU_CATEGORY_ACTIVE_DURING_UPDATE when VTTL data is applied
     * without an entry; null until then.
     */
    private TTVICTVehicleTransactionTypeListV1.OruCategory mOruCategory=null;
    /**
     * Either the MQTT broker id or "b2b"/"b2c", chosen in setTransactionObject; null until a VTTL
     * entry is applied, and left unchanged when the WAN interface matches neither case.
     */
    private String mConnectionState;
    /**
     * Key for the ALWAYS_ENABLED_TRANSACTION_IDS lookup; overwritten by whichever of the two
     * entries is applied last.
     */
    private String mTransactionId="";
    /**
     * Taken from the VTATL entry, forced to true for always-enabled ids and to false for the rest
     * by clearAvailableInVtatl.
     */
    private boolean mActivationState=false;
    /**
     * Null after the private constructor until a setter runs; both public constructors give
     * non-null lists, which clearAvailableInVttl needs because it clears them in place.
     */
    private List<TTVICTVehicleTransactionTypeListV1.PrivacyGroup> mPrivacyGroupList = null;
    private List<BackendOperation> mOperationList=null;
    private TTVICTVehicleTransactionTypeListV1.WanInterface mWanInterface =null;
    /**
     * The setters here keep this empty while the transaction is active and give a disabled
     * transaction at least one reason, falling back to DEFAULT_DISABLED_REASON.
     */
    private List<DisabledReason> mDisabledReasons = new ArrayList<>();

    /**
     * Whether VTATL data has been applied; setTransactionObject also sets it for always-enabled
     * ids so they count as listed in VTATL.
     */
    private boolean mAvailableInVtatl=false;

    /**
     * Whether VTTL data has been applied, including the placeholder case where the VTTL entry is
     * null.
     */
    private boolean mAvailableInVttl=false;

    /**
     * Copied from the VTTL entry; becomes the connection state only when it is non-empty and an
     * MQTT operation is present.
     */
    private String mMqttBrokerId = null;

    /* Reasons when transaction is disabled */
    public enum DisabledReason
    {
        /* Due to product subsystem */
        productNoActiveProduct,
        productMandatoryCommandDisabled,
        productInsufficentRights,
        productNoLicense,
        productLicenseExpired,
        productLicenseRevoked,
        productDisabledByPrimaryUser,
        productNoConsent,
        productConsentRevoked,
        productDisabledByVW,
        productVehicleNotEnrolled,
        productNotDefined,

        /* Due to Command Management */
        commandMissingRequiredPrNr,
        commandNotDefined,

        /* Internal VI reasons */
        internalBlockedByOru,
        internalBlockedByPrivacy,
        internalBlockedByPowerLevel,

        /** The transaction cannot be assigned to any device */
        internalBlockedPermanently
    }

    /**
     * Fallback reason for a transaction that is disabled without any reason that can be mapped.
     */
    private static final DisabledReason DEFAULT_DISABLED_REASON = DisabledReason.productNotDefined;

    // List of transactions that should always be enabled independent of the backend feedback.
    // Transactions listed here will always have mActivationState == true and
    // an empty mDisabledReasons.
    private static final List<String> ALWAYS_ENABLED_TRANSACTION_IDS =
            Collections.unmodifiableList(Arrays.asList(
                    TransactionIdMod4.TRANSACTION_GENERATE_MOS_CERT.toString(),
                    TransactionIdMod4.TRANSACTION_TOKEN_MANAGEMENT.toString(),
                    TransactionIdMod4.TRANSACTION_ACTIVATION_REPORT.toString(),
                    TransactionIdMod4.TRANSACTION_READINESS_PROVIDER.toString(),
                    TransactionIdMod4.TRANSACTION_MANAGEMENT.toString(),
                    TransactionIdMod4.TRANSACTION_TRUSTSTORE_OCSP.toString(),
                    TransactionIdMod4.TRANSACTION_TRUSTSTORE_UPDATE_OCU.toString(),
                    TransactionIdMod4.TRANSACTION_AUTHENTIC_TIME.toString(),
                    TransactionIdMod4.TRANSACTION_COMMUNICATION_PARAMETERS.toString(),

                    // onlineDLC
                    TransactionIdMod4.TRANSACTION_ONLINE_DLC_0075.toString()
            ));

    /**
     * Collects at most one entry from each list; setting an entry also marks that list available,
     * while setAvailableInVttl marks VTTL available without an entry, so build applies the
     * null-entry placeholders (b2b, ACTIVE_DURING_UPDATE, empty lists).
     */
    public static class Builder{
        TTVICTVehicleTransactionTypeListV1.TransactionType mTransactionObject;
        TTVICTVehicleTransactionActivationTypeListV1.TransactionActivationType mTransactionActivationObject;

        boolean mIsAvailableInVttl;
        boolean mIsAvailableInVtatl;

        public Builder(){
            this.mIsAvailableInVtatl = false;
            this.mIsAvailableInVttl = false;
        }

        public Builder setTransactionObject(TTVICTVehicleTransactionTypeListV1.TransactionType tType){
            this.mTransactionObject = tType;
            this.mIsAvailableInVttl = true;
            return this;
        }
        public Builder setAvailableInVttl(){
            this.mIsAvailableInVttl = true;
            return this;
        }
        public Builder setTransactionActivationObject(TTVICTVehicleTransactionActivationTypeListV1.TransactionActivationType tatType){
            this.mTransactionActivationObject = tatType;
            this.mIsAvailableInVtatl = true;
            return this;
        }

        public BackendTransaction build(){
            return new BackendTransaction(mIsAvailableInVttl, mIsAvailableInVtatl,mTransactionObject,mTransactionActivationObject);
        }
    }

    /**
     * Starts with empty lists and both flags false; mConnectionState and mMqttBrokerId stay null
     * and the id is the empty string.
     */
    public BackendTransaction(){
        this.mPrivacyGroupList = new ArrayList<TTVICTVehicleTransactionTypeListV1.PrivacyGroup>();
        this.mOperationList = new ArrayList<BackendOperation>();
    }

    // Copy constructor
    public BackendTransaction(BackendTransaction transaction)
    {
        // The source's privacy group, operation and disabled reason lists must be non-null; each
        // is copied into a new list, and each operation is rebuilt with the BackendOperation copy
        // constructor rather than shared.
        this.mOruCategory = transaction.getOruCategory();
        this.mConnectionState = transaction.getConnectionState();
        this.mTransactionId = transaction.getTransactionId();
        this.mActivationState = transaction.getActivationState();
        this.mPrivacyGroupList = new ArrayList<TTVICTVehicleTransactionTypeListV1.PrivacyGroup>(transaction.getPrivacyGroupList());
        List<BackendOperation> operationList = transaction.getOperationList();
        operationList = operationList.stream().map(o -> new BackendOperation(o))
                .collect(Collectors.toList());
        this.mOperationList = operationList;
        this.mWanInterface = transaction.getWanInterface();
        this.mDisabledReasons = new ArrayList<>(transaction.getDisabledReasons());
        this.mAvailableInVtatl = transaction.isAvailableInVtatl();
        this.mAvailableInVttl = transaction.isAvailableInVttl();
        this.mMqttBrokerId = transaction.getMqttBrokerId();
    }

    public TTVICTVehicleTransactionTypeListV1.OruCategory getOruCategory() {
        return mOruCategory;
    }

    public void setOruCategory(TTVICTVehicleTransactionTypeListV1.OruCategory oruCategory) {
        mOruCategory = oruCategory;
    }

    public String getConnectionState() {
        return mConnectionState;
    }

    public void setConnectionState(String connectionState) {
        mConnectionState = connectionState;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public void setTransactionId(String transactionId) {
        mTransactionId = transactionId;
    }

    public List<TTVICTVehicleTransactionTypeListV1.PrivacyGroup> getPrivacyGroupList() {
        return mPrivacyGroupList;
    }

    public void setPrivacyGroupList(List<TTVICTVehicleTransactionTypeListV1.PrivacyGroup> privacyGroupList) {
        mPrivacyGroupList = privacyGroupList;
    }

    public List<BackendOperation> getOperationList() {
        return mOperationList;
    }

    public void setOperationList(List<BackendOperation> operationList) {
        mOperationList = operationList;
    }

    public TTVICTVehicleTransactionTypeListV1.WanInterface getWanInterface() {
        return mWanInterface;
    }

    public void setWanInterface(TTVICTVehicleTransactionTypeListV1.WanInterface wanInterface) {
        mWanInterface = wanInterface;
    }

    public boolean getActivationState() {
        return mActivationState;
    }

    public void setActivationState(boolean activationState) {
        mActivationState = activationState;
    }

    /**
     * Returns the live list, so a caller's changes alter this transaction's state and its equals
     * and hashCode.
     */
    public List<DisabledReason> getDisabledReasons() { return mDisabledReasons; }

    public void setDisabledReasons(List<DisabledReason> disabledReasons) {
        mDisabledReasons = disabledReasons;
    }

    private String getMqttBrokerId(){return mMqttBrokerId;}

    public void setMqttBrokerId(String brokerId) {mMqttBrokerId = brokerId;}

    public boolean isAvailableInVtatl(){return mAvailableInVtatl;}
    public boolean isAvailableInVttl(){return mAvailableInVttl;}

    public void setAvailableInVtatl(boolean isAvailableInVtatl){ this.mAvailableInVtatl =isAvailableInVtatl;}
    public void setAvailableInVttl(boolean isAvailableInVttl){this.mAvailableInVttl = isAvailableInVttl;}

    /**
     * Drops VTATL data: an always-enabled id at once counts as available in VTATL and active
     * again, while any other id becomes inactive with DEFAULT_DISABLED_REASON as its only reason.
     */
    public void clearAvailableInVtatl(){
        mAvailableInVtatl =false;
        // handle for transactions that are not listed in VTATL but should always be enabled
        if (ALWAYS_ENABLED_TRANSACTION_IDS.contains(mTransactionId)) {
            mActivationState = true;
            mAvailableInVtatl = true;
            mDisabledReasons = new ArrayList<>();
        } else {
            mActivationState = false;
            // Clears the existing list in place rather than replacing it, so a list earlier
            // returned by getDisabledReasons or passed to setDisabledReasons changes too.
            mDisabledReasons.clear();
            mDisabledReasons.add(DEFAULT_DISABLED_REASON);

        }
    }

    /**
     * Drops VTTL data: the WAN interface becomes UNRECOGNIZED and both lists are emptied in place;
     * id, ORU category, connection state, broker id and activation state are kept.
     */
    public void clearAvailableInVttl(){
        mAvailableInVttl =false;
        mWanInterface = TTVICTVehicleTransactionTypeListV1.WanInterface.UNRECOGNIZED;
        mPrivacyGroupList.clear();
        mOperationList.clear();
    }

    /**
     * When both sources are flagged and a VTTL entry is given, their ids must match; on a mismatch
     * only an error is logged and neither setter runs, so the list fields stay null and the flags
     * false. Otherwise VTTL is applied first, so setTransactionObject sees mAvailableInVtatl false
     * and adds the default reason, which setTransactionActivationObject then replaces with the
     * VTATL-derived reasons.
     */
    private BackendTransaction(boolean isAvailableInVttl, boolean isAvailableInVtatl,
                               TTVICTVehicleTransactionTypeListV1.TransactionType mTransactionObject,
                               TTVICTVehicleTransactionActivationTypeListV1.TransactionActivationType mTransactionActivationObject){
        // VTTL and VTATL entries must refer to the same transaction
        if (isAvailableInVttl && isAvailableInVtatl && mTransactionObject != null &&
                !mTransactionObject.getTransactionTypeId()
                        .equals(mTransactionActivationObject.getTransactionTypeId())) {

            Log.e(LOG_TAG,   "creating new Backend Transaction from VTTL entry Id = " +
                    mTransactionObject.getTransactionTypeId() + " & VTATL entry id = " + mTransactionActivationObject.getTransactionTypeId());
        }
        else {
            if(isAvailableInVttl){
                setTransactionObject(mTransactionObject);
            }
            if(isAvailableInVtatl){
                setTransactionActivationObject(mTransactionActivationObject);
            }
        }
    }

    public void setTransactionObject(TTVICTVehicleTransactionTypeListV1.TransactionType tTypeObject){
        // Set before anything else, so the placeholder branch for a null entry also counts as
        // available in VTTL.
        mAvailableInVttl = true;
        if(tTypeObject!=null) {
            this.mTransactionId = tTypeObject.getTransactionTypeId();
            this.mWanInterface = tTypeObject.getSocksWanInterface();
            this.mOruCategory = tTypeObject.getOruCategory();
            // New lists are built on every call, so applying a second entry replaces rather than
            // appends and leaves lists handed out earlier untouched.
            this.mPrivacyGroupList = new ArrayList<TTVICTVehicleTransactionTypeListV1.PrivacyGroup>();
            this.mPrivacyGroupList.addAll(tTypeObject.getPrivacyGroupsList());
            this.mOperationList = new ArrayList<BackendOperation>();
            this.mMqttBrokerId = tTypeObject.getMqttBrokerConnectionId();

            boolean mqttOperationPresent = false;
            for (TTVICTVehicleTransactionTypeListV1.OperationType operationType :
                    tTypeObject.getOperationTypesList()) {
                // An operation that BackendOperation rejects with IllegalArgumentException is
                // logged and skipped while the rest are still processed; a rejected MQTT operation
                // does not set mqttOperationPresent because the flag is set only after
                // construction succeeds.
                try {
                    BackendOperation operation = new BackendOperation(operationType);

                    Log.d(LOG_TAG, "add operationType=" + operationType.toString());

                    // mqtt operation present in list
                    if(operationType.hasMqttOperationType()){
                        mqttOperationPresent = true;
                    }

                    mOperationList.add(operation);
                } catch (IllegalArgumentException e) {
                    Log.e(LOG_TAG, "invalid operationType", e);
                }
            }
            // With an MQTT operation and broker id "x" the state becomes "x"; with no MQTT
            // operation, or with one but an empty broker id, the WAN interface decides, e.g.
            // WAN_INTERFACE_BUSINESS_2_CUSTOMER gives "b2c", and any other WAN value only logs a
            // warning and keeps the previous state.
            if(mqttOperationPresent && isMqttBrokerIdValid()) {
                this.mConnectionState = this.mMqttBrokerId;
            } else {
                switch (mWanInterface) {
                    case WAN_INTERFACE_BUSINESS_2_BUSINESS:
                        this.mConnectionState = "b2b";
                        break;
                    case WAN_INTERFACE_BUSINESS_2_CUSTOMER:
                        this.mConnectionState = "b2c";
                        break;
                    default:
                        Log.w(LOG_TAG, "WAN status unrecognized!");
                }
            }
        }
        // else TransactionType is null
        else {
            // Null entry: placeholders stand in for VTTL data, and mTransactionId is left as it
            // was, so it must come from an earlier setter or the VTATL entry.
            this.mWanInterface = TTVICTVehicleTransactionTypeListV1.WanInterface.WAN_INTERFACE_BUSINESS_2_BUSINESS;
            this.mPrivacyGroupList = new ArrayList<TTVICTVehicleTransactionTypeListV1.PrivacyGroup>();
            this.mOperationList = new ArrayList<BackendOperation>();
            this.mOruCategory = TTVICTVehicleTransactionTypeListV1.OruCategory.ORU_CATEGORY_ACTIVE_DURING_UPDATE;
            this.mMqttBrokerId = "";
            this.mConnectionState = "b2b";
        }

        // handle for transactions that are not listed in VTATL but should always be enabled
        if (ALWAYS_ENABLED_TRANSACTION_IDS.contains(mTransactionId)) {
            // Setting mAvailableInVtatl here makes an always-enabled id count as listed in VTATL
            // even if no activation entry ever arrives.
            mActivationState = true;
            mAvailableInVtatl = true;
            mDisabledReasons = new ArrayList<>();
        } else if (!mAvailableInVtatl) {
            // If transaction is disabled (not available in VTATL), then set a default deactivation reason
            mDisabledReasons = new ArrayList<>();
            // This branch runs only while mAvailableInVtatl is false, so reasons from a VTATL
            // entry applied earlier are kept.
            mDisabledReasons.add(DEFAULT_DISABLED_REASON);
        }
    }

    /**
     * Null or empty counts as absent and logs a warning; any other value, including whitespace, is
     * accepted.
     */
    private boolean isMqttBrokerIdValid(){
        if (this.mMqttBrokerId==null || this.mMqttBrokerId.isEmpty()){
            Log.w(LOG_TAG, "BrokerId is missing in the VTTL");
            return false;
        } else {
            return true;
        }
    }
    /**
     * The entry must be non-null, since its id and state are read directly. Its id overwrites any
     * id taken from VTTL, and the disabled reasons are rebuilt from scratch, discarding earlier
     * ones such as the default set by setTransactionObject.
     */
    public void setTransactionActivationObject(TTVICTVehicleTransactionActivationTypeListV1.TransactionActivationType tTypeActivationObject){
        mAvailableInVtatl = true;

        this.mTransactionId = tTypeActivationObject.getTransactionTypeId();
        this.mActivationState = tTypeActivationObject.getActivationState();
        mDisabledReasons = new ArrayList<DisabledReason>();

        // handle for transactions that are not listed in VTATL backend side
        if(ALWAYS_ENABLED_TRANSACTION_IDS.contains(mTransactionId)){
            // Forced active whatever the entry's flag; its deactivation reasons are not read and
            // mDisabledReasons stays empty.
            mActivationState = true;
        } else {
            List<TTVICTVehicleTransactionActivationTypeListV1.DeactivationReason> deactivationReasons =
                    tTypeActivationObject.getDeactivationReasonsList();
            if (mActivationState) {
                if (!deactivationReasons.isEmpty())
                    Log.e(LOG_TAG, "Deactivation reasons present while transaction is active, ignoring deactivation reasons");
            } else {
                // Backend reasons are mapped and deduplicated; if none map, for an empty list or
                // one holding only deprecated internal reasons, DEFAULT_DISABLED_REASON is used.
                // E.g. [NO_LICENSE, NO_LICENSE] yields [productNoLicense], and
                // [VI_ORU_ACTIVE_DEPRECATED] yields [productNotDefined].
                mDisabledReasons.addAll(getDisabledReasons(deactivationReasons));

                if (mDisabledReasons.isEmpty()) {
                    Log.e(LOG_TAG, "Transaction is disabled but no mDisabledReasons found");
                    mDisabledReasons.add(DEFAULT_DISABLED_REASON);
                }
            }
        }

        if (!mAvailableInVttl) {
            this.mWanInterface = TTVICTVehicleTransactionTypeListV1.WanInterface.UNRECOGNIZED;
            this.mPrivacyGroupList = new ArrayList<TTVICTVehicleTransactionTypeListV1.PrivacyGroup>();
            this.mOperationList = new ArrayList<BackendOperation>();
        }
    }

    /**
     * Converts a {@link List} of {@link TTVICTVehicleTransactionActivationTypeListV1.DeactivationReason} from Protobuf
     * to a {@link Set} of {@link DisabledReason}.
     * @param possibleReasons {@link List} of {@link TTVICTVehicleTransactionActivationTypeListV1.DeactivationReason} with possible disablement reasons.
     * @return {@link Set} of {@link DisabledReason} for internal use of VIs transaction class.
     */
    private Set<DisabledReason> getDisabledReasons(List<TTVICTVehicleTransactionActivationTypeListV1.DeactivationReason> possibleReasons)
    {
        // A HashSet collapses duplicate reasons; the caller copies it into a list, so reason order
        // follows set iteration rather than backend order, and that order matters for equals
        // because list equality is order-sensitive.
        Set<DisabledReason> reasons = new HashSet<DisabledReason>();

        for(TTVICTVehicleTransactionActivationTypeListV1.DeactivationReason deactivationReason : possibleReasons)
            switch(deactivationReason)
            {
                case DEACTIVATION_REASON_PRODUCT_NO_ACTIVE_PRODUCT:
                    reasons.add(DisabledReason.productNoActiveProduct);
                    break;
                case DEACTIVATION_REASON_PRODUCT_MANDATORY_COMMAND_DISABLED:
                    reasons.add(DisabledReason.productMandatoryCommandDisabled);
                    break;
                case DEACTIVATION_REASON_PRODUCT_INSUFFICENT_RIGHTS:
                    reasons.add(DisabledReason.productInsufficentRights);
                    break;
                case DEACTIVATION_REASON_PRODUCT_NO_LICENSE:
                    reasons.add(DisabledReason.productNoLicense);
                    break;
                case DEACTIVATION_REASON_PRODUCT_LICENSE_EXPIRED:
                    reasons.add(DisabledReason.productLicenseExpired);
                    break;
                case DEACTIVATION_REASON_PRODUCT_LICENSE_REVOKED:
                    reasons.add(DisabledReason.productLicenseRevoked);
                    break;
                case DEACTIVATION_REASON_PRODUCT_DISABLED_BY_PRIMARY_USER:
                    reasons.add(DisabledReason.productDisabledByPrimaryUser);
                    break;
                case DEACTIVATION_REASON_PRODUCT_NO_CONSENT:
                    reasons.add(DisabledReason.productNoConsent);
                    break;
                case DEACTIVATION_REASON_PRODUCT_CONSENT_REVOKED:
                    reasons.add(DisabledReason.productConsentRevoked);
                    break;
                case DEACTIVATION_REASON_PRODUCT_DISABLED_BY_VW:
                    reasons.add(DisabledReason.productDisabledByVW);
                    break;
                case DEACTIVATION_REASON_PRODUCT_VEHICLE_NOT_ENROLLED:
                    reasons.add(DisabledReason.productVehicleNotEnrolled);
                    break;
                case DEACTIVATION_REASON_PRODUCT_NOT_DEFINED:
                    reasons.add(DisabledReason.productNotDefined);
                    break;
                case DEACTIVATION_REASON_COMMAND_MANAGMENT_MISSING_REQUIRED_PR_NR:
                    reasons.add(DisabledReason.commandMissingRequiredPrNr);
                    break;
                case DEACTIVATION_REASON_COMMAND_MANAGMENT_NOT_DEFINED:
                    reasons.add(DisabledReason.commandNotDefined);
                    break;
                // Reasons reserved for internal use are dropped with a warning and add nothing,
                // which can leave the set empty.
                case DEACTIVATION_REASON_DEPRECATED_VI_ORU_ACTIVE_DEPRECATED:
                case DEACTIVATION_REASON_DEPRECATED_VI_PRIVACY_CONFLICT_DEPRECATED:
                case DEACTIVATION_REASON_DEPRECATED_VI_INSUFFICENT_POWER_DEPRECATED:
                case DEACTIVATION_REASON_DEPRECATED_VI_NOT_DEFINED_DEPRECATED:
                    Log.w(LOG_TAG, "Internal deactivation reasons should never be reported by backend: " + deactivationReason + " ignored");
                    break;
                // UNRECOGNIZED, the protobuf value for an enum number the generated code does not
                // know, maps to productNotDefined.
                case UNRECOGNIZED:
                    Log.w(LOG_TAG, "Unrecognised deactivation reasons not supported: " + deactivationReason + ". Using default deactivation reason: " + DisabledReason.productNotDefined);
                    reasons.add(DisabledReason.productNotDefined);
                    break;
                // Any other constant only logs an error and adds nothing.
                default:
                    Log.e(LOG_TAG, "Invalid deactivation reason: " + deactivationReason);
            }

        return reasons;
    }

    /**
     * Compares all eleven fields; lists compare element by element in order, enums by identity.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BackendTransaction that = (BackendTransaction) o;
        return mActivationState == that.mActivationState && mAvailableInVtatl == that.mAvailableInVtatl
                && mAvailableInVttl == that.mAvailableInVttl && mOruCategory == that.mOruCategory
                && Objects.equals(mConnectionState, that.mConnectionState) && Objects.equals(mTransactionId, that.mTransactionId)
                && Objects.equals(mPrivacyGroupList, that.mPrivacyGroupList)
                && Objects.equals(mOperationList, that.mOperationList)
                && mWanInterface == that.mWanInterface
                && Objects.equals(mDisabledReasons, that.mDisabledReasons)
                && Objects.equals(mMqttBrokerId, that.mMqttBrokerId);
    }

    /**
     * Uses the same eleven fields as equals; since they are mutable, a transaction changed after
     * being put in a hash-based collection may no longer be found there.
     */
    @Override
    public int hashCode() {
        return Objects
                .hash(mOruCategory, mConnectionState, mTransactionId, mActivationState, mPrivacyGroupList, mOperationList,
                        mWanInterface, mDisabledReasons, mAvailableInVtatl, mAvailableInVttl, mMqttBrokerId);
    }

    /**
     * Prints every field, including both availability flags, for logging.
     */
    @Override
    public String toString() {
        return "BackendTransaction{" + "mOruCategory=" + mOruCategory + ", mConnectionState='" + mConnectionState + '\''
                + ", mTransactionId='" + mTransactionId + '\'' + ", mActivationState=" + mActivationState
                + ", mPrivacyGroupList=" + mPrivacyGroupList + ", mOperationList=" + mOperationList + ", mWanInterface="
                + mWanInterface + ", mDisabledReasons=" + mDisabledReasons + ", mAvailableInVtatl=" + mAvailableInVtatl + ", mAvailableInVttl="
                + mAvailableInVttl + ", mMqttBrokerId='" + mMqttBrokerId + '\'' + '}';
    }
}
