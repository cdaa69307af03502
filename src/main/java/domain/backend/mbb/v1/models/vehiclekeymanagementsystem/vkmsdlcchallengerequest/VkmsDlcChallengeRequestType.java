package domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmsdlcchallengerequest;

import domain.backend.mbb.v1.models.ModelObject;
import domain.backend.mbb.v1.models.sharedservices.library.commontypes.Vin;

public class VkmsDlcChallengeRequestType extends ModelObject {
    private Vin mVin;

    public void setVin(Vin vin) {
        mVin = vin;
    }
}
