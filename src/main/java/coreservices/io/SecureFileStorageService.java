/*
 * Turns blocking storage calls into publish/subscribe exchanges with the secure file storage
 * module. A client call reaches the inner proxy, which derives a numeric id from the string id.
 * Inside the message it hands to the interface proxy, it stores its future in mSaveDataMap or
 * mLoadDataMap under that id, and then the service publishes a seal or unseal request. The
 * listener registered in onCreate sends each response to a handler, which finds the future by the
 * id in the response and completes it; that releases the waiting caller, and the proxy then
 * removes the entry. Data travels as Java-serialized bytes in both directions.
 */
package coreservices.io;

import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;

import domain.javasystem.v1.models.AuthdSfsSealLargeDataReqds;
import domain.javasystem.v1.models.AuthdSfsSealLargeDataRespds;
import domain.javasystem.v1.models.AuthdSfsSealWithoutReplayProtectionReqds;
import domain.javasystem.v1.models.AuthdSfsSealWithoutReplayProtectionRespds;
import domain.javasystem.v1.models.AuthdSfsUnsealLargeDataReqds;
import domain.javasystem.v1.models.AuthdSfsUnsealLargeDataRespds;
import domain.javasystem.v1.models.AuthdSfsUnsealWithoutReplayProtectionReqds;
import domain.javasystem.v1.models.AuthdSfsUnsealWithoutReplayProtectionRespds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mitetec.app.Service;
import mitetec.content.Intent;
import mitetec.os.Bundle;
import mitetec.os.IBinder;
import mitetec.os.InterfaceProxy;
import mitetec.os.ServiceManager;
import mitetec.util.Log;
import mitetec.util.concurrent.SettableFuture;

/**
 * @brief This service provides an interface to access the SFS platform module.
 */
public class SecureFileStorageService extends Service implements ISecureFileStorage {
	/**
	 * Wait bound passed to every proxy call that waits for a response.
	 */
	private static final long RESPONSE_TIMEOUT = 10000L;
	private static final String LOG_TAG = "SecureFileStorageService";

	/**
	 * Pending seal futures keyed by numeric data id and shared by both save variants; there is one
	 * slot per id, so two outstanding requests with the same id share it.
	 */
	private final Map<Long, SettableFuture> mSaveDataMap = new ConcurrentHashMap<>();
	/**
	 * Pending unseal futures, shared the same way by both load variants.
	 */
	private final Map<Long, SettableFuture> mLoadDataMap = new ConcurrentHashMap<>();
	/**
	 * The binder wraps the proxy around this service, so calls through it run the proxy methods,
	 * which then reach this service's own implementation.
	 */
	private final IBinder mBinder = new SecureFileStorageProxy(this).asBinder();
	private Messenger mMessenger;

	public class SecureFileStorageProxy extends InterfaceProxy<ISecureFileStorage> implements ISecureFileStorage {
		public SecureFileStorageProxy(ISecureFileStorage impl) {
			super(impl, DESCRIPTOR);
		}

		@Override
		public <T> boolean saveDataReplayProtection(T data, String id) {
			final long longId = getDataIdFromString(id);
			InterfaceProxy.ProxyMsg<Boolean> msg = new ProxyMsg<Boolean>(this) {
				@Override
				public Boolean callImplementation() {
					// The future is registered before the request is published, so a response
					// always finds it; returning null leaves the result to be set later by a
					// response handler.
					mSaveDataMap.put(longId, mFuture);
					((ISecureFileStorage) mImplementation).saveDataReplayProtection(data, id);
					return null;
				}
			};
			// Blocks until the seal handler sets mFuture or the wait ends; the entry is then
			// removed whatever the outcome, and a null result is reported as false.
			Boolean retVal = callInterfaceImplSyncFutureSetByImpl(msg, RESPONSE_TIMEOUT, "saveDataReplayProtection");
			mSaveDataMap.remove(longId);
			return (null != retVal) ? retVal : false;
		}

		@Override
		public <T> T loadDataReplayProtection(String id, Class<T> dataClass) {
			final long longId = getDataIdFromString(id);
			InterfaceProxy.ProxyMsg<T> msg = new ProxyMsg<T>(this) {
				@Override
				public T callImplementation() {
					mLoadDataMap.put(longId, mFuture);
					((ISecureFileStorage) mImplementation).loadDataReplayProtection(id, dataClass);
					return null;
				}
			};
			// The result is whatever the unseal handler set: the deserialized object, or null for
			// empty data or a decoding error.
			T retVal = callInterfaceImplSyncFutureSetByImpl(msg, RESPONSE_TIMEOUT, "loadDataReplayProtection");
			mLoadDataMap.remove(longId);
			return retVal;
		}

		@Override
		public <T> boolean saveData(T data, String id) {
			// Same flow as saveDataReplayProtection, but the request is published without replay
			// protection.
			final long longId = getDataIdFromString(id);
			InterfaceProxy.ProxyMsg<Boolean> msg = new ProxyMsg<Boolean>(this) {
				@Override
				public Boolean callImplementation() {
					mSaveDataMap.put(longId, mFuture);
					((ISecureFileStorage) mImplementation).saveData(data, id);
					return null;
				}
			};
			Boolean retVal = callInterfaceImplSyncFutureSetByImpl(msg, RESPONSE_TIMEOUT, "saveData");
			mSaveDataMap.remove(longId);
			return (null != retVal) ? retVal : false;
		}

		@Override
		public <T> T loadData(String id, Class<T> dataClass) {
			final long longId = getDataIdFromString(id);
			InterfaceProxy.ProxyMsg<T> msg = new ProxyMsg<T>(this) {
				@Override
				public T callImplementation() {
					mLoadDataMap.put(longId, mFuture);
					((ISecureFileStorage) mImplementation).loadData(id, dataClass);
					return null;
				}
			};
			T retVal = callInterfaceImplSyncFutureSetByImpl(msg, RESPONSE_TIMEOUT, "loadData");
			mLoadDataMap.remove(longId);
			return retVal;
		}
	}

	@Override
	public void onCreate() {
		// Registers the binder under a fixed name and subscribes the one listener to all four
		// response ids; requests go out through this same Messenger, so save and load need
		// onCreate to have run first.
		ServiceManager.addService("secureFileStorageService", mBinder);

		mMessenger = new Messenger();
		mMessenger.subscribe(ChannelIntern.AUTHENTICATION_CHANNEL, SystemPubSubId.SecureFile.SFS_SEAL_LARGE_DATA_RESP, mMessageListener);
		mMessenger.subscribe(ChannelIntern.AUTHENTICATION_CHANNEL, SystemPubSubId.SecureFile.SFS_SEAL_WITHOUT_REPLAY_PROTECTION_RESP, mMessageListener);
		mMessenger.subscribe(ChannelIntern.AUTHENTICATION_CHANNEL, SystemPubSubId.SecureFile.SFS_UNSEAL_LARGE_DATA_RESP, mMessageListener);
		mMessenger.subscribe(ChannelIntern.AUTHENTICATION_CHANNEL, SystemPubSubId.SecureFile.SFS_UNSEAL_WITHOUT_REPLAY_PROTECTION_RESP, mMessageListener);
	}

	@Override
	public void onDestroy() {
		ServiceManager.removeService("secureFileStorageService");

		mMessenger.unsubscribe(ChannelIntern.AUTHENTICATION_CHANNEL, SystemPubSubId.SecureFile.SFS_SEAL_LARGE_DATA_RESP, mMessageListener);
		mMessenger.unsubscribe(ChannelIntern.AUTHENTICATION_CHANNEL, SystemPubSubId.SecureFile.SFS_SEAL_WITHOUT_REPLAY_PROTECTION_RESP, mMessageListener);
		mMessenger.unsubscribe(ChannelIntern.AUTHENTICATION_CHANNEL, SystemPubSubId.SecureFile.SFS_UNSEAL_LARGE_DATA_RESP, mMessageListener);
		mMessenger.unsubscribe(ChannelIntern.AUTHENTICATION_CHANNEL, SystemPubSubId.SecureFile.SFS_UNSEAL_WITHOUT_REPLAY_PROTECTION_RESP, mMessageListener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	private final MessageListener mMessageListener = new MessageListener() {
		@Override
		public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
			// Replay-protected seal and unseal responses arrive on the LARGE_DATA ids; the flag
			// passed tells each handler which response type to cast to.
			if (ChannelIntern.AUTHENTICATION_CHANNEL.equals(channel)) {
				if (SystemPubSubId.SecureFile.SFS_SEAL_LARGE_DATA_RESP.equals(id)) {
					handleSealLargeDataResponse(message, true);
				} else if (SystemPubSubId.SecureFile.SFS_SEAL_WITHOUT_REPLAY_PROTECTION_RESP.equals(id)) {
					handleSealLargeDataResponse(message, false);
				} else if (SystemPubSubId.SecureFile.SFS_UNSEAL_LARGE_DATA_RESP.equals(id)) {
					handleUnsealLargeDataResponse(message, true);
				} else if (SystemPubSubId.SecureFile.SFS_UNSEAL_WITHOUT_REPLAY_PROTECTION_RESP.equals(id)) {
					handleUnsealLargeDataResponse(message, false);
				}
			}
		}
	};

	@Override
	public <T> boolean saveDataReplayProtection(T data, String id) {
		// Only publishes the request; the proxy discards this true, and its caller gets the status
		// from the response instead.
		saveData(data, id, true);
		return true;
	}

	@Override
	public <T> T loadDataReplayProtection(String id, Class<T> dataClass) {
		// Returns null at once; the loaded object reaches the caller through the future that the
		// unseal handler completes.
		loadData(id, true);
		return null;
	}

	@Override
	public <T> boolean saveData(T data, String id) {
		saveData(data, id, false);
		return true;
	}

	@Override
	public <T> T loadData(String id, Class<T> dataClass) {
		loadData(id, false);
		return null;
	}

	/**
	 * @brief This method sends a sealing request to the SFS.
	 * @param data The data that should be sealed.
	 * @param id This is the user defined data id. May not be null.
	 */
	public <T> void saveData(T data, String id, boolean withReplayProtection) {
		try {
			// Serialization happens before any request is built; an object whose class is not
			// Serializable throws an IOException here.
			byte[] dataArray = convertObjectToByteArray(data);

			Object request;

			if (withReplayProtection) {
				// Length, numeric id and bytes go into the request; the same numeric id comes back
				// in the response and is used to look up the future.
				request = new AuthdSfsSealLargeDataReqds(dataArray.length, getDataIdFromString(id), dataArray);
			} else {
				request = new AuthdSfsSealWithoutReplayProtectionReqds(dataArray.length, getDataIdFromString(id), dataArray);
			}

			mMessenger.publish(ChannelIntern.AUTHENTICATION_CHANNEL,
					withReplayProtection ? SystemPubSubId.SecureFile.SFS_SEAL_LARGE_DATA_REQ : SystemPubSubId.SecureFile.SFS_SEAL_WITHOUT_REPLAY_PROTECTION_REQ, request);
		} catch (IOException ex) {
			Log.e(LOG_TAG, "Error sending sealing request to sfs.", ex);
			// Completing the registered future with false right away spares the proxy caller the
			// full wait.
			SettableFuture<Boolean> future = mSaveDataMap.get(getDataIdFromString(id));
			if (future != null) {
				future.set(false);
			}
		}
	}

	/**
	 * @brief This method is called when the java side of the SFS service
	 * sends a sealing response.
	 */
	public void handleSealLargeDataResponse(Object response, boolean withReplayProtection) {
		SettableFuture<Boolean> future = null;

		if (withReplayProtection) {
			// A response whose id has no pending future, for example one arriving after the proxy
			// removed its entry, is dropped.
			future = mSaveDataMap.get(((AuthdSfsSealLargeDataRespds) response).getDataID());
		} else {
			future = mSaveDataMap.get(((AuthdSfsSealWithoutReplayProtectionRespds) response).getDataID());
		}

		if (future != null) {
			boolean retVal = false;
			if (withReplayProtection) {
				// Status 0 counts as success; any other status counts as failure.
				retVal = ((AuthdSfsSealLargeDataRespds) response).getStatus() == 0;
			} else {
				retVal = ((AuthdSfsSealWithoutReplayProtectionRespds) response).getStatus() == 0;
			}
			future.set(retVal);
		}
	}

	/**
	 * @brief This method sends an unsealing request, with or without replay
	 * protection, to the SFS.
	 * @param id This is the user defined data id. May not be null.
	 */
	public void loadData(String id, boolean withReplayProtection) {
		Object request;
		if (withReplayProtection) {
			request = new AuthdSfsUnsealLargeDataReqds(getDataIdFromString(id));
		} else {
			request = new AuthdSfsUnsealWithoutReplayProtectionReqds(getDataIdFromString(id));
		}
		mMessenger.publish(ChannelIntern.AUTHENTICATION_CHANNEL,
				withReplayProtection ? SystemPubSubId.SecureFile.SFS_UNSEAL_LARGE_DATA_REQ : SystemPubSubId.SecureFile.SFS_UNSEAL_WITHOUT_REPLAY_PROTECTION_REQ, request);
	}

	/**
	 * @brief This method is called when the java side of the SFS service
	 * sends an unsealing response, with or without replay protection.
	 */
	public void handleUnsealLargeDataResponse(Object response, boolean withReplayProtection) {
		SettableFuture future = null;
		if (withReplayProtection) {
			future = mLoadDataMap.get(((AuthdSfsUnsealLargeDataRespds) response).getDataID());
		} else {
			future = mLoadDataMap.get(((AuthdSfsUnsealWithoutReplayProtectionRespds) response).getDataID());
		}
		if (future != null) {
			// Only a positive data size is deserialized; a zero size, or a failure while
			// deserializing, falls through to complete the future with null.
			if ((withReplayProtection) ? ((AuthdSfsUnsealLargeDataRespds) response).getDataSize() > 0 : ((AuthdSfsUnsealWithoutReplayProtectionRespds) response).getDataSize() > 0) {
				try {
					future.set(convertByteArrayToObject((withReplayProtection) ? ((AuthdSfsUnsealLargeDataRespds) response).getUnsealedData()
							: ((AuthdSfsUnsealWithoutReplayProtectionRespds) response).getUnsealedData()));
					// Returning here skips the null completion below, since the future is already
					// set.
					return;
				} catch (IOException | ClassNotFoundException ex) {
					Log.e(LOG_TAG, "Error handling the unsealing response of the sfs.", ex);
				}
			} else {
				Log.w(LOG_TAG, "Unsealing response has datasize 0.");
			}
			future.set(null);
		}
	}

	/**
	 * @brief This method serializes an object to a byte array.
	 * @param data The object which will be converted.
	 * @return A byte array which contains the same information as object data.
	 * @throws IOException
	 */
	private static <T> byte[] convertObjectToByteArray(T data) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Try-with-resources closes the object stream before toByteArray, so all buffered object
		// data has reached baos.
		try (ObjectOutput oo = new ObjectOutputStream(baos)) {
			oo.writeObject(data);
			oo.flush();
		}
		return baos.toByteArray();
	}

	/**
	 * @brief This method deserializes a byte array to an object.
	 * @param data The byte array where information is stored.
	 * @return An object which contains the same information as data.
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	@SuppressWarnings("unchecked")
	private static <T> T convertByteArrayToObject(byte[] data) throws IOException, ClassNotFoundException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		try (ObjectInput oi = new ObjectInputStream(bais)) {
			// The cast is unchecked because T is erased; a stored object of another class shows up
			// only where the caller uses it as T.
			return (T) oi.readObject();
		}
	}

	/**
	 * @brief This method converts a string to a numeric id derived from its hash code.
	 * @param id The user defined data id of type String. May not be null.
	 * @return A numeric representation of id.
	 */
	private long getDataIdFromString(String id) {
		// Absolute value of String.hashCode; for example "ab" gives 97*31+98 = 3105. Equal strings
		// always give equal ids, so a save and a later load with the same string refer to the same
		// data.
		int retVal = id.hashCode();
		return (retVal >= 0) ? retVal : retVal * -1;
	}
}
