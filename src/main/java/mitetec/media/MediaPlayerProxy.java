package mitetec.media;

import mitetec.os.IInterface;
import mitetec.os.InterfaceProxy;

/**
 * Proxy of one media player of the media player service. Listeners passed in are wrapped on the caller's
 * thread, so the service's calls on them run on the caller's Looper.
 */
public class MediaPlayerProxy extends InterfaceProxy<IMediaPlayer> implements IMediaPlayer {

    public MediaPlayerProxy(IMediaPlayer impl) {
        super(impl, DESCRIPTOR);
    }

    @Override
    public boolean setDataSource(final String path) {
        ProxyMsg<Boolean> msg = new ProxyMsg<Boolean>(this) {
            @Override
            public Boolean callImplementation() {
                return mImplementation.setDataSource(path);
            }
        };
        return this.<Boolean>callInterfaceImplSync(msg, "setDataSource");
    }

    @Override
    public boolean prepare() {
        ProxyMsg<Boolean> msg = new ProxyMsg<Boolean>(this) {
            @Override
            public Boolean callImplementation() {
                return mImplementation.prepare();
            }
        };
        return this.<Boolean>callInterfaceImplSync(msg, "prepare");
    }

    @Override
    public void start() {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.start();
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void stop() {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.stop();
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public boolean isPlaying() {
        ProxyMsg<Boolean> msg = new ProxyMsg<Boolean>(this) {
            @Override
            public Boolean callImplementation() {
                return mImplementation.isPlaying();
            }
        };
        return this.<Boolean>callInterfaceImplSync(msg, "isPlaying");
    }

    @Override
    public void reset() {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.reset();
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void setOnCompletionListener(IOnCompletionListener listener) {
        final IOnCompletionListener proxy = new OnCompletionListenerProxy(listener);
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.setOnCompletionListener(proxy);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void setOnErrorListener(IOnErrorListener listener) {
        final IOnErrorListener proxy = new OnErrorListenerProxy(listener);
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.setOnErrorListener(proxy);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    private static class OnCompletionListenerProxy extends InterfaceProxy<IOnCompletionListener>
            implements IOnCompletionListener {
        OnCompletionListenerProxy(IOnCompletionListener impl) {
            super((IInterface) impl, null);
        }

        @Override
        public void onCompletion(final IMediaPlayer player) {
            ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
                @Override
                public Void callImplementation() {
                    mImplementation.onCompletion(player);
                    return null;
                }
            };
            callInterfaceImpl(msg);
        }
    }

    private static class OnErrorListenerProxy extends InterfaceProxy<IOnErrorListener> implements IOnErrorListener {
        OnErrorListenerProxy(IOnErrorListener impl) {
            super((IInterface) impl, null);
        }

        /**
         * Posted to the listener's Looper; the listener's result is not passed back (always true).
         */
        @Override
        public boolean onError(final IMediaPlayer player, final int what, final int extra) {
            ProxyMsg<Boolean> msg = new ProxyMsg<Boolean>(this) {
                @Override
                public Boolean callImplementation() {
                    return mImplementation.onError(player, what, extra);
                }
            };
            callInterfaceImpl(msg);
            return true;
        }
    }
}
