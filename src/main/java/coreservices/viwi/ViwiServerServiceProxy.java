/*
 * Implements IViwiServerService by wrapping each call in a ProxyMsg whose callImplementation
 * invokes the same method on the wrapped implementation, then hands that message to the
 * InterfaceProxy base class. Methods that return a value pass the message and the method name to
 * callInterfaceImplSync and return its result. The notify methods pass the message to
 * callInterfaceImpl and return nothing. Arguments are first stored in final locals so the
 * anonymous ProxyMsg can capture them.
 */
package coreservices.viwi;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBaseCollectionType;

import java.util.List;
import java.util.Map;

import mitetec.os.InterfaceProxy;

import viwi.capabilitiesmanagement.v2_0_0.models.EcuCapabilityObject;

/** Class used as proxy for the Service. */
public class ViwiServerServiceProxy extends InterfaceProxy<IViwiServerService>
		implements IViwiServerService {

	/** Constructor.
	*
	* @param impl Instance of the Service implementation.
	*/
	public ViwiServerServiceProxy (IViwiServerService impl) {
		// The implementation is stored by the base class and reached in each message through
		// mImplementation.
		super(impl, DESCRIPTOR);
	}

	/** Handling the call for the method doRequest. */
	public boolean doRequest ( String method,  String pathInfo,  Map<String,
			String[]> parameterMap,  Integer intervalTime,  Integer updatelimitTime,
			Object msgData,  ViwiRequestResultHandler requestResultHandler,  ViwiDataListener dataListener,
			Integer port,  String serviceVersion ) {
			// These locals copy references, not objects: the implementation sees the caller's
			// parameter map, message data, result handler and data listener themselves, so changes
			// made to them by either side are visible to the other.
			final String method$copy = method;
			final String pathInfo$copy = pathInfo;
			final Map<String,String[]> parameterMap$copy = parameterMap;
			final Integer intervalTime$copy = intervalTime;
			final Integer updatelimitTime$copy = updatelimitTime;
			final Object msgData$copy = msgData;
			final ViwiRequestResultHandler requestResultHandler$copy = requestResultHandler;
			final ViwiDataListener dataListener$copy = dataListener;
			final Integer port$copy = port;
			final String serviceVersion$copy = serviceVersion;
		// The call on the implementation happens only when the base class runs callImplementation,
		// not when the message is created here.
		ProxyMsg<Boolean> msg = new ProxyMsg<Boolean>(this) {
			public Boolean callImplementation() {
				return ((IViwiServerService) mImplementation).doRequest(method$copy,
						pathInfo$copy, parameterMap$copy, intervalTime$copy,
						updatelimitTime$copy, msgData$copy, requestResultHandler$copy,
						dataListener$copy, port$copy, serviceVersion$copy);
			}
		};
		// The Boolean from the implementation is unboxed on return, so a null result would throw
		// NullPointerException here.
		return callInterfaceImplSync(msg, "doRequest");
	}

	/** Handling the call for the method getCapabilities. */
	public InstalledBaseCollectionType getCapabilities ( ) {
		ProxyMsg<InstalledBaseCollectionType> msg = new ProxyMsg<InstalledBaseCollectionType>(this) {
			public InstalledBaseCollectionType callImplementation() {
				return ((IViwiServerService) mImplementation).getCapabilities();
			}
		};
		// Returns whatever callInterfaceImplSync yields for the message; the method name is passed
		// along with it.
		return callInterfaceImplSync(msg, "getCapabilities");
	}

	/** Handling the call for the method getEcuCapabilities. */
	public List<EcuCapabilityObject> getEcuCapabilities ( ) {
		ProxyMsg<List<EcuCapabilityObject>> msg = new ProxyMsg<List<EcuCapabilityObject>>(this) {
			public List<EcuCapabilityObject> callImplementation() {
				return ((IViwiServerService) mImplementation).getEcuCapabilities();
			}
		};
		// Same pattern as getCapabilities, returning the implementation's list as
		// callInterfaceImplSync yields it.
		return callInterfaceImplSync(msg, "getEcuCapabilities");
	}

	/** Handling the call for the method notifyServiceListChanged. */
	public void notifyServiceListChanged ( ) {
		ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
			public Void callImplementation() {
				((IViwiServerService) mImplementation).notifyServiceListChanged();
				return null;
			}
		};
		// callInterfaceImpl's result is not used, and the message itself returns null because the
		// method is void.
		callInterfaceImpl(msg);
	}

	/** Handling the call for the method notifyBackendTransactionListChanged. */
	public void notifyBackendTransactionListChanged ( ) {
		ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
			public Void callImplementation() {
				((IViwiServerService) mImplementation).notifyBackendTransactionListChanged();
				return null;
			}
		};
		callInterfaceImpl(msg);
	}

	/** Handling the call for the method notifyDormantModeChanged. */
	public void notifyDormantModeChanged ( boolean dormantMode ) {
			// A primitive copy is enough, since the captured boolean cannot change after capture.
			final boolean dormantMode$copy = dormantMode;
		ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
			public Void callImplementation() {
				((IViwiServerService) mImplementation).notifyDormantModeChanged(
						dormantMode$copy);
				return null;
			}
		};
		callInterfaceImpl(msg);
	}

	/** Handling the call for the method notifyPrivacyGroupChanged. */
	public void notifyPrivacyGroupChanged ( boolean isFullPrivacy,  boolean isDefault,
			boolean requiresViWiPrivacySettingsUpdate ) {
			// The three flags are captured in their given order and passed to the implementation
			// in that order.
			final boolean isFullPrivacy$copy = isFullPrivacy;
			final boolean isDefault$copy = isDefault;
			final boolean requiresViWiPrivacySettingsUpdate$copy = requiresViWiPrivacySettingsUpdate;
		ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
			public Void callImplementation() {
				((IViwiServerService) mImplementation).notifyPrivacyGroupChanged(
						isFullPrivacy$copy, isDefault$copy,
						requiresViWiPrivacySettingsUpdate$copy);
				return null;
			}
		};
		// Like the other notify methods, this one gives the caller no result or failure signal.
		callInterfaceImpl(msg);
	}
}
