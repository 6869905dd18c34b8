/*
 * Captures microphone audio on its own thread and hands each block to native code through
 * SupplyStreamBuffer. InitAudioRecord stores the block size, creates the thread and starts it. The
 * thread builds an AudioRecord at 8000 Hz mono 16-bit from the input source named in the user
 * preferences, then reads blocks until StopAudioRecord raises mStop. After the loop it stops and
 * releases the recorder and clears the flag.
 */
package co.jalrizo.corelib;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AudioRecordInterface {

	private short[] mWriteBuffer;
	private boolean inRecordMode = false;
	private int mReadSize;
	private AudioRecord mAudioRecord = null;
	private short[] mAudioBuffer;
	private int mAudioBufferSize;
	private int mAudioBufferSampleSize;
	private static boolean Mute;

	Thread mRecordThread = null;
	private boolean mStop = false;

	private static String VOICE_CALL = "VOICE_CALL";
	private static String VOICE_UPLINK = "VOICE_UPLINK";
	private static String VOICE_DOWNLINK = "VOICE_DOWNLINK";
	private static String VOICE_COMMUNICATION = "VOICE_COMMUNICATION";
	private static String VOICE_RECOGNITION = "VOICE_RECOGNITION";
	private static String DEFAULT = "DEFAULT";
	private static String MIC = "MIC";
	private static String CAMCORDER = "CAMCORDER";
	private int mSamples;
	boolean mInitRecord = false;

	protected static final String TAG = "AudioRecord";

	public native void InitVarsRecord();

	public native void SupplyStreamBuffer(short[] buf, int numData);

	public native void GetMicData(short[] buf, int numData);

	public static void SetMute(boolean turn) {
		Mute = turn;
	}
	
	/**
	 * Maps a source name to a MediaRecorder.AudioSource constant; any unrecognised name falls back
	 * to VOICE_CALL, so "FOO" gives VOICE_CALL. source must be non-null, since equals is called on
	 * it.
	 */
	public static int AudioSource(String source) {

		int stream = 0;
		if (source.equals(DEFAULT))
			stream = MediaRecorder.AudioSource.DEFAULT;
		else if (source.equals(CAMCORDER))
			stream = MediaRecorder.AudioSource.CAMCORDER;
		else if (source.equals(MIC))
			stream = MediaRecorder.AudioSource.MIC;
		else if (source.equals(VOICE_CALL))
			stream = MediaRecorder.AudioSource.VOICE_CALL;
		else if (source.equals(VOICE_COMMUNICATION))
			stream = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
		else if (source.equals(VOICE_DOWNLINK))
			stream = MediaRecorder.AudioSource.VOICE_DOWNLINK;
		else if (source.equals(VOICE_RECOGNITION))
			stream = MediaRecorder.AudioSource.VOICE_RECOGNITION;
		else if (source.equals(VOICE_UPLINK))
			stream = MediaRecorder.AudioSource.VOICE_UPLINK;
		else
			stream = MediaRecorder.AudioSource.VOICE_CALL;
		return stream;
	}

	public void InitGlobalVars() {
		InitVarsRecord();
	}

	/**
	 * Despite the parameter name, the value becomes the sample count per read and the buffer
	 * length; the rate itself is fixed at 8000 Hz in the thread.
	 */
	public void InitAudioRecord(int samplerate) {
		try {

			mSamples = samplerate;
			mStop = false;

			mRecordThread = new Thread(recordRunnable);
			StartAudioRecord();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A Thread can start only once, so this needs a thread made by InitAudioRecord that has not
	 * started yet; InitAudioRecord already starts the thread it makes.
	 */
	public void StartAudioRecord() {
		mRecordThread.start();
	}

	/**
	 * Only raises the flag; the loop notices it after its current read, then stops and releases
	 * the recorder.
	 */
	public void StopAudioRecord(int samplerate) {
		mStop = true;
	}

	Runnable recordRunnable = new Runnable() {
		@Override
		public void run() {

			try {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

				// The recorder's internal buffer is twice the platform minimum for 8000 Hz mono
				// 16-bit.
				int bufferSize = AudioRecord.getMinBufferSize(8000,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2 ;
				mReadSize = mSamples;
				mAudioBuffer = new short[mSamples];
				String source = SharedSettings.Instance().UserPrefs().inputsource;
				mAudioRecord = new AudioRecord(AudioSource(source), 8000,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
						bufferSize);

				Log.v(TAG, "Setup of AudioRecord okay. Buffer size = "
						+ bufferSize);
				Log.v(TAG, "\tSample buffer size = " + mAudioBufferSampleSize);

				// When the record could not be set up, nothing is recorded.
				if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
					mAudioRecord.startRecording();

					while (!mStop) {
						mAudioRecord
								.read(mAudioBuffer, 0, mReadSize);

						// The length passed is mReadSize * 2, the byte size of that many 16-bit
						// samples, e.g. 160 samples give 320.
						SupplyStreamBuffer(mAudioBuffer, mReadSize * 2);
					}
					if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
						mAudioRecord.stop();
					}
					mAudioRecord.release();
					mAudioRecord = null;
				}
				// Clearing the flag here and in the catch leaves the object ready for another
				// InitAudioRecord.
				mStop = false;
			} catch (Exception e) {
				e.printStackTrace();
				mStop = false;
			}
		}
	};
}
