package domain.backend.atc.v1_0.models.sms;

public class SmsReceiveAck {
}
