/*
 * Wraps an IVoiceCall so that each call reaches the implementation through an InterfaceProxy
 * message. getId, getPriority and setListener pass their ProxyMsg with the method name to
 * callInterfaceImplSync and return what the implementation returned; dial and terminate pass
 * theirs to callInterfaceImpl and return nothing.
 */
package coreservices.voice;

import mitetec.os.InterfaceProxy;

public class VoiceCallProxy extends InterfaceProxy<IVoiceCall> implements IVoiceCall {
    public VoiceCallProxy(IVoiceCall impl) {
        super(impl, "coreservices.voice.v3.IVoiceCall");
    }

    @Override
    public int getId() {
        ProxyMsg<Integer> msg = new ProxyMsg<Integer>(this) {
            @Override
            public Integer callImplementation() {
                return mImplementation.getId();
            }
        };

        // The Integer result is unboxed to int on return.
        return  callInterfaceImplSync(msg, "getId");
    }

    @Override
    public int getPriority() {
        ProxyMsg<Integer> msg = new ProxyMsg<Integer>(this) {
            @Override
            public Integer callImplementation() {
                return mImplementation.getPriority();
            }
        };

        return  callInterfaceImplSync(msg, "getPriority");
    }

    @Override
    public void dial(final String destinationAddress, final int maxCallDuration)
            throws IllegalStateException {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.dial(destinationAddress, maxCallDuration);
                return null;
            }
        };

        callInterfaceImpl(msg);
    }

    @Override
    public void terminate(final int reason) throws IllegalStateException {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.terminate(reason);
                return null;
            }
        };

        callInterfaceImpl(msg);
    }

    @Override
    public boolean setListener(IVoiceCallListener listener) {
        // The caller's listener is wrapped in a VoiceCallListenerProxy before it is passed on, so
        // callbacks from the implementation also go through a proxy and not straight to that
        // listener.
        final VoiceCallListenerProxy proxy = new VoiceCallListenerProxy(listener);

        ProxyMsg<Boolean> msg = new ProxyMsg<Boolean>(this) {
            @Override
            public Boolean callImplementation() {
                return mImplementation.setListener(proxy);
            }
        };

        return  callInterfaceImplSync(msg, "setListener");
    }
}
