package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license;

public enum Ltype {
    Regular,
    Trial;

    public static Ltype fromString(String value) {
        for (Ltype ltype : values()) {
            if (ltype.toString().equalsIgnoreCase(value)) {
                return ltype;
            }
        }
        return null;
    }
}
