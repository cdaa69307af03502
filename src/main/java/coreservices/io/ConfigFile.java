/*
 * Keeps a string-keyed configuration as a JSON object on disk. The constructor loads it once into
 * an in-memory map, the typed getters and setters read and change that map, and nothing is written
 * until commit is called. Commit moves the current file aside as a .bak copy before writing, and
 * the constructor restores that copy if it is still there, so a write that stopped midway falls
 * back to the previous content. Getters return null, or the given default, when a key is missing
 * or holds another type.
 */
package coreservices.io;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import mitetec.os.Environment;
import mitetec.util.Log;

import org.eclipse.jetty.util.ajax.JSON;

public class ConfigFile {

	private final static String LOG_TAG = ConfigFile.class.getSimpleName();
	/**
	 * Static, so the constructor and commit of every instance share it, and two instances on the
	 * same name cannot interleave their rename, delete and write steps.
	 */
	private final static Object sLock = new Object();
	private final Map<String, Object> mConfigMap;
	private final File mFile;
	private final File mFileBackup;

	@SuppressWarnings("unchecked")
	public ConfigFile(String name) {
		this(name, Environment.getDataDirectory().getPath());
	}

	@SuppressWarnings("unchecked")
	public ConfigFile(String name, String path) {
		Map<String, Object> configMap = null;

		String fileName;
		// A name may come with or without the extension; "settings" under "/data" gives
		// "/data/settings.json" either way, with the backup "/data/settings.bak".
		if (name.endsWith(".json")) {
			fileName = path + File.separator + name;
		} else {
			fileName = path + File.separator + name + ".json";
		}
		String fileNameBackup = fileName.replace(".json", ".bak");

		synchronized (sLock) {
			mFile = new File(fileName);
			mFileBackup = new File(fileNameBackup);

			// A leftover backup means a commit moved the old file away but never reached its final
			// delete, so the backup replaces whatever partial file was written.
			if (mFileBackup.exists()) {
				mFile.delete();
				mFileBackup.renameTo(mFile);
			}

			if (mFile.exists()) {
				try (FileInputStream stream = new FileInputStream(mFile)) {
					// The whole file is read into one buffer sized from its length and decoded as
					// UTF-8; a read or parse failure is only logged and leaves the map empty.
					byte[] bytes = new byte[(int) mFile.length()];
					stream.read(bytes);
					configMap = (Map<String, Object>) JSON.parse(new String(bytes, "UTF-8"));
					Log.d(LOG_TAG, "Read " + mFile.length() + " bytes from " + mFile.getAbsolutePath());
				} catch (Exception ex) {
					Log.e(LOG_TAG, "Could not read " + mFile.getAbsolutePath(), ex);
				}
			} else {
				Log.i(LOG_TAG, "Could not find " + mFile.getAbsolutePath());
			}
		}
		if (configMap != null) {
			mConfigMap = configMap;
		} else {
			mConfigMap = new HashMap<>();
		}
	}

	public boolean isEmpty() {
		return mConfigMap.isEmpty();
	}

	public boolean commit() {
		synchronized (sLock) {
			// The first commit keeps the current file as the backup; if a backup is still there
			// from an earlier failed commit, that older backup is kept and the current file is
			// deleted instead.
			if (mFile.exists() && !mFileBackup.exists()) {
				if (!mFile.renameTo(mFileBackup)) {
					Log.e(LOG_TAG, "Could not write " + mFile.getAbsolutePath() + ", rename backup file failed");
					return false;
				}
			} else if (mFile.exists() && !mFile.delete()) {
				Log.e(LOG_TAG, "Could not write " + mFile.getAbsolutePath() + ", delete old file failed");
				return false;
			}

			// On any failure below, the backup stays on disk for the next constructor to restore;
			// it is removed only after the content has been flushed and synced.
			try (FileOutputStream stream = new FileOutputStream(mFile)) {
				FileDescriptor fileDesc = stream.getFD();
				String content = JSON.toString(mConfigMap);
				if (content != null) {
					stream.write(content.getBytes("UTF-8"));
					stream.flush();
					fileDesc.sync();
					Log.d(LOG_TAG, "wrote " + content.length() + " bytes to " + mFile.getAbsolutePath());
				} else {
					Log.e(LOG_TAG, "Could not write " + mFile.getAbsolutePath() + ", content is null");
					return false;
				}
			} catch (Exception ex) {
				Log.e(LOG_TAG, "Could not write " + mFile.getAbsolutePath(), ex);
				return false;
			}
			mFileBackup.delete();
			return true;
		}
	}

	public String getStringValue(String key) {
		Object value = mConfigMap.get(key);
		if (value instanceof String) {
			return (String) value;
		} else {
			return null;
		}
	}

	public String getStringValue(String key, String defaultValue) {
		String ret = getStringValue(key);
		return ret != null ? ret : defaultValue;
	}

	public Boolean getBooleanValue(String key) {
		Object value = mConfigMap.get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		} else {
			return null;
		}
	}

	public Boolean getBooleanValue(String key, Boolean defaultValue) {
		Boolean ret = getBooleanValue(key);
		return ret != null ? ret : defaultValue;
	}

	public Long getLongValue(String key, Long defaultValue) {
		Long ret = getLongValue(key);
		return ret != null ? ret : defaultValue;
	}

	public Long getLongValue(String key) {
		Object value = mConfigMap.get(key);
		if (value instanceof Long) {
			return (Long) value;
		} else {
			return null;
		}
	}

	public Integer getIntValue(String key, Integer defaultValue) {
		Integer ret = getIntValue(key);
		return ret != null ? ret : defaultValue;
	}

	public Integer getIntValue(String key) {
		Object value = mConfigMap.get(key);
		// Accepts Long as well as Integer; intValue keeps the low 32 bits, so 4294967297L reads
		// back as 1.
		if (value instanceof Long || value instanceof Integer) {
			return ((Number) value).intValue();
		} else {
			return null;
		}
	}

	public Double getDoubleValue(String key) {
		Object value = mConfigMap.get(key);
		if (value instanceof Double) {
			return (Double) value;
		} else {
			return null;
		}
	}

	public void setStringValue(String key, String value) {
		// A null or empty key is ignored without notice; a null value is stored, and later reads
		// treat it as absent.
		if (key != null && key.length() > 0) {
			mConfigMap.put(key, value);
		}
	}

	public void setBooleanValue(String key, Boolean value) {
		if (key != null && key.length() > 0) {
			mConfigMap.put(key, value);
		}
	}

	public void setLongValue(String key, Long value) {
		if (key != null && key.length() > 0) {
			mConfigMap.put(key, value);
		}
	}

	public void setDoubleValue(String key, Double value) {
		if (key != null && key.length() > 0) {
			mConfigMap.put(key, value);
		}
	}

	public void setIntValue(String key, Integer value) {
		if (key != null && key.length() > 0) {
			mConfigMap.put(key, value);
		}
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> getStringMap(String key) {
		Object value = mConfigMap.get(key);
		// Only the outer Map type is checked; the stored map itself is returned.
		if (value instanceof Map<?, ?>) {
			return (Map<String, String>) value;
		} else {
			return null;
		}
	}

	public Object[] getArray(String key) {
		Object value = mConfigMap.get(key);
		if (value instanceof Object[]) {
			return (Object[]) value;
		} else {
			return null;
		}
	}

	public Set<Map.Entry<String, Object>> getEntrySet() {
		// The entry set is a view of the live map, so setValue on an entry changes what commit
		// writes.
		return mConfigMap.entrySet();
	}
}
