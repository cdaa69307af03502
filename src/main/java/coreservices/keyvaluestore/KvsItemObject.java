/*
 * Mutable value object for one key-value store item: an id, name, derived path, owner, value,
 * freshness flag and sync metadata such as transaction id, update time and device. Two
 * constructors fill either the core fields or the core plus metadata, and each derives the path
 * from the id once; everything else is plain get/set access. equals and hashCode both cover all
 * twelve fields, so two items are equal only when every field matches, and a setter call on an
 * item used as a hash key can change its hash.
 */
package coreservices.keyvaluestore;

import java.util.Objects;

public class KvsItemObject {

    /**
     * Field-name keys kept as public constants; nothing in this class reads them.
     */
    public static final String NAME_OWNER = "owner";
    public static final String NAME_UPTODATE = "upToDate";
    public static final String NAME_VALUE = "value";
    public static final String KVS_OBJECT_ID = "id";
    public static final String KVS_OBJECT_NAME = "name";
    public static final String KVS_OBJECT_URL = "uri";
    public static final String KVS_NEWJOBFROMBACKEND_NAME = "newJobFromBackend";

    /**
     * Leaves every reference field and mUpToDate null and mUpdatedOn at zero; callers fill it
     * through setters, and the path is not derived here.
     */
    public KvsItemObject() {

    }

    public KvsItemObject( final String id, final String name,
            final String owner, final Boolean upToDate, final String value, final String newJobFromBackend) {
        mId = id;
        mName = name;
        // The path is built once from the id, e.g. id "42" gives "/onlinekvs/items/42"; a null id
        // yields "/onlinekvs/items/null" by string concatenation, and a later setId does not touch
        // it.
        mUri = "/onlinekvs/items/" + mId;
        mOwner = owner;
        mUpToDate = upToDate;
        mValue = value;
        mNewJobFromBackend = newJobFromBackend;
    }

    /**
     * Same as the shorter constructor plus transaction, time and device fields; mUserId is left
     * null by both constructors and can only be set through setUserId.
     */
    public KvsItemObject( final String id, final String name,
            final String owner, final Boolean upToDate, final String value, final String newJobFromBackend,
            final String transactionId, final long updatedOn, final String deviceType, final String deviceId ) {
        mId = id;
        mName = name;
        mUri = "/onlinekvs/items/" + mId;
        mOwner = owner;
        mUpToDate = upToDate;
        mValue = value;
        mNewJobFromBackend = newJobFromBackend;
        mTransactionId = transactionId;
        mUpdatedOn = updatedOn;
        mDeviceType = deviceType;
        mDeviceId = deviceId;
    }

    public String getOwner() {
        return mOwner;
    }

    public void setOwner( final String owner ) {
        mOwner = owner;
    }

    public String getId() {
        return mId;
    }

    public void setId( final String id ) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName( final String name ) {
        mName = name;
    }

    public String getUri() {
        return mUri;
    }

    public void setUri( final String uri ) {
        mUri = uri;
    }

    /**
     * Boxed Boolean, so it is null when never set, and callers that unbox it have to allow for
     * that.
     */
    public Boolean getUpToDate() {
        return mUpToDate;
    }

    public void setUpToDate( final Boolean upToDate ) {
        mUpToDate = upToDate;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue( final String value ) {
        mValue = value;
    }

    public String getNewJobFromBackend() { return mNewJobFromBackend; }

    public void setNewJobFromBackend( final String value ) { mNewJobFromBackend = value; }

    public String getTransactionId() { return mTransactionId; }

    public void setTransactionId( final String transactionId ) { mTransactionId = transactionId; }

    public String getUserId() { return mUserId; }

    public void setUserId( final String userId ) { mUserId = userId; }

    /**
     * Primitive, so an unset time reads as 0 rather than null.
     */
    public long getUpdatedOn() { return mUpdatedOn; }

    public void setUpdatedOn( final long updatedOn ) { mUpdatedOn = updatedOn; }

    public String getDeviceType() { return mDeviceType; }

    public void setDeviceType( final String deviceType ) { mDeviceType = deviceType; }

    public String getDeviceId() { return mDeviceId; }

    public void setDeviceId( final String deviceId ) { mDeviceId = deviceId; }

    @Override
    public String toString() {
        return "KvsItemObject{mId=" + mId + ", mName=" + mName + ", mUri=" + mUri
                + ", mOwner=" + mOwner + ", mUpToDate=" + mUpToDate + ", mValue=" + mValue + ", mNewJobFromBackend=" + mNewJobFromBackend
                + ", mTransactionId=" + mTransactionId + ", mUserId=" + mUserId + ", mUpdatedOn=" + mUpdatedOn + ", mDeviceType=" + mDeviceType + ", mDeviceId=" + mDeviceId + '}';
    }

    @Override
    public int hashCode() {
        // Starts at 7 and multiplies by 59 before adding each field's hash, so field order affects
        // the result; Objects.hashCode turns a null field into 0.
        int hash = 7;
        hash = 59 * hash + Objects.hashCode(this.mId);
        hash = 59 * hash + Objects.hashCode(this.mName);
        hash = 59 * hash + Objects.hashCode(this.mUri);
        hash = 59 * hash + Objects.hashCode(this.mOwner);
        hash = 59 * hash + Objects.hashCode(this.mUpToDate);
        hash = 59 * hash + Objects.hashCode(this.mValue);
        hash = 59 * hash + Objects.hashCode(this.mNewJobFromBackend);
        hash = 59 * hash + Objects.hashCode(this.mTransactionId);
        hash = 59 * hash + Objects.hashCode(this.mUserId);
        // Folds the 64-bit time into 32 bits by XORing its high half into its low half; e.g.
        // 0x100000005 gives 5 ^ 1 = 4.
        hash = 59 * hash + (int) (this.mUpdatedOn ^ (this.mUpdatedOn >>> 32));
        hash = 59 * hash + Objects.hashCode(this.mDeviceType);
        hash = 59 * hash + Objects.hashCode(this.mDeviceId);
        return hash;

    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so a subclass instance never equals a KvsItemObject even with
        // identical fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final KvsItemObject other = (KvsItemObject) obj;
        // The primitive time is compared first with !=; the remaining fields use Objects.equals,
        // which treats two nulls as equal.
        if (this.mUpdatedOn != other.mUpdatedOn) {
            return false;
        }
        if (!Objects.equals(this.mId, other.mId)) {
            return false;
        }
        if (!Objects.equals(this.mName, other.mName)) {
            return false;
        }
        if (!Objects.equals(this.mUri, other.mUri)) {
            return false;
        }
        if (!Objects.equals(this.mOwner, other.mOwner)) {
            return false;
        }
        if (!Objects.equals(this.mValue, other.mValue)) {
            return false;
        }
        if (!Objects.equals(this.mNewJobFromBackend, other.mNewJobFromBackend)) {
            return false;
        }
        if (!Objects.equals(this.mTransactionId, other.mTransactionId)) {
            return false;
        }
        if (!Objects.equals(this.mUserId, other.mUserId)) {
            return false;
        }
        if (!Objects.equals(this.mDeviceType, other.mDeviceType)) {
            return false;
        }
        if (!Objects.equals(this.mDeviceId, other.mDeviceId)) {
            return false;
        }
        if (!Objects.equals(this.mUpToDate, other.mUpToDate)) {
            return false;
        }
        return true;
    }

    private String mId, mName, mUri, mOwner, mValue, mNewJobFromBackend, mTransactionId, mUserId, mDeviceType, mDeviceId;
    private Boolean mUpToDate;
    private long mUpdatedOn;

}
