/*
 * Key assignment modes, each paired with the short value that GeneralStatusData writes to and
 * reads from its preferences.
 */
package coreservices.users;

//const enumeration type for different key assignment modes
    public enum KeyModeEnum {
        OFF("off", (short) 1),
        MANUAL("manual", (short) 2),
        AUTOMATIC("automatic", (short) 3);

        private final String mDescription;
        private final short mKeyModeVal;

        KeyModeEnum(String description, short keyModeVal) {
            mDescription = description;
            mKeyModeVal = keyModeVal;
        }

        String getDescription() {
            return mDescription;
        }

        short getValue(){
            return mKeyModeVal;
        }

        /**
         * Linear search by short value. Any unmatched value, for example 0, falls back to
         * AUTOMATIC rather than null.
         */
        static KeyModeEnum getByValue(short value) {
            for (KeyModeEnum s : KeyModeEnum.values()) {
                if (s.getValue() == value) return s;
            }
            return AUTOMATIC;
        }
    }
