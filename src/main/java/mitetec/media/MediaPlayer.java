package mitetec.media;

import java.io.IOException;

import mitetec.os.ServiceManager;

/**
 * Client side media player, backed by a player of the media player service ("mediaPlayerService"),
 * which is created on first use.
 */
public class MediaPlayer {

    /**
     * Told when playing has finished.
     */
    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    /**
     * Told when the data source could not be played.
     */
    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    private IMediaPlayer mPlayer;

    private IMediaPlayer getPlayer() {
        if (mPlayer == null) {
            IMediaPlayerService service =
                    (IMediaPlayerService) ServiceManager.getSystemServiceInterface("mediaPlayerService");
            if (service == null) {
                throw new IllegalStateException("Media player service not available");
            }
            mPlayer = service.createMediaPlayer();
        }
        return mPlayer;
    }

    public void setDataSource(String path) throws IOException {
        if (!getPlayer().setDataSource(path)) {
            throw new IOException("Cannot set data source " + path);
        }
    }

    public void prepare() throws IOException {
        if (!getPlayer().prepare()) {
            throw new IOException("Cannot prepare media player");
        }
    }

    public void start() {
        getPlayer().start();
    }

    public void stop() {
        getPlayer().stop();
    }

    public void reset() {
        getPlayer().reset();
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    /**
     * Gives the player back to the media player service.
     */
    public void release() {
        if (mPlayer != null) {
            IMediaPlayerService service =
                    (IMediaPlayerService) ServiceManager.getSystemServiceInterface("mediaPlayerService");
            if (service != null) {
                service.releaseMediaPlayer(mPlayer.asBinder());
            }
            mPlayer = null;
        }
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        getPlayer().setOnCompletionListener(new IOnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer player) {
                listener.onCompletion(MediaPlayer.this);
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        getPlayer().setOnErrorListener(new IOnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer player, int what, int extra) {
                return listener.onError(MediaPlayer.this, what, extra);
            }
        });
    }
}
