package domain.backend.atc.v1_0.jsonconverter;

import domain.backend.atc.v1_0.models.sms.SmsReceiveAck;

/**
 * JSON converter of the ATC SmsReceiveAck.
 */
public class SmsReceiveAckJsonConverter extends AtcModelJsonConverter {
    public SmsReceiveAckJsonConverter() {
        super(SmsReceiveAck.class);
    }
}
