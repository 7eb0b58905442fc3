/*
 * Loads the SSAManager native library and exposes a native call that turns bytes and a sample rate
 * into 16-bit samples.
 */
package jp.co.zaltelio.sst;

public class SSTAudioGenerator {
    static {
        System.loadLibrary("SSAManager");
    }
    public native short[] generate(byte[] data, int sampleRate);
}
