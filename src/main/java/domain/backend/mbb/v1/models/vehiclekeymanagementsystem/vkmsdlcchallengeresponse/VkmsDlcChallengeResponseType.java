package domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmsdlcchallengeresponse;

import domain.backend.mbb.v1.models.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class VkmsDlcChallengeResponseType extends ModelObject {
    private List<Byte> mFazitChallenge = new ArrayList<>();

    public List<Byte> getFazitChallenge() {
        return mFazitChallenge;
    }
}
