/*
 * Declares an interface whose createEncoder method takes a sample rate and channels value and
 * yields an EncoderSettings.
 */
package jp.co.zaltelio.sst;

public interface AudioPlayer {
	public EncoderSettings createEncoder(int sampleRate, int channels);
}
