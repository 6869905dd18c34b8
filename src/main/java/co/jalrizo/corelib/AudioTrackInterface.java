/*
 * Plays audio on its own thread by pulling 160-sample blocks from native code through
 * FillStreamBuffer and writing them to a streaming AudioTrack at 8000 Hz mono 16-bit.
 * InitAudioTrack creates and starts the thread, and StopAudioTrack raises mStop to end the loop.
 * The stream type comes from the user's playback preference. After the loop the track is stopped
 * and released and the flag is cleared.
 */
package co.jalrizo.corelib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioTrackInterface {

	private int mBufferSize;
	private short[] mBuffer;
	private int mSamples;
	private int bufferShortSize = 0;
	private AudioTrack mTrack;

	private boolean mStop = false;
	private static String VOICE_CALL = "VOICE_CALL";
	private static String SYSTEM = "SYSTEM";
	private static String RING = "RING";
	private static String MUSIC = "MUSIC";
	private static String ALARM = "ALARM";
	private static String NOTIFICATION = "NOTIFICATION";
	int playpos = 0;
	public native void InitVars();

	public native void FillStreamBuffer(short[] buf, int samples);

	/**
	 * Maps a stream name to an AudioManager stream constant; any unrecognised name falls back to
	 * STREAM_VOICE_CALL. stream must be non-null.
	 */
	public static int AudioStream(String stream) {
		int streamType = 0;
		if (stream.equals(VOICE_CALL))
			streamType = AudioManager.STREAM_VOICE_CALL;
		else if (stream.equals(SYSTEM))
			streamType = AudioManager.STREAM_SYSTEM;
		else if (stream.equals(RING))
			streamType = AudioManager.STREAM_RING;
		else if (stream.equals(MUSIC))
			streamType = AudioManager.STREAM_MUSIC;
		else if (stream.equals(ALARM))
			streamType = AudioManager.STREAM_ALARM;
		else if (stream.equals(NOTIFICATION))
			streamType = AudioManager.STREAM_NOTIFICATION;
		else
			streamType = AudioManager.STREAM_VOICE_CALL;
		return streamType;

	}

	public void InitGlobalVars() {
		InitVars();
	}

	Thread mPlayThread = null;

	public void InitAudioTrack(int samplerate) {
		mStop = false;
		// Each block is 160 samples, which is 20 ms at 8000 Hz.
		mSamples = 160;

		mPlayThread = new Thread(playRunnable);

		StartAudioTrack();
	}

	public void StartAudioTrack() {
		mPlayThread.start();

	}

	/**
	 * Only sets the flag; the loop ends after its current block, then the track is stopped and
	 * released.
	 */
	public void StopAudioTrack(int samplerate) {
		mStop = true;
	}

	boolean mInitTrack = false;
	Runnable playRunnable = new Runnable() {
		@Override
		public void run() {

			try {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

				int minBufferSize = AudioTrack.getMinBufferSize(8000,
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT);

				mBufferSize = minBufferSize;
				// Small minimums are doubled: a minimum of 1600 bytes gives mBufferSize 3200 and
				// bufferShortSize 1600 samples, while a minimum of 6000 bytes or more is used as
				// is.
				if (minBufferSize < 6000) {
					mBufferSize *= 2;
				}

				bufferShortSize = mBufferSize / 2;

				mBuffer = new short[mSamples];

				short[] pcm = new short[mBufferSize / 2];

				String stream = SharedSettings.Instance().UserPrefs().playback;

				Log.v(TAG,
						" Hardware sample Rate  "
								+ AudioTrack.getNativeOutputSampleRate(AudioStream(stream)));

				mTrack = new AudioTrack(AudioStream(stream), 8000,
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, mBufferSize,
						AudioTrack.MODE_STREAM);
				mTrack.setPlaybackRate(8000);
				if (mTrack.getState() == AudioTrack.STATE_INITIALIZED) {
					mTrack.write(pcm, 0, mBufferSize);
					mTrack.play();
					while (!mStop) {
						// Native code fills one block, with its length given as 320 bytes; the
						// write that follows blocks in stream mode until the track has room, which
						// paces the loop.
						FillStreamBuffer(mBuffer, mSamples * 2);
						mTrack.write(mBuffer, 0, mSamples);
						// playpos steps by one block and wraps; with 1600 samples it goes 0, 160,
						// up to 1440, and since 1600 - 1440 is not more than 160 it then returns
						// to 0.
						if (bufferShortSize - playpos > mSamples)
							playpos += mSamples;
						else
							playpos = 0;
					}

					if (mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
						mTrack.stop();
					}
					mTrack.release();
					mTrack = null;
				}
				mStop = false;
			} catch (Exception e) {
				e.printStackTrace();
				mStop = false;
			}
		}
	};
	private static final String TAG = "AudioTrack";

}
