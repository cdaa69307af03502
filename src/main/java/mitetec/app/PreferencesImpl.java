/*
 * Static facade that forwards preference lookups and commit controls to ContextImpl, and the
 * commit-on-trigger flag to SharedPreferencesImpl as well.
 */
package mitetec.app;

import java.util.List;

import mitetec.content.SharedPreferences;

public class PreferencesImpl {

	public static SharedPreferences getSharedPreference(String name) {
		return ContextImpl.getSharedPreferences(name);
	}


	public static void setPreventCommit(boolean preventCommit) {
		ContextImpl.setPreventCommit(preventCommit);
	}


	public static void setPreferenceCommitOnTrigger(boolean preferenceCommitOnTrigger) {
		// Both holders get the flag so neither keeps a stale value.
		SharedPreferencesImpl.setPreferenceCommitOnTrigger(preferenceCommitOnTrigger);
		ContextImpl.setPreferenceCommitOnTrigger(preferenceCommitOnTrigger);
	}

	public static List<SharedPreferencesImpl> commitOnAllSharedPreferences() {
		return ContextImpl.commitOnAllSharedPreferences();
	}
}
