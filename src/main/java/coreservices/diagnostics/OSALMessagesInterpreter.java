/*
 * Turns diagnostic payloads into stored settings and builds payloads back from those settings.
 * Each payload is a short array carrying one byte per element in its low eight bits. The top-level
 * static helpers decode and encode big- and little-endian integers, floats, UTF-8 strings and
 * single-bit flags. Each nested class applies one fixed byte layout through these helpers. Its
 * write method parses an incoming array into Editor puts and reports success as a boolean, usually
 * the result of commit(); its read method, where present, rebuilds the same layout from
 * SharedPreferences. There is no instance state, so the preference stores are the only state that
 * writes and reads share.
 */
package coreservices.diagnostics;

import coreservices.diagnostics.datasets.DatasetDiagnostics;
import coreservices.diagnostics.measurementblock.OnlineServiceConnection;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import mitetec.content.SharedPreferences;
import mitetec.content.SharedPreferences.Editor;
import mitetec.util.Log;

/**
 * Stateless holder of static helpers and nested per-setting codecs; nested classes call the
 * helpers unqualified or through the class name.
 */
public class OSALMessagesInterpreter {

	private static final String LOG_TAG = "OSALMessagesInterpreter";
	/** bigEndian bytes to int */
	public static int byteArrayToIntBigEndian(byte[] b) {
		// The buffer holds exactly b.length bytes, but getInt consumes four, so fewer than four
		// bytes throws BufferUnderflowException and only the first four are read from a longer
		// array.
		ByteBuffer bb = ByteBuffer.allocate(b.length).order(ByteOrder.BIG_ENDIAN);
		bb.put(b);
		// rewind moves the position back to zero after the puts so the following get reads from
		// the first byte.
		bb.rewind();
		return bb.getInt();
	}
	
	/**
	 * Bit masks are numbered from the most significant bit, so BITPOS0 is 0x80 and BITPOS7 is
	 * 0x01; the bit-field codecs below pick flags out of a single byte with them.
	 */
	public static short BITPOS0 = 0b1000_0000; 	//bit 0 (MSB)
	public static short BITPOS1 = 0b0100_0000;	//bit 1
	public static short BITPOS2 = 0b0010_0000;	//bit 2
	public static short BITPOS3 = 0b0001_0000;	//bit 3
	public static short BITPOS4 = 0b0000_1000;	//bit 4
	public static short BITPOS5 = 0b0000_0100;	//bit 5
	public static short BITPOS6 = 0b0000_0010;	//bit 6
	public static short BITPOS7 = 0b0000_0001;	//bit 7 (LSB)
	/**
	 * Same value as BITPOS7, used where a byte carries a single on/off flag in its lowest bit.
	 */
	public static short VALUE1  = 0b0000_0001; 	//mask for the lowest bit
	
	//Converts 1 or 4 bytes (big endian) to float, returns the dataset default if the bytes are not valid
	public static float shortArrayToFloatBigEndianWithValidation(short[] a, DatasetDiagnostics set) {
		int lengthoffloat = a.length;
		float returnvalue=0;
		// The buffer is sized to the input, so the switch below decides how many of these bytes
		// are read.
		ByteBuffer bb = ByteBuffer.allocate(lengthoffloat).order(ByteOrder.BIG_ENDIAN);
		
		for (short val : a)
			bb.put((byte) (val&0xFF));  //shorts in java are signed, hence we mask out the FF
		bb.rewind();

		// The dataset decides validity on the packed bytes; when it rejects them, the stored
		// default is returned, unboxed as a Float, and no conversion or logging happens.
		if(!set.isValidByteArray(bb))
			return (Float) set.getmDefault();

		switch(lengthoffloat){
		case 1: 
			// A single byte is read signed and widened, so 0x7F gives 127.0 and 0xFF gives -1.0.
			returnvalue = bb.get();
			Log.d(LOG_TAG,"shortArrayToFloatBigEndian 1 byte to float conversion " + returnvalue); 
			break;
		case 4: 
			// Four bytes are read as IEEE 754 bits, so {0x3F,0x80,0x00,0x00} gives 1.0.
			returnvalue = bb.getFloat();
			break;
		default: 
			// Any length other than 1 or 4 is logged and falls through to return 0.
			Log.e(LOG_TAG,"shortArrayToFloatBigEndian - Unsupported lenght of array: " + lengthoffloat);
			break;
		}
		return returnvalue;
	}
	
	/** bigEndian to int.*/
	public static int shortArrayToIntBigEndian(short[] a, boolean isSigned) {
		int lengthofInt = a.length;
		int result=0;
		// Only the low byte of each short is packed, so a short of 0x1FF contributes 0xFF.
		ByteBuffer bb = ByteBuffer.allocate(lengthofInt).order(ByteOrder.BIG_ENDIAN);
		
		for (short val : a)
			bb.put((byte) (val&0xFF));  //shorts in java are signed, hence we mask out the FF
		bb.rewind();	 
		
		switch(lengthofInt){
		case 1: 
			if(isSigned)
				result = bb.get();
			else
				result = (short)(bb.get() &0xFF);
			break;
		case 2: 
			if(isSigned)
				result = bb.getShort();
			else
				result = (int)(bb.getShort() & 0xFFFF);
			break;
		case 4: 
			// Four bytes always come back as a signed int whatever isSigned says, so
			// {0xFF,0xFF,0xFF,0xFF} gives -1.
			result = bb.getInt();
			//TODO: Support unsigned 4 byte int // &0xFFFFFFFFL -> get as long
			Log.w(LOG_TAG," Four byte integer will be always signed. " + lengthofInt);
			break;
		default: 
			// Lengths other than 1, 2 or 4, including an empty array, are logged and return 0.
			Log.e(LOG_TAG,"shortArrayToIntBigEndian - Unsupported lenght of array: " + lengthofInt);
			break;
		}
		return result;		
	}	
	
	/** littleEndian to unsigned int */
	public static int shortArrayToIntLittleEndianUnsigned(short[] a){
		int lengthofInt = a.length;
		int result=0;
		// Little-endian order puts the first array element in the lowest byte of the result.
		ByteBuffer bb = ByteBuffer.allocate(lengthofInt).order(ByteOrder.LITTLE_ENDIAN); 
		
		for (short val : a)
			bb.put((byte) (val&0xFF));  //shorts in java are signed, hence we mask out the FF
		bb.rewind();
		
		switch(lengthofInt){
		case 2: 
			// {0x2C,0x01} gives 0x012C = 300; masking with 0xFFFF keeps values above 32767
			// positive.
			result = (int)(bb.getShort() & 0xFFFF);
			break;
		case 4: 
			// Four bytes are returned as a signed int, so a top byte of 0x80 or more gives a
			// negative result.
			result = bb.getInt();
			//TODO: Support unsigned 4 byte int // &0xFFFFFFFFL -> get as long
			break;
		default: 
			// There is no single-byte case here, so a one-element array is logged and returns 0.
			Log.e(LOG_TAG,"shortArrayToIntLittleEndian - Unsupported lenght of array: " + lengthofInt);
			break;
		}		
		return result;
	}
	
	public static long shortArrayToLongBigEndian(short[] a, boolean isSigned){
		int lengthofLong = a.length;
		long result=0;
		ByteBuffer bb = ByteBuffer.allocate(lengthofLong).order(ByteOrder.BIG_ENDIAN); 
		
		for(int i = 0; i < lengthofLong; i++){
			bb.put((byte) (a[i]&0x00FF)); //shorts in java are signed, hence we mask out the FF
		}
		bb.rewind();
		
		switch(lengthofLong){
		case 2: 
			short shortvalue = bb.getShort();
			// For two bytes, {0xFF,0xFF} gives -1 signed and 65535 unsigned.
			result = (isSigned) ? shortvalue : (long)(shortvalue & 0xFFFF);
			break;
		case 4:
			int intvalue = bb.getInt();
			// The long mask keeps all 32 bits unsigned, so {0xFF,0xFF,0xFF,0xFF} gives 4294967295
			// when isSigned is false.
			result = (isSigned) ? intvalue : (intvalue & 0xFFFFFFFFL);
			break;
		case 8: 
			// Eight bytes fill the whole long, so isSigned has no effect here.
			result = bb.getLong();
			break;
		default: 
			// Lengths other than 2, 4 or 8 are logged and return 0.
			Log.e(LOG_TAG,"shortArrayToLong - Unsupported lenght of array: " + lengthofLong);
			break;
		}		
		return result;
	}
	
	public static short[] longToShortArrayBigEndian(long input,int sizeArray){
		// A negative size throws NegativeArraySizeException here; sizes above 8 pass this line but
		// skip the loop and return all zeros.
		short[] result = new short[sizeArray];

		if (sizeArray > 0 && sizeArray <= 8){
			for (int i=0;i<sizeArray;i++){
				// The array is filled from its last element backwards, so 0x1234 with size 2 gives
				// {0x12,0x34}.
				result[sizeArray-i-1]=(short)(input & 0xFF);
				// Each pass drops the byte just stored; bytes above sizeArray are discarded, so
				// 0x12345 with size 2 gives {0x23,0x45}.
				input = input >> 8;
			}
		}

		return result;
	}
	
	public static short[] intToShortArrayLittleEndian(int input,int sizeArray){
		short[] result = new short[sizeArray];

		//TODO: Support unsigned 4 byte int // &0xFFFFFFFFL -> get as long
		if (sizeArray > 0 && sizeArray <= 4){
			for (int i=0;i<sizeArray;i++){
				// The least significant byte goes first, so 0x1234 with size 2 gives {0x34,0x12};
				// a size above 4 returns all zeros.
				result[i]=(short)(input & 0xFF);
				input = input >> 8;
			}
		}

		return result;
	}

	public static short[] intToShortArrayBigEndian(int input,int sizeArray){
		short[] result = new short[sizeArray];

		//TODO: Support unsigned 4 byte int // &0xFFFFFFFFL -> get as long
		if (sizeArray > 0 && sizeArray <= 4){
			for (int i=0;i<sizeArray;i++){
				// Mirror of the little-endian version: 300 with size 2 gives {0x01,0x2C}, and size
				// 1 keeps only the low byte.
				result[sizeArray-i-1]=(short)(input & 0xFF);
				input = input >> 8;
			}
		}

		return result;
	}
	
	/* is a simple function to shorten an array*/
	public static short[] sublist(short[] source, int begin, int end) {	// shorten the list by the length of bytes to be removed
		// The range is half-open [begin, end), so sublist(d, 1, 3) copies d[1] and d[2]; end below
		// begin throws NegativeArraySizeException, and indices outside source throw
		// ArrayIndexOutOfBoundsException.
		short[] dest = new short[end - begin];				// creating a new subarray
		int pos = 0;
		for (int i = begin; i < end; i++) {		// Copy from initialIndex to finalIndex
			dest[pos] = source[i];				// Copy elements one by one
			pos++;
		}
		return dest;
	}

	public static boolean writeShortAsInt(Editor editorsToModify, short data, String valueName) {
		// Only the low byte is kept and stored unsigned, so a short of -1 is stored as 255.
		editorsToModify.putInt(valueName,(int)(data&0xFF));
		// Each helper commits immediately, so a caller that writes several keys through these
		// helpers commits once per key.
		return editorsToModify.commit();
	}
	public static boolean writeShortArrayAsInt(Editor editorsToModify, short[] data, String valueName) {
		// Stored as unsigned big endian for one or two bytes; four bytes are stored signed, and
		// other lengths store 0.
		editorsToModify.putInt(valueName,shortArrayToIntBigEndian(data,false));
		return editorsToModify.commit();
	}
	
	public static boolean writeShortAsIntSteps(Editor editorsToModify, short data, String valueName, int step){
		// The unsigned byte is a count of steps, so a byte of 10 with step 5 stores 50.
		editorsToModify.putInt(valueName, (int)((data & 0xFF) * step));
		return editorsToModify.commit();
	}
	
	public static short stepsToShorLittleEndian(int value, int step) {
		// Inverse of writeShortAsIntSteps: 50 with step 5 gives 10, 52 also gives 10 because
		// integer division truncates, and 1300 gives 260, which the mask reduces to 4. A step of 0
		// throws ArithmeticException.
		short result = (short)( ((int) (value / step) &0xFF) );
		return result;
	}
	
	public static boolean writeBoolean(Editor editorsToModify, short data, short bitPosition, String nameAdaptVal, boolean negateVal) {
		// True only when every bit of the mask is set in data; with the single-bit BITPOS masks,
		// that means the one bit is set.
		boolean val = ( (data & bitPosition)== bitPosition );
		if(negateVal) val = !val;
		editorsToModify.putBoolean(nameAdaptVal, val);
		return editorsToModify.commit();
	}

	public static short booleanToShort(byte prevByte, boolean boolVal, short bitPosition) {
		// When boolVal is false the result is 0 whatever prevByte holds; prevByte only contributes
		// when the bit is set.
		short result = 0b0000_0000;		
		if(boolVal)
			result = (short)((prevByte) | bitPosition); //set value at bitposition
		return result;
	}
	
	public static boolean writeStringFromShorts(Editor editorsToModify, short[] data, String valueName) {
		String stringToSave = getStringFromShorts(data);
		// The literal text "empty", in any letter case, is stored as an empty string.
		if("empty".equalsIgnoreCase(stringToSave))
			stringToSave = "";
		editorsToModify.putString(valueName,stringToSave);
		return editorsToModify.commit();
	}
	
	public static String getStringFromShorts(short[] data) {
		//write the shorts little endian into one byte array
		byte[] bytes = new byte[data.length * 2];
		byte[] finalbytes = new byte[data.length];
		// Writing the shorts little endian puts each short's low byte at an even index, so
		// {0x41,0x42} becomes {0x41,0x00,0x42,0x00}.
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(data);
		
		//get actual sent bytes - i.e. every second entry should be 0, skip it
		int notEmptyIndex = 0;
		for(int i=0; i<finalbytes.length; i++) {
			// Only the even-indexed bytes are taken, so the high byte of every short is dropped
			// and {0x41,0x42} yields "AB".
			finalbytes[i] = bytes[notEmptyIndex];
			notEmptyIndex = notEmptyIndex + 2;
		}
		
		//now create the string from the bytes using UTF-8
		return new String(finalbytes, StandardCharsets.UTF_8);
	}	
	
	public static String getHexStringfromShortArray(short[]data){
		String hex = "";
		for(short val: data){
			// toHexString adds no zero padding and sign-extends, so {0x01,0x0A} gives "1a" and a
			// short of -1 adds "ffffffff".
			hex += Integer.toHexString(val);
		}
		return hex;
	}
	
	
	public static String getTrimStringFromShortArray(short[] data) {
		String value = getStringFromShorts(data);
		// trim strips leading and trailing characters up to U+0020, which removes both the blank
		// padding added by stringToShortArray and any NUL bytes.
		return value.trim();
	}
	
	public static boolean writeTrimStringFromShortArray(Editor editorsToModify, short[] data, String valueName) {
		String stringToSave = getTrimStringFromShortArray(data);
		// The "empty" check runs after trimming, so " EMPTY " is also stored as an empty string.
		if("empty".equalsIgnoreCase(stringToSave))
			stringToSave = "";
		editorsToModify.putString(valueName,stringToSave);
		return editorsToModify.commit();
	}

	public static short[] stringToShortArray(String name, int sizeOutputShortArray){
		// Strings are sent as UTF-8, so a non-ASCII character takes several elements.
		byte [] bytearray = name.getBytes(StandardCharsets.UTF_8);
		short[] populatedshortarray  = new short[bytearray.length];
		short[] finalshortarray;
		final byte blank = (byte)0x20;
		
		// A requested size of 0 means the output is exactly as long as the encoded string.
		if(sizeOutputShortArray == 0){
			sizeOutputShortArray = bytearray.length;
		}
		
		finalshortarray  = new short[sizeOutputShortArray];
		// Unused tail positions are padded with blanks (0x20), so "ab" with size 4 gives
		// {0x61,0x62,0x20,0x20}.
		Arrays.fill(finalshortarray, blank);
		
		for(int i = 0; i<bytearray.length; i++){
			// Bytes are sign-extended, so a UTF-8 byte such as 0xC3 becomes -61 rather than 195.
			populatedshortarray[i] = (short)bytearray[i];
		}

		// A size smaller than the encoded length makes this copy throw IndexOutOfBoundsException.
		System.arraycopy(populatedshortarray, 0, finalshortarray, 0, populatedshortarray.length);
		
		return finalshortarray;
	}

	/** used to write maximum and minimum values */
	public static boolean writeMaxMinLong(Editor editorsToModify, short[] data, String[] maxMinPrefNames, boolean isSigned) {
		// The array is split into equal halves, maximum first and then minimum; with an odd length
		// the last element is ignored. Each half must be 2, 4 or 8 elements, otherwise the
		// converter stores 0.
		int nrBytes = data.length/2;
		int counter = 0;
		// Without exactly two preference names the method returns false and puts nothing.
		if(maxMinPrefNames.length == 2){
			editorsToModify.putLong(maxMinPrefNames[0], shortArrayToLongBigEndian(sublist(data, counter, counter+nrBytes), isSigned));
			counter = counter + nrBytes;
			editorsToModify.putLong(maxMinPrefNames[1], shortArrayToLongBigEndian(sublist(data, counter, counter+nrBytes), isSigned));
			
			return editorsToModify.commit();
		}else{
			return false;
		}
	}
	
	public static boolean writeMaxMinInt(Editor editorsToModify, short[] data, String[] maxMinPrefNames) {
		// Same halving as writeMaxMinLong, but each half is read little endian and must be 2 or 4
		// elements.
		int nrBytes = data.length/2;
		int counter = 0;
		if(maxMinPrefNames.length == 2){
			editorsToModify.putInt(maxMinPrefNames[0], shortArrayToIntLittleEndianUnsigned(sublist(data, counter, counter+nrBytes)));
			counter = counter + nrBytes;
			editorsToModify.putInt(maxMinPrefNames[1], shortArrayToIntLittleEndianUnsigned(sublist(data, counter, counter+nrBytes)));
			
			return editorsToModify.commit();
		}else{
			return false;
		}
	}
	
	public static short[] maxMinLongToShortArray(int sizeArray, long max, long min) {
		short[] data = new short[sizeArray];
		
		// Inverse of writeMaxMinLong: size 4 with max 300 and min 10 gives {0x01,0x2C,0x00,0x0A};
		// with an odd size the last element stays 0.
		short[] temp = longToShortArrayBigEndian(max, (sizeArray/2));
		System.arraycopy(temp, 0, data, 0, sizeArray/2);
		
		temp = longToShortArrayBigEndian(min, (sizeArray/2));
		System.arraycopy(temp, 0, data, 0 + sizeArray/2, sizeArray/2);
		return data;
	}
	
	public static short[] maxMinIntToShortArray(int sizeArray, int max, int min) {
		short[] data = new short[sizeArray];
		
		// Little-endian counterpart: size 4 with max 300 and min 10 gives {0x2C,0x01,0x0A,0x00};
		// halves above four elements come back as zeros.
		short[] temp = intToShortArrayLittleEndian(max, (sizeArray/2));
		System.arraycopy(temp, 0, data, 0, sizeArray/2);
		
		temp = intToShortArrayLittleEndian(min, (sizeArray/2));
		System.arraycopy(temp, 0, data, 0 + sizeArray/2, sizeArray/2);
		return data;
	}
	
	public static short[] dataForDTCEvent(short componentID, boolean connectionFailed) {
		// Elements 1 and 3 stay 0; only the component id and the failure flag are set.
		short[] data = new short[4];
		data[0] = componentID;
		// byte 2 carries the connection failure flag
		if(connectionFailed)
			data[2] = VALUE1;
		else
			data[2] = 0;
		return data;
	}
	
	/**
	 * Encodes the backend choice as one byte followed by an optional hostname.
	 */
	public static class BackendAddress {

		public static boolean write(Editor editorsToModify, short[] data, Map<String, BackendAddressConfig.BackendData> backendOptions) {
			// low nibble: backend selection, high nibble: backend type
			int selection = data[0] & 0x0F;
			// A first byte of 0x27 splits into type 2 and selection 7.
			int type = (data[0] & 0xF0) >> 4;
			String newURL = null;
			String newType = null;
			Log.d(LOG_TAG, "Type: " + type + " Selection: " + selection);
			// A type index outside the known type list falls back to the first entry.
			if (type < ShPrefName.BackendAddressNames.BACKEND_TYPES.size()) {
				newType = ShPrefName.BackendAddressNames.BACKEND_TYPES.get(type);
			} else {
				newType = ShPrefName.BackendAddressNames.BACKEND_TYPES.get(0);
				Log.d(LOG_TAG, "Invalid backend type: " + type + "set to default type" + newType);
			}
			// Options are keyed by the decimal text of the selection, so selection 3 looks up "3";
			// when there is no match and the selection is not 7, newURL stays null and null is
			// stored.
			if (backendOptions.get(Integer.toString(selection)) != null) {
				newURL = backendOptions.get(Integer.toString(selection)).getUrl();
				Log.d(LOG_TAG, "New url: " + newURL + "starts with " + "https://" + ": " + newURL.startsWith("https://"));
			}
			// selection 7: the hostname follows in the remaining bytes
			if (selection == 7) {
				// The hostname bytes are everything after the first byte, with the blank padding
				// removed by the trim.
				short[] hostnameList = sublist(data, 1, data.length);
				newURL = getTrimStringFromShortArray(hostnameList);
				Log.d(LOG_TAG, "New url: " + newURL);
			}
			editorsToModify.putString("registrationUrl", newURL);
			editorsToModify.putInt("PrimaryBackendSelection", selection);
			editorsToModify.putString("PrimaryBackendType", newType);
			// Any change of backend clears the registration and pairing flag.
			editorsToModify.putBoolean("registerAndPairingStatus", false);
			return editorsToModify.commit();
		}

		public static short[] read(SharedPreferences shPref) {
			int typeInt = 0;
			String hostname = shPref.getString("registrationUrl", "");
			// The hostname is appended after the type and selection byte, so an empty hostname
			// yields a one-element array.
			int dataSize = hostname.length();
			short[] data = new short[dataSize + 1];
			// A stored type that is not in the list is encoded as index 0.
			String typeString = shPref.getString("PrimaryBackendType", ShPrefName.BackendAddressNames.BACKEND_TYPES.get(0));
			if (ShPrefName.BackendAddressNames.BACKEND_TYPES.contains(typeString)) {
				typeInt = ShPrefName.BackendAddressNames.BACKEND_TYPES.indexOf(typeString);
			}
			int typByte = typeInt & 0x0F;
			// An unset selection defaults to 7, the value whose hostname travels in the remaining
			// bytes.
			int selByte = shPref.getInt("PrimaryBackendSelection", 7) & 0x0F;
			typByte = typByte << 4;
			// The type goes in the high nibble and the selection in the low nibble, so type 2 with
			// selection 7 gives 0x27.
			data[0] = (short) ((selByte | typByte) & 0xFF);
			short[] name = stringToShortArray(hostname, dataSize);
			System.arraycopy(name, 0, data, 1, name.length);
			return data;
		}
	}
	
	public static class OnlineServiceActivationThreshold {

		public static boolean write(Editor editorsToModify, short[] data){
			// Layout: byte 0 is the distance, and bytes 1 and 2 are the time as big endian;
			// {5,0x01,0x2C} stores 5 and 300.
			if(data.length == 3) {
				int km = data[0] & 0xFF;
				int minutes = shortArrayToIntBigEndian(sublist(data, 1, 3), false);
				editorsToModify.putInt(ShPrefName.OnlineServiceActivationThresholdNames.TIMEFORACTIVATION, minutes);
				editorsToModify.putInt(ShPrefName.OnlineServiceActivationThresholdNames.DISTANCEFORACTIVATION, km);
				return editorsToModify.commit();
			} else
				return false;
		}

		public static short[] read(SharedPreferences shPref){
			short[] data = new short[3];
			// With a size of 1, byte order makes no difference; only the low byte of the distance
			// is kept.
			short[] km = intToShortArrayLittleEndian(shPref.getInt(ShPrefName.OnlineServiceActivationThresholdNames.DISTANCEFORACTIVATION, 0), 1);
			short[] mins = intToShortArrayBigEndian(shPref.getInt(ShPrefName.OnlineServiceActivationThresholdNames.TIMEFORACTIVATION, 0), 2);
			System.arraycopy(km, 0, data, 0, 1);
			System.arraycopy(mins, 0, data, 1, 2);
			return data;
		}
	}
	
	public static class MovingIndicatorThreshold {

		public static boolean write(Editor editorsToModify, short[] data){
			if(data.length == 2) {
				// The speed is two little-endian bytes: {0x2C,0x01} stores 300.
				int speed = shortArrayToIntLittleEndianUnsigned(sublist(data, 0, 2));
				editorsToModify.putInt(ShPrefName.MovingIndicatorThresholdNames.PREF_SPEED, speed);
				return editorsToModify.commit();
			} else
				return false;
		}
	}
	
	public static class DealerMaintenanceScheduling {

		public static boolean write(Editor editorsToModify, short[] data){
			// Layout: byte 0 bit 7 (LSB) is the alert flag, bytes 1 and 2 are the trigger timer
			// big endian, byte 3 is the reminder time and byte 4 the pre-reminder.
			if(data.length == 5) {
				short dms_alertChangedEnabled = data[0];
				editorsToModify.putBoolean("dms_alertChangedEnabled", ((dms_alertChangedEnabled & VALUE1) == VALUE1) );
				editorsToModify.putInt("otvTriggerTimer", OSALMessagesInterpreter.shortArrayToIntBigEndian(OSALMessagesInterpreter.sublist(data, 1, 3), false));

				editorsToModify.putInt("serviceReminderTime", (data[3]& 0xFF));
				editorsToModify.putInt("preServiceReminder",  (data[4]& 0xFF));
				// The activation lead is the sum of both reminder bytes, so 14 and 7 store 21; it
				// is derived on write only and is not read back.
				editorsToModify.putInt("dms_activationBeforeService", ((data[3]& 0xFF) + (data[4]&0XFF)));
				return editorsToModify.commit();
			} else
				return false;
		}
		
		public static short[] read(SharedPreferences shPref){
			short[] data = new short[5];

			data[0] = 0b0;
			// An unset flag defaults to enabled.
			if(shPref.getBoolean("dms_alertChangedEnabled", true))
				data[0] = VALUE1;
			
			data[3] = (short)shPref.getInt("serviceReminderTime", 0);
			data[4] = (short)shPref.getInt("preServiceReminder", 0); 
			
			short[] otvtt = intToShortArrayBigEndian(shPref.getInt("otvTriggerTimer", 0), 2);
			System.arraycopy( otvtt, 0, data, 1, otvtt.length);
			return data;
		}
	}
	
	public static class RoadAssistanceVoicePrompt{

		public static boolean write(Editor editorsToModify, short[] data){
			if(data.length ==1) {
				// A payload that is not one byte long puts nothing, but the commit still runs and
				// its result is returned.
				editorsToModify.putBoolean("roa_dev_voicePromptsEnabled", ((data[0] & VALUE1) == VALUE1) );
			}
			return editorsToModify.commit();
		}

		public static short[] read(SharedPreferences shPref){
			short[] res = new short[1];
			// An unset value defaults to enabled, so read gives {1}.
			if(shPref.getBoolean("roa_dev_voicePromptsEnabled", true))
				res[0] = 1;
			else
				res[0] = 0;
			return res;
		}

	}

	public static class RoadAssistanceBAP {
		/**
		 * The wire values 0 and 1 map to the stored generations 20 and 30.
		 */
		static int generation20 = 20;
		static int generation30 = 30; 
		
		public static boolean write(Editor editorsToModify, short[] data){
			if(data.length == 1) {
				int generation = data[0] & 0xFF; // Mask to get unsigned value

				// Write the value based on the generation
				if (generation == 0) {
					editorsToModify.putInt("roa_bap_generation", generation20);
				} else if (generation == 1) {
					editorsToModify.putInt("roa_bap_generation", generation30);
				} else
					Log.e(LOG_TAG,"ROA BAP generation value: "+ generation + " is invalid and was therefore not updated ");

			}
			return editorsToModify.commit();
		}
		
		public static short[] read(SharedPreferences shPref){
			short[] generation = new short[1];
			int readGeneration = shPref.getInt("roa_bap_generation", 0);
			// A stored value that is neither 20 nor 30, including the unset default of 0, encodes
			// as 0.
			if(readGeneration == generation20)
				generation[0] = 0;
			else if (readGeneration == generation30){
				generation[0] = 1;
			}
			return generation;
		}
	}
	

	public static class SupressClimatisationSettings {
		public static boolean write(Editor editorsToModify, short[] data){
			// The same MSB is stored twice, once as the suppress flag and once inverted as the
			// enable flag, so 0x80 stores suppress true and enabled false; an empty array throws
			// before anything is put.
			boolean writtenSupress = writeBoolean(editorsToModify, data[0], BITPOS0, ShPrefName.SupressClimatisationSettingsNames.SUPRESS_CLIMA_SETTINGS_REPORT_ENABLED, false);
			boolean writtenEnable = writeBoolean(editorsToModify, data[0], BITPOS0, ShPrefName.SupressClimatisationSettingsNames.CLIMA_SETTINGS_REPORT_ENABLED, true);
			// Both commits run before this check, so a failure in either one makes the result
			// false.
			return (writtenSupress && writtenEnable);
		}
		
		public static short[] read(SharedPreferences shPref){
			short[] result = new short[1];
			// Only the suppress key is read back; the enable key is assumed to be its inverse.
			result[0] = booleanToShort((byte)0, shPref.getBoolean(ShPrefName.SupressClimatisationSettingsNames.SUPRESS_CLIMA_SETTINGS_REPORT_ENABLED, false), BITPOS0);
			return result;
		}
	}
	
	public static class SupressClimatisationTemperature {
		public static boolean write(Editor editorsToModify, short[] data) {
			// Same pattern as the settings codec: the MSB is stored, and its inverse under the
			// enable key.
			boolean writtenSupress = writeBoolean(editorsToModify, data[0], BITPOS0, ShPrefName.SupressClimatisationTemperatureNames.SUPPRESS_CLIMATISATION_TEMPERATURE_REPORT_ENABLED, false);
			boolean writtenEnable = writeBoolean(editorsToModify, data[0], BITPOS0, ShPrefName.SupressClimatisationTemperatureNames.CLIMATISATION_TEMPERATURE_REPORT_ENABLED, true);
			return (writtenSupress && writtenEnable);
		}

		public static short[] read(SharedPreferences shPref){
			short[] result = new short[1];
			// Read uses the suppress key alone and gives 0x80 when it is set.
			result[0] = booleanToShort((byte)0, shPref.getBoolean(ShPrefName.SupressClimatisationTemperatureNames.SUPPRESS_CLIMATISATION_TEMPERATURE_REPORT_ENABLED, false), BITPOS0);
			return result;
		}
	}


	public static class OnlineServicesFailedStepThreshold {
		/**
		 * @param data - takes two big endian bytes per connection step
		 * @see ShPrefName.OnlineServiceFailedStepThresholdNames
		 */
		public static boolean write(Editor editorsToModify, short[] data) {
			int counter = 0;
			boolean allWritten = true;
			// Each connection step in ConnectionSteps declaration order takes the next two bytes,
			// so NR_STEPS and the number of steps must agree for the sublists to stay in range.
			// Bytes beyond that are ignored.
			if (data.length >= ShPrefName.OnlineServiceFailedStepThresholdNames.NR_STEPS * 2) {
				for (ConnectionSteps eachStep : ConnectionSteps.values()) {
					short[] twoShorts = sublist(data, counter, counter + 2);
					counter = counter + 2;
					editorsToModify.putInt(OnlineServiceConnection.getFailureThresholdStringName(eachStep), shortArrayToIntBigEndian(twoShorts, false));
					// Each step is committed on its own, and a failed commit does not stop the
					// loop; it only makes the overall result false.
					boolean written = editorsToModify.commit();
					if (!written) {
						allWritten = false;
					}
				}
				return allWritten;
			} else
				Log.d("OSALMessagesInterpreter","Missmatch in the OnlineServicesFailedStepThreshold ");
			return false;
		}

		public static short[] read(SharedPreferences shPref) {
			short[] data = new short[ShPrefName.OnlineServiceFailedStepThresholdNames.NR_STEPS * 2];
			int counter = 0;
			for (ConnectionSteps eachStep : ConnectionSteps.values()) {
				int tempVal = shPref.getInt(OnlineServiceConnection.getFailureThresholdStringName(eachStep), 0);
				// Each threshold keeps its low 16 bits, so 70000 is encoded as {0x11,0x70}.
				short[] tempArray = intToShortArrayBigEndian(tempVal, 2);
				System.arraycopy(tempArray, 0, data, counter, tempArray.length);
				counter = counter + 2;

			}
			return data;
		}

	}

	public static class VoiceConnectionTimeouts {
		public static boolean write(Editor editorsToModify, Editor editorROA, Editor editorICL, short[] data) {
			boolean allWritten = true;
			// The array length must equal the number of preference names; the last element is
			// routed to two other stores instead of to its own name.
			if (data.length == ShPrefName.VoiceConnectionTimeoutsNames.PREFS.length) {
				for (int i = 0; i < data.length; i++) {
					if (i == (data.length - 1)) {
						// The last byte is in seconds and is stored in milliseconds for both road
						// assistance and the call request store, so 30 stores 30000.
						editorROA.putInt("roa_dev_requestTimeout", 1000 * (data[i] & 0xFF));
						// Using &= rather than && means both commits always run, even if one of
						// them fails.
						allWritten &= editorROA.commit();

						editorICL.putInt("icl_crqmRequestTimeout", 1000 * (data[i] & 0xFF));
						allWritten &= editorICL.commit();
					} else if (i == 3) {
						// index 3 is not stored
					} else {
						// The remaining bytes are stored unsigned, one commit per key.
						editorsToModify.putInt(ShPrefName.VoiceConnectionTimeoutsNames.PREFS[i], (data[i] & 0xFF));

						boolean written = editorsToModify.commit();
						if (!written) {
							allWritten = false;
						}
					}
				}
				return allWritten;
			} else
				return false;
		}

		public static short[] read(SharedPreferences shPref, SharedPreferences roaShPref, SharedPreferences iclShPref) {
			// Read assumes six entries, with index 5 as the shared timeout and index 3 always 0.
			short[] data = new short[6];
			for (int i = 0; i < data.length; i++) {
				if (i == (data.length - 1)) {
					// Milliseconds go back to seconds with truncation, so 30500 gives 30; the road
					// assistance store is the source.
					data[i] = (short) (roaShPref.getInt("roa_dev_requestTimeout", 0) / 1000);
					if (iclShPref.getInt("icl_crqmRequestTimeout",
							0) != roaShPref.getInt("roa_dev_requestTimeout", 0))
						Log.w(LOG_TAG, "The values icl_crqmRequestTimeout and roa_dev_requestTimeout have a MISSMATCH!!!");
				} else if (i == 3) {
					data[i] = (short) 0x00;
				} else {
					// A stored value above 255 does not fit the byte this element stands for.
					data[i] = (short) shPref.getInt(ShPrefName.VoiceConnectionTimeoutsNames.PREFS[i], 0);
				}
			}
			return data;
		}

	}

	public static class RemoteBatteryCharging {

		public static boolean write(Editor editorsToModify, short[] data){
			// Three unsigned bytes, in order: the threshold, the steps below it and the steps
			// above it.
			if(data.length == 3) {
				editorsToModify.putInt(ShPrefName.RemoteBatteryChargingManagementNames.PREF_THRESHOLD,  data[0]& 0xFF);
				editorsToModify.putInt(ShPrefName.RemoteBatteryChargingManagementNames.PREF_STEPBELOWTHRESHOLD, data[1] & 0xFF);
				editorsToModify.putInt(ShPrefName.RemoteBatteryChargingManagementNames.PREF_STEPSABOVETHRESHOLD, data[2] & 0xFF);
				return editorsToModify.commit();
			} else
				return false;
		}

		public static short[] read(SharedPreferences shPref){
			short[] data = new short[3];
			data[0] = (short)shPref.getInt(ShPrefName.RemoteBatteryChargingManagementNames.PREF_THRESHOLD, 0);
			data[1] = (short)shPref.getInt(ShPrefName.RemoteBatteryChargingManagementNames.PREF_STEPBELOWTHRESHOLD, 0);
			data[2] = (short)shPref.getInt(ShPrefName.RemoteBatteryChargingManagementNames.PREF_STEPSABOVETHRESHOLD, 0);
			return data;
		}
	}

	public static class DrivingFollowUpTime {

		public static boolean write(Editor editorsToModify, short[] data){
			// There is no length check: an empty array throws, and elements after the first are
			// ignored.
			editorsToModify.putInt(ShPrefName.DrivingFollowUpTimeNames.PREF_TIME,  (data[0]& 0xFF) );
			return editorsToModify.commit();
		}

		public static short[] read(SharedPreferences shPref){
			short[] data = new short[1];
			data[0] = (short)shPref.getInt(ShPrefName.DrivingFollowUpTimeNames.PREF_TIME, 0);
			return data;
		}
	}

	public static class RemoteVehicleStatusTrigger {

		public static boolean write(Editor editorsToModify, short[] data){
			if(data.length == 5) {
				// Delays travel in units of 5, so a byte of 12 stores 60.
				int clamp15OnStartDelay = (data[0 ] & 0xFF) * 5;
				// Byte 1 carries a 7-bit delay above bit 7 (LSB), which holds the bus sleep flag;
				// 0x15 gives (21 >> 1) * 5 = 50 with bus sleep true.
				int clamp15OffStartDelay = ((data[1 ] >> 1) ) * 5;
				editorsToModify.putInt("clamp15OnStartDelay", clamp15OnStartDelay); 
				editorsToModify.putInt("clamp15OffStartDelay",clamp15OffStartDelay); 
				editorsToModify.putBoolean("waitForBusSleepOnClamp15Off", (data[1]&BITPOS7)==BITPOS7); 
				editorsToModify.putInt("clamp15OffBusSleepStartDelay", (data[2] & 0xFF) * 5); 
				// Byte 3 only uses its MSB, for the infotainment flag.
				editorsToModify.putBoolean("infotainmentDeactivationStart", (data[3]&BITPOS0)==BITPOS0); 
				editorsToModify.putInt("doorStateChangedStartDelay", (data[4]& 0xFF) * 5); 
				
				// An all-ones field disables its trigger; the scaled delay is still stored, for
				// example 0xFF gives 1275.
				editorsToModify.putBoolean("doorStateChangedStart",((data[4] & 0xFF) != 255)); 
				editorsToModify.putBoolean("clamp15OnStart",(((data[0] & 0xFF) != 0xFF))); 
				// For byte 1 the all-ones value is 0x7F after dropping the flag bit.
				editorsToModify.putBoolean("clamp15OffStart",((( data[1] >> 1) & 0xFF) != 0x7F)); 
				return editorsToModify.commit();
			} else
				return false;
		}

		public static short[] read(SharedPreferences shPref){
			short[] data = new short[5];

			// Stored delays are divided back by 5 with truncation, so 62 gives 12.
			data[0] = (short) ((shPref.getInt("clamp15OnStartDelay", 0)/5) ); 
			boolean bussleep = (shPref.getBoolean("waitForBusSleepOnClamp15Off", false)); 
			boolean beamalert = (shPref.getBoolean("infotainmentDeactivationStart",false)); 
			int beamAlertCh , busSl;
			beamAlertCh = (beamalert) ? BITPOS0 : 0 ;
			busSl = (bussleep)? BITPOS7 : 0;
			// The shift binds tighter than |, so the delay quotient moves into bits 1 to 7 and bus
			// sleep stays in the lowest bit.
			data[1] = (short) (busSl
					| (shPref.getInt("clamp15OffStartDelay",0)/5)<<1
					);
			data[2] = (short) (shPref.getInt("clamp15OffBusSleepStartDelay",0)/5); 
			data[3] = (short) ((beamAlertCh)&0xFF);
			data[4] = (short) ((shPref.getInt("doorStateChangedStartDelay",0)/5)); 
			return data;
		}

	}

	/**
	 * - takes an array of 12 shorts, six values of two big endian bytes each
	 */
	public static class PearlChainGenerationCriteria {

		public static boolean write(Editor editorsToModify, short[] data) {
			// Six two-byte big-endian unsigned fields, stored under float, int and long keys in
			// turn; fewer than 12 elements throws while slicing, before the commit.
			editorsToModify.putFloat("distanceThreshold", shortArrayToIntBigEndian(sublist(data, 0, 2), false));
			editorsToModify.putInt("headingThreshold", shortArrayToIntBigEndian(sublist(data, 2, 4), false));
			editorsToModify.putInt("speedThreshold", shortArrayToIntBigEndian(sublist(data, 4, 6), false));
			editorsToModify.putInt("altitudeThreshold", shortArrayToIntBigEndian(sublist(data, 6, 8), false));
			editorsToModify.putLong("timeThreshold", shortArrayToIntBigEndian(sublist(data, 8, 10), false));
			editorsToModify.putFloat("positionJitter", shortArrayToIntBigEndian(sublist(data, 10, 12), false));

			return editorsToModify.commit();
		}

		public static short[] read(SharedPreferences shPref) {
			short[] data = new short[12];
			// Float values are truncated to int before encoding, so 99.9 is sent as 99.
			System.arraycopy(
					(OSALMessagesInterpreter.intToShortArrayBigEndian((int)shPref.getFloat("distanceThreshold", 1000), 2)),
					0, data, 0, 2);
			System.arraycopy(
					(OSALMessagesInterpreter.intToShortArrayBigEndian(shPref.getInt("headingThreshold", 45), 2)), 0,
					data, 2, 2);
			System.arraycopy(
					(OSALMessagesInterpreter.intToShortArrayBigEndian(shPref.getInt("speedThreshold", 50), 2)), 0, data,
					4, 2);
			System.arraycopy(
					(OSALMessagesInterpreter.intToShortArrayBigEndian(shPref.getInt("altitudeThreshold", 25), 2)), 0,
					data, 6, 2);
			// The long time threshold is cut to its low two bytes, so the default 30000 encodes as
			// {0x75,0x30}.
			System.arraycopy(
					(OSALMessagesInterpreter.longToShortArrayBigEndian(shPref.getLong("timeThreshold", 30000), 2)), 0,
					data, 8, 2);
			System.arraycopy(
					(OSALMessagesInterpreter.intToShortArrayBigEndian((int)shPref.getFloat("positionJitter", 100), 2)), 0,
					data, 10, 2);
			return data;
		}

	}
	
	public static class PrivacyMarkets{
		public static boolean write(Editor editorsToModify, short data) {
			// Only a high nibble of exactly 1 means true, so 0x13 gives true with mode 3, while
			// 0x23 gives false.
			boolean privacyDefaultValue = ( ((data & 0b1111_0000 ) >> 4) ==1);
			int privacySimMode = data & 0b0000_1111; 
			editorsToModify.putBoolean("default_privacy_value", privacyDefaultValue);
			editorsToModify.putInt("default_privacy_sim_mode", privacySimMode);
			return editorsToModify.commit();
		}
		public static short read(SharedPreferences shPref){
			short values = 0b0; 
			boolean defaultPrivacyValue = shPref.getBoolean("default_privacy_value", false);
			short defaultPrivacySimMode = (short)shPref.getInt("default_privacy_sim_mode", 0);
			// Read rebuilds the same nibbles; the mode is masked to four bits, so a stored 18
			// comes back as 2.
			values = defaultPrivacyValue ? (short)(0b0000_0001 << 4) : values;
			values = (short)(values | (defaultPrivacySimMode & 0b0000_1111 ));
			return values;
		}
	}
	/**
	 * used in DMS, RemoteVehicleStatus and RoadAssistance "ServiceKeyRequestTimeout"
	 */
	public static class ServiceKeyRequestTimeout {
		public static boolean writeTimeout(Editor editorDms, Editor editorRoa, Editor editorRvs, short data) {
			// The same low byte is written and committed in three separate stores; &= keeps
			// evaluating every write, so one failure does not skip the others.
			boolean allWritten = writeShortAsInt(editorDms, data,"ServiceKeyRequestTimeout");
			allWritten &= writeShortAsInt(editorRoa, data, "ServiceKeyRequestTimeout");
			allWritten &= writeShortAsInt(editorRvs, data, "ServiceKeyRequestTimeout");
			return allWritten;
		}

		public static short[] readTimeout(SharedPreferences shPrefDms, SharedPreferences shPrefRoa, 
				SharedPreferences shPrefRvs) {
			// The DMS store is the source of the returned byte; the other two are only compared
			// and logged, with 10 as the default everywhere.
			short[] data = intToShortArrayBigEndian(shPrefDms.getInt("ServiceKeyRequestTimeout",10), 1);
			if(data[0] != intToShortArrayBigEndian(shPrefRoa.getInt("ServiceKeyRequestTimeout",10), 1)[0])
				Log.w(LOG_TAG, "Value MISSMATCH of key 'ServiceKeyRequestTimeout' in RoadsideAssistance and DealerMaintenanceScheduling");
			if(data[0] != intToShortArrayBigEndian(shPrefRvs.getInt("ServiceKeyRequestTimeout",10), 1)[0])
				Log.w(LOG_TAG, "Value MISSMATCH of key 'ServiceKeyRequestTimeout' in RemoteVehicleStatus and DealerMaintenanceScheduling");
			return data;
		}	
	}
	
	public static class PsoFunctionMasterParameters{
		public static boolean write(SharedPreferences sharedPref, short[] data){
			// This codec takes the store itself and opens its own editor.
			Editor editor = sharedPref.edit();
		
			// Values are stored as raw shorts without the 0xFF mask, unlike most codecs here.
			editor.putInt("ignore_bap_outsourcing_communication_error", data[0]);
			editor.putInt("par_ignore_BAP_communication_error_einlagerung", data[1]);
			editor.putInt("available_slots_in_active_participants", data[2]);
			editor.putInt("par_MaxPeriodForSync", data[3]);
			editor.putInt("T_Dirty_Added", data[4]);
			editor.putInt("N_Dirty", data[5]);
			// Some fields are scaled: index 6 by 10, and indices 8 and 9 by 5; fewer than twelve
			// elements throws before the commit.
			editor.putInt("T_Dirty_Init", data[6]*10);
			editor.putInt("Max_Wait_For_BAP_Time", data[7]);
			editor.putInt("Max_Storage_Time", data[8]*5);
			editor.putInt("Max_Outsource_Time", data[9]*5);
			editor.putInt("Wait_For_HMI_Time", data[10]);
			editor.putInt("Import_activeSlot", data[11]);
			
			return editor.commit();
		}
		
	}
	
	public static class REM_SUD {
		public static boolean writeFrontRadar(Editor editor, short data) {
			// The high nibble is the state and the low nibble is the output flag; each counts only
			// when it equals exactly 1.
			boolean status  = 1 ==((data&0xF0) >> 4);
			boolean output = 1 == (data&0xF);
			editor.putBoolean("Front_Radar_REM_RRSD.State", status);
			editor.putBoolean("Front_Radar_REM_RRSD.RRSD_Data_Output", output);
			return editor.commit();
		}
		public static short readFrontRadar(SharedPreferences sharedP) {
			short values = 0b0;
			boolean radar = sharedP.getBoolean("Front_Radar_REM_RRSD.State", true);
			boolean output = sharedP.getBoolean("Front_Radar_REM_RRSD.RRSD_Data_Output", true);
			// Both default to true, so an empty store reads as 0x11.
			values = radar ? (short)(0b0001 << 4) : values;
			values = (short)(values | (output ? 0b00001 : 0b0)); 
			return values;
		}
	}
	
	public static class HazardInformationActivationState {
		public static boolean write(Editor editorsToModify, short[] data) {
			if (data.length == 1) {
				// Bits 0 to 5 from the MSB map to one flag each; the two lowest bits are ignored.
				editorsToModify.putBoolean("globalLhdAvailable", ((data[0] & BITPOS0) == BITPOS0));
				editorsToModify.putBoolean("ACCIDENT", ((data[0] & BITPOS1) == BITPOS1));
				editorsToModify.putBoolean("BREAKDOWN", ((data[0] & BITPOS2) == BITPOS2));
				editorsToModify.putBoolean("TRACCIONLOSS", ((data[0] & BITPOS3) == BITPOS3));
				editorsToModify.putBoolean("LINE_OF_SIGHT_OBSTRUCTION", ((data[0] & BITPOS4) == BITPOS4));
				editorsToModify.putBoolean("AQUAPLANING", ((data[0] & BITPOS5) == BITPOS5));

				return editorsToModify.commit();
			} else {
				// A wrong length is reported on standard output rather than the log, and returns
				// false without committing.
				System.out.println("Hazard Information Activation State data length not 1.");
			}
			return false;
		}

		public static short[] read(SharedPreferences shPref) {
			short[] data = new short[1];

			data[0] = 0;
			if (shPref.getBoolean("globalLhdAvailable", true)) {
				data[0] |= BITPOS0;
			}
			if (shPref.getBoolean("ACCIDENT", true)) {
				data[0] |= BITPOS1;
			}
			if (shPref.getBoolean("BREAKDOWN", true)) {
				data[0] |= BITPOS2;
			}
			if (shPref.getBoolean("TRACCIONLOSS", true)) {
				data[0] |= BITPOS3;
			}
			if (shPref.getBoolean("LINE_OF_SIGHT_OBSTRUCTION", true)) {
				data[0] |= BITPOS4;
			}
			// All flags default to true except the last, so an empty store reads as 0xF8.
			if (shPref.getBoolean("AQUAPLANING", false)) {
				data[0] |= BITPOS5;
			}

			return data;
		}

	}
	
	public static class RearDoorConfiguration {

		public static boolean write(Editor editorsToModify, short[] data) {

			// There is no length check: the four high bits of the first element set the door
			// flags, and an empty array throws.
			editorsToModify.putBoolean("leftRearDoor", ((data[0] & BITPOS0) == BITPOS0));
			editorsToModify.putBoolean("rightRearDoor", ((data[0] & BITPOS1) == BITPOS1));
			editorsToModify.putBoolean("leftRearDoorControlModule", ((data[0] & BITPOS2) == BITPOS2));
			editorsToModify.putBoolean("rightRearDoorControlModule", ((data[0] & BITPOS3) == BITPOS3));

			return editorsToModify.commit();
		}

		public static short[] read(SharedPreferences shPref) {
			short[] data = new short[1];

			data[0 ]= 0;

			if(shPref.getBoolean("leftRearDoor", false)) {
				data[0] |= BITPOS0;
			}
			if(shPref.getBoolean("rightRearDoor", false)) {
				data[0] |= BITPOS1;
			}
			if(shPref.getBoolean("leftRearDoorControlModule", false)) {
				data[0] |= BITPOS2;
			}
			if(shPref.getBoolean("rightRearDoorControlModule", false)) {
				data[0] |= BITPOS3;
			}

			return data;
		}

	}

	

	public static class DeveloperMode{
		public static boolean write(Editor editor, short data) {
			// Same nibble layout as the other mode bytes: each nibble counts only when it equals
			// exactly 1.
			boolean status = (((data & 0b1111_0000 ) >> 4) == 1);
			boolean gnss_position_traces = ((data & 0b0000_1111 ) == 1);
			editor.putBoolean("locationTracingAllowed", gnss_position_traces);
			editor.putBoolean("DeveloperModeStatus", status);
			return editor.commit();
		}
		public static short read(SharedPreferences shPref){
			short read_mode = 0b0;
			boolean locationTracingAllowed = shPref.getBoolean("locationTracingAllowed", true);
			// Both flags default to true, so an empty store reads as 0x11.
			if(locationTracingAllowed == true) read_mode = 1;
			boolean DeveloperMode_State = shPref.getBoolean("DeveloperModeStatus", true);
			read_mode = DeveloperMode_State == true ? (short)(read_mode | 0b0001_0000): read_mode ;
			return read_mode;
		}

	}

	
	public static class PrivacyMode {

		public static boolean writeFactoryDefaults(Editor editor, short[] data) {
			// Check the size of the array
			if(data.length >= 5) {
				editor.putInt("default_services_settings_privacymode", data[0]& 0xFF);
				editor.putInt("default_datacollector_settings_privacymode", data[1]& 0xFF);
				editor.putInt("services_settings_privacymode_unknownuser", data[2]& 0xFF);
				editor.putInt("settings_privacymode_unknownuser_interested_campaigns", data[3]& 0xFF);
				editor.putInt("settings_privacymode_unknownuser_consent_campaigns", data[4]& 0xFF);
				return editor.commit();
			} else 
				Log.d("OSALMessagesInterpreter" , "Size of data array received as adaptation value is too short " );
			return false;
		}

		public static boolean writeCustomizedValues(Editor editor, short[] data) {
			// Check the size of the array
			if(data.length >= 2) {
				editor.putInt("customized_services_settings_privacymode", data[0]& 0xFF);
				editor.putInt("customized_datacollector_settings_privacymode", data[1]& 0xFF);
				return editor.commit();
			} else 
				Log.d("OSALMessagesInterpreter" , "Size of data array received as adaptation value is too short " );
			return false;
		}

		public static short[] readFactoryDefaults(SharedPreferences sharedP) {
			short[] dataread = new short[5];			
			// A stored value above 255 does not fit the byte this element stands for.
			dataread[0] = (short)sharedP.getInt("default_services_settings_privacymode", 0);
			dataread[1] = (short)sharedP.getInt("default_datacollector_settings_privacymode", 0);
			dataread[2] = (short)sharedP.getInt("services_settings_privacymode_unknownuser", 0);
			dataread[3] = (short)sharedP.getInt("settings_privacymode_unknownuser_interested_campaigns", 0);
			dataread[4] = (short)sharedP.getInt("settings_privacymode_unknownuser_consent_campaigns", 0);			
			return dataread;
		}

		public static short[] readCustomizedValues(SharedPreferences sharedP) {
			short[] dataread = new short[2];			
			dataread[0] = (short)sharedP.getInt("customized_services_settings_privacymode", 0);
			dataread[1] = (short)sharedP.getInt("customized_datacollector_settings_privacymode", 0);
			return dataread;
		}
	}
	
public static class PrivacySettings{
		
		public static boolean write(Editor editor, short data){
			// The flight flag is a high nibble of exactly 1, and the fleet car mode is the low
			// nibble.
			boolean flightMode = ( ((data & 0b1111_0000 ) >> 4) ==1);
			int fleetCarMode = data & 0b0000_1111;  
			editor.putBoolean("flight_mode", flightMode);
			editor.putInt("fleet_car_mode", fleetCarMode);
			return editor.commit();
		}
		
		public static short read(SharedPreferences shPref){
			short values = 0b0; 
			boolean flightMode = shPref.getBoolean("flight_mode", false);
			short fleetCarMode = (short)shPref.getInt("fleet_car_mode", 0);
			// Rebuilt as the flight flag in the high nibble ORed with the mode masked to four
			// bits.
			values = flightMode ? (short)(0b0000_0001 << 4) : values;
			values = (short)(values | (fleetCarMode & 0b0000_1111 ));
			return values;
		}
	}
	
	public static class FunctionOnDemand{
		public static boolean write(Editor editor, short[] data) {
			ByteBuffer bb = ByteBuffer.allocate(data.length).order(ByteOrder.BIG_ENDIAN);
			for (short val : data) 
				bb.put((byte) (val&0xFF)); //shorts in java are signed, hence we mask out the FF
			// The low bytes are kept as one Base64 string, so {0x01,0xFF} is stored as "Af8=".
			return editor.putString("Set_Product_Data", Base64.getEncoder().encodeToString(bb.array())).commit();
		}
		
		public static short[] read(SharedPreferences shPref){
			String defaultEmptyString = "IA==";	//this equals to byte(32) as encoded by Base64
			// An invalid Base64 string makes the decoder throw IllegalArgumentException.
			byte[] dataInBytes = Base64.getDecoder().decode(shPref.getString("Set_Product_Data",defaultEmptyString));
			short[] dataInShort = new short[dataInBytes.length];
			for(int i = 0; i< dataInBytes.length ; i++){
				// Decoded bytes are sign-extended, so the stored "Af8=" reads back as {1,-1}
				// rather than {1,255}.
				dataInShort[i] = (short)dataInBytes[i];
			}
			return dataInShort;
		}
	}
	
	
}
