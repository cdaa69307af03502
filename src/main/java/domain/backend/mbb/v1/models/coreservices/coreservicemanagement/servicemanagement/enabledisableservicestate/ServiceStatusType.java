package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.enabledisableservicestate;

import domain.backend.mbb.v1.models.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class ServiceStatusType extends ModelObject {
    private EnableDisableServiceState mStatus;
    private List<StatusReasonType> mReason = new ArrayList<>();

    public EnableDisableServiceState getStatus() {
        return mStatus;
    }

    public List<StatusReasonType> getReason() {
        return mReason;
    }
}
