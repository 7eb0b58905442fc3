/*
 * Contract for a decoder that is started with a Handler, a sample rate and a channel count, then
 * reports input level, decoded bytes with their parsed security data, and failures wrapped in a
 * checked DecoderException.
 */
package jp.co.zaltelio.sst;

import android.os.Handler;

import jp.co.zaltelio.sst.data.SstSecurityData;

public interface AudioDecoder {

	public boolean start(final Handler handler, int sampleRate, int channels);
	public void stop();
	public void setListener(DecoderListener listener);
	public boolean isRunning();

	public interface DecoderListener {
		public void onProgress(float level);
		public void onData(byte[] data, SstSecurityData info);
		public void onError(DecoderException de);
	}

	public static class DecoderException extends Exception {
		public DecoderException(Throwable e) {
			super(e);
		}
	}
}
