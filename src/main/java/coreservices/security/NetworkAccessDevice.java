package coreservices.security;

/**
 * Stub network access device: it always reports being unlocked and
 * lock/unlock always succeed.
 *
 */
public class NetworkAccessDevice {
	
	/**
	 * Always returns true and changes no state, so isLocked stays false.
	 */
	public static boolean lock() {return true;}
	public static boolean unlock() {return true;}
	public static boolean isLocked() {return false;}
	public static boolean isUnlocked() {return true;}

}
