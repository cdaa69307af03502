package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rarfault;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousResponse;

public class RarFaultResponse extends SynchronousResponse {
    private FaultType mRarFault;

    public FaultType getRarFault() {
        return mRarFault;
    }

    public boolean hasRarFault() {
        return null != mRarFault;
    }
}
