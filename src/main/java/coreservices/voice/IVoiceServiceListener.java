package coreservices.voice;

import mitetec.os.IInterface;

public interface IVoiceServiceListener extends IInterface<IVoiceServiceListener> {
    String DESCRIPTOR = "coreservices.voice.v3.IVoiceServiceListener";

    void onAction(IVoiceService service, int action, int serviceType);
}
