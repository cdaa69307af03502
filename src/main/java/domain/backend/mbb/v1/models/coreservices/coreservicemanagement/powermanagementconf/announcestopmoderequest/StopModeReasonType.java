package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.powermanagementconf.announcestopmoderequest;

public enum StopModeReasonType {
    _24hBudgetExpired("24hBudgetExpired"),
    TotalBudgetExpired("TotalBudgetExpired"),
    CANEnergyShutoff("CANEnergyShutoff");

    private final String mValue;

    StopModeReasonType(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
