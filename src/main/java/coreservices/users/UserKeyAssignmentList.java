/*
 * Tracks which user, by MBB id, owns each key reference and what kind of key it is, and mirrors
 * that in a preference store. The three maps share one key, the Base64 text of the reference
 * bytes, and are changed together. initialize attaches the store and loads saved entries. Each
 * change writes through to the store and then calls notifyKeyRefDataChanged on the owning service.
 */
package coreservices.users;

import coreservices.codec.Codec;
import coreservices.users.util.SimpleSerializer;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mitetec.content.SharedPreferences;
import mitetec.util.Log;

public class UserKeyAssignmentList {
    private final UserListManagerService mUserListService;
    /**
     * Keyed by the Base64 encoding of the reference. It holds the raw bytes so callers get a byte
     * array back without decoding.
     */
    private final Map<String, byte[]> mKeyIdToReferences;
    private final Map<String, String> mKeyIdToUser;
    private final Map<String, KeyType> mKeyIdToType;
    private static final String LOG_TAG = "UserKeyAssignmentList";
    private SharedPreferences mSharedPrefs;

    /**
     * Key kinds, each with the short value written to the store. getValueOf returns null for an
     * unlisted value.
     */
    public enum KeyType {
        MECH_TRANSPONDER_KEY((short) 0),
        FFB_KEY((short) 1),
        DIGITAL_KEY((short) 2),
        BTLE_KEY((short) 3);

        private final short mValType;

        public static KeyType getValueOf(short valKeyType) {
            for (KeyType keyType : values()) {
                if (valKeyType == keyType.getValKeyType())
                    return keyType;
            }
            return null;
        }

        KeyType(short valKeyType) {
            this.mValType = valKeyType;
        }

        short getValKeyType() {
            return this.mValType;
        }
    }

    public UserKeyAssignmentList(final UserListManagerService userListService) {
        this.mUserListService = userListService;
        this.mKeyIdToReferences = new HashMap<>();
        this.mKeyIdToUser = new HashMap<>();
        this.mKeyIdToType = new HashMap<>();
    }

    public void initialize(SharedPreferences sharedPrefs) {
        mSharedPrefs = sharedPrefs;
        loadUserKeyAssignments();
    }

    /**
     * Searches all stored keys and returns a list of key ids which are linked to the given MBBid
     */
    List<String> getKeyIdListForUser(final String mbbId) {
        // Returns null, not an empty list, when the user owns no key or the MBB id is null or
        // empty. Otherwise it scans every entry for a matching owner.
        if (hasKeyReference(mbbId)) {
            List<String> keyRefs = new ArrayList<>();
            for (Map.Entry<String, String> entry : mKeyIdToUser.entrySet()) {
                if (mbbId.equals(entry.getValue())) {
                    keyRefs.add(entry.getKey());
                }
            }
            return keyRefs;
        }
        return null;
    }

    byte[] getKeyReference(final String id) {
        return mKeyIdToReferences.get(id);
    }

    KeyType getKeyType(final String id) {
        return mKeyIdToType.get(id);
    }

    boolean hasKeyReference(final String mbbId) {
        // Null or empty ids never count as owners. A non-empty id costs a linear scan of the map's
        // values.
        if (mbbId != null && mbbId.length() > 0) {
            return mKeyIdToUser.containsValue(mbbId);
        } else {
            return false;
        }
    }

    boolean assignKeyToUser(final String mbbId, final byte[] keyRef, final KeyType keyType) {
        Log.d(LOG_TAG, "At assignKeyToUser - mbbId: " + mbbId + " keyRef: " + (null == keyRef ? "null" : Codec.encodeHexString(keyRef)));
        // All three inputs must be present, and the id and bytes non-empty. Otherwise nothing
        // changes and false is returned.
        if (mbbId != null && mbbId.length() > 0 && keyRef != null && keyRef.length > 0 && keyType != null) {
            final String ref = Base64.getEncoder().encodeToString(keyRef);
            // Writes, persists and notifies only when the owner or the type differs, so repeating
            // the same assignment returns true with no side effects. A key already owned by
            // another user moves to the new one.
            if (!mbbId.equals(mKeyIdToUser.get(ref)) || keyType != mKeyIdToType.get(ref)) {
                mKeyIdToReferences.put(ref, keyRef);
                mKeyIdToUser.put(ref, mbbId);
                mKeyIdToType.put(ref, keyType);
                persistUserKeyAssignment(ref, mbbId, keyType);
                mUserListService.notifyKeyRefDataChanged();
            }
            return true;
        }
        return false;
    }

    void deleteKeysForUser(final String mbbId) {
        if (hasKeyReference(mbbId)) {
            // Matching ids are collected first, because removing from a HashMap while iterating
            // its entry set would throw ConcurrentModificationException.
            List<String> keyRefs = new ArrayList<>();
            for (Map.Entry<String, String> entry : mKeyIdToUser.entrySet()) {
                if (mbbId.equals(entry.getValue())) {
                    keyRefs.add(entry.getKey());
                }
            }
            for (String key : keyRefs) {
                mKeyIdToReferences.remove(key);
                mKeyIdToUser.remove(key);
                mKeyIdToType.remove(key);
                persistDeleteUserKeyAssignment(key, false);
            }
            // One notification per call, sent after all of the user's keys are removed.
            mUserListService.notifyKeyRefDataChanged();
        }
    }

    void resetKeyAssignmentList() {
        mKeyIdToReferences.clear();
        mKeyIdToUser.clear();
        mKeyIdToType.clear();
        // Clears every entry in the attached preference store, not only the known keys. It
        // notifies even if the maps were already empty.
        persistDeleteUserKeyAssignment(null, true);
        mUserListService.notifyKeyRefDataChanged();
    }

    private boolean persistUserKeyAssignment(String ref, String mbbId, KeyType keyType) {
        if (null != mSharedPrefs) {
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            // The stored value is the MBB id followed by the key type's short value.
            // loadUserKeyAssignments reads them back in this order.
            editor.putString(ref, new SimpleSerializer()
                    .addString(mbbId)
                    .addInt(keyType.getValKeyType())
                    .toString());
            editor.commit();
            return true;
        }
        return false;
    }

    private boolean persistDeleteUserKeyAssignment(String ref, boolean isResetAll) {
        if (null != mSharedPrefs) {
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            if (isResetAll) {
                editor.clear();
            } else {
                editor.remove(ref);
            }
            editor.commit();
            return true;
        }
        return false;
    }

    private boolean loadUserKeyAssignments() {
        if (null != mSharedPrefs) {
            // Each preference key is a Base64 reference, and each value is a serialized owner and
            // type.
            final Map<String, String> mapKeyIdToUserFromPrefs = (Map<String, String>) mSharedPrefs.getAll();
            if (null != mapKeyIdToUserFromPrefs) {
                try {
                    for (final Map.Entry<String, String> mapEntry : mapKeyIdToUserFromPrefs.entrySet()) {
                        final SimpleSerializer p = new SimpleSerializer(mapEntry.getValue());
                        mKeyIdToUser.put((String) mapEntry.getKey(), p.getNextString());
                        // A stored type value that matches no KeyType becomes a null entry.
                        mKeyIdToType.put((String) mapEntry.getKey(), KeyType.getValueOf((short) p.getNextInt()));
                    }
                    for (final Map.Entry<String, String> mapEntry : mKeyIdToUser.entrySet()) {
                        // The raw reference bytes are not stored. They are rebuilt by decoding
                        // each Base64 key.
                        mKeyIdToReferences.put(mapEntry.getKey(), Base64.getDecoder().decode(mapEntry.getKey()));
                    }
                    return true;
                } catch (NoSuchFieldException e) {
                    Log.e(LOG_TAG, "Error by deserializing at loadUserKeyAssignments.");
                    return false;
                }
            }
        }
        return false;
    }
}
