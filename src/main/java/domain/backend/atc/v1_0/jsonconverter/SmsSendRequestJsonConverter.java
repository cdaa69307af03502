package domain.backend.atc.v1_0.jsonconverter;

import domain.backend.atc.v1_0.models.sms.SmsSendRequest;

/**
 * JSON converter of the ATC SmsSendRequest.
 */
public class SmsSendRequestJsonConverter extends AtcModelJsonConverter {
    public SmsSendRequestJsonConverter() {
        super(SmsSendRequest.class);
    }
}
