/*
 * Wraps an IDiagnosticManager implementation so that each interface call becomes a ProxyMsg. Its
 * callImplementation forwards the same arguments to mImplementation, and the message is handed to
 * the InterfaceProxy base. Methods without a result go through callInterfaceImpl. The two
 * measurement getters go through callInterfaceImplSync with their method name and cast what it
 * returns to String.
 */
package coreservices.diagnostics;

import mitetec.os.IInterface;
import mitetec.os.InterfaceProxy;

public class DiagnosticManagerProxy extends InterfaceProxy<IDiagnosticManager> implements IDiagnosticManagerIntern {

	public DiagnosticManagerProxy(IDiagnosticManager impl) {
		// The implementation must also be an IInterface, or this cast fails on construction; the
		// descriptor matches the one DiagnosticManagerIntern queries from the binder.
		super((IInterface)impl, "coreservices.diagnostics.IDiagnosticManager");
	}

	
	@Override
	public void writeServiceSuccessState(String serviceId, final int status, final long diagTimeMs, final long utcTimeMs) {
		// The anonymous message captures these parameters, so they must stay effectively final;
		// serviceId qualifies without the modifier.
		InterfaceProxy.ProxyMsg msg = new ProxyMsg() {
			@Override
			public Void callImplementation() {
				mImplementation.writeServiceSuccessState(serviceId, status, diagTimeMs, utcTimeMs);
				return null;
			}
		};
		callInterfaceImpl(msg);
	}

	@Override
	public void writeServiceFailureState(String serviceId, final int status, final long diagTimeMs, final long utcTimeMs) {
		InterfaceProxy.ProxyMsg msg = new ProxyMsg() {
			@Override
			public Void callImplementation() {
				mImplementation.writeServiceFailureState(serviceId, status, diagTimeMs, utcTimeMs);
				return null;
			}
		};
		callInterfaceImpl(msg);
	}

	@Override
	public String getCoreServiceMeasurements() {
		InterfaceProxy.ProxyMsg msg = new ProxyMsg() {
			@Override
			public String callImplementation() {
				return mImplementation.getCoreServiceMeasurements();
			}
		};
		// The Object returned by the base call is cast to String, matching what callImplementation
		// returns here.
		return (String) callInterfaceImplSync(msg, "getCoreServiceMeasurements");
	}

	@Override
	public String getOnlineServiceMeasurements() {
		InterfaceProxy.ProxyMsg msg = new ProxyMsg() {
			@Override
			public String callImplementation() {
				return mImplementation.getOnlineServiceMeasurements();
			}
		};
		return (String) callInterfaceImplSync(msg, "getOnlineServiceMeasurements");
	}

	@Override
	public void setLicenseDetails(String serviceId, final ServiceLicenseStatus state, final int expirationYear, final int expirationMonth, final int expirationDay) {
		InterfaceProxy.ProxyMsg msg = new ProxyMsg() {
			@Override
			public Void callImplementation() {
				mImplementation.setLicenseDetails(serviceId, state, expirationYear, expirationMonth, expirationDay);
				return null;
			}
		};
		callInterfaceImpl(msg);
	}

	public String getIdentificationData(Identifier diagId) {
	    throw new UnsupportedOperationException("Not supported yet.");
	}
	
	@Override
	public void writeStepSuccess(final ConnectionSteps stepId, final int status) {
		InterfaceProxy.ProxyMsg msg = new ProxyMsg() {
			@Override
			public Void callImplementation() {
				mImplementation.writeStepSuccess(stepId, status);
				return null;
			}
		};
		callInterfaceImpl(msg);
	}

	@Override
	public void writeStepFailure(final ConnectionSteps stepId, final int status) {
		InterfaceProxy.ProxyMsg msg = new ProxyMsg() {
			@Override
			public Void callImplementation() {
				mImplementation.writeStepFailure(stepId, status); 
				return null;
			}
		};
		callInterfaceImpl(msg);	
	}

	@Override
	public void publishServiceState(final 	DiagnosticManagerIntern.ServiceState diagnosticKey, final Object diagnosticValue) {
		InterfaceProxy.ProxyMsg msg = new ProxyMsg() {
			@Override
			public Void callImplementation() {
				((IDiagnosticManagerIntern) mImplementation).publishServiceState(diagnosticKey, diagnosticValue);
				return null;
			}
		};
		callInterfaceImpl(msg);
		
	}
	

}
