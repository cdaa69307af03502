package domain.backend.mbb.v1.models.sharedservices.library.commontypes;

import domain.backend.mbb.v1.models.ModelObject;

public class Vin extends ModelObject {
    private String mTheVIN;

    public void setTheVIN(String theVIN) {
        mTheVIN = theVIN;
    }
}
