/*
 * Runnable that delivers a captured PlayerException to the owner's listener when run; nothing
 * happens if no listener is set at that moment.
 */
package jp.co.zaltelio.sst;

import jp.co.zaltelio.sst.SstPlayer.PlayerException;

class ErrorNotifier implements Runnable {
	final EncoderSettings owner;
	final PlayerException pe;

	ErrorNotifier(EncoderSettings owner, PlayerException pe) {
		this.owner = owner;
		this.pe = pe;
	}

	public void run() {
		if (owner.listener != null) {
			owner.listener.onError(pe);
		}
	}
}
