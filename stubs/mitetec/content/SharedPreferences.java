// Stand-in for the platform's mitetec.content.SharedPreferences: named key/value stores kept in files
// (implemented by mitetec.app.SharedPreferencesImpl).
package mitetec.content;

import java.util.Map;
import java.util.Set;

import mitetec.os.Handler;
import mitetec.os.Looper;

public interface SharedPreferences {

    interface Editor {
        Editor putString(String key, String value);

        Editor putStringSet(String key, Set<String> values);

        Editor putInt(String key, int value);

        Editor putLong(String key, long value);

        Editor putFloat(String key, float value);

        Editor putBoolean(String key, boolean value);

        Editor remove(String key);

        Editor clear();

        boolean commit();
    }

    /**
     * Receives the changed keys on the Looper given to the constructor.
     */
    abstract class OnSharedPreferenceChangeListener {

        private final Handler mHandler;

        public OnSharedPreferenceChangeListener(Looper looper) {
            mHandler = (looper != null) ? new Handler(looper) : new Handler();
        }

        public abstract void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key);

        /**
         * Posts onSharedPreferenceChanged to this listener's Looper.
         */
        public final void notifyChanged(SharedPreferences sharedPreferences, String key) {
            mHandler.post(() -> onSharedPreferenceChanged(sharedPreferences, key));
        }
    }

    Map<String, ?> getAll();

    String getString(String key, String defValue);

    Set<String> getStringSet(String key, Set<String> defValues);

    int getInt(String key, int defValue);

    long getLong(String key, long defValue);

    float getFloat(String key, float defValue);

    boolean getBoolean(String key, boolean defValue);

    boolean contains(String key);

    Editor edit();

    void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener);
}
