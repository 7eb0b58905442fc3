package standin;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the device's speaker: Robolectric's AudioTrack shadow takes only byte writes, so
 * this one also takes short writes, as 16-bit little-endian PCM, and hands them on to the
 * listeners of ShadowAudioTrack.addAudioDataListener.
 */
@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts,
            int format, boolean isBlocking) {
        ByteBuffer bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
        int written = native_write_byte(bytes.array(), 0, sizeInShorts * 2, format, isBlocking);
        // Bytes written are halved into shorts, the unit AudioTrack.write(short[]) reports;
        // negative errors pass through.
        return written < 0 ? written : written / 2;
    }
}
