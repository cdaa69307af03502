/*
 * Per-vehicle user record linking a car id to an MBB id, with a last-usage time stamp and deletion
 * flags, stored as a string through SimpleSerializer. serialize and parse must keep the same field
 * order: car id, MBB id, last usage, then tagged-for-deletion.
 */
package coreservices.users;

import coreservices.users.util.SimpleSerializer;

import mitetec.util.Log;

public class UserDataVehicle {

    private static final String LOG_TAG = "UserDataVehicle";
    private final int mCarId;
    private final String mMbbId;
    private long mLastUsage = 0;
    private boolean mTaggedForDeletion = false;
    /**
     * This flag is not part of the serialized form, so any object rebuilt by parse starts with it
     * false.
     */
    private boolean mIsForcedDeletion = false;

    public UserDataVehicle(final int carId, final String mbbId) {
        this.mCarId = carId;
        this.mMbbId = mbbId;
        this.mLastUsage = 0;
    }

    /**
     * Used only by parse, to restore the four persisted fields.
     */
    private UserDataVehicle(final int carId, final String mbbId, final long lastUsage, final boolean taggedForDel) {
        this.mCarId = carId;
        this.mMbbId = mbbId;
        this.mLastUsage = lastUsage;
        this.mTaggedForDeletion = taggedForDel;
    }

    int getCarId() {
        return mCarId;
    }

    boolean isTaggedForDeletion() {
        return mTaggedForDeletion;
    }

    void setTaggedForDeletion(boolean taggedForDeletion) {
        mTaggedForDeletion = taggedForDeletion;
    }

    boolean isForcedDeletion() {
        return mIsForcedDeletion;
    }

    void setForcedDeletion(boolean isForcedDeletion) {
        mIsForcedDeletion = isForcedDeletion;
    }

    String getMBBId() {
        return mMbbId;
    }

    long getLastUsage() {
        return mLastUsage;
    }

    /**
     * Stamps the current wall-clock time in milliseconds since the epoch and returns that same
     * value, so a caller can store it without a second read.
     */
    long setLastUsage() {
        this.mLastUsage = System.currentTimeMillis();
        return mLastUsage;
    }

    public String serialize() {
        return new SimpleSerializer()
                .addInt(this.mCarId)
                .addString(this.mMbbId)
                .addLong(this.mLastUsage)
                .addBool(this.mTaggedForDeletion)
                .toString();
    }

    /**
     * After logging the input, returns null instead of throwing when SimpleSerializer reports a
     * missing field with NoSuchFieldException during any of the four reads.
     */
    public static UserDataVehicle parse(String s) {
        final SimpleSerializer p = new SimpleSerializer(s);
        try {
            return new UserDataVehicle(
                    p.getNextInt(),
                    p.getNextString(),
                    p.getNextLong(),
                    p.getNextBool());
        } catch (NoSuchFieldException ex) {
            Log.e(LOG_TAG, "Could not parse object: " + s + ", " + ex.getMessage());
            return null;
        }
    }

    @Override
    public String toString() {
        return "UserDataVehicle{" +
                "mCarId=" + mCarId +
                ", mMbbId=" + mMbbId +
                ", mLastUsage=" + mLastUsage +
                ", mTaggedForDeletion=" + mTaggedForDeletion +
                '}';
    }
}
