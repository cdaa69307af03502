package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf;

import domain.backend.mbb.v1.models.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class VoiceConnectionParametersSetType extends ModelObject {
    private List<VoiceConnectionParametersType> mVoiceConnectionParameters = new ArrayList<>();

    public List<VoiceConnectionParametersType> getVoiceConnectionParameters() {
        return mVoiceConnectionParameters;
    }
}
