package domain.backend.mbb.v1.models.authentictime.authentictimesync;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class AuthenticTimeRequest extends SynchronousRequest {

    public AuthenticTimeRequest() {
        super("authenticTimeSync_v1_0_0", "GET", "authenticTimeSync_v1_0_0");
    }
}
