/*
 * Contract for a player that can seek, be started on a Handler and be stopped, and that reports
 * data, level and errors to a PlayerListener; PlayerException is unchecked, unlike
 * DecoderException.
 */
package jp.co.zaltelio.sst;

import android.os.Handler;

public interface SstPlayer {
	void seek(int pos);
	void setListener(PlayerListener l);

	/**
	 * 再生の開始
	 */
	public boolean start(Handler handler);
	public void stop();


	public interface PlayerListener {
		void onData(byte[] data);
		void onLevel(float level);
		void onError(PlayerException pe);
	}

	public static class PlayerException extends RuntimeException {
		public PlayerException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
		public PlayerException(Throwable throwable) {
			super(throwable);
		}
	}
}
