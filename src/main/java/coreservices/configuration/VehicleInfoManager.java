/*
 * Keeps one Vehicle record of the vehicle's VINs and ECU identity strings current from vehicle
 * pub/sub values and a VKMS broker response. The constructor subscribes to every topic, then reads
 * each topic's current value once through initializeVehicle; later updates arrive through the two
 * listener objects. Both paths feed the same private setters, which check the value's state,
 * normalize it and compare it with the stored one. When a value changes, the setter writes it to
 * the Vehicle and to SharedPreferences, then notifies each registered configuration listener with
 * the same key and string.
 */
package coreservices.configuration;

import coreservices.codec.Codec;
import coreservices.pubsub.Channel;
import coreservices.pubsub.IMessageListener;
import coreservices.pubsub.IMessenger;
import coreservices.pubsub.PubSubId;
import coreservices.util.TypeConvertUtils;

import domain.javasystem.v1.models.VkmsDataJ;
import domain.javasystem.v1.models.VkmsGetVkmsVinJrespds;
import domain.vehicle.v1.models.EcuPartNumber;
import domain.vehicle.v1.models.EcuSerialNumber;
import domain.vehicle.v1.models.EcuSoftwareName;
import domain.vehicle.v1.models.EcuSoftwareVersion;
import domain.vehicle.v1.models.UInt8;
import domain.vehicle.v1.models.VIN;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mitetec.content.SharedPreferences;
import mitetec.os.Bundle;
import mitetec.os.IBinder;
import mitetec.os.RemoteException;
import mitetec.os.ServiceManager;
import mitetec.util.Log;

import pubsub.MessageListener;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

public class VehicleInfoManager {
	private String LOG_TAG = VehicleInfoManager.class.getCanonicalName();

	private Vehicle mVehicle = null;
	private SharedPreferences mSharedPreferences;
	private boolean mUseImmobilizer;

	private MessageBroker mVkmsMessageBroker = new MessageBroker();

	/**
	 * Keyed by the listener's binder, so the same remote listener registered through different
	 * proxy objects is stored once.
	 */
	private Map<IBinder, IConfigurationListener> mConfigurationListeners = new HashMap<IBinder, IConfigurationListener>();

	private static final int ECU_SERIAL_NUMBER_SIZE = 23;
	private static final int ECU_PART_NUMBER_SIZE = 11;
	private static final int VIN_SIZE = 17;
	/**
	 * A 17-byte array in which every byte is 0xFF; isVinValid rejects a VIN whose bytes equal it
	 * exactly.
	 */
	private static final byte[] INVALID_VIN = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

	/**
	 * When sharedPreferences is null the constructor logs and returns after subscribing, so
	 * initializeVehicle is not run and nothing is read at startup.
	 */
	public VehicleInfoManager(SharedPreferences sharedPreferences) {
		mVehicle = new Vehicle();
		// Read once here; setImmobilizerVIN ignores every immobilizer VIN when this is false.
		mUseImmobilizer = SystemConfigData.getInstance().useImmobilizer();

		// Subscriptions are made before the initial values are read below.
		IMessenger messenger = (IMessenger) ServiceManager.getSystemServiceInterfaceEx("messengerService");
		messenger.subscribe(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.VIN, mListener);
		messenger.subscribe(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.ECU_PART_NUMBER, mListener);
		messenger.subscribe(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.ECU_SOFTWARE_VERSION, mListener);
		messenger.subscribe(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.ECU_HARDWARE_VERSION, mListener);
		messenger.subscribe(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.ECU_SERIAL_NUMBER, mListener);
		messenger.subscribe(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.ECU_SOFTWARE_NAME, mListener);
		messenger.subscribe(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.IMMOBILIZER_VIN, mListener);

		mVkmsMessageBroker.subscribe(SystemPubSubTopic.Vkms.VKMS_GET_VKMS_VIN_RESP, mVKMSManListener);

		if (sharedPreferences == null) {
			Log.e(LOG_TAG, "Shared Preference file of the Configuration Manager is null");
			return;
		} else {
			mSharedPreferences = sharedPreferences;
		}
		initializeVehicle();
	}

	public Vehicle getVehicleInfo() {
		return mVehicle;
	}

	/**
	 * A listener whose binder is already present is not added again and does not replace the
	 * stored entry.
	 */
	public void addConfigurationListener(IConfigurationListener listener) {
		if (!mConfigurationListeners.containsKey(listener.asBinder())) {
			mConfigurationListeners.put(listener.asBinder(), listener);
		}
	}

	public void removeConfigurationListener(IConfigurationListener listener) {
		if (mConfigurationListeners.containsKey(listener.asBinder())) {
			mConfigurationListeners.remove(listener.asBinder());
		}
	}

	/**
	 * Calls each listener in turn. A listener that throws RemoteException is dropped through the
	 * iterator, which avoids a ConcurrentModificationException during the loop; the remaining
	 * listeners are still notified.
	 */
	private void notifyConfigurationListeners(String id, String value) {
		Iterator<Map.Entry<IBinder, IConfigurationListener>> itr = mConfigurationListeners.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<IBinder, IConfigurationListener> entry = itr.next();
			IConfigurationListener listener = entry.getValue();
			try {
				listener.onConfigurationChanged(id, value);
			} catch (RemoteException e) {
				Log.w(LOG_TAG, "Error notifying ConfigurationListener, removing it from the list of ConfigurationListeners.", e);
				itr.remove();
			}
		}
	}

	/**
	 * Pulls the last published value of each topic and passes it through the same setters the
	 * listeners use, skipping topics that have no value yet. Because the Vehicle starts empty,
	 * each accepted value differs from the stored null, so it is persisted and listeners are
	 * notified.
	 */
	private void initializeVehicle() {
		Log.i(LOG_TAG, "initializeVehicle");
		IMessenger messenger = (IMessenger) ServiceManager.getSystemServiceInterfaceEx("messengerService");
		VIN valVin = (VIN) messenger.get(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.VIN);
		if (valVin != null) {
			setVIN(valVin);
		}
		VIN valImmobilizerVin = (VIN) messenger.get(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.IMMOBILIZER_VIN);
		if (valImmobilizerVin != null) {
			setImmobilizerVIN(valImmobilizerVin);
		}
		VkmsGetVkmsVinJrespds vkmsVin = (VkmsGetVkmsVinJrespds) mVkmsMessageBroker.get(SystemPubSubTopic.Vkms.VKMS_GET_VKMS_VIN_RESP);
		if (vkmsVin != null) {
			setvkmsVIN(vkmsVin.getVkmsVinResp());
		}		
		EcuSerialNumber valEcuSerialNumber = (EcuSerialNumber) messenger.get(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.ECU_SERIAL_NUMBER);
		byte[] valEcuSerialNumberBytes = null;
		if (valEcuSerialNumber != null) {
			// The raw byte array is cut or padded to the declared length before conversion; see
			// trim.
			valEcuSerialNumberBytes = trim(valEcuSerialNumber.getValue(),valEcuSerialNumber.getValueLength());
			setEcuSerialNumber(valEcuSerialNumberBytes, valEcuSerialNumber.getState());
		}
		EcuPartNumber valEcuPartNumber = (EcuPartNumber) messenger.get(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.ECU_PART_NUMBER);
		byte[] valEcuPartNumberBytes = null;
		if (valEcuPartNumber != null) {
			valEcuPartNumberBytes = trim(valEcuPartNumber.getValue(), valEcuPartNumber.getValueLength());
			setEcuPartNumber(valEcuPartNumberBytes, valEcuPartNumber.getState());
		}
		EcuSoftwareName valEcuSoftwareName = (EcuSoftwareName) messenger.get(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.ECU_SOFTWARE_NAME);
		byte[] valEcuSoftwareNameBytes = null;
		if (valEcuSoftwareName != null) {
			valEcuSoftwareNameBytes = trim(valEcuSoftwareName.getValue(), valEcuSoftwareName.getValueLength());
			setEcuSoftwareName(valEcuSoftwareNameBytes, valEcuSoftwareName.getState());
		}
		EcuSoftwareVersion valEcuSoftwareVersion = (EcuSoftwareVersion) messenger.get(Channel.VEHICLE_CHANNEL,
				PubSubId.Vehicle.ECU_SOFTWARE_VERSION);
		byte[] valEcuSoftwareVersionBytes = null;
		if (valEcuSoftwareVersion != null) {
			valEcuSoftwareVersionBytes = trim(valEcuSoftwareVersion.getValue(), valEcuSoftwareVersion.getValueLength());
			setEcuSoftwareVersion(valEcuSoftwareVersionBytes, valEcuSoftwareVersion.getState());
		}
		UInt8 valEcuHardwareVersion = (UInt8) messenger.get(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.ECU_HARDWARE_VERSION);
		if (valEcuHardwareVersion != null) {
			setEcuHardwareVersion(valEcuHardwareVersion.getValue());
		}
		Log.d(LOG_TAG, "Vehicle initialized: " + mVehicle);
	}

	/**
	 * Only a VIN with state 0 that passes isVinValid is taken, and it is stored and announced only
	 * when it differs from the current one. A rejected VIN is logged as hex so unprintable bytes
	 * stay readable.
	 */
	private void setVIN(VIN vin) {
		if (vin != null && vin.getState() == 0) {
			String newVIN = vin.getValue();
			String curVIN = mVehicle.getVIN();
			if (isVinValid(newVIN)) {
				if (curVIN == null || !curVIN.equals(newVIN)) {
					Log.d(LOG_TAG, "New VIN : " + newVIN);
					mVehicle.setVIN(newVIN);
					mSharedPreferences.edit().putString("vin", newVIN).commit();
					notifyConfigurationListeners("vin", newVIN);
				}
			} else {
				String invalidVIN = (newVIN != null)?Codec.encodeHexString(newVIN.getBytes()):"null";
				Log.d(LOG_TAG, "Invalid VIN: " + invalidVIN);
			}
		} else {
			Log.i(LOG_TAG, "VIN null or state invalid. VIN not set!");
		}
	}
	
	/**
	 * Unlike setVIN, this has no state check and no comparison with the current value, so every
	 * valid VKMS VIN is stored, persisted and sent to listeners again. A null response gives a
	 * null string, which isVinValid rejects.
	 */
	private void setvkmsVIN(VkmsDataJ respData) {
		String vkmsVIN = (respData != null) ? TypeConvertUtils.convertASCIIBytesToUTF8String(respData.getData()) : null; 

		Log.d(LOG_TAG,"VKMS Vin Received: " + vkmsVIN);
				
		if(isVinValid(vkmsVIN)) {
			mVehicle.setVkmsVIN(vkmsVIN);
			mSharedPreferences.edit().putString("vkmsVIN", vkmsVIN).commit();
			notifyConfigurationListeners("vkmsVIN", vkmsVIN);
		} else {
			Log.e(LOG_TAG, "Invalid VKMS VIN received");			
		}
	}

	/**
	 * Same flow as setVIN under the "immobilizerVIN" key, but it also requires the immobilizer
	 * option read in the constructor.
	 */
	private void setImmobilizerVIN(VIN vin) {
		if (mUseImmobilizer && vin.getState() == 0) {
			String newVIN = vin.getValue();
			String curVIN = mVehicle.getImmobilizerVIN();
			if (isVinValid(newVIN)) {
				if (curVIN == null || !curVIN.equals(newVIN)) {
					Log.d(LOG_TAG, "New immobilizer VIN \"" + newVIN + "\"");
					mVehicle.setImmobilizerVIN(newVIN);
					mSharedPreferences.edit().putString("immobilizerVIN", newVIN).commit();
					notifyConfigurationListeners("immobilizerVIN", newVIN);
				}
			} else {
				String invalidVIN = (newVIN != null)?Codec.encodeHexString(newVIN.getBytes()):"null";
				Log.d(LOG_TAG, "Invalid immobilizer VIN: " + invalidVIN);
			}
		} else {
			Log.i(LOG_TAG, "Immobilizer VIN not set!");
		}
	}

	/**
	 * Normalizes the serial number to exactly 23 characters. A longer value keeps its first 23; a
	 * shorter one gets zeros in front, so "ABC" becomes twenty '0' characters followed by "ABC".
	 */
	private void setEcuSerialNumber(byte[] newEcuSerialNumber, short state) {
		if (newEcuSerialNumber != null && newEcuSerialNumber.length > 0 && state == 0) {
			String newEcuSerialNumberStr = new String(newEcuSerialNumber);
			if(newEcuSerialNumberStr.length()>ECU_SERIAL_NUMBER_SIZE){
				//trim serial number
				newEcuSerialNumberStr = newEcuSerialNumberStr.substring(0, ECU_SERIAL_NUMBER_SIZE);
			}
			else if (newEcuSerialNumberStr.length() < ECU_SERIAL_NUMBER_SIZE) {
				// Fill up with 0
				StringBuilder filler = new StringBuilder();
				// Counts down the missing characters; the loop does not run when the string is
				// already 23 long.
				for (int i = ECU_SERIAL_NUMBER_SIZE - newEcuSerialNumberStr.length(); i > 0; i--) {
					filler.append("0");
				}
				filler.append(newEcuSerialNumberStr);
				newEcuSerialNumberStr = filler.toString();
			}
			String ecuSerialNumber = mVehicle.getEcuSerialNumber();
			if (ecuSerialNumber == null || !ecuSerialNumber.equals(newEcuSerialNumberStr)) {
				Log.d(LOG_TAG, "New serial number " + newEcuSerialNumberStr);
				mVehicle.setEcuSerialNumber(newEcuSerialNumberStr);
				mSharedPreferences.edit().putString("ecuSerialNumber", newEcuSerialNumberStr).commit();
				notifyConfigurationListeners("ecuSerialNumber", newEcuSerialNumberStr);
			}
		} else {
			Log.i(LOG_TAG, "ECU serial number invalid. ECU serial number not set!");
		}
	}

	/**
	 * Normalizes the part number to exactly 11 characters. A longer value keeps its first 11; a
	 * shorter one is padded with trailing spaces, so "12345" gains six spaces.
	 */
	private void setEcuPartNumber(byte[] newEcuPartNumber, short state) {
		if (newEcuPartNumber != null && newEcuPartNumber.length > 0 && state == 0) {
			String newEcuPartNumberStr = new String(newEcuPartNumber);
			if(newEcuPartNumberStr.length()>ECU_PART_NUMBER_SIZE){
				//trim part number
				newEcuPartNumberStr = newEcuPartNumberStr.substring(0, ECU_PART_NUMBER_SIZE);
			}else if (newEcuPartNumberStr.length() < ECU_PART_NUMBER_SIZE) {
				// fill up with spaces
				StringBuilder filler = new StringBuilder(newEcuPartNumberStr);
				for (int i = ECU_PART_NUMBER_SIZE - newEcuPartNumberStr.length(); i > 0; i--) {
					filler.append(" ");
				}
				newEcuPartNumberStr = filler.toString();
			}
			// The padded string is what gets compared and stored, so a value that differs only in
			// padding from the stored one causes no update.
			String ecuPartNumber = mVehicle.getEcuPartNumber();
			if (ecuPartNumber == null || !ecuPartNumber.equals(newEcuPartNumberStr)) {
				Log.d(LOG_TAG, "New part number : " + newEcuPartNumberStr);
				mVehicle.setEcuPartNumber(newEcuPartNumberStr);
				mSharedPreferences.edit().putString("ecuPartNumber", newEcuPartNumberStr).commit();
				notifyConfigurationListeners("ecuPartNumber", newEcuPartNumberStr);
			}
		} else {
			Log.i(LOG_TAG, "ECU part number null or invalid. ECU part number not set!");
		}
	}

	/**
	 * Software version and software name are stored as converted, with no length change. Any zero
	 * bytes added by trim stay in the string.
	 */
	private void setEcuSoftwareVersion(byte[] newEcuSoftwareVersion, short state) {
		if (newEcuSoftwareVersion != null && newEcuSoftwareVersion.length > 0 && state == 0) {
			String newEcuSoftwareVersionStr = new String(newEcuSoftwareVersion);
			String ecuSoftwareVersion = mVehicle.getEcuSoftwareVersion();
			if (ecuSoftwareVersion == null || !ecuSoftwareVersion.equals(newEcuSoftwareVersionStr)) {
				Log.d(LOG_TAG, "New ECU software version : " + newEcuSoftwareVersionStr);
				mVehicle.setEcuSoftwareVersion(newEcuSoftwareVersionStr);
				mSharedPreferences.edit().putString("ecuSoftwareVersion", newEcuSoftwareVersionStr).commit();
				notifyConfigurationListeners("ecuSoftwareVersion", newEcuSoftwareVersionStr);
			}
		} else {
			Log.i(LOG_TAG, "ECU software version null or invalid. ECU software version not set!");
		}
	}

	/**
	 * Values of zero or less are ignored without logging. Single digits get a leading zero: 5
	 * becomes "H05", 12 becomes "H12".
	 */
	private void setEcuHardwareVersion(int newEcuHardwareVersion) {
		if (newEcuHardwareVersion > 0) {
			String newEcuHardwareVersionStr = (newEcuHardwareVersion < 10 ? "H0" : "H") + newEcuHardwareVersion;
			String ecuHardwareVersion = mVehicle.getEcuHardwareVersion();
			if (ecuHardwareVersion == null || !ecuHardwareVersion.equals(newEcuHardwareVersionStr)) {
				Log.d(LOG_TAG, "New ECU hardware version : " + newEcuHardwareVersionStr);
				mVehicle.setEcuHardwareVersion(newEcuHardwareVersionStr);
				mSharedPreferences.edit().putString("ecuHardwareVersion", newEcuHardwareVersionStr).commit();
				notifyConfigurationListeners("ecuHardwareVersion", newEcuHardwareVersionStr);
			}
		}
	}

	private void setEcuSoftwareName(byte[] newEcuSoftwareName, short state) {
		if (newEcuSoftwareName != null && newEcuSoftwareName.length > 0 && state == 0) {
			String newEcuSoftwareNameStr = new String(newEcuSoftwareName);
			String ecuSoftwareName = mVehicle.getEcuSoftwareName();
			if (ecuSoftwareName == null || !ecuSoftwareName.equals(newEcuSoftwareNameStr)) {
				Log.d(LOG_TAG, "New ECU software name : " + newEcuSoftwareNameStr);
				mVehicle.setEcuSoftwareName(newEcuSoftwareNameStr);
				mSharedPreferences.edit().putString("ecuSoftwareName", newEcuSoftwareNameStr).commit();
				notifyConfigurationListeners("ecuSoftwareName", newEcuSoftwareNameStr);
			}
		} else {
			Log.i(LOG_TAG, "ECU software name null or invalid. ECU software name not set!");
		}
	}

	/**
	 * Needs exactly 17 characters, each a Unicode letter or digit. The all-0xFF check compares the
	 * string's bytes in the platform default charset.
	 */
	private boolean isVinValid(String vin) {
		if (vin == null || vin.length() != VIN_SIZE || Arrays.equals(vin.getBytes(),INVALID_VIN)) {
			return false;
		}
		char[] chars = vin.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (!Character.isLetterOrDigit(chars[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Copies at most size bytes into a new array of exactly size. When the source is shorter, the
	 * rest stays zero: a 5-byte source with size 8 gives 3 trailing zero bytes. A null array or a
	 * size of zero or less gives null, which the ECU setters reject.
	 */
	private byte[] trim(byte[] array, int size) {
		if(array==null || size<=0)
			return null;
		byte[] trimmed = new byte[size];
		System.arraycopy(array, 0, trimmed, 0, Math.min(array.length, size));
		return trimmed;
	}

	/**
	 * Handles only the VKMS VIN response topic; other topics and payloads of other types are
	 * ignored.
	 */
	final private MessageListener<Object> mVKMSManListener = new MessageListener<Object>() {
		@Override
		public void onMessage(PubSubTopic topic, Object message, Bundle metadata) {
			if(SystemPubSubTopic.Vkms.VKMS_GET_VKMS_VIN_RESP.equals(topic)) {
				if(message instanceof VkmsGetVkmsVinJrespds) {
					VkmsDataJ respData = ((VkmsGetVkmsVinJrespds)message).getVkmsVinResp();
					setvkmsVIN(respData);				
				}
			}
		}
	};
	
	/**
	 * Dispatches vehicle channel messages by id to the matching setter. Null messages, other
	 * channels and unlisted ids are ignored. The cast for each id assumes the payload type used in
	 * initializeVehicle.
	 */
	IMessageListener mListener = new IMessageListener() {

		@Override
		public void onMessage(Channel channel, PubSubId id, Object message, Bundle metadata) {
			if (channel.equals(Channel.VEHICLE_CHANNEL) && message != null) {
				Log.i(LOG_TAG, "new " + id + " is received");
				if (PubSubId.Vehicle.VIN.equals(id)) {
					setVIN((VIN) message);
				} else if (PubSubId.Vehicle.ECU_HARDWARE_VERSION.equals(id)) {
					// The raw integer goes to setEcuHardwareVersion, which drops zero.
					UInt8 version = (UInt8) message;
					setEcuHardwareVersion(version.getValue());
				} else if (PubSubId.Vehicle.ECU_SERIAL_NUMBER.equals(id)) {
					EcuSerialNumber number = (EcuSerialNumber) message;
					// Byte fields are trimmed to their declared length here, exactly as in
					// initializeVehicle, so both paths store identical strings.
					byte[] newEcuSerialNumber = trim(number.getValue(), number.getValueLength());
					setEcuSerialNumber(newEcuSerialNumber, number.getState());
				} else if (PubSubId.Vehicle.ECU_PART_NUMBER.equals(id)) {
					EcuPartNumber number = (EcuPartNumber) message;
					byte[] newEcuPartNumber = trim(number.getValue(), number.getValueLength());
					setEcuPartNumber(newEcuPartNumber, number.getState());
				} else if (PubSubId.Vehicle.IMMOBILIZER_VIN.equals(id)) {
					setImmobilizerVIN((VIN)message);
				} else if (PubSubId.Vehicle.ECU_SOFTWARE_VERSION.equals(id)) {
					EcuSoftwareVersion version = (EcuSoftwareVersion) message;
					byte[] newEcuSoftwareVersion = trim(version.getValue(), version.getValueLength());
					setEcuSoftwareVersion(newEcuSoftwareVersion, version.getState());
					} else if (PubSubId.Vehicle.ECU_SOFTWARE_NAME.equals(id)) {
						EcuSoftwareName name = (EcuSoftwareName) message;
						byte[] newEcuSoftwareName = trim(name.getValue(), name.getValueLength());
						setEcuSoftwareName(newEcuSoftwareName, name.getState());
					}
			}
		}

	};
}
