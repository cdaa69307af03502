/*
 * Keeps, for each connection step, the last successful and the last failed outcome (status code,
 * UTC time, diagnostic time and a running counter), and serializes them into an encoded string or
 * a byte block. The state lives in a map keyed by step id, which the constructor fills unless
 * asked for an empty instance. Each update of step 0 first compares its diagnostic time with the
 * stored counter date, and zeroes every counter when the year or month has changed. The byte block
 * is a count byte followed by one success record and one failure record per step.
 */
package coreservices.diagnostics.measurementblock;

import coreservices.diagnostics.ConnectionSteps;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import mitetec.util.Log;

public class OnlineServiceConnection {

    /**
     * Loops treat the numbers 0 to NRSTEPS-1 as step ids, so a step whose id lies outside that
     * range is never reset or serialized.
     */
    private final int NRSTEPS = ConnectionSteps.values().length;
    private final HashMap<Integer, LastStates> mStatusPerStep= new HashMap<Integer, LastStates>(NRSTEPS);

    private static final boolean DEBUG = false;
    private static final String LOG_TAG = "OnlineServiceConnection";

    /**
     * Time in milliseconds of the last date passed to compareCounterDates; it is the reference for
     * detecting a new month.
     */
    private long counterDate;

    /**
     * With empty set to true the map stays empty, so updates do nothing, getters return 0 and
     * setStates (which uses replace) adds nothing.
     */
    public OnlineServiceConnection(boolean empty) {
        super();
        // Default date
        Calendar defaultDate = Calendar.getInstance();
        // A date far in the past makes the first step 0 update almost certainly fall in another
        // month, so counters reset on first use.
        defaultDate.set(2000, 0, 1, 0, 0, 0);
        // Set original date a long time ago
        counterDate = defaultDate.getTimeInMillis();
        if(!empty)
        {
            for (ConnectionSteps step : ConnectionSteps.values()) {
                mStatusPerStep.put(step.id(), new LastStates(step));
            }
        }
    }

    public void setStates(ConnectionSteps step, int counterSucc, int statusSucc, long utcTimeMsSucc, long diagTimeMsSucc,
            int counterFail, int statusFail, long utcTimeMsFail, long diagTimeMsFail) {
        // Map.replace only overwrites an existing key, so a step absent from the map stays absent.
        mStatusPerStep.replace(step.id(), new LastStates(new StatusTimestamps(step, statusSucc,
                counterSucc, utcTimeMsSucc, diagTimeMsSucc), new StatusTimestamps(step, statusFail,
                counterFail, utcTimeMsFail, diagTimeMsFail)));
    }

    public void setCounterDate(long newCounterDate) {
        counterDate = newCounterDate;
    }

    /**
     * Returns true and resets all counters when year or month differ, using the default time zone;
     * for example an old month of 2 and a new month of 3 in the same year resets, and the same
     * month in different years also resets.
     */
    public boolean compareCounterDates(long newMilsCounterDate) {
        Calendar oldCounterDate = Calendar.getInstance();
        oldCounterDate.setTimeInMillis(counterDate);
        Calendar newCounterDate = Calendar.getInstance();
        newCounterDate.setTimeInMillis(newMilsCounterDate);

        boolean flag = false;
        SimpleDateFormat normalDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        Log.d(LOG_TAG, "Comparing dates: Old date " + normalDate.format(oldCounterDate.getTime())
                + " New date " + normalDate.format(newCounterDate.getTime()));

        // Compare Month and Year
        if ((oldCounterDate.get(Calendar.YEAR) != newCounterDate.get(Calendar.YEAR))
                || (oldCounterDate.get(Calendar.MONTH) != newCounterDate.get(Calendar.MONTH)))
        {
            Log.d(LOG_TAG, "New month detected reset counters. ");
            resetCounters();
            flag = true;
        }
        // Stored even when nothing was reset, so the next call compares against the latest date.
        counterDate = newMilsCounterDate;
        return flag;
    }

    /**
     * Zeroes both counters of each step that is present, leaving status codes and timestamps
     * untouched.
     */
    public synchronized void resetCounters() {
        for (int stepNr = 0; stepNr < NRSTEPS; stepNr++) {
            if (mStatusPerStep.get(stepNr) != null) {
                if (mStatusPerStep.get(stepNr).mFailure != null) {
                    mStatusPerStep.get(stepNr).mFailure.resetCounter();
                } else {
                    Log.e(LOG_TAG, "Error mFailure state missing " + stepNr);
                }
                if (mStatusPerStep.get(stepNr).mSuccess != null) {
                    mStatusPerStep.get(stepNr).mSuccess.resetCounter();
                } else {
                    Log.e(LOG_TAG, "Error mSuccess state missing " + stepNr);
                }
            }
        }
    }

    public void updateSuccessState(int stepId, int status, long utcTimeMs, long diagTimeMs) {
        if (mStatusPerStep.get(stepId) != null) {
            // The month check runs before the state is recorded, so after a reset the new month's
            // count starts at 1.
            if(stepId==0) {
                // First step - initialization
                compareCounterDates(diagTimeMs);
            }
            if (mStatusPerStep.get(stepId).mSuccess != null) {
                mStatusPerStep.get(stepId).mSuccess.updateState(status, utcTimeMs, diagTimeMs);
            } else {
                Log.e(LOG_TAG, "Error mSuccess state missing " + stepId);
            }
        }
    }

    public void updateFailureState(int stepId, int status, long utcTimeMs, long diagTimeMs) {
        if (mStatusPerStep.get(stepId) != null) {
            if(stepId==0)
            {
                // First step - initialization
                compareCounterDates(diagTimeMs);
            }
            if (mStatusPerStep.get(stepId).mFailure != null) {
                mStatusPerStep.get(stepId).mFailure.updateState(status, utcTimeMs, diagTimeMs);
            } else {
                Log.e(LOG_TAG, "Error mFaiulre state missing " + stepId);
            }
        }
    }

    /**
     * Returns 0 when the step or its success state is missing, which cannot be told apart from a
     * real zero count.
     */
    public int getSuccessCounter(int stepId) {
        if (mStatusPerStep.get(stepId) != null) {
            if (mStatusPerStep.get(stepId).mSuccess != null) {
                return mStatusPerStep.get(stepId).mSuccess.getCounter();
            }
        }
        Log.e(LOG_TAG, "Error in the success counter");
        return 0;
    }

    public int getFailureCounter(int stepId) {
        if (mStatusPerStep.get(stepId) != null) {
            if (mStatusPerStep.get(stepId).mFailure != null) {
                return mStatusPerStep.get(stepId).mFailure.getCounter();
            }
        }
        Log.e(LOG_TAG, "Error in the success counter");
        return 0;
    }

    public String getBlockContentAsFormattedEncodedString() {
        // Header is the step count, followed for each present step by its success encoding and
        // then its failure encoding.
        String block = Utils.encodedString(NRSTEPS, Utils.NRSTEPS_BYTES);
        for (int stepNr = 0; stepNr < NRSTEPS; stepNr++) {
            if (mStatusPerStep.get(stepNr) != null) {
                block += mStatusPerStep.get(stepNr).getLastStatesString();
            }
        }
        return block;
    }

    public byte[] getBlockContentAsByteArray() {
        // status two times (success and failure)
        byte[] blockInBytes = new byte[1 + NRSTEPS * Utils.SIZE_CONNECTION_BLOCK_STATUS * 2];
        ByteBuffer target = ByteBuffer.wrap(blockInBytes);

        // The header holds the number of status records, two per step.
        byte nrSteps2TimesByte = Utils.getOneByteFromInt(NRSTEPS * 2);

        target.put(nrSteps2TimesByte);

        for (int stepNr = 0; stepNr < NRSTEPS; stepNr++) {
            if (mStatusPerStep.get(stepNr) != null) {
                target.put(mStatusPerStep.get(stepNr).getLastStatesBytes());
            }
        }
        // array() hands back blockInBytes itself, the array the buffer wraps.
        byte[] res = target.array();
        return res;
    }

    /**
     * Builds a per-step key name, for example true and 3 give "Success_Code_3"; the three methods
     * below follow the same pattern.
     */
    public static String getCodeStringName(boolean isSuccess, int stepId) {
        if (isSuccess) {
            return "Success_Code_" + stepId;
        } else {
            return "Failure_Code_" + stepId;
        }
    }

    public static String getUTCtimeStringName(boolean isSuccess, int stepId) {
        if (isSuccess) {
            return "Success_UTCtime_" + stepId;
        } else {
            return "Failure_UTCtime_" + stepId;
        }
    }

    public static String getDiagTimeStringName(boolean isSuccess, int stepId) {
        if (isSuccess) {
            return "Success_DiagTime_" + stepId;
        } else {
            return "Failure_DiagTime_" + stepId;
        }
    }

    public static String getCounterStringName(boolean isSuccess, int stepId) {
        if (isSuccess) {
            return "Success_Counter_" + stepId;
        } else {
            return "Failure_Counter_" + stepId;
        }
    }

    /**
     * Concatenates the step's toString, "_FailureThreshold" and the step's id.
     */
    public static String getFailureThresholdStringName(ConnectionSteps stepId) {
        return stepId.toString() + "_FailureThreshold" + stepId.id();
    }

    /**
     * Pairs the latest success and the latest failure of one step; serialization always puts
     * success first.
     */
    private class LastStates {
        private StatusTimestamps mSuccess;
        private StatusTimestamps mFailure;

        public LastStates(ConnectionSteps step) {
            mSuccess = new StatusTimestamps(step);
            mFailure = new StatusTimestamps(step);
        }

        public LastStates(StatusTimestamps success, StatusTimestamps fail) {
            mSuccess = success;
            mFailure = fail;
        }

        public String getLastStatesString() {
            return mSuccess.getBlockContentAsFormattedEncodedString() +
                    mFailure.getBlockContentAsFormattedEncodedString();
        }

        public byte[] getLastStatesBytes() {
            // Each state is copied in at its own length, with the failure record starting right
            // after the success record.
            byte[] bothStatesInBytes = new byte[Utils.SIZE_CONNECTION_BLOCK_STATUS * 2];
            byte[] successState = mSuccess.getStatusTimeStampAsByteArray();
            byte[] failureState = mFailure.getStatusTimeStampAsByteArray();

            System.arraycopy(successState, 0, bothStatesInBytes, 0, successState.length);
            System.arraycopy(failureState, 0, bothStatesInBytes, successState.length,
                    failureState.length);

            return bothStatesInBytes;
        }
    }

    /**
     * One outcome record of a step, and the counter of how often that outcome was recorded.
     */
    private class StatusTimestamps {
        private final ConnectionSteps mStep;
        private int mStatus_code;
        private long mTimestamp_UTC;
        private long mTimestamp_Diag;
        private int mCounter;

        /**
         * This per-instance Calendar is used both to set the defaults and to detect them when
         * serializing, so the comparison matches exactly, including the milliseconds left from
         * getInstance.
         */
        Calendar defaultDate = Calendar.getInstance();

        public StatusTimestamps(ConnectionSteps step) {
            // Set UTC and Diag times to long time ago
            // Default date
            defaultDate.set(2000, 0, 1, 0, 0, 0);
            mTimestamp_UTC = defaultDate.getTimeInMillis();
            mTimestamp_Diag = defaultDate.getTimeInMillis();
            mCounter = 0;
            mStep = step;
            // 0xff marks a status that was never set.
            mStatus_code = 0xff;
        }

        /**
         * defaultDate is not set here, so it keeps the time of construction, and the default check
         * in getStatusTimeStampAsByteArray compares against that time instead.
         */
        public StatusTimestamps(ConnectionSteps step, int status, int counter, long utc, long diag) {
            mTimestamp_UTC = utc;
            mTimestamp_Diag = diag;
            mCounter = counter;
            mStep = step;
            mStatus_code = status;
        }

        public synchronized int getCounter() {
            return mCounter;
        }

        public synchronized void resetCounter() {
            mCounter = 0;
        }

        public synchronized void updateState(int newStatusCode, long newTimeUTC, long newTimeDiag) {
            mStatus_code = newStatusCode;
            mTimestamp_UTC = newTimeUTC;
            mTimestamp_Diag = newTimeDiag;
            // Capped at 0xffff so it fits the two counter bytes; at the cap the status and times
            // still update but the count stays at 65535.
            if (mCounter < 0xffff) {
                mCounter++;
            } else {
                Log.e(LOG_TAG, "Counter could not be updated. Counter reached its Maximum Value ");
            }
        }

        public String getBlockContentAsFormattedEncodedString() {
            // Order is step id, step id again, status code, UTC time, diagnostic time and counter,
            // each encoded by Utils.
            return Utils.encodedString(mStep.id(), Utils.STEP_ID_BYTES) + Utils.encodedString(mStep.id(), Utils.STEP_ID_BYTES) +
                    Utils.encodedString(mStatus_code, Utils.ONLY_CODE_BYTES) +
                    Utils.encodedString(mTimestamp_UTC) + Utils.encodedString(mTimestamp_Diag) +
                    Utils.encodedString(mCounter, Utils.COUNTER_BYTES);
        }

        public byte[] getStatusTimeStampAsByteArray() {

            // Step id takes one byte; the pieces total 1 + 2 + 6 + 6 + 2 = 17 bytes, written in
            // that order.
            byte[] stepIdInBytes = Utils.getByteArrayFromInt(mStep.id(), 1);

            // All bytes 0xFF while the status still holds default values
            byte[] codeInBytes = {-1, -1};
            byte[] utcInBytes = {-1, -1, -1, -1, -1, -1};
            byte[] diagInBytes = {-1, -1, -1, -1, -1, -1};
            byte[] counterInBytes = {-1, -1};

            byte[] statusTimeStampInBytes = new byte[Utils.SIZE_CONNECTION_BLOCK_STATUS];

            // Checking if none of the values is a default value
            if (mTimestamp_UTC != defaultDate.getTimeInMillis()
                    && mTimestamp_Diag != defaultDate.getTimeInMillis()
                    && mStatus_code != 0xff) {
                Log.d(LOG_TAG, "Status different to default values.");
                codeInBytes = Utils.getByteArrayFromInt(mStatus_code, 2);
                utcInBytes = Utils.getTimeStampInByteArray(mTimestamp_UTC);
                diagInBytes = Utils.getTimeStampInByteArray(mTimestamp_Diag);
                counterInBytes = Utils.getByteArrayFromInt(mCounter, 2);
            }
            ByteBuffer target = ByteBuffer.wrap(statusTimeStampInBytes);
            target.put(stepIdInBytes);
            target.put(codeInBytes);
            target.put(utcInBytes);
            target.put(diagInBytes);
            target.put(counterInBytes);

            // Returns statusTimeStampInBytes itself, the array the buffer wraps.
            return target.array();
        }
    }
}
