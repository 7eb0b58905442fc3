/*
 * Implements AudioDecoderFactory by returning a new AudioDecoderImpl on each create.
 */
package jp.co.zaltelio.sst;

public class DefaultAudioDecoderFactory implements AudioDecoderFactory {
	public AudioDecoder create() {
		return new AudioDecoderImpl();
	}
}
