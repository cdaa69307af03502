package mitetec.media;

import mitetec.os.IInterface;

/**
 * One media player of the media player service.
 */
public interface IMediaPlayer extends IInterface<IMediaPlayer> {
    String DESCRIPTOR = "mitetec.media.IMediaPlayer";

    boolean setDataSource(String path);

    boolean prepare();

    void start();

    void stop();

    boolean isPlaying();

    void reset();

    void setOnCompletionListener(IOnCompletionListener listener);

    void setOnErrorListener(IOnErrorListener listener);
}
