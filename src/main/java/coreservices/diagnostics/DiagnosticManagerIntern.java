package coreservices.diagnostics;

import mitetec.os.IBinder;
import mitetec.os.ServiceManager;

/**
 * This manager is used to connect all services an diagnostic actions to the core diagnostic service.
 */
public class DiagnosticManagerIntern extends DiagnosticManager {

	/**
	 * Defined states which can be reached by services.
	 * 
	 */
	public enum ServiceState {
		/**
		 * Initial state, never published to the diagnostic service
		 */
		UNDEFINED,
		/**
		 * Service registry is reachable
		 */
		SERVICE_REGISTRY_REACHABLE, 
		/**
		 * PNC does not detect the VIWI service
		 */
		PNC_VIWI_SERVICE_NOT_AVAILABLE, 
		/**
		 * PNC detects an implausible VIWI service
		 */
		PNC_VIWI_SERVICE_IMPLAUSIBLE
	
	}
	
	/**
	 * IDiagnosticManager used to write new diagnostics information Service value is only used internally
	 */
	private IDiagnosticManagerIntern mService;

	/**
	 * If no "diagnosticService" is registered, mService stays null and every later publish is
	 * silently dropped.
	 */
	public DiagnosticManagerIntern() {
		IBinder serviceBinder = ServiceManager.getSystemService("diagnosticService");
		if(serviceBinder != null) {
			// The lookup uses the IDiagnosticManager interface name, but the returned object must
			// also implement IDiagnosticManagerIntern or this cast throws.
			mService = (IDiagnosticManagerIntern) serviceBinder.queryInterface("coreservices.diagnostics.IDiagnosticManager");
		}
	}

	/**
	 * Used to indicate a change of a service state to the connected core diagnostic service.
	 * 
	 * @param diagnosticKey The key from the enum.
	 * @param diagnosticValue value associated with this state or null if not needed.
	 */
	public void publishServiceState(ServiceState diagnosticKey, Object diagnosticValue) {
		// UNDEFINED is never forwarded, matching its contract of never being published.
		if (mService != null && diagnosticKey != ServiceState.UNDEFINED) {
			mService.publishServiceState(diagnosticKey, diagnosticValue);
		}
	}
	
}
