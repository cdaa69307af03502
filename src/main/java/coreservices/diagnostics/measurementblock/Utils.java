package coreservices.diagnostics.measurementblock;

import coreservices.configuration.OnlineServiceId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import mitetec.util.Log;

/**
 * Class containing all useful functions for the diagnostic services
 */
public class Utils {

    public static final String LOGTAG = "UtilsDiags";

    //ArrayList of services available for the vehicle
    public static final ArrayList<OnlineServiceId> MOD_SEQUENCE = new ArrayList<>(Arrays.asList(
            OnlineServiceId.ROADSIDE_ASSISTANCE,
            OnlineServiceId.OPERATOR_SERVICE,
            OnlineServiceId.REMOTE_AUXILIARY_HEATING,
            OnlineServiceId.REMOTE_BATTERY_CHARGING,
            OnlineServiceId.REMOTE_DEPARTURE_TIME_PROGRAMMING,
            OnlineServiceId.REMOTE_HONK_AND_FLASH,
            OnlineServiceId.REMOTE_PRETRIP_CLIMATISATION,
            OnlineServiceId.SPEED_ALERT,
            OnlineServiceId.REMOTE_TRIP_STATISTICS,
            OnlineServiceId.CAR_FINDER,
            OnlineServiceId.ANTI_THEFT_ALARM,
            OnlineServiceId.GEOFENCING,
            new OnlineServiceId("Hybride Dienste"),
            OnlineServiceId.DEALER_MAINTENANCE_SCHEDULING,
            OnlineServiceId.REMOTE_LOCK_UNLOCK,
            OnlineServiceId.REMOTE_VEHICLE_STATUS,
            OnlineServiceId.FUNCTION_ON_DEMAND,
            OnlineServiceId.MOBILE_KEY,
            OnlineServiceId.REMOTE_VEHICLE_TRACKING,
            new OnlineServiceId("timefencing_v1"),
            new OnlineServiceId("driverefficiency_v1"),
            new OnlineServiceId("onlinekvs_v1"),
            OnlineServiceId.PERSONALIZATION,
            OnlineServiceId.ECALL,
            OnlineServiceId.ONLINE_REMOTE_UPDATE));

    //<-------------------------Default sizes-----------------------------------------------------------------
    public static int SIZE_CONNECTION_BLOCK_STATUS = 17;
    /**
     * 2 status bytes plus 6 UTC time bytes plus 6 diag time bytes.
     */
    public static int SIZE_SERVICE_STATE_BLOCK_STATUS = 14;
    /**
     * 22 id bytes plus 4 license bytes plus 4 × 14 timestamp bytes.
     */
    public static int SIZE_SERVICE_STATE_BLOCK_ITERATION = 82;
    public static int NRONLINESERVICESBYTES = 1;
    /**
     * Ids longer than 22 characters are cut, and shorter ones are padded with zero bytes.
     */
    public static int ONLINESVCIDBYTES = 22;
    public static int ACTIVATIONSTATEBYTES = 1;
    public static int LIC_YEAR_BYTES = 1;
    public static int LIC_MONTH_BYTES = 1;
    public static int LIC_DAY_BYTES = 1;
    public static int STATUS_CODE_BYTES = 2;
    public static int TIMESTAMP_BYTES = 1;
    public static int NRSTEPS_BYTES = 1;
    public static int STEP_ID_BYTES = 1;
    public static int COUNTER_BYTES = 2;
    public static int ONLY_CODE_BYTES = 1;
    //<-------------------------Default Values---------------------------------------------------------------
    public static final int DEFAULT_YEAR = 2000;
    public static final int DEFAULT_MONTH = 1;
    public static final int DEFAULT_DAY = 1;
    public static final int DEFAULT_HOUR = 0;
    public static final int DEFAULT_MIN = 0;
    public static final int DEFAULT_SEC = 0;
    public static final int DEFAULT_STATUSCODE = 255; // not available
    public static final int DEFAULT_COUNTER = 0;
    public static final int DEFAULT_ACTIVATION_STATE = 255; // not available
    public static final int NOT_AVAILABLE = 255; // not available

    /**
     * (byte) -1, that is 0xFF, the byte written for default values.
     */
    public static final byte DEFAULT_BYTE = (byte) (Integer.valueOf(-1).intValue());

    public static final int MAX_COUNTER = 65535;

    /**
     * Encodes an integer into a hex 0 -> 00 coded in ASCII
     * @param toEncode  Value to encode
     * @param size      Size of the integer in bytes
     * @return          Returns the encoded string
     */
    public static String encodedString(int toEncode, int size){
        // Pads to size*2 hex digits, then turns each digit character into its two-digit hex code:
        // 25 with size 1 gives "19", then "3139". A value with more digits keeps only the leading
        // ones, so 256 gives "100", then "3130".
        String finalFormat = "%0" + size*2 + "X";
        return stringToUTF8(String.format(finalFormat,toEncode),size*2);
    }

    /**
     * Enocdes the UTC timestamp time in miliseconds to {@link java.util.Calendar}
     * and then into a string encoded ASCII.
     *
     * @param dateMili  Time Stamp in UTC in miliseconds
     * @return  Time Stamp encoded in ASCII
     */
    public static String encodedString(long dateMili){
        // Fields come from the default time zone. Year (two digits), month (1-12), day, hour,
        // minute and second take one byte each, giving 24 characters; hour 14 gives "0E", then
        // "3045".
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(dateMili);
        SimpleDateFormat yearformat = new SimpleDateFormat("yy");
        SimpleDateFormat monthformat = new SimpleDateFormat("MM");
        return encodedString(new Integer(yearformat.format(date.getTime())),TIMESTAMP_BYTES) +
                encodedString(new Integer(monthformat.format(date.getTime())),TIMESTAMP_BYTES) +
                encodedString(date.get(Calendar.DAY_OF_MONTH),TIMESTAMP_BYTES) +
                encodedString(date.get(Calendar.HOUR_OF_DAY),TIMESTAMP_BYTES) +
                encodedString(date.get(Calendar.MINUTE),TIMESTAMP_BYTES) +
                encodedString(date.get(Calendar.SECOND),TIMESTAMP_BYTES);
    }

    /**
     * Returns the characters of a string as hex codes, padded with "00"
     * @param toEncode  String to encode
     * @param size      Number of characters to encode
     * @return          Returns the hex string
     */
    public static String stringToUTF8 (String toEncode, int size){
        String hexCodes = "";
        // Uses the char at index i, not the i-th code point. A char above 0xFF yields more than
        // two hex digits and lengthens the result. Missing characters are padded, so "AB" with
        // size 3 gives "414200".
        for(int i = 0; i < size; i++) {
            if(i < toEncode.length()){
                hexCodes +=
                        String.format(
                                "%02X",Character.codePointAt(toEncode, i));
            }else{
                hexCodes += "00";
            }
        }
        return hexCodes;
    }

    /**
     * Return the ASCII value corresponding to the character of
     * {@link OnlineServiceId}
     * @param id    OnlineServiceId to encode.
     * @param size  Size of the OnlineServiceId.
     * @return      Returns the encoded string.
     */
    public static String onlineServiceIdEncoded (OnlineServiceId id, int size){
        String toEncode =id.toString();
        String hexCode = stringToUTF8 (toEncode, size);
        return hexCode;
    }

    /**
     * Split a int into a byte
     * @param val   Value to split
     * @return      Returns the one byte corresponding to the lowest byte of the int
     */
    public static byte getOneByteFromInt(int val){
        // Little-endian, so element 0 is the lowest byte: 300 gives 0x2C.
        byte[] intByte = java.nio.ByteBuffer.allocate(4).
                order(ByteOrder.LITTLE_ENDIAN).putInt(val).array();
        return (byte)(intByte[0]&0xFF);
    }

    /**
     * Split a timestamp in milisecond into a byte array
     * @param timeStampMilis    Timestamp in UTC
     * @return                  Returns a byte array with the timestamp
     */
    public static byte[] getTimeStampInByteArray(long timeStampMilis){

        byte[] timeInBytes = new byte [6];
        ByteBuffer buf = ByteBuffer.wrap(timeInBytes);
        Calendar defaultDate = Calendar.getInstance();
        // Calendar months start at 0, hence DEFAULT_MONTH - 1. Milliseconds are cleared, so only
        // this exact instant counts as default and gives six 0xFF bytes.
        defaultDate.set(Utils.DEFAULT_YEAR,Utils.DEFAULT_MONTH-1,Utils.DEFAULT_DAY,0,0,0);
        defaultDate.set(Calendar.MILLISECOND,0);
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(timeStampMilis);

        if (0 == defaultDate.compareTo(date)){
            for (int pos = 0; pos<6; pos++){
                buf.put(DEFAULT_BYTE);
            }
        } else {
            // Fields are in the default time zone, with a two-digit year and a month shifted to
            // start at 1.
            buf.put(getOneByteFromInt((date.get(Calendar.YEAR))%100));
            buf.put(getOneByteFromInt(date.get(Calendar.MONTH)+1));
            buf.put(getOneByteFromInt(date.get(Calendar.DAY_OF_MONTH)));
            buf.put(getOneByteFromInt(date.get(Calendar.HOUR_OF_DAY)));
            buf.put(getOneByteFromInt(date.get(Calendar.MINUTE)));
            buf.put(getOneByteFromInt(date.get(Calendar.SECOND)));
        }

        return buf.array();
    }

    /**
     * Take an integer and reduce it to a smaller byte array
     * @param val           Value of the integer
     * @param sizeArray     Desired size of the byte array
     * @return              Returns the reduced byte array
     */
    public static byte[] getByteArrayFromInt(int val, int sizeArray){
        byte[] reducedInt = new byte[sizeArray];
        ByteBuffer buf = ByteBuffer.allocate(Integer.BYTES);
        // Big-endian, so copying from the end keeps the lowest sizeArray bytes: 300 with size 2
        // gives 0x01 0x2C. A size above 4 logs an error and returns zeros.
        buf.order(ByteOrder.BIG_ENDIAN).putInt(val);
        if (Integer.BYTES-sizeArray>=0)
            System.arraycopy(buf.array(), Integer.BYTES-sizeArray,reducedInt,0,sizeArray);
        else
            Log.e(Utils.LOGTAG,"Size of the byte array larger than expected");
        return reducedInt;
    }

    /**
     *<b>intoBytes()</b> transforms OnlineServiceIds into Bytes to enable
     * frame encoding with byte.
     * @param id OnlineServiceID
     */
    public static byte[] intoBytes(OnlineServiceId id) {
        byte[] idInBytes = new byte[Utils.ONLINESVCIDBYTES];
        int idx = 0;
        // Each char becomes two hex digits, which are parsed back here. The result is the low byte
        // of each of the first 22 chars, zero-padded.
        String hexString = Utils.stringToUTF8(id +"",Utils.ONLINESVCIDBYTES);
        for (int i = 0; i < 2*Utils.ONLINESVCIDBYTES; i+=2){
            idInBytes[idx]=(byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i+1), 16));
            idx++;
        }
        return idInBytes;
    }

    /**
     * <b>stringToASCIIBytes()</b> method converts given string to ASCII byte array and
     * fills unused entries with spaces.
     * @param name      String to Convert
     * @param sizeArray Size of the resulting byte array
     * @return          Returns the byte array
     */
    public static byte [] stringToASCIIBytes(String name, int sizeArray){
        byte [] byteArray = new byte[sizeArray];
        byte [] nameInBytes = name.getBytes(StandardCharsets.US_ASCII);
        // A name longer than sizeArray is not copied, and the padding loop does not run, so the
        // result is all zero bytes. getBytes turns chars outside US-ASCII into '?'.
        if(nameInBytes.length <= sizeArray)
            System.arraycopy(nameInBytes, 0, byteArray, 0,
                    nameInBytes.length);
        for (int i = nameInBytes.length; i<sizeArray; i++) byteArray[i]= ' ';

        return byteArray;
    }

}
