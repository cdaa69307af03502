/*
 * Runs a service that hands out media player proxies and turns playback into pub/sub messages.
 * onCreate subscribes to play-state messages and registers a proxy binder around mImpl as
 * "mediaPlayerService"; onDestroy undoes both. Each player is kept in a map keyed by its proxy
 * binder until released. start and stop publish requests on the aux channel, and each state
 * message from the baseband channel goes to every registered player's listeners.
 */
package mitetec.media;

import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;

import domain.vehicle.v1.models.UInt8;
import domain.vehicle.v1.models.VoicePrompt;

import java.io.File;
import java.util.HashMap;

import mitetec.content.Intent;
import mitetec.os.Bundle;
import mitetec.os.IBinder;
import mitetec.os.RemoteException;
import mitetec.os.ServiceManager;
import mitetec.util.Log;

public class MediaPlayerServiceImpl extends MediaPlayerService {
	private static final String LOG_TAG = "MediaPlayerService";

	// Maps the binder of each media player proxy to its MediaPlayer.
	private final HashMap mMediaPlayers = new HashMap();

	/**
	 * Shared by binder calls and the message listener; every access synchronizes on the map.
	 */
	private Messenger mMessenger;

	private final AudioManMessageListener mMessageListener = new AudioManMessageListener();

	private IBinder mBinder;

	@Override
	public void onCreate() {
		super.onCreate();

		// The messenger must exist before subscribing and before any player calls start or stop,
		// which publish through it.
		mMessenger = new Messenger(this);

		mMessenger.subscribe(ChannelIntern.BASEBAND_SYSTEM_CHANNEL,
				SystemPubSubId.MediaPlayer.STATE, mMessageListener);

		// mImpl is set by a field initializer, so it is ready when onCreate runs.
		mBinder = new MediaPlayerServiceProxy(mImpl).asBinder();

		ServiceManager.addService("mediaPlayerService", mBinder);
	}

	@Override
	public void onDestroy() {
		// Teardown runs in reverse order: unregister first, then drop the subscription.
		ServiceManager.removeService("mediaPlayerService");

		mMessenger.unsubscribe(ChannelIntern.BASEBAND_SYSTEM_CHANNEL,
				SystemPubSubId.MediaPlayer.STATE, mMessageListener);

		super.onDestroy();
	}

	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public boolean onUnbind(Intent intent) {
		return true;
	}

	private final IMediaPlayerService mImpl = new IMediaPlayerService() {
		public IMediaPlayer createMediaPlayer() {
			MediaPlayer mp = new MediaPlayer();
			MediaPlayerProxy proxy = new MediaPlayerProxy(mp);

			synchronized (mMediaPlayers) {
				// Save the proxy binder and its MediaPlayer to the HashMap.
				mMediaPlayers.put(proxy.asBinder(), mp);
			}

			return proxy;
		}

		public void releaseMediaPlayer(IBinder player) {
			synchronized (mMediaPlayers) {
				// Deregister the media player.
				mMediaPlayers.remove(player);
			}
		}
	};

	private class MediaPlayer implements IMediaPlayer {
		private File mFile;

		private boolean mIsPlaying = false;

		private IOnCompletionListener mOnCompletionListener;

		private IOnErrorListener mOnErrorListener;

		public boolean setDataSource(String path) {
			// The path is not checked for existence; start later sends only its absolute path.
			mFile = new File(path);

			return true;
		}

		public boolean prepare() {
			return true;
		}

		public void prepareAsync() {
			Log.e(LOG_TAG, "prepareAsync is not expected to be called");
		}

		public void start() {
			if (mFile != null) {
				// The flag is set before publishing and stays true until stop, reset or a state
				// message clears it.
				mIsPlaying = true;

				VoicePrompt voicePrompt = new VoicePrompt();

				voicePrompt.setId(mFile.getAbsolutePath());

				mMessenger.publish(ChannelIntern.BASEBAND_AUX_SYSTEM_CHANNEL,
						SystemPubSubId.MediaPlayer.START, voicePrompt);

			} else {
				Log.e(LOG_TAG, "Can't start playing, because data source is not set!");
			}
		}

		public void stop() {
			mIsPlaying = false;

			// STOP carries no payload and is published even when nothing is playing.
			mMessenger.publish(ChannelIntern.BASEBAND_AUX_SYSTEM_CHANNEL,
					SystemPubSubId.MediaPlayer.STOP, null);
		}

		public void pause() {
			Log.e(LOG_TAG, "pause is not expected to be called");
		}

		public boolean isPlaying() {
			return mIsPlaying;
		}

		public int getDuration() {
			Log.e(LOG_TAG, "getDuration is not expected to be called");

			return 0;
		}

		public void reset() {
			if (mIsPlaying) {
				stop();
			}

			// With the file cleared, start logs an error until setDataSource is called again.
			mFile = null;

			mOnCompletionListener = null;

			mOnErrorListener = null;
		}

		public void setLooping(boolean looping) {
			Log.e(LOG_TAG, "setLooping is not expected to be called");
		}

		public boolean isLooping() {
			Log.e(LOG_TAG, "isLooping is not expected to be called");

			return false;
		}

		public void setVolume(float leftVolume, float rightVolume) {
			Log.e(LOG_TAG, "setVolume is not expected to be called");
		}

		public void setOnPreparedListener(IOnPreparedListener listener) {
			Log.e(LOG_TAG, "setOnPreparedListener is not expected to be called");
		}

		public void setOnCompletionListener(IOnCompletionListener listener) {
			mOnCompletionListener = listener;
		}

		public void setOnErrorListener(IOnErrorListener listener) {
			mOnErrorListener = listener;
		}

		/**
		 * The error listener is preferred, with the completion listener as fallback; with neither
		 * set, only the flag is cleared.
		 */
		private void notifyError(int what, int extra) {
			mIsPlaying = false;

			if (mOnErrorListener != null) {
				try {
					mOnErrorListener.onError(this, what, extra);
				} catch (RemoteException e) {
					Log.w(LOG_TAG, e.getMessage(), e);
				}
			} else if (mOnCompletionListener != null) {
				try {
					mOnCompletionListener.onCompletion(this);
				} catch (RemoteException e) {
					Log.w(LOG_TAG, e.getMessage(), e);
				}
			}
		}

		private void notifyOnCompletionListener() {
			mIsPlaying = false;

			if (mOnCompletionListener != null) {
				try {
					mOnCompletionListener.onCompletion(this);
				} catch (RemoteException e) {
					Log.w(LOG_TAG, e.getMessage(), e);
				}
			}
		}
	}

	private class AudioManMessageListener extends MessageListener {
		@Override
		public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {

			if (id.equals(SystemPubSubId.MediaPlayer.STATE)) {
				// The lock is held while listeners run, so other threads creating or releasing
				// players wait until all callbacks return.
				synchronized (mMediaPlayers) {
					// A state message names no player, so every registered player gets the same
					// notification.
					for (Object object : mMediaPlayers.values()) {
						if (object instanceof MediaPlayer) {
							MediaPlayer mp = (MediaPlayer) object;
							// The payload must be a UInt8; any other type throws
							// ClassCastException here.
							UInt8 state = (UInt8) message;

							// Map the reported play state to a completion or an error code.
							switch (state.getValue()) {
							case 1:
								mp.notifyOnCompletionListener();
								break;

							case 2:
								mp.notifyError(-1004, 0);
								break;

							case 3:
								mp.notifyError(-1007, 0);
								break;

							case 4:
								mp.notifyError(-1010, 0);
								break;

							default:
								Log.e(LOG_TAG, "Received undefined state!");
								break;
							}
						}
					}
				}
			}
		}
	}
}
