/*
 * Provisioning states, each with an integer value. NOT_REGISTERED and UNKNOWN both carry 0, so the
 * value alone cannot tell them apart.
 */
package coreservices.provisioning;

public enum ProvisioningState {

	NOT_REGISTERED (0),
	REGISTRATION_DONE (2),
    UNKNOWN (0);

	private final int mValState;
	
	private ProvisioningState(int val) {
		this.mValState = val;
	}
	
	public int getValState(){
		return mValState;
	}
	
}
