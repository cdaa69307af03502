package mitetec.media;

import mitetec.os.IInterface;

/**
 * Told when a media player could not play (what: error code).
 */
public interface IOnErrorListener extends IInterface<IOnErrorListener> {
    boolean onError(IMediaPlayer player, int what, int extra);
}
