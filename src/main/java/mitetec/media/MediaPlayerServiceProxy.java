package mitetec.media;

import mitetec.os.IBinder;
import mitetec.os.InterfaceProxy;

/**
 * Proxy of the media player service.
 */
public class MediaPlayerServiceProxy extends InterfaceProxy<IMediaPlayerService> implements IMediaPlayerService {

    public MediaPlayerServiceProxy(IMediaPlayerService impl) {
        super(impl, DESCRIPTOR);
    }

    @Override
    public IMediaPlayer createMediaPlayer() {
        ProxyMsg<IMediaPlayer> msg = new ProxyMsg<IMediaPlayer>(this) {
            @Override
            public IMediaPlayer callImplementation() {
                return mImplementation.createMediaPlayer();
            }
        };
        return this.<IMediaPlayer>callInterfaceImplSync(msg, "createMediaPlayer");
    }

    @Override
    public void releaseMediaPlayer(final IBinder player) {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.releaseMediaPlayer(player);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }
}
