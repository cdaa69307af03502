package coreservices.diagnostics;

/**
 * Internal extension of IDiagnosticManager for publishing service states.
 */
public interface IDiagnosticManagerIntern extends IDiagnosticManager {

	/**
	 * serviceStateInfo may be null when the state carries no value.
	 */
	public void publishServiceState(DiagnosticManagerIntern.ServiceState serviceState, Object serviceStateInfo);

}
