/*
 * Remote interface of the Viwi server side: it runs HTTP-style requests against a resource path,
 * takes change notifications for the service list, backend transactions, privacy groups and
 * dormant mode, and reports the installed-base and ECU capabilities.
 */
package coreservices.viwi;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBaseCollectionType;

import java.util.List;
import java.util.Map;

import mitetec.os.IInterface;

import viwi.capabilitiesmanagement.v2_0_0.models.EcuCapabilityObject;

public interface IViwiServerService extends IInterface<IViwiServerService> {
	/**
	 * Resolved at runtime to the fully qualified interface name,
	 * coreservices.viwi.IViwiServerService.
	 */
	public static final String DESCRIPTOR = IViwiServerService.class.getName();

	public boolean doRequest(String httpMethod, String path, Map<String, String[]> apiParams,
							 Integer connectTimeout, Integer readTimeout, Object payload,
							 ViwiRequestResultHandler viwiRequestResultHandler,
							 ViwiDataListener viwiDataListener, Integer viwiVehicleDataInstanceId, String contentType);

	public void notifyServiceListChanged();

	public void notifyBackendTransactionListChanged();

	public void notifyPrivacyGroupChanged(boolean locationAllowed, boolean diagnosticsAllowed, boolean telemetryAllowed);

	public void notifyDormantModeChanged(boolean isDormant);

	public InstalledBaseCollectionType getCapabilities();

	public List<EcuCapabilityObject> getEcuCapabilities();
}
