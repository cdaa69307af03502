/*
 * Holds the mutable values of a DLC update flow: the current step, a counter, id strings, a
 * challenge byte array, two hash strings and an ECU return code with its class. All fields are
 * plain getter and setter pairs with no cross-checks. The only null substitution is the step,
 * which falls back to its first value. A static helper turns a numeric error code into its name
 * through StaticMemberNameToString built over Javasystem.VkmsJavaErrorCode.
 */
package coreservices.models;

import coreservices.util.StaticMemberNameToString;

import domain.javasystem.v1.Javasystem;

public class VkmsManagerValues {
    public enum DLC_UPDATE_STATE {
        DLC_REQUEST_PREPARATION,
        DLC_DOWNLOAD,
        DLC_UPDATE,
        STATUS_REPORT
    }

    /**
     * Starts at -1 until setEcuTraingCounter is called.
     */
    private int mEcuTraingCounter = -1;
    private String mFazidIdString;
    private String mVkmsVin;
    private byte[] mFazitChallenge;
    private String mPssHash;
    private String mIdentityHash;

    private String ecuReturnCode;
    private int ecuReturnCodeClass;

    private static final StaticMemberNameToString VAR_NAME_EXTRACTOR = new StaticMemberNameToString(Javasystem.VkmsJavaErrorCode.class);

    /**
     * Starts at DLC_REQUEST_PREPARATION. setDlcUpdateState also falls back to it when given null.
     */
    private DLC_UPDATE_STATE mState = DLC_UPDATE_STATE.DLC_REQUEST_PREPARATION;

    // --------------------------------------------------------------------------------------------

    public DLC_UPDATE_STATE getDlcUpdateState() {
        return mState;
    }

    public void setDlcUpdateState(DLC_UPDATE_STATE state) {
        mState = (state != null) ? state : DLC_UPDATE_STATE.DLC_REQUEST_PREPARATION;
    }

    // --------------------------------------------------------------------------------------------

    public int getEcuTraingCounter() {
        return mEcuTraingCounter;
    }

    public void setEcuTraingCounter(int mEcuTraingCounter) {
        this.mEcuTraingCounter = mEcuTraingCounter;
    }

    // --------------------------------------------------------------------------------------------

    public String getFazidIdString() {
        return mFazidIdString;
    }

    public void setFazidIdString(String mFazidIdString) {
        this.mFazidIdString = mFazidIdString;
    }

    // --------------------------------------------------------------------------------------------

    public String getVkmsVin() {
        return mVkmsVin;
    }

    public void setVkmsVin(String mVkmsVin) {
        this.mVkmsVin = mVkmsVin;
    }

    // --------------------------------------------------------------------------------------------

    public byte[] getFazitChallenge() {
        return mFazitChallenge;
    }

    public void setFazitChallenge(byte[] mFazitChallenge) {
        // The array reference is stored as given, so later changes by the caller show through
        // getFazitChallenge.
        this.mFazitChallenge = mFazitChallenge;
    }

    // --------------------------------------------------------------------------------------------

    public String getPssHash() {
        return mPssHash;
    }

    public void setPssHash(String mPassHash) {
        this.mPssHash = mPassHash;
    }

    // --------------------------------------------------------------------------------------------

    public String getIdentityHash() {
        return mIdentityHash;
    }

    public void setIdentityHash(String mIdentityHash) {
        this.mIdentityHash = mIdentityHash;
    }

    // --------------------------------------------------------------------------------------------

    public String getEcuReturnCode() {
        return ecuReturnCode;
    }

    public void setEcuReturnCode(String ecuReturnCode) {
        this.ecuReturnCode = ecuReturnCode;
    }

    // --------------------------------------------------------------------------------------------

    public int getEcuReturnCodeClass() {
        return ecuReturnCodeClass;
    }

    public void setEcuReturnCodeClass(short errorCode) {
        // The short is widened to int on assignment, so the getter returns int while this setter
        // accepts only short values.
        this.ecuReturnCodeClass = errorCode;
    }

    // --------------------------------------------------------------------------------------------

    public static String getErrorCodeString(short errorcode) {
        // The lookup is delegated to the shared extractor, with the name VkmsJavaErrorCode and the
        // given code.
        return VAR_NAME_EXTRACTOR.convertExtractionMapToString("VkmsJavaErrorCode", errorcode);
    }
}
