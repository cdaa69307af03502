/*
 * Declares the interface for registering and unregistering SITM token listeners; DESCRIPTOR is
 * this interface's class name.
 */
package coreservices.configuration;

import mitetec.os.IInterface;

public interface ISitmTokenManager extends IInterface<ISitmTokenManager> {
	static final String DESCRIPTOR = ISitmTokenManager.class.getName();

	void addSitmTokenListener(ISitmTokenListener listener);

	void removeSitmTokenListener(ISitmTokenListener listener);
}
