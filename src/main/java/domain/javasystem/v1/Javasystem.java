package domain.javasystem.v1;

/**
 * Constants of the system ECU interfaces. The names of the constants are looked up by value for
 * log messages (coreservices.util.StaticMemberNameToString).
 */
public final class Javasystem {

    private Javasystem() {
    }

    /** Status codes of the CAIMAN responses. */
    public static final class CaimanStatus {
        public static final int CAIMAN_OK = 0;
        public static final int CAIMAN_NOT_READY = 4;
        public static final int CAIMAN_NO_DATA = 29;

        private CaimanStatus() {
        }
    }

    /** Error codes of the VKMS manager responses. */
    public static final class VkmsJavaErrorCode {
        public static final short VKMS_OK = 0;
        public static final short VKMS_GENERAL_ERROR = 23;

        private VkmsJavaErrorCode() {
        }
    }
}
