package domain.backend.atc.v1_0.jsonconverter;

import domain.backend.atc.v1_0.models.voice.VoiceNotification;

/**
 * JSON converter of the ATC VoiceNotification.
 */
public class VoiceNotificationJsonConverter extends AtcModelJsonConverter {
    public VoiceNotificationJsonConverter() {
        super(VoiceNotification.class);
    }
}
