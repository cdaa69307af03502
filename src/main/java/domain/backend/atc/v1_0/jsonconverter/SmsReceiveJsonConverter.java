package domain.backend.atc.v1_0.jsonconverter;

import domain.backend.atc.v1_0.models.sms.SmsReceive;

/**
 * JSON converter of the ATC SmsReceive.
 */
public class SmsReceiveJsonConverter extends AtcModelJsonConverter {
    public SmsReceiveJsonConverter() {
        super(SmsReceive.class);
    }
}
