package domain.backend.atc.v1_0.jsonconverter;

import domain.backend.atc.v1_0.models.modem.ModemInfoNotification;

/**
 * JSON converter of the ATC ModemInfoNotification.
 */
public class ModemInfoNotificationJsonConverter extends AtcModelJsonConverter {
    public ModemInfoNotificationJsonConverter() {
        super(ModemInfoNotification.class);
    }
}
