// Stand-in for the platform's mitetec.app.ContextImpl: the process-wide registry of shared preferences,
// one SharedPreferencesImpl per name, stored under <data folder>/shared_prefs.
package mitetec.app;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mitetec.content.SharedPreferences;
import mitetec.os.Environment;

public class ContextImpl {

    private static final Map<String, SharedPreferencesImpl> sSharedPrefs = new HashMap<>();

    public static SharedPreferences getSharedPreferences(String name) {
        synchronized (sSharedPrefs) {
            SharedPreferencesImpl prefs = sSharedPrefs.get(name);
            if (prefs == null) {
                File dir = new File(Environment.getDataDirectory(), "shared_prefs");
                prefs = new SharedPreferencesImpl(new File(dir, name + ".xml"));
                sSharedPrefs.put(name, prefs);
            }
            return prefs;
        }
    }

    /**
     * While set, no preference file is written; commits stay in memory until allowed again.
     */
    public static void setPreventCommit(boolean preventCommit) {
        SharedPreferencesImpl.setPreventCommit(preventCommit);
    }

    public static void setPreferenceCommitOnTrigger(boolean preferenceCommitOnTrigger) {
        SharedPreferencesImpl.setPreferenceCommitOnTrigger(preferenceCommitOnTrigger);
    }

    /**
     * Writes every preference with uncommitted changes to its file.
     *
     * @return the preferences that were written
     */
    public static List<SharedPreferencesImpl> commitOnAllSharedPreferences() {
        List<SharedPreferencesImpl> all;
        synchronized (sSharedPrefs) {
            all = new ArrayList<>(sSharedPrefs.values());
        }
        List<SharedPreferencesImpl> written = new ArrayList<>();
        for (SharedPreferencesImpl prefs : all) {
            if (prefs.writeIfDirty()) {
                written.add(prefs);
            }
        }
        return written;
    }
}
