package domain.vehicle.v2.models.vehiclelanguage;

import domain.vehicle.v2.models.PubSubMsgModel;

public class VehicleLanguage extends PubSubMsgModel {

    private LanguageInfo mMainLanguage;

    public VehicleLanguage() {
    }

    public VehicleLanguage(LanguageInfo mainLanguage) {
        mMainLanguage = mainLanguage;
    }

    public LanguageInfo getMainLanguage() {
        return mMainLanguage;
    }
}
