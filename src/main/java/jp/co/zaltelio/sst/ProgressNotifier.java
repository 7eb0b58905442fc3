/*
 * Runnable carrying one level value to the owner's listener onLevel, skipped when that listener is
 * null at run time.
 */
package jp.co.zaltelio.sst;

class ProgressNotifier implements Runnable {
	final EncoderSettings owner;
	final float progress;

	ProgressNotifier(EncoderSettings owner, float progress) {
		this.owner = owner;
		this.progress = progress;
	}

	public void run() {
		if (owner.listener != null) {
			owner.listener.onLevel(progress);
		}
	}
}
