/*
 * Declares a factory interface whose create method yields an AudioDecoder.
 */
package jp.co.zaltelio.sst;

public interface AudioDecoderFactory {
	public AudioDecoder create();
}
