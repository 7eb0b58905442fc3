/*
 * Runnable that hands a captured byte array to the owner's listener, checking for a listener only
 * when it runs.
 */
package jp.co.zaltelio.sst;

class ByteDataNotifier implements Runnable {
	final EncoderSettings owner;
	final byte[] data;

	ByteDataNotifier(EncoderSettings owner, byte[] data) {
		this.owner = owner;
		this.data = data;
	}

	public void run() {
		if (owner.listener != null) {
			owner.listener.onData(data);
		}
	}
}
