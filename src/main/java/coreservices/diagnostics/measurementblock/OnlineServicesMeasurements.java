package coreservices.diagnostics.measurementblock;

import mitetec.content.SharedPreferences;

public class OnlineServicesMeasurements {
    /**
     * Each getter reads one preference and turns it into the fixed-width bytes of one measurement
     * field.
     */
    public static class IAA {
        /**
         * Width of the two-byte fields; the role, authentication level, security mode and token
         * status fields are one byte.
         */
        static final int MSRMT_SIZE = 2; // bytes
        static final int DEFAULT = 0;
        static final boolean DEFAULT_BOOLEAN = false;
        static final String DEFAULT_STRING = "";

        static final int TOKEN_NOT_VALID = 0;
        static final int TOKEN_VALID = 1;
        static final int SEC_MODE_ON = 1;
        static final int SEC_MODE_OFF = 0;

        static final int MBB_ID_SIZE = 30;

        /**
         * Status of the User Profile picture
         *
         * @param shPrefIAA IAA preference file to read values from
         * @return user picture status
         */
        public static byte[] getUserPictureStatus(SharedPreferences shPrefIAA) {
            // A missing key reads as DEFAULT, so an absent value and a stored 0 give the same
            // bytes.
            int userPicStatus = shPrefIAA.getInt("UserPictureStatus", DEFAULT);
            byte[] result = Utils.getByteArrayFromInt(userPicStatus, OnlineServicesMeasurements.IAA.MSRMT_SIZE);
            return result;
        }

        /**
         * role of the user
         *
         * @param shPrefIAA IAA preference file to read values from
         * @return user role
         */
        public static byte[] getUserRole(SharedPreferences shPrefIAA) {
            int userRole = shPrefIAA.getInt("UserRole", DEFAULT);
            byte[] result = Utils.getByteArrayFromInt(userRole, 1);
            return result;
        }

        /**
         * Current authentication level
         *
         * @param shPrefIAA IAA preference file to read values from
         * @return user authentication level
         */
        public static byte[] getAuthenticationLevel(SharedPreferences shPrefIAA) {
            int authLevel = shPrefIAA.getInt("AuthenticationLevel", DEFAULT);
            byte[] result = Utils.getByteArrayFromInt(authLevel, 1);
            return result;
        }

        /**
         * Status of the security mode
         * ON = 1, OFF = 0;
         *
         * @param shPrefIAA IAA preference file to read values from
         * @return user SecurityMode status
         */
        public static byte[] getSecurityMode(SharedPreferences shPrefIAA) {
            boolean secMode = shPrefIAA.getBoolean("SecurityMode", DEFAULT_BOOLEAN);
            byte[] result;
            // The boolean is written as one byte: 1 when set, 0 when not set or missing.
            if (secMode)
                result = Utils.getByteArrayFromInt(SEC_MODE_ON, 1);
            else
                result = Utils.getByteArrayFromInt(SEC_MODE_OFF, 1);
            return result;
        }

        /**
         * Status of the Local Secure PIN code
         *
         * @param shPrefIAA IAA preference file to read values from
         * @return user LocalSecurePINStatus
         */
        public static byte[] getLocalSecurePINStatus(SharedPreferences shPrefIAA) {
            int localSecPINStatus = shPrefIAA.getInt("LocalSecurePINStatus", DEFAULT);
            byte[] result = Utils.getByteArrayFromInt(localSecPINStatus, OnlineServicesMeasurements.IAA.MSRMT_SIZE);
            return result;
        }

        /**
         * Token expiration date
         *
         * @param shPrefIAA IAA preference file to read values from
         * @return user token expiration date
         */
        public static byte[] getTokenExpirationDate(SharedPreferences shPrefIAA) {
            // Read as an int and written into MSRMT_SIZE bytes, like the other two-byte fields.
            int tokenExpDate = shPrefIAA.getInt("TokenExpirationDate", DEFAULT);
            byte[] result = Utils.getByteArrayFromInt(tokenExpDate, OnlineServicesMeasurements.IAA.MSRMT_SIZE);
            return result;
        }

        /**
         * The current state of the TOKEN
         * Valid = 1, Invalid = 0;
         *
         * @param shPrefIAA IAA preference file to read values from
         * @return token status
         */
        public static byte[] getTokenStatus(SharedPreferences shPrefIAA) {
            boolean tokenStatus = shPrefIAA.getBoolean("TokenStatus", DEFAULT_BOOLEAN);
            byte[] result;
            // Missing key reads as false and is written as TOKEN_NOT_VALID (0).
            if (tokenStatus)
                result = Utils.getByteArrayFromInt(TOKEN_VALID, 1);
            else
                result = Utils.getByteArrayFromInt(TOKEN_NOT_VALID, 1);
            return result;
        }

        /**
         * Active MBB ID -
         * Name in ASCII format
         *
         * @param activeMBBid the Name in ASCII format
         * @return Active MBB id as ASCII bytes
         */
        public static byte[] getActiveMBBId(String activeMBBid) {
            // Always a MBB_ID_SIZE (30) byte field, whatever the length of the name.
            byte[] result = Utils.stringToASCIIBytes(activeMBBid, MBB_ID_SIZE);
            return result;
        }
    }

}
