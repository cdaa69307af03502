package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf;

import domain.backend.mbb.v1.models.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class CommunicationParametersType extends ModelObject {
    private Long mProfileID;
    private List<MobileNetworkParametersType> mMobileNetworkParameters = new ArrayList<>();
    private BackendCommunicationParametersType mBackendCommunicationParameters;
    private VoiceConnectionParametersSetType mVoiceConnectionParametersSet;

    public long getProfileID() {
        return null != mProfileID ? mProfileID : 0L;
    }

    public List<MobileNetworkParametersType> getMobileNetworkParameters() {
        return mMobileNetworkParameters;
    }

    public BackendCommunicationParametersType getBackendCommunicationParameters() {
        return mBackendCommunicationParameters;
    }

    public boolean hasBackendCommunicationParameters() {
        return null != mBackendCommunicationParameters;
    }

    public VoiceConnectionParametersSetType getVoiceConnectionParametersSet() {
        return mVoiceConnectionParametersSet;
    }

    public boolean hasVoiceConnectionParametersSet() {
        return null != mVoiceConnectionParametersSet;
    }
}
