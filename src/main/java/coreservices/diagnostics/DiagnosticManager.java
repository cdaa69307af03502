package coreservices.diagnostics;

import mitetec.os.IBinder;
import mitetec.os.ServiceManager;

/**
 * Client side access to the diagnostic service ("diagnosticService").
 */
public class DiagnosticManager {
    private IDiagnosticManager mService;

    public DiagnosticManager() {
        IBinder serviceBinder = ServiceManager.getSystemService("diagnosticService");
        if (serviceBinder != null) {
            mService = (IDiagnosticManager) serviceBinder.queryInterface(IDiagnosticManager.DESCRIPTOR);
        }
    }

    public void writeServiceSuccessState(String serviceId, int status, long diagTimeMs, long utcTimeMs) {
        if (mService != null) {
            mService.writeServiceSuccessState(serviceId, status, diagTimeMs, utcTimeMs);
        }
    }

    public void writeServiceFailureState(String serviceId, int status, long diagTimeMs, long utcTimeMs) {
        if (mService != null) {
            mService.writeServiceFailureState(serviceId, status, diagTimeMs, utcTimeMs);
        }
    }
}
