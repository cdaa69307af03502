/*
 * Callback for implementers that need to learn that the Viwi server has started.
 */
package coreservices.viwi;

public interface IViwiServerState {
	void onServerStarted();
}
