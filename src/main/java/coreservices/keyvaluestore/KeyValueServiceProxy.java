/*
 * Wraps an IKeyValueService implementation so that each interface call is packed into a ProxyMsg
 * whose callImplementation forwards the same arguments to mImplementation. Methods that return a
 * map hand the message to callInterfaceImplSync and return its result, so the caller gets the
 * implementation's map back. The void methods pass the message to callInterfaceImpl and ignore any
 * outcome. The proxy adds no logic of its own: arguments, nulls and results pass through
 * unchanged.
 */
package coreservices.keyvaluestore;

import java.util.Map;
import java.util.Observer;

import mitetec.os.InterfaceProxy;

public class KeyValueServiceProxy extends InterfaceProxy<IKeyValueService> 
		implements IKeyValueService{

	/**
	 * The descriptor passed with the implementation is the interface's DESCRIPTOR constant, tying
	 * this proxy to IKeyValueService.
	 */
	public KeyValueServiceProxy(IKeyValueService impl) {
		super(impl, IKeyValueService.DESCRIPTOR);
		
	}

	/**
	 * Parameters are declared final because the anonymous ProxyMsg captures them for use inside
	 * callImplementation.
	 */
	@Override
	public Map<String, Object> obtainValue(final String getValue) {
		ProxyMsg<Map<String, Object>> msg = new ProxyMsg<Map<String, Object>>(this) {
			@Override
			@SuppressWarnings("nullness")
			public Map<String, Object> callImplementation() {
				return mImplementation.obtainValue(getValue);
			}
		};
		// callInterfaceImplSync returns a plain object, so the result is cast back to the map type
		// that callImplementation produced; the string names the call.
		return (Map<String, Object>) callInterfaceImplSync(msg, "obtainValue");
	}

	@Override
	public Map<String, Object> obtainResource(final String keyname, final String owner, final String upToDate) {
		ProxyMsg<Map<String, Object>> msg = new ProxyMsg<Map<String, Object>>(this) {
			@Override
			@SuppressWarnings("nullness")
			public Map<String, Object> callImplementation() {
				return mImplementation.obtainResource(keyname, owner, upToDate);
			}
		};
		return (Map<String, Object>) callInterfaceImplSync(msg, "obtainResource");
	}

	/**
	 * The result handler is passed straight through to the implementation; this proxy never calls
	 * its set or get.
	 */
	@Override
	public Map<String, Object> forwardValue(final Map<String, Object> itemObjectMap, final KeyValueStoreRequestResultHandler kvsRequestResultHandler) {
		ProxyMsg<Map<String, Object>> msg = new ProxyMsg<Map<String, Object>>(this) {
			@Override
			@SuppressWarnings("nullness")
			public Map<String, Object> callImplementation() {
				return mImplementation.forwardValue(itemObjectMap, kvsRequestResultHandler);
			}
		};
		return (Map<String, Object>) callInterfaceImplSync(msg, "forwardValue");
	}

	@Override
	public Map<String, Object> forwardResource(final Map<String, Object> itemObjectMap) {
		ProxyMsg<Map<String, Object>> msg = new ProxyMsg<Map<String, Object>>(this) {
			@Override
			@SuppressWarnings("nullness")
			public Map<String, Object> callImplementation() {
				return mImplementation.forwardResource(itemObjectMap);
			}
		};
		return (Map<String, Object>) callInterfaceImplSync(msg, "forwardResource");
	}

	@Override
	public Map<String, Object> subscribe(final String uuidToSubscribe, final Observer obs){
		ProxyMsg<Map<String, Object>> msg = new ProxyMsg<Map<String, Object>>(this) {
			@Override
			@SuppressWarnings("nullness")
			public Map<String, Object> callImplementation() {
				return mImplementation.subscribe(uuidToSubscribe, obs);
			}
		};
		return (Map<String, Object>) callInterfaceImplSync(msg, "subscribe");
	}

	/**
	 * Unlike the map-returning methods, this goes through callInterfaceImpl, and
	 * callImplementation returns null only to satisfy the Void type.
	 */
	@Override
	public void deleteObserver(final Observer obs) {
		ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
			@SuppressWarnings("nullness")
			public Void callImplementation() {
				mImplementation.deleteObserver(obs);
				return null;
			}
		};
		callInterfaceImpl(msg);
	}

	@Override
	public void addToSubscriptionList(final String uuid) {
		ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
			@SuppressWarnings("nullness")
			public Void callImplementation() {
				mImplementation.addToSubscriptionList(uuid);
				return null;
			}
		};
		callInterfaceImpl(msg);
		
	}

	@Override
	public void removeFromSubscriptionList(final String uuid) {
		ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
			@SuppressWarnings("nullness")
			public Void callImplementation() {
				mImplementation.removeFromSubscriptionList(uuid);
				return null;
			}
		};
		callInterfaceImpl(msg);
	}
}
