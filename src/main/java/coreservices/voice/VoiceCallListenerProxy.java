/*
 * Relays call-listener callbacks to a wrapped listener through InterfaceProxy. Each method packs
 * its arguments into a ProxyMsg whose callImplementation calls the same method on mImplementation,
 * then hands it to callInterfaceImpl. No callback returns a value, so none of them uses the Sync
 * variant.
 */
package coreservices.voice;

import mitetec.os.InterfaceProxy;

public class VoiceCallListenerProxy extends InterfaceProxy<IVoiceCallListener> implements IVoiceCallListener {
    public VoiceCallListenerProxy(IVoiceCallListener impl) {
        super(impl, "coreservices.voice.v3.IVoiceCallListener");
    }

    @Override
    public void onCallStateChanged(final IVoiceCall call, final int state, final int subState) {
        // Parameters are final so that the anonymous message can still read them when
        // callImplementation runs.
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.onCallStateChanged(call, state, subState);
                return null;
            }
        };

        callInterfaceImpl(msg);
    }

    @Override
    public void onCallTerminated(final IVoiceCall call, final int reason) {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.onCallTerminated(call, reason);
                return null;
            }
        };

        callInterfaceImpl(msg);
    }

    @Override
    public void onAudioStateChanged(final IVoiceCall call, final int state) {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.onAudioStateChanged(call, state);
                return null;
            }
        };

        callInterfaceImpl(msg);
    }
}
