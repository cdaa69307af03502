package coreservices.voice;

import mitetec.os.IInterface;

public interface IVoiceCallListener extends IInterface<IVoiceCallListener> {
    String DESCRIPTOR = "coreservices.voice.v3.IVoiceCallListener";

    void onCallStateChanged(IVoiceCall call, int state, int subState);

    void onCallTerminated(IVoiceCall call, int reason);

    void onAudioStateChanged(IVoiceCall call, int state);
}
