/*
 * Holds the user's general-status settings: key assignment mode, post-run duration in minutes and
 * permanent security mode. initialize must run first to attach the two preference stores.
 * Diagnostic prefs supply the defaults, and general-status prefs hold the persisted key mode. Only
 * the key mode is ever written back, through persist after each change or reset.
 */
package coreservices.users;

import mitetec.content.SharedPreferences;
import mitetec.util.Log;

public class GeneralStatusData {
    private static final String LOG_TAG = "GeneralStatusData";

    private int mPostRunTimeInMinutes = 30 ;
    private boolean mDefaultSecurityMode = true;
    private static final String PERSIST_REF_KEY_MODE = "REF_KEY_MODE";
    private SharedPreferences mPrefsUserGeneralStatus;
    private SharedPreferences mPrefsUserDiag;

    private KeyModeEnum mKeyAssignmentMode = KeyModeEnum.AUTOMATIC;

    public void initialize(SharedPreferences prefsUserDiag, SharedPreferences prefsUserGeneralStatus){
        mPrefsUserDiag = prefsUserDiag;
        mPrefsUserGeneralStatus = prefsUserGeneralStatus;
        // The diag default, or the field default when diag prefs are absent, serves only as the
        // fallback for the stored key mode. Without general-status prefs, mKeyAssignmentMode keeps
        // AUTOMATIC.
        KeyModeEnum diagKeyAssignmentMode = mKeyAssignmentMode;
        if(null != mPrefsUserDiag){
            diagKeyAssignmentMode = KeyModeEnum.getByValue((short)mPrefsUserDiag.getInt("Default_Key_Detection_Mode",KeyModeEnum.AUTOMATIC.getValue()));
            mPostRunTimeInMinutes = mPrefsUserDiag.getInt("PostRunMode_Duration",30);
            mDefaultSecurityMode = mPrefsUserDiag.getBoolean("Permanent_Security_Mode", true);
        }
        if (null != mPrefsUserGeneralStatus) {
            mKeyAssignmentMode = KeyModeEnum.getByValue((short) mPrefsUserGeneralStatus.getInt(PERSIST_REF_KEY_MODE, diagKeyAssignmentMode.getValue()));
        }
    }

    /**
     * Writes the key mode as its short value. Returns false and stores nothing when no
     * general-status prefs were attached.
     */
    boolean persist() {
        if (null != mPrefsUserGeneralStatus) {
            SharedPreferences.Editor editor = mPrefsUserGeneralStatus.edit();
            editor.putInt(PERSIST_REF_KEY_MODE, mKeyAssignmentMode.getValue());
            editor.commit();
            return true;
        }
        return false;
    }

    int getPostRunTimeInMinutes(){
        return mPostRunTimeInMinutes;
    }

    boolean getDefaultSecurityMode(){
        return mDefaultSecurityMode;
    }

    /**
     * Reloads all three settings from diag prefs, or falls back to AUTOMATIC, 30 and true when
     * none are attached. It then persists so the stored key mode matches the reset.
     */
    void resetGeneralStatusSettings() {
        if(null != mPrefsUserDiag){
            mKeyAssignmentMode = KeyModeEnum.getByValue((short)mPrefsUserDiag.getInt("Default_Key_Detection_Mode",KeyModeEnum.AUTOMATIC.getValue()));
            mPostRunTimeInMinutes = mPrefsUserDiag.getInt("PostRunMode_Duration",30);
            mDefaultSecurityMode = mPrefsUserDiag.getBoolean("Permanent_Security_Mode", true);
        } else {
            mKeyAssignmentMode = KeyModeEnum.getByValue((short)KeyModeEnum.AUTOMATIC.getValue());
            mPostRunTimeInMinutes = 30 ;
            mDefaultSecurityMode = true;
        }
        Log.d(LOG_TAG, "Finishing resetGeneralStatusSettings - mKeyAssignmentMode: " + mKeyAssignmentMode +
                " mPostRunTimeInMinutes: " + mPostRunTimeInMinutes + " mSecMode: " + mDefaultSecurityMode);
        persist();
    }

    KeyModeEnum getKeyAssignmentMode() {
        return mKeyAssignmentMode;
    }

    public void setKeyAssignmentMode(KeyModeEnum keyAssignmentMode) {
        mKeyAssignmentMode = keyAssignmentMode;
        persist();
    }
}
