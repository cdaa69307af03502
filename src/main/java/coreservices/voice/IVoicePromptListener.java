package coreservices.voice;

import mitetec.os.IInterface;

public interface IVoicePromptListener extends IInterface<IVoicePromptListener> {
    String DESCRIPTOR = "coreservices.voice.v3.IVoicePromptListener";

    void onPromptStateChanged(IVoicePrompt prompt, int state);

    void onAudioStateChanged(IVoicePrompt prompt, int state);

    void onPromptTerminated(IVoicePrompt prompt, int reason);
}
