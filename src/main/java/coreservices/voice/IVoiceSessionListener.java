package coreservices.voice;

import mitetec.os.IInterface;

public interface IVoiceSessionListener extends IInterface<IVoiceSessionListener> {
    String DESCRIPTOR = "coreservices.voice.v3.IVoiceSessionListener";

    void onOpen(IVoiceSession session);

    void onClose(IVoiceSession session, int reason);
}
