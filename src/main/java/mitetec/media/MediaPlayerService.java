package mitetec.media;

import mitetec.app.Service;

/**
 * Base of the media player service ("mediaPlayerService"), which plays voice prompt files.
 */
public abstract class MediaPlayerService extends Service {
}
