/*
 * Wraps an IVoiceManager so that newVoiceSession runs on the implementation through a ProxyMsg
 * passed with the method name to callInterfaceImplSync; the session it returns goes straight back
 * to the caller.
 */
package coreservices.voice;

import mitetec.os.InterfaceProxy;

public class VoiceManagerProxy extends InterfaceProxy<IVoiceManager> implements IVoiceManager {
    public VoiceManagerProxy(IVoiceManager impl) {
        super(impl, "coreservices.voice.v3.IVoiceManager");
    }

    @Override
    public IVoiceSession newVoiceSession(final int type, final boolean autoStart)
            throws IllegalStateException {
        ProxyMsg<IVoiceSession> msg = new ProxyMsg<IVoiceSession>(this) {
            @Override
            public IVoiceSession callImplementation() {
                return mImplementation.newVoiceSession(type, autoStart);
            }
        };

        return callInterfaceImplSync(msg, "newVoiceSession");
    }
}
