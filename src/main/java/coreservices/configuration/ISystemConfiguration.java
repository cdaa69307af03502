/*
 * Declares a configuration interface with one operation, downloadDLC, whose DESCRIPTOR is a fixed
 * string.
 */
package coreservices.configuration;

import mitetec.os.IInterface;

public interface ISystemConfiguration extends IInterface<ISystemConfiguration> {
	static final String DESCRIPTOR = "coreservices.cloud.ISystemConfiguration";

	void downloadDLC();
}
