/*
 * The setters fix the rate, audio source, skip count and listener, and they must run before start.
 * start builds the AudioRecord and an SSTAudioAnalyzer, then launches a reader thread. That thread
 * reads 20 ms blocks, drops the skip samples, feeds the rest to the analyzer and posts results to
 * the handler. stop ends the loop, waits for the thread, then releases the recorder. The thread is
 * the only writer of skip while it runs.
 */
package jp.co.zaltelio.sst;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;

/**
 * The recorder: reads mono 16-bit PCM from the microphone and feeds it to an SSTAudioAnalyzer.
 * Decoded data, levels and read errors are posted to the handler given to start.
 */
public class EncoderSettings implements SstPlayer {
	private int sampleRate;
	/** the device table's "channels" value, an audio source of MediaRecorder.AudioSource */
	private int channels;
	/** samples skipped at the start */
	private int skip = 0;

	/**
	 * Package-private; the notifier runnables are handed this EncoderSettings instead.
	 */
	PlayerListener listener;

	private AudioRecord record;
	private Thread thread;
	/**
	 * Volatile because stop clears it on another thread than the reader loop.
	 */
	private volatile boolean running = false;

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setChannels(int channels) {
		this.channels = channels;
	}

	public void seek(int pos) {
		skip = pos;
	}

	public void setListener(PlayerListener l) {
		listener = l;
	}

	/**
	 * @return false when the AudioRecord can't be initialised
	 */
	public boolean start(final Handler handler) {
		// The platform minimum may be below 100 ms; sampleRate / 5 bytes of 16-bit mono is 100 ms,
		// for example 8820 bytes at 44100 Hz.
		int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		try {
			record = new AudioRecord(channels, sampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, sampleRate / 5));
		} catch (IllegalArgumentException e) {
			// An unusable rate or source makes the constructor throw; this is reported as a false
			// return.
			return false;
		}
		if (record.getState() != AudioRecord.STATE_INITIALIZED) {
			// An uninitialised recorder is released here, so stop later finds nothing to release.
			record.release();
			record = null;
			return false;
		}

		final SSTAudioAnalyzer analyzer = new SSTAudioAnalyzer();
		analyzer.setListener(new SSTAudioAnalyzer.LevelListener() {
			public void onLevel(float level) {
				handler.post(new ProgressNotifier(EncoderSettings.this, level));
			}
		});
		// The analyzer is set up for the same detected device as the device table.
		analyzer.initWithDetectedMethod(DeviceModelIndex.detectDeviceIndex());
		record.startRecording();
		running = true;
		thread = new Thread(new Runnable() {
			public void run() {
				// about 20 ms a read
				short[] buffer = new short[sampleRate / 50];
				while (running) {
					int size = record.read(buffer, 0, buffer.length);
					// A negative read ends the loop after one error post; analyzer.finish still
					// runs.
					if (size < 0) {
						handler.post(new ErrorNotifier(EncoderSettings.this,
								new PlayerException("AudioRecord.read returned " + size, null)));
						break;
					}
					// For example a skip of 1000 with 882-sample reads drops the whole first
					// block, leaving size 0, then the first 118 samples of the next block.
					if (skip > 0) {
						int skipped = Math.min(skip, size);
						skip -= skipped;
						System.arraycopy(buffer, skipped, buffer, 0, size - skipped);
						size -= skipped;
					}
					byte[] data = analyzer.addTone(buffer, size);
					if (data != null) {
						handler.post(new ByteDataNotifier(EncoderSettings.this, data));
					}
				}
				// finish runs on the reader thread after the last addTone call.
				analyzer.finish();
			}
		});
		thread.start();
		return true;
	}

	public void stop() {
		running = false;
		if (thread != null) {
			try {
				// Joining first makes sure the reader has stopped touching record before it is
				// stopped and released.
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			thread = null;
		}
		if (record != null) {
			// Reached only after a successful start, because failed starts leave record null.
			record.stop();
			record.release();
			record = null;
		}
	}
}
