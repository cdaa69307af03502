/*
 * Holds the string names of two shared-preference stores and the keys used inside them for the
 * user list, license warning confirmations and the primary user's login and name details.
 */
package coreservices.rolesandrights;

/**
 * Contains the constants needed by RuR
 *
 */
public class RuRConstants {
	
	public static final String USER_LIST_SHARED_PREFS_NAME = "RuRUserListPersistence";

	public static final String RUR_CONFIRM_LICENSE_WARNINGS = "LicenseWarningConfirmations"; 
	public static final String USER_LIST_SHARED_PREFS_KEY_PREFIX = "User$"; 

	public static final String USER_INFO_SHARED_PREFS_NAME = "RuRUserInfoPersistence";

	// for storing information about the primary user
	
	public static final String PRIMARY_USER_LOGIN_TYPE_KEY = "userLoginType";
	public static final String PRIMARY_USER_LOGIN_NAME_KEY = "loginName";
	public static final String PRIMARY_USER_FIRST_NAME_KEY = "firstname";
	public static final String PRIMARY_USER_LAST_NAME_KEY = "lastname";
	public static final String PRIMARY_USER_IAA_LOGIN_TYPE_RUR_V1_KEY = "userLoginTypeRuRv1Active";

}
