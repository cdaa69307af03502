package coreservices.io;

import mitetec.os.IInterface;

/**
 * @brief This interface should be implemented by a secure file storage
 * service. It can be used by its clients to store and load secure
 * data with replay protection or without.
 */
public interface ISecureFileStorage extends IInterface<ISecureFileStorage> {
	/**
	 * Passed as the descriptor when SecureFileStorageService constructs its InterfaceProxy. It
	 * matches the fully qualified interface name.
	 */
	public static final String DESCRIPTOR = "coreservices.io.ISecureFileStorage";

	/**
	 * @brief The client calls this method to save data with replay protection.
	 * This method is blocking.
	 * @param data This is the data that should be saved in the SFS.
	 * @param id This is the user defined data id. The user can later
	 * reference the data through this id. May not be null.
	 * @return true if the data could be sealed successfully with replay protection.
	 */
	public <T> boolean saveDataReplayProtection(T data, String id);

	/**
	 * @brief This method returns the data with this id or null if no data with
	 * this id is present. This method is blocking.
	 * @param id This is the user defined data id. May not be null.
	 * @return The data that corresponds to this id or null.
	 */
	public <T> T loadDataReplayProtection(String id, Class<T> dataClass);

	/**
	 * @brief The client calls this method to save data without replay protection.
	 * This method is blocking.
	 * @param data This is the data that should be saved in the SFS.
	 * @param id This is the user defined data id. The user can later
	 * reference the data through this id. May not be null.
	 * @return true if the data could be sealed successfully without replay protection.
	 */
	public <T> boolean saveData(T data, String id);

	/**
	 * @brief This method returns the data with this id or null if no data with
	 * this id is present. This method is blocking.
	 * @param id This is the user defined data id. May not be null.
	 * @return The data that corresponds to this id or null.
	 */
	public <T> T loadData(String id, Class<T> dataClass);
}
