package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for the device's microphone, a source for Robolectric's ShadowAudioRecord: at the pace
 * of a real microphone it serves the samples given to hear(), then what a file of 16-bit
 * little-endian mono PCM holds (opened at the first read, so it can be a named pipe), and silence
 * when neither has more.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final File file;
    private final int sampleRate;
    private InputStream in;
    private short[] pending = new short[0];

    /**
     * @param file the PCM to hear, or null
     */
    public Microphone(File file, int sampleRate) {
        this.file = file;
        this.sampleRate = sampleRate;
    }

    /** Queues samples to be heard next. */
    public synchronized void hear(short[] samples) {
        short[] joined = Arrays.copyOf(pending, pending.length + samples.length);
        System.arraycopy(samples, 0, joined, pending.length, samples.length);
        pending = joined;
    }

    private synchronized int takePending(short[] audioData, int offset, int size) {
        int n = Math.min(size, pending.length);
        System.arraycopy(pending, 0, audioData, offset, n);
        pending = Arrays.copyOfRange(pending, n, pending.length);
        return n;
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        try {
            // isBlocking is ignored here: every read sleeps for the time its samples span and
            // reports all of sizeInShorts. Android's AudioRecord, by contrast, returns at once
            // from a non-blocking read with only what is ready.
            Thread.sleep(sizeInShorts * 1000L / sampleRate);
            Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 0);
            int n = takePending(audioData, offsetInShorts, sizeInShorts);
            if (file != null && in == null) {
                in = new FileInputStream(file);
            }
            if (in != null && n < sizeInShorts) {
                byte[] bytes = new byte[Math.min(in.available(), (sizeInShorts - n) * 2) & ~1];
                int got = 0;
                while (got < bytes.length) {
                    got += in.read(bytes, got, bytes.length - got);
                }
                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                        .get(audioData, offsetInShorts + n, bytes.length / 2);
            }
        } catch (IOException | InterruptedException e) {
            return -1;
        }
        return sizeInShorts;
    }
}
