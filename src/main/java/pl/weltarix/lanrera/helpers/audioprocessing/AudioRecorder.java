/*
 * Records 16-bit mono PCM at 8000 Hz from the microphone and feeds it, chunk by chunk, through a
 * queue to a per-recording EncodingThread that passes each chunk to an Encoder. One shared
 * instance comes from getAudioRecorderSingleton. startRecording builds the AudioRecord, the queue,
 * the encoder thread and a reader thread. stopRecording or discardRecording ends the reader loop
 * by clearing aIsRecording and nulling aAudioRecord. The reader then marks the encoder finished
 * and either interrupts it (discard) or waits for the encoded stream and hands it to the listener,
 * all on the reader thread.
 */
package pl.weltarix.lanrera.helpers.audioprocessing;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Pair;

import com.quavania.samples.ilbc.ArrayIOUtils;

import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.core.connection.LanreRaDataLink.RequestData.EType;
import pl.weltarix.lanrera.model.MLocation;

public class AudioRecorder {
	private static final int CHANNELS_CONFIG = AudioFormat.CHANNEL_IN_MONO;
	private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * The recorder's internal buffer is ten times the minimum size, while each read takes only one
	 * minimum-size chunk.
	 */
	private static final int BUFFER_QUANTIFICATOR = 10;
	private static final int SAMPLE_RATE = 8000;

	private static AudioRecorder aAudioRecorderInstance = null;
	public boolean aIsRecording;
	private int aMinBufferSize;
	private AudioRecord aAudioRecord;
	private Thread aRecordingThread;
	private EncodingThread aEncodingThread;
	private LinkedBlockingQueue<Pair<byte[], Integer>> aDataToEncodeQueue;
	/**
	 * Set by discardRecording before it stops the recorder, and cleared by the reader thread once
	 * it has interrupted the encoder.
	 */
	private boolean aIfRecordingDiscarded = false;

	public interface IRecordingListener {
		/**
		 * Called after recording ends.
		 */
		void onRecordingEnded(InputStream aInputStream, EType aRequestType, MLocation aRecordingLocation, Object aObject);
	}

	public static AudioRecorder getAudioRecorderSingleton() {
		if (aAudioRecorderInstance == null) {
			aAudioRecorderInstance = new AudioRecorder();
		}
		return aAudioRecorderInstance;
	}

	private AudioRecorder() {
	}

	public void startRecording(final IRecordingListener recordingListener, final EType type, final MLocation location) {
		startRecording(recordingListener, type, location, null);
	}
	
	public void startRecording(final IRecordingListener recordingListener, final EType type, final MLocation location, final Object tag) {
		// The minimum buffer size in bytes also serves as the length of every chunk read and
		// queued.
		aMinBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNELS_CONFIG, AUDIO_ENCODING);

		aAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNELS_CONFIG,
				AUDIO_ENCODING, aMinBufferSize * BUFFER_QUANTIFICATOR);

		aAudioRecord.startRecording();
		// aIsRecording must be true before the reader thread starts; otherwise its loop ends at
		// once.
		aIsRecording = true;
		// The queue must exist before the EncodingThread is constructed, because that thread's
		// field initializer copies aDataToEncodeQueue.
		aDataToEncodeQueue = new LinkedBlockingQueue<Pair<byte[], Integer>>();

		aEncodingThread = new EncodingThread();
		aEncodingThread.start();
		// The reader keeps this recording's recorder, queue and encoder, which a new recording
		// replaces in the fields; it reads while aAudioRecord is still its recorder.
		final AudioRecord audioRecord = aAudioRecord;
		final LinkedBlockingQueue<Pair<byte[], Integer>> dataToEncodeQueue = aDataToEncodeQueue;
		final EncodingThread encodingThread = aEncodingThread;
		aRecordingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[aMinBufferSize];
				// The loop also ends when stopRecording nulls aAudioRecord or a later
				// startRecording replaces it.
				while (aIsRecording && aAudioRecord == audioRecord) {

					if (audioRecord == null) {
						return;
					}

					// A fresh array is used for each chunk because queued arrays are read later by
					// the encoder, and reusing one would overwrite data still waiting in the
					// queue.
					byte[] bufferCopy = new byte[aMinBufferSize];
					final int n = audioRecord.read(bufferCopy, 0, aMinBufferSize);

					adjustRecordingVolume(bufferCopy);
					
					// Only ERROR_INVALID_OPERATION chunks are dropped, and the encoder receives
					// the whole array rather than just the n bytes read.
					if (n != AudioRecord.ERROR_INVALID_OPERATION) {
						dataToEncodeQueue.add(new Pair<byte[], Integer>(bufferCopy, n));
					}
				}
				// The encoder is told that no chunk follows, and an empty chunk wakes it if it
				// waits on the empty queue.
				encodingThread.pIfRecordingEnded = true;
				dataToEncodeQueue.add(new Pair<byte[], Integer>(new byte[0], 0));
				if (aIfRecordingDiscarded) {
					encodingThread.discard();
					aIfRecordingDiscarded = false;
				} else {
					// getEncodedRecording blocks this reader thread until the encoder has drained
					// the queue.
					recordingListener.onRecordingEnded(encodingThread.getEncodedRecording(), type, location, tag);
				}
			}
		}, "AudioRecorder Thread");
		aRecordingThread.start();
	}

	
	/**
	 * Nulling aAudioRecord ends the reader loop through its identity check; with no active
	 * recorder the call does nothing.
	 */
	public void stopRecording() {
		if (null != aAudioRecord) {
			aIsRecording = false;
			aAudioRecord.stop();
			aAudioRecord.release();
			aAudioRecord = null;
			aRecordingThread = null;
		}
	}

	public void discardRecording() {
		// The flag must be set before stopping, so that the reader sees it after its loop exits.
		aIfRecordingDiscarded = true;
		stopRecording();
	}

	public class EncodingThread extends Thread {
		Encoder pEncoder = new Encoder();
		private boolean pIfDone;
		// This recording's queue, and whether its reader has queued its last chunk.
		private final LinkedBlockingQueue<Pair<byte[], Integer>> pDataToEncodeQueue = aDataToEncodeQueue;
		private volatile boolean pIfRecordingEnded;

		public EncodingThread() {
			super("EncodingThread");
		}

		@Override
		public void run() {
			try {
				while (!isInterrupted()) {
					// This finishes only once the reader has queued its last chunk and the queue is
					// empty; otherwise take() blocks for the next chunk.
					if (pIfRecordingEnded && pDataToEncodeQueue.size() == 0) {
						pIfDone = true;
						return;
					} else {
						final Pair<byte[], Integer> pairToEncode = pDataToEncodeQueue.take();
						// The empty end chunk adds no bytes to the encoder, so its only effect is
						// to wake take().
						pEncoder.encode(pairToEncode.first);
					}
				}
			} catch (InterruptedException e) {
				// discard's interrupt lands here and ends the thread without setting pIfDone.
				e.printStackTrace();
			}
		}

		/**
		 * Polls once a second until run has set pIfDone, then lets the encoder flush its
		 * remainder.
		 */
		public InputStream getEncodedRecording() {
			while (!pIfDone) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return pEncoder.getEncodedRecording();
		}

		public void discard() {
			interrupt();
		}

	}
	
	/**
	 * The gain is applied only when RECORDING_GAIN differs from the default; each 16-bit sample is
	 * read and written back at even offsets.
	 */
	private void adjustRecordingVolume(byte data[]) {
		if (!(Finals.RECORDING_GAIN == Finals.DEFAULT_RECORDING_GAIN)) {
			for (int i = 0; i < data.length; i += 2) {
				short originalValue = ArrayIOUtils.readShort(data, i);
				short modifiedValue = modifyDataVolume(originalValue);
				ArrayIOUtils.writeShort(modifiedValue, data, i);
			}
		}
	}
	
	private short modifyDataVolume(int originalValue) {
		// For example, with a gain of 2.0 a sample of 20000 gives 40000 and is clamped to 32767,
		// and -20000 is clamped to -32768.
		int i = (int) (originalValue * Finals.RECORDING_GAIN);

		if (i > Short.MAX_VALUE) {
			i = Short.MAX_VALUE;
		} else if (i < Short.MIN_VALUE) {
			i = Short.MIN_VALUE;
		}

		return (short) i;
	}

}
