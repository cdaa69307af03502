package coreservices.keyvaluestore;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import mitetec.util.Log;

/**
 * The key value storage class that holds the hash map that is
 * the basis for the REST calls.
 *
 */
public class KeyValStorage extends Observable {

	/**
	 * Keyed by the uuid given to updateKey, which may differ from the item's own id.
	 */
	private final HashMap<String, KvsItemObject> mKeyMap;
	private final String LOG_TAG = "KeyValStorage";

	public KeyValStorage() {
		mKeyMap = new HashMap<String, KvsItemObject>();
	}

	/**
	 * Checks the validity of the payload and adds it to the hash map.
	 * @param uuid the id to be used as key in the map
	 * @param itemObj A item object
	 * @return 0 is everything was fine.
	 * 40 if the key name is missing
	 * 46 is payload to large
	 * 666 if uuid argument is empty or the item object is null
	 */
	public int updateKey(String uuid, KvsItemObject itemObj) {
		// Returns 666, the value of ONL_KVS_666. A null name reports 40 before any size check.
		if (null == uuid || uuid.isEmpty() || itemObj == null) {
			return 666;
		}
		if (null == itemObj.getName()) {
			Log.e(LOG_TAG,
					KeyValueStoreConsts.ONL_KVS_040_MSG
							+ ", Key name is missing.");
			return KeyValueStoreConsts.ONL_KVS_040;
		}
		// Lengths count chars: an empty or a 51-char name gives 46.
		if (itemObj.getName().length() < KeyValueStoreConsts.MIN_KEY_SIZE
				|| itemObj.getName().length() > KeyValueStoreConsts.MAX_KEY_SIZE) {
			Log.e(LOG_TAG, KeyValueStoreConsts.ONL_KVS_046_MSG);
			return KeyValueStoreConsts.ONL_KVS_046;
		}
		// A null value is still stored; an empty one passes since MIN_VALUE_SIZE is 0.
		if (null == itemObj.getValue()) {
			Log.d(LOG_TAG, "Value for updated key is null.");
		} else if (itemObj.getValue().length() < KeyValueStoreConsts.MIN_VALUE_SIZE
				|| itemObj.getValue().length() > KeyValueStoreConsts.MAX_VALUE_SIZE) {
			Log.e(LOG_TAG, KeyValueStoreConsts.ONL_KVS_046_MSG);
			return KeyValueStoreConsts.ONL_KVS_046;
		}

		mKeyMap.put(uuid, itemObj);
		Log.d(LOG_TAG, "Created ItemObject: " + itemObj.toString());

		return KeyValueStoreConsts.ONL_KVS_000;
	}
	/**
	 * Entries, names and ids stay; only per-item state is cleared.
	 */
	public void resetKeyMap() {
		mKeyMap.values().stream().forEach(k -> {
			k.setValue("");
			k.setNewJobFromBackend("false");
			k.setUpToDate(false);
			k.setUserId(null);
			k.setUpdatedOn(0L);
			k.setTransactionId(null);
			k.setDeviceType(null);
			k.setDeviceId(null);
		});
	}

	public boolean hasUuid(String uuid) {
		return mKeyMap.containsKey(uuid) ? true : false;
	}

	public boolean hasKey(String key) {
		return mKeyMap.values().stream().anyMatch(k -> (k.getName().equals(key))) ? true
				: false;
	}

	public KvsItemObject getItemObjectByUuid(String uuid) {
		return mKeyMap.containsKey(uuid) ? mKeyMap.get(uuid) : null;
	}

	public KvsItemObject getItemObjectByKeyName(String name) {
		for (KvsItemObject k : mKeyMap.values()) {
			if (k.getName().equals(name)) {
				return k;
			}
		}
		return null;
	}

	/**
	 * Gives the id field of the last match in HashMap order, or "" if none matches.
	 */
	public String getUuid(String key) {
		String res = "";
		for (KvsItemObject k : mKeyMap.values()) {
			if (k.getName().equals(key)) {
				res = k.getId();
			}
		}
		return res;
	}

	public Map<String, KvsItemObject> getKvsMap() {
		return mKeyMap;
	}

	/**
	 * Without setChanged, notifyObservers informs no one.
	 */
	public void notifyChangedKeyValue(Object obj) {
		setChanged();
		notifyObservers(obj);
	}

}
