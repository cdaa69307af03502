package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.enabledisableservicestate;

public enum EnableDisableServiceState {
    Enabled,
    Disabled;

    public static EnableDisableServiceState fromString(String value) {
        for (EnableDisableServiceState enableDisableServiceState : values()) {
            if (enableDisableServiceState.toString().equalsIgnoreCase(value)) {
                return enableDisableServiceState;
            }
        }
        return null;
    }
}
