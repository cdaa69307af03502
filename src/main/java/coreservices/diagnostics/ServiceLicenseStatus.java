package coreservices.diagnostics;

/**
 * License state of an online service as written to the diagnostic measurement block (255 = not available).
 */
public enum ServiceLicenseStatus {
    NONE(0),
    ACTIVATED(1),
    DEACTIVATED(2),
    EXPIRED(3),
    NOT_AVAILABLE(255);

    private final int mId;

    ServiceLicenseStatus(int id) {
        mId = id;
    }

    public int id() {
        return mId;
    }
}
