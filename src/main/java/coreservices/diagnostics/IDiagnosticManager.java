package coreservices.diagnostics;

import mitetec.os.IInterface;

/**
 * Interface of the diagnostic service ("diagnosticService"): service states, connection steps, licenses and
 * the measurement blocks read by the diagnosis master.
 */
public interface IDiagnosticManager extends IInterface<IDiagnosticManager> {
    String DESCRIPTOR = "coreservices.diagnostics.IDiagnosticManager";

    void writeServiceSuccessState(String serviceId, int status, long diagTimeMs, long utcTimeMs);

    void writeServiceFailureState(String serviceId, int status, long diagTimeMs, long utcTimeMs);

    String getCoreServiceMeasurements();

    String getOnlineServiceMeasurements();

    void setLicenseDetails(String serviceId, ServiceLicenseStatus state, int expirationYear, int expirationMonth,
            int expirationDay);

    void writeStepSuccess(ConnectionSteps step, int status);

    void writeStepFailure(ConnectionSteps step, int status);
}
