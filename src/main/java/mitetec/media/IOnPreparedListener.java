package mitetec.media;

import mitetec.os.IInterface;

/**
 * Told when a media player is prepared (not supported by the media player service).
 */
public interface IOnPreparedListener extends IInterface<IOnPreparedListener> {
}
