package mitetec.media;

import mitetec.os.IBinder;
import mitetec.os.IInterface;

/**
 * Interface of the media player service: creates and releases media players.
 */
public interface IMediaPlayerService extends IInterface<IMediaPlayerService> {
    String DESCRIPTOR = "mitetec.media.IMediaPlayerService";

    IMediaPlayer createMediaPlayer();

    /**
     * @param player the binder of the media player returned by {@link #createMediaPlayer()}
     */
    void releaseMediaPlayer(IBinder player);
}
