package coreservices.diagnostics.measurementblock;

import coreservices.configuration.OnlineServiceId;
import coreservices.diagnostics.ServiceLicenseStatus;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import mitetec.util.Log;

/**
 * Container for all available services within the vehicle.
 *
 */
public class OnlineServicesStates {

    /**
     * Starts at the length of MOD_SEQUENCE, which has 25 entries. Only its lowest byte reaches the
     * byte block, and changing it never changes how many services are written.
     */
    private int nrOnlineServices=Utils.MOD_SEQUENCE.size();
    private final static String LOG_TAG = "OnlineServicesStates";
    private final static boolean DEBUG = true;
    /**
     * Keyed by OnlineServiceId.toString(), and every lookup in this class uses that string. An id
     * spelled any other way forms a separate entry.
     */
    private final HashMap<String,ServiceState> perOnlineService = new HashMap<>();

    /**
     * constructor of list of all available services within the vehicle
     */
    public OnlineServicesStates(){
        // Pre-fills a default state for every MOD_SEQUENCE id. Nothing removes entries, so both
        // encoders always find a state for each sequence id, and every iteration of the byte block
        // writes its full 82 bytes.
        Utils.MOD_SEQUENCE.forEach(aSvc->perOnlineService.put(aSvc.toString(), new ServiceState()));
    }

    /**
     * Set how many online services for the car are activated
     */
    public void setNrOnlineServices(int nrOnlineServices) {
        this.nrOnlineServices = nrOnlineServices;
    }

    /**
     * Set all service states at once
     * @param serviceId unique identifier of service
     * @param mActivationState activation state
     * @param mLicExpirationYear year till the license is valid last digits only
     * @param mLicExpirationMonth month as number
     * @param mLicExpirationDay day of month till license valid
     * @param lastSuccCode last success code
     * @param lastSuccUTCT UTC time at which last success code was
     * @param lastSuccDiagT diag time at which last success code was
     * @param secondSuccCode second last success code
     * @param secondSuccUTCT second last success code utc time
     * @param secondSuccDiagT second last success code diag time
     * @param lastFailCode last failure code
     * @param lastFailUTCT last failure code UTC time
     * @param lastFailDiagT last failure code diag time
     * @param secondFailCode second last failure code
     * @param secondFailUTCT second last failure code UTC time
     * @param secondFailDiagT second last failure code diag time
     */
    public void setServiceState(
            final String serviceId,
            final int mActivationState,
            int mLicExpirationYear,
            final int mLicExpirationMonth,
            final int mLicExpirationDay,
            int lastSuccCode,
            long lastSuccUTCT,
            long lastSuccDiagT,
            int secondSuccCode,
            long secondSuccUTCT,
            long secondSuccDiagT,
            int lastFailCode,
            long lastFailUTCT,
            long lastFailDiagT,
            int secondFailCode,
            long secondFailUTCT,
            long secondFailDiagT){
        // The year keeps only its last two digits, so 2031 is stored as 31.
        ServiceState currentState = new ServiceState(mActivationState,
                mLicExpirationYear,
                mLicExpirationMonth,
                mLicExpirationDay,
                lastSuccCode,
                lastSuccUTCT,
                lastSuccDiagT,
                secondSuccCode,
                secondSuccUTCT,
                secondSuccDiagT,
                lastFailCode,
                lastFailUTCT,
                lastFailDiagT,
                secondFailCode,
                secondFailUTCT,
                secondFailDiagT);
        // Both branches store the new object, so any earlier success and failure history of this
        // id is discarded.
        if (null==perOnlineService.get(serviceId))
            perOnlineService.put(serviceId, currentState);
        else
            perOnlineService.replace(serviceId,currentState);
    }

    /**
     * Update the service status for the successful one.
     * @param serviceId id of the service
     * @param status status of the service
     * @param diagTimeMs diag time
     * @param utcTimeMs UTC time
     */
    public void updateSuccessfulState(String serviceId, int status, long diagTimeMs, long utcTimeMs){
        // The last success moves to second last and the older second last is dropped, so only two
        // successes are kept. The parameters arrive as diag then UTC, but StatusTimestamps takes
        // UTC first.
        if (perOnlineService.get(serviceId)!=null){
            perOnlineService.get(serviceId).setSecondLastSuccess(perOnlineService.get(serviceId).lastSuccess);
            perOnlineService.get(serviceId).setLastSuccess(new StatusTimestamps(status,utcTimeMs,diagTimeMs));
        }else{
            // Every MOD_SEQUENCE id is pre-filled, so this branch runs only for ids outside the
            // sequence. Neither encoder emits those entries.
            if (DEBUG) Log.d(LOG_TAG,"Successful default state entry created for "+serviceId);
            ServiceState newServiceStatus = new ServiceState();
            newServiceStatus.setLastSuccess(new StatusTimestamps(status,utcTimeMs,diagTimeMs));
            perOnlineService.put(serviceId,newServiceStatus);
        }
    }


    /**
     * Update the service status for the failed one.
     * @param serviceId id of the service
     * @param status status of the service
     * @param diagTimeMs diag time
     * @param utcTimeMs UTC time
     */
    public void updateFailureState(String serviceId, int status, long diagTimeMs, long utcTimeMs){
        // The same two-deep history as for successes: the last failure moves to second last and
        // the oldest is dropped.
        if (perOnlineService.get(serviceId)!=null){
            perOnlineService.get(serviceId).setSecondLastFailure(perOnlineService.get(serviceId).lastFailure);
            perOnlineService.get(serviceId).setLastFailure(new StatusTimestamps(status,utcTimeMs,diagTimeMs));
        }else{
            if (DEBUG) Log.d(LOG_TAG,"Failure default state entry created for "+serviceId);
            ServiceState svcStatus = new ServiceState();
            svcStatus.setLastFailure(new StatusTimestamps(status,utcTimeMs,diagTimeMs));
            perOnlineService.put(serviceId,svcStatus);
        }
    }
    /**
     * Set the license status for a service
     *
     * @param serviceId Name of the service.
     * @param state     License status, see {@link ServiceLicenseStatus}.
     * @param year      Year until the license is valid.
     * @param month     Month until the license is valid.
     * @param day       Day until the license is valid.
     * @return          Always returns {@code true}.
     */
    public boolean setLicenseDetails(String serviceId, ServiceLicenseStatus state, int year, int month, int day){
        // The year goes through setmLicExpirationYear, which keeps the last two digits. A null
        // state throws at state.id() before any field changes.
        if (perOnlineService.get(serviceId)!=null){
            perOnlineService.get(serviceId).setmActivationState(state.id());
            perOnlineService.get(serviceId).setmLicExpirationDay(day);
            perOnlineService.get(serviceId).setmLicExpirationMonth(month);
            perOnlineService.get(serviceId).setmLicExpirationYear(year);
        }else{
            if (DEBUG) Log.d(LOG_TAG,"Default state entry created for "+serviceId);
            ServiceState svcStatus = new ServiceState(state.id(),year,month,day);
            perOnlineService.put(serviceId,svcStatus);
        }

        return true;
    }

    /**
     * returns information for each service in string
     * @return string with all information of this top measurement block and all second level blocks
     */
    public String getBlockContentAsFormattedEncodedString(){
        // Each field is written as hex digits, and each digit character is written again as its
        // hex code, so one byte costs four characters. For example, 25 services gives "%02X" ->
        // "19" -> "3139".
        String encoded = Utils.encodedString(nrOnlineServices, Utils.NRONLINESERVICESBYTES);
        // Follows MOD_SEQUENCE order, not the HashMap's iteration order, so the layout is fixed.
        // Each service adds its 22-byte id as 44 characters, followed by its state string.
        encoded =  Utils.MOD_SEQUENCE.stream()
                .filter(aSvc->null!=perOnlineService.get(aSvc.toString()))
                .map(aSvc-> Utils.onlineServiceIdEncoded(aSvc, Utils.ONLINESVCIDBYTES)+
                        perOnlineService.get(aSvc.toString()).getServiceStateAsFormattedString())
                .reduce(encoded,String::concat);

        return encoded;
    }

    /**
     * returns information in Byte Array for each service
     */
    public byte[] getBlockContentAsByteArray(){
        // One count byte plus 82 bytes per service, so 25 services give 2051 bytes.
        byte[] blockInBytes = new byte[Utils.SIZE_SERVICE_STATE_BLOCK_ITERATION* Utils.MOD_SEQUENCE.size() + 1];
        ByteBuffer target = ByteBuffer.wrap(blockInBytes);
        // Only the lowest byte of the count is kept, so 300 is written as 0x2C.
        target.put(Utils.getOneByteFromInt(nrOnlineServices));
        for (OnlineServiceId aService : Utils.MOD_SEQUENCE){
            target.put(Utils.intoBytes(aService));
            if (null!=perOnlineService.get(aService.toString())){
                target.put(
                    perOnlineService.get(aService.toString()).getServicesStateAsByteArray());
            }
        }
        byte[] res = target.array();
        if (DEBUG) Log.d(LOG_TAG,"Binary Array:");
        if (DEBUG) Log.d(LOG_TAG,Arrays.toString(res));

        // array() returns the wrapped blockInBytes itself, the same array that was filled.
        return target.array();
    }

    /**
     * Get second last success time stamp of service
     * @param serviceId id of the service
     */
    public StatusTimestamps getSecondLastSuccessState(String serviceId){
        // An unknown id yields a new default StatusTimestamps, which is not stored in the map.
        if (perOnlineService.get(serviceId)!=null){
            return perOnlineService.get(serviceId).getSecondLastSuccess();
        }
        return new StatusTimestamps();
    }

    /**
     * Get second last failure time stamp of service
     * @param serviceId id of the service
     */
    public StatusTimestamps getSecondLastFailureState(String serviceId){
        // The same fallback as for successes: the default object is returned but not stored.
        if (perOnlineService.get(serviceId)!=null){
            return perOnlineService.get(serviceId).getSecondLastFailure();
        }
        return new StatusTimestamps();
    }

    /**
     * Get the string prefix name for activation state
     */
    public static String getLicActivationStateStringName(String serviceId){
        // Prefix and id are joined with no separator, so id "X" gives "_ActStateX".
        return "_ActState" + serviceId;
    }

    /**
     * Get the string prefix name for the license year
     */
    public static String getLicYearStringName(String serviceId){
        return "_LicYear" + serviceId;
    }
    /**
     * Get the string prefix name for the license month
     */
    public static String getLicMonthStringName(String serviceId){
        return "_LicMonth" + serviceId;
    }
    /**
     * Get the string prefix name for the license day
     */
    public static String getLicDayStringName(String serviceId){
        return "_LicDay" + serviceId;
    }
    /**
     *  Get the string prefix name for the state.
     * @param state   Last or Second last successful/failure.
     * @return        The string prefix for the status.
     */
    public static String getStateStringName(String state, String serviceId){
        // Joined as state, "_Code_", id, so state "A" and id "X" give "A_Code_X".
        return state + "_Code_" + serviceId;
    }
    /**
     * Get the string prefix name for UTCtime.
     * @param state   Last or Second last successful/failure.
     * @return        The string prefix for the status.
     */
    public static String getUTCtimeStringName(String state, String serviceId){
        return state + "_UTCtime_" + serviceId;
    }
    /**
     * Get the string prefix name for DiagTime.
     * @param state   Last or Second last successful/failure.
     * @return        The string prefix for the status.
     */
    public static String getDiagTimeStringName(String state, String serviceId){
        return state + "_DiagTime_" + serviceId;
    }

    /**
     * Struct to hold the service status of a service.{@link OnlineServicesStates}.
     */
    class ServiceState{
        /**
         * Holds the license fields and a two-deep history of successes and failures. Every
         * constructor and year setter reduces the year to its last two digits.
         */
        private int mActivationState;
        private int mLicExpirationYear;
        private int mLicExpirationMonth;
        private int mLicExpirationDay;

        private StatusTimestamps lastSuccess;
        private StatusTimestamps secondLastSuccess;
        private StatusTimestamps lastFailure;
        private StatusTimestamps secondLastFailure;

        public ServiceState(){
            mActivationState = Utils.DEFAULT_ACTIVATION_STATE;
            // Year 0 equals DEFAULT_YEAR % 100. A fresh state therefore matches the all-default
            // check in getServicesStateAsByteArray and encodes as four 0xFF bytes.
            mLicExpirationYear = 0;
            mLicExpirationMonth = Utils.DEFAULT_MONTH;
            mLicExpirationDay = Utils.DEFAULT_DAY;

            lastSuccess = new StatusTimestamps();
            secondLastSuccess = new StatusTimestamps();

            lastFailure = new StatusTimestamps();
            secondLastFailure = new StatusTimestamps();

        }

        public ServiceState(int mActivationState,
                            int mLicExpirationYear,
                            final int mLicExpirationMonth,
                            final int mLicExpirationDay){
            this.mActivationState = mActivationState;
            this.mLicExpirationYear = mLicExpirationYear%100;
            this.mLicExpirationMonth = mLicExpirationMonth;
            this.mLicExpirationDay = mLicExpirationDay;

            lastSuccess = new StatusTimestamps();
            secondLastSuccess = new StatusTimestamps();

            lastFailure = new StatusTimestamps();
            secondLastFailure = new StatusTimestamps();


        }

        public ServiceState(
                int mActivationState,
                int mLicExpirationYear,
                final int mLicExpirationMonth,
                final int mLicExpirationDay,

                final int lastSuccCode,
                long lastSuccUTCT,
                long lastSuccDiagT,

                final int secondSuccCode,
                long secondSuccUTCT,
                long secondSuccDiagT,

                final int lastFailCode,
                long lastFailUTCT,
                long lastFailDiagT,

                final int  secondFailCode,
                long secondFailUTCT,
                long secondFailDiagT){

            this.mActivationState = mActivationState;
            this.mLicExpirationYear = mLicExpirationYear%100;
            this.mLicExpirationMonth = mLicExpirationMonth;
            this.mLicExpirationDay = mLicExpirationDay;

            lastSuccess = new StatusTimestamps(lastSuccCode, lastSuccUTCT, lastSuccDiagT);
            secondLastSuccess = new StatusTimestamps(secondSuccCode, secondSuccUTCT, secondSuccDiagT);

            lastFailure = new StatusTimestamps(lastFailCode, lastFailUTCT, lastFailDiagT);
            secondLastFailure = new StatusTimestamps(secondFailCode, secondFailUTCT, secondFailDiagT);

        }

        public void setmActivationState(int mActivationState) {
            this.mActivationState = mActivationState;
        }

        public void setmLicExpirationYear(int mLicExpirationYear) {
            this.mLicExpirationYear = mLicExpirationYear % 100;
        }

        public void setmLicExpirationMonth(int mLicExpirationMonth) {
            this.mLicExpirationMonth = mLicExpirationMonth;
        }

        public void setmLicExpirationDay(int mLicExpirationDay) {
            this.mLicExpirationDay = mLicExpirationDay;
        }

        public void setLastSuccess(StatusTimestamps lastSuccess) {
            this.lastSuccess = lastSuccess;
        }

        public void setLastFailure(StatusTimestamps lastFailure) {this.lastFailure = lastFailure;}

        public void setSecondLastSuccess(StatusTimestamps secondLastSuccess) {
            this.secondLastSuccess = secondLastSuccess;
        }

        public void setSecondLastFailure(StatusTimestamps secondLastFailure) {this.secondLastFailure = secondLastFailure;}

        public StatusTimestamps getLastSuccess() {
            return lastSuccess;
        }

        public StatusTimestamps getLastFailure(){
            return lastFailure;
        }


        public StatusTimestamps getSecondLastSuccess() {
            return secondLastSuccess;
        }

        public StatusTimestamps getSecondLastFailure(){
            return secondLastFailure;
        }

        /**
         *
         * returns the second level measurement as string
         */
        public String getServiceStateAsFormattedString(){
            // Each license field is one byte, written as four characters. Each StatusTimestamps
            // adds 8 characters for the code and 24 for each time, 56 in all.
            String status = Utils.encodedString(mActivationState,Utils.ACTIVATIONSTATEBYTES);
            String year = Utils.encodedString(mLicExpirationYear,Utils.LIC_YEAR_BYTES);
            String month =  Utils.encodedString(mLicExpirationMonth,Utils.LIC_MONTH_BYTES);
            String day = Utils.encodedString(mLicExpirationDay,Utils.LIC_DAY_BYTES);
            String success = lastSuccess.getTimeStampAsFormattedString();
            String secondSuccess = secondLastSuccess.getTimeStampAsFormattedString();
            String failure = lastFailure.getTimeStampAsFormattedString();
            String secondFailure = secondLastFailure.getTimeStampAsFormattedString();
            return status + year + month + day + success + secondSuccess + failure+ secondFailure;
        }

        /**
         * returns service status values for each service in byte array
         */
        public byte[] getServicesStateAsByteArray(){
            // 60 bytes: 4 license bytes followed by four 14-byte timestamp blocks. This is the
            // 82-byte iteration size minus the 22-byte id.
            byte[] blockInBytes = new byte[Utils.SIZE_SERVICE_STATE_BLOCK_STATUS*4 + 4];
            ByteBuffer target = ByteBuffer.wrap(blockInBytes);
            // the year is stored with its last two digits only
            if ((mActivationState==Utils.DEFAULT_ACTIVATION_STATE)
                    & (mLicExpirationYear == Utils.DEFAULT_YEAR % 100)
                    & (mLicExpirationMonth == Utils.DEFAULT_MONTH)
                    & (mLicExpirationDay == Utils.DEFAULT_DAY)){
                // Only when all four license fields are at their defaults do they collapse to four
                // 0xFF bytes. If even one differs, all four real values are written.
                target.put(Utils.getOneByteFromInt(Utils.DEFAULT_ACTIVATION_STATE));
                target.put(Utils.getOneByteFromInt(Utils.DEFAULT_ACTIVATION_STATE));
                target.put(Utils.getOneByteFromInt(Utils.DEFAULT_ACTIVATION_STATE));
                target.put(Utils.getOneByteFromInt(Utils.DEFAULT_ACTIVATION_STATE));
            }else{
                // Each value keeps only its lowest byte.
                target.put(Utils.getOneByteFromInt(mActivationState));
                target.put(Utils.getOneByteFromInt(mLicExpirationYear));
                target.put(Utils.getOneByteFromInt(mLicExpirationMonth));
                target.put(Utils.getOneByteFromInt(mLicExpirationDay));
            }
            target.put(lastSuccess.getStatusTimeStampAsByteArray());
            target.put(secondLastSuccess.getStatusTimeStampAsByteArray());
            target.put(lastFailure.getStatusTimeStampAsByteArray());
            target.put(secondLastFailure.getStatusTimeStampAsByteArray());
            return target.array();
        }
    }

    /**
     * An immutable status code plus two millisecond timestamps. The default is code 255 with both
     * times at the default date.
     */
    public class StatusTimestamps {

        /**
         * Status code.
         */
        private final int statusCode;
        /**
         * UTC time of the corresponding status code.
         */
        private final long utcTime;
        /**
         * Diagnostic session time of the corresponding status code.
         */
        private final long diagTime;

        /**
         * Get the code representing the status.
         * @return  Returns the code representing the status.
         */
        public int getStatusCode(){
            return statusCode;
        }
        /**
         * Get the corresponding UTC time of the status code.
         * @return  Returns the corresponding UTC time of the status code.
         */
        public long getUtcTime(){
            return utcTime;
        }
        /**
         * Get the corresponding diagnosis session time of the status code.
         * @return  Returns the corresponding diagnosis session time of the status code.
         */
        public long getDiagTime(){
            return diagTime;
        }

        /**
         * Calendar.set leaves the millisecond field as it was when this instance was created.
         * Re-setting this same instance therefore reproduces exactly the default time used by the
         * no-arg constructor, which lets the check in getStatusTimeStampAsByteArray match.
         */
        private Calendar defaultDate = Calendar.getInstance();

        public StatusTimestamps(){
            defaultDate.set(Utils.DEFAULT_YEAR, Utils.DEFAULT_MONTH, Utils.DEFAULT_DAY,
                    Utils.DEFAULT_HOUR,Utils.DEFAULT_MIN,Utils.DEFAULT_SEC);

            statusCode = Utils.DEFAULT_STATUSCODE;
            utcTime = defaultDate.getTimeInMillis();
            diagTime = defaultDate.getTimeInMillis();
        }

        public StatusTimestamps(int statusCode, long utcTime, long diagTime){
            this.statusCode = statusCode ;
            this.utcTime = utcTime;
            this.diagTime = diagTime;
        }

        /**
         * returns the second level measurement as string
         */
        public String getTimeStampAsFormattedString(){
            String status = Utils.encodedString(statusCode,Utils.STATUS_CODE_BYTES);
            String utc = Utils.encodedString(utcTime);
            String diag = Utils.encodedString(diagTime);
            return status + utc + diag;
        }

        /**
         * returns the status code and the timestamps for each service in ByteArray
         */
        public byte[] getStatusTimeStampAsByteArray(){
            // Pre-filled with 0xFF: 2 status bytes plus 6 bytes for each time, 14 in all. It stays
            // unchanged when the entry counts as default.
            byte[] blockInBytes = new byte[]{
                    Utils.DEFAULT_BYTE, Utils.DEFAULT_BYTE, Utils.DEFAULT_BYTE, Utils.DEFAULT_BYTE,
                    Utils.DEFAULT_BYTE, Utils.DEFAULT_BYTE, Utils.DEFAULT_BYTE, Utils.DEFAULT_BYTE,
                    Utils.DEFAULT_BYTE, Utils.DEFAULT_BYTE, Utils.DEFAULT_BYTE, Utils.DEFAULT_BYTE,
                    Utils.DEFAULT_BYTE, Utils.DEFAULT_BYTE};
            defaultDate.set(Utils.DEFAULT_YEAR, Utils.DEFAULT_MONTH, Utils.DEFAULT_DAY,
                    Utils.DEFAULT_HOUR,Utils.DEFAULT_MIN,Utils.DEFAULT_SEC);
            ByteBuffer target = ByteBuffer.wrap(blockInBytes);
            // All three fields must differ from their defaults for real values to be written. If
            // any one equals its default, the whole block stays 0xFF.
            if ((statusCode != Utils.DEFAULT_STATUSCODE)
                    && (utcTime != defaultDate.getTimeInMillis() )
                    && (diagTime != defaultDate.getTimeInMillis())){
                // The status code is written as two big-endian bytes, so 300 becomes 0x01 0x2C.
                target.put(Utils.getByteArrayFromInt(statusCode, Utils.STATUS_CODE_BYTES));
                target.put(Utils.getTimeStampInByteArray(utcTime));
                target.put(Utils.getTimeStampInByteArray(diagTime));
            } else {
                target.put(blockInBytes);
            }
            return target.array();
        }
    }
}
