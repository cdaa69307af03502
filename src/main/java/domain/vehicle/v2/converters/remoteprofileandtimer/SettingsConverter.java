package domain.vehicle.v2.converters.remoteprofileandtimer;

import domain.vehicle.v2.models.remoteprofileandtimer.Settings;

import viwi.chargingmanagement.extended.v0_2_0.models.SettingObject;

public class SettingsConverter {

    public Settings convertFromViwiModel(SettingObject object) {
        return new Settings(object.getId(), object.getName());
    }
}
