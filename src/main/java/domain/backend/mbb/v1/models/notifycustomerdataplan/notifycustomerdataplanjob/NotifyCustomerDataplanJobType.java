package domain.backend.mbb.v1.models.notifycustomerdataplan.notifycustomerdataplanjob;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class NotifyCustomerDataplanJobType extends AbstractJob {
    private Long mStatus;

    public long getStatus() {
        return null != mStatus ? mStatus : 0L;
    }
}
