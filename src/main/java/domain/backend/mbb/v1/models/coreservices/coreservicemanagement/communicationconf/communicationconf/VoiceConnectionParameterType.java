package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf;

import domain.backend.mbb.v1.models.ModelObject;

public class VoiceConnectionParameterType extends ModelObject {
    private String mType;
    private String mValue;
    private String mChecksum;

    public String getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }

    public String getChecksum() {
        return mChecksum;
    }
}
