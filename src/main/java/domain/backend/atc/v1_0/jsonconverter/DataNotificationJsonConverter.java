package domain.backend.atc.v1_0.jsonconverter;

import domain.backend.atc.v1_0.models.data.DataNotification;

/**
 * JSON converter of the ATC DataNotification.
 */
public class DataNotificationJsonConverter extends AtcModelJsonConverter {
    public DataNotificationJsonConverter() {
        super(DataNotification.class);
    }
}
