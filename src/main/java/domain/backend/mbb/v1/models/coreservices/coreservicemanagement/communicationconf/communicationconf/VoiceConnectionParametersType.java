package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf;

import domain.backend.mbb.v1.models.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class VoiceConnectionParametersType extends ModelObject {
    private String mServiceId;
    private List<VoiceConnectionParameterType> mVoiceConnectionParameter = new ArrayList<>();

    public String getServiceId() {
        return mServiceId;
    }

    public List<VoiceConnectionParameterType> getVoiceConnectionParameter() {
        return mVoiceConnectionParameter;
    }
}
