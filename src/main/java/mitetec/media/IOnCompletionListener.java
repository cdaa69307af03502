package mitetec.media;

import mitetec.os.IInterface;

/**
 * Told when a media player has finished playing.
 */
public interface IOnCompletionListener extends IInterface<IOnCompletionListener> {
    void onCompletion(IMediaPlayer player);
}
