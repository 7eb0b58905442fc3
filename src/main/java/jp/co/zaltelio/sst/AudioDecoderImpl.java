/*
 * Adapts an SstPlayer into an AudioDecoder. start builds a player from the factory, registers this
 * object as the player's listener and starts the player on the given Handler. Player callbacks are
 * passed on to the DecoderListener: raw data is first parsed by SstSecurityCodec, and errors are
 * wrapped in DecoderException. The state field gates everything: 0 is stopped, 1 is running, and
 * data that arrives while stopped is dropped.
 */
package jp.co.zaltelio.sst;

import android.os.Handler;

import jp.co.zaltelio.sst.SstPlayer.PlayerException;
import jp.co.zaltelio.sst.SstPlayer.PlayerListener;
import jp.co.zaltelio.sst.data.SstSecurityCodec;
import jp.co.zaltelio.sst.data.SstSecurityData;

public class AudioDecoderImpl implements PlayerListener, AudioDecoder {
	/**
	 * 0 means stopped and 1 running; only the synchronized start and stop methods write it.
	 */
	private int state = 0;
	/** 始めの位置 */
	private int position = -1;

	private SstPlayer player;
	private DecoderListener listener;
	private Handler handler;

	private AudioPlayer factory = new StreamConfigFactory();

	private boolean startPlayer(int sampleRate, int channels) {
		// A new player is built on every start, and stopPlayer drops the reference, so a stopped
		// instance is never reused.
		player = factory.createEncoder(sampleRate, channels);
		player.setListener(this);
		// Seek is issued only when position holds something other than -1, and always before the
		// player is started.
		if (position != -1) {
			player.seek(position);
		}
		return player.start(handler);
	}

	private void stopPlayer() {
		if (player != null) {
			player.stop();
			player = null;
		}
	}

	public void onError(PlayerException pe) {
		if (listener != null) {
			listener.onError(new DecoderException(pe));
		}
	}

	public void onLevel(float level) {
		if (listener != null) {
			listener.onProgress(level);
		}
	}

	public void setListener(DecoderListener listener) {
		this.listener = listener;
	}

	public void onData(byte[] data) {
		// Data delivered after stop has set state to 0 is discarded; a length error from parsing
		// goes to onError instead of onData.
		if (state == 1) {
			try {
				SstSecurityData info = SstSecurityCodec.parse(data);
				if (listener != null) {
					listener.onData(data, info);
				}
			} catch (SstSecurityCodec.SstDataLengthException e) {
				if (listener != null) {
					listener.onError(new DecoderException(e));
				}
			}
		}
	}

	public boolean isRunning() {
		return state != 0;
	}

	public synchronized boolean start(final Handler handler, int sampleRate, int channels) {
		if (state != 0) {
			return false;
		}

		// State is set before the player starts and stays 1 even if startPlayer returns false, so
		// stop must run before another start is accepted.
		state = 1;
		this.handler = handler;
		return startPlayer(sampleRate, channels);
	}

	public synchronized void stop() {
		if (state != 0) {
			// Clearing state first means any onData arriving while the player shuts down is
			// ignored; a second stop does nothing.
			state = 0;
			stopPlayer();
			this.handler = null;
		}
	}

}
