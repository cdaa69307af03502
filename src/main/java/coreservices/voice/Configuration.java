/*
 * Holds voice settings in memory: call entries keyed by call type and prompt entries keyed by
 * prompt id, each with a priority and a request timeout. A reader fills it through addCall and
 * addPrompt, and callers later look entries up by the same key. Call and Prompt both extend
 * AudioMode, so one routine can fill the keep timeout and the three RELEASE/KEEP modes for either.
 */
package coreservices.voice;

import java.util.HashMap;

public class Configuration {

    public static class Prompt extends AudioMode {
        private final static String VOICE_PROMPT_FILE_EXTENSION = ".awb";

        private String mId;
        private String mFileName;
        private int mTimeoutRequest;
        private short mPriority;

        public String getId() {
            return mId;
        }

        public void setId(String id) {
            mId = id;
        }

        public String getFileName() {
            return mFileName;
        }

        public void setFileName(String fileName) {
            // Stores the name with the extension appended, so "intro" becomes "intro.awb", and
            // getFileName returns that extended form; a name that already ends in the extension
            // gets a second one, "intro.awb.awb".
            mFileName = fileName + VOICE_PROMPT_FILE_EXTENSION;
        }

        public int getTimeoutRequest() {
            return mTimeoutRequest;
        }

        public void setTimeoutRequest(int timeoutRequest) {
            mTimeoutRequest = timeoutRequest;
        }

        public short getPriority() {
            return mPriority;
        }

        public void setPriority(short priority) {
            mPriority = priority;
        }
    }

    public static class Call extends AudioMode {
        private String mType;
        private int mTimeoutRequest;
        private short mPriority;

        public String getType() {
            return mType;
        }

        public void setType(String type) {
            mType = type;
        }

        public int getTimeoutRequest() {
            return mTimeoutRequest;
        }

        public void setTimeoutRequest(int timeoutRequest) {
            mTimeoutRequest = timeoutRequest;
        }

        public short getPriority() {
            return mPriority;
        }

        public void setPriority(short priority) {
            mPriority = priority;
        }
    }

    /**
     * Settings shared by calls and prompts: a keep timeout, and for error, cancellation and normal
     * endings a choice of RELEASE or KEEP. Each mode stays null until it is set.
     */
    public static class AudioMode {
        public enum Mode {
            RELEASE, KEEP
        }

        private int mTimeoutKeep;
        private Mode mErrorMode;
        private Mode mCancellationMode;
        private Mode mNormalMode;

        public int getTimeoutKeep() {
            return mTimeoutKeep;
        }

        public void setTimeoutKeep(int timeoutKeep) {
            mTimeoutKeep = timeoutKeep;
        }

        public Mode getErrorMode() {
            return mErrorMode;
        }

        public void setErrorMode(Mode errorMode) {
            mErrorMode = errorMode;
        }

        public Mode getNormalMode() {
            return mNormalMode;
        }

        public void setNormalMode(Mode normalMode) {
            mNormalMode = normalMode;
        }

        public Mode getCancellationMode() {
            return mCancellationMode;
        }

        public void setCancellationMode(Mode cancellationMode) {
            mCancellationMode = cancellationMode;
        }
    }

    /**
     * Untyped maps from key string to Call or Prompt; the getters cast on the way out.
     */
    private HashMap mVoiceCalls = new HashMap();
    private HashMap mVoicePrompts = new HashMap();

    public void addCall(Call call) {
        // Keyed by getType(), so a second call with the same type replaces the first.
        mVoiceCalls.put(call.getType(), call);
    }

    public Call getCall(String type) {
         // Returns null when no call was added under this type.
         return (Call) mVoiceCalls.get(type);
    }

    public void addPrompt(Prompt prompt) {
        mVoicePrompts.put(prompt.getId(), prompt);
    }

    public Prompt getPrompt(String id) {
        return (Prompt) mVoicePrompts.get(id);
    }
}
