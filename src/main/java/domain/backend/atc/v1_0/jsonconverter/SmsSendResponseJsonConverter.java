package domain.backend.atc.v1_0.jsonconverter;

import domain.backend.atc.v1_0.models.sms.SmsSendResponse;

/**
 * JSON converter of the ATC SmsSendResponse.
 */
public class SmsSendResponseJsonConverter extends AtcModelJsonConverter {
    public SmsSendResponseJsonConverter() {
        super(SmsSendResponse.class);
    }
}
