/*
 * Runs the sound link end to end under Robolectric: SSAManager sends records by playing them on an
 * AudioTrack and receives them from an AudioRecord. Every clip written to a track is captured as
 * 16-bit samples in played and decoded back with SSTAudioAnalyzer. The microphone is fed by
 * hear(), which turns a serialized record into tones at 44100 Hz. The LanleBexManager subclass
 * logs each callback into events, and the tests poll that list, the manager's states and Unity's
 * messages through waitFor(). SSAManager is one shared instance, so @After stops recording and
 * waits for sending to go idle.
 */
package net.talveren.unitywebview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.zaltelio.sst.DeviceModelIndex;
import jp.co.zaltelio.sst.SSTAudioAnalyzer;
import jp.co.zaltelio.sst.SSTAudioGenerator;
import jp.co.zaltelio.sst.data.SstSecurityCodec;
import jp.co.zaltelio.sst.data.SstSecurityLv1Data;
import jp.co.zaltelio.sst.data.SstSecurityLv2Data;
import jp.lanlebex.SSAManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;

import standin.Microphone;

@RunWith(RobolectricTestRunner.class)
public class SoundLinkTest {
    /**
     * Synchronized because callbacks add to these lists while the test thread polls them.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<short[]> played = Collections.synchronizedList(new ArrayList<>());
    /** The track that the speaker last received a clip on. */
    private volatile AudioTrack speaker;
    private Microphone mic;
    private SSAManager manager;

    /** Unity's LanleBexManager, noting each callback. */
    private final LanleBexManager unity = new LanleBexManager() {
        @Override
        public void onFinishSending(long sequence) {
            events.add("finish " + sequence);
        }

        @Override
        public void onSendError(long sequence, SSAManager.SSAManagerError e) {
            events.add("sendError " + sequence + " " + e.getClass().getSimpleName());
        }

        @Override
        public void onRecvResponse(int id, byte[] data) {
            events.add("response " + id + " " + new String(data));
        }

        @Override
        public void onRecvUnknownResponse(int id, byte[] data) {
            events.add("unknown " + id + " " + new String(data));
        }

        @Override
        public void onRecvDataError(SSAManager.SSAManagerError e) {
            events.add("recvDataError");
        }

        @Override
        public byte[] onRecvRequest(int id, byte[] request, long sequence) {
            events.add("request " + sequence);
            return super.onRecvRequest(id, request, sequence);
        }
    };

    @Before
    public void devices() {
        mic = new Microphone(null, 44100);
        ShadowAudioRecord.setSource(mic);
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            // Each write arrives as little-endian bytes; every two bytes make one sample, and each
            // write becomes one entry of played.
            short[] samples = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            played.add(samples);
            speaker = track;
        });
        manager = SSAManager.sharedManager();
    }

    @After
    public void stop() {
        // Stopping the shared manager and waiting for SendIdle keeps one test's send or recording
        // from running into the next test.
        manager.stopRecord();
        waitFor(() -> manager.getSendState() == SSAManager.SendState.SendIdle);
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls every 10 ms for up to 10 seconds, idling the main looper each round so work posted
        // there, such as callbacks, can run.
        for (int waited = 0; !condition.getAsBoolean(); waited += 10) {
            assertTrue("timed out", waited < 10000);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void hear(byte[] record) {
        // 44100 matches the rate the microphone was built with in @Before.
        mic.hear(new SSTAudioGenerator().generate(record, 44100));
    }

    private static byte[] decode(short[] samples) {
        SSTAudioAnalyzer analyzer = new SSTAudioAnalyzer();
        // Set up for the current model's table entry; addTone returns the record's bytes once a
        // whole record has been heard.
        analyzer.initWithDetectedMethod(DeviceModelIndex.detectDeviceIndex());
        byte[] data = analyzer.addTone(samples, samples.length);
        analyzer.finish();
        return data;
    }

    private boolean unityGot(String message) {
        for (String[] m : UnityPlayer.messages()) {
            // Unity messages are [game object, method, text], and only text sent to
            // CallFromLanleBex counts.
            if (m[1].equals("CallFromLanleBex") && m[2].equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void sendDataPlaysATypeSixRecord() throws Exception {
        unity.Init("Game");
        // SendData sends the text as a type-six record with id 10; finish confirms it was played,
        // and the first clip is decoded to check it.
        unity.SendData("hello");
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("finish")));
        SstSecurityLv1Data record = (SstSecurityLv1Data) SstSecurityCodec.parse(decode(played.get(0)));
        assertEquals(10, record.getId());
        assertArrayEquals("hello".getBytes(), record.getData());
    }

    @Test
    public void heardDataReachesUnity() {
        unity.Init("Game");
        // Non-ASCII text checks that the bytes reach Unity unchanged.
        hear(SstSecurityCodec.serializeLv1(new SstSecurityLv1Data(10, "こんにちは".getBytes())));
        waitFor(() -> unityGot("こんにちは"));
    }

    @Test
    public void heardRequestIsAnswered() throws Exception {
        unity.Init("Game");
        SstSecurityLv2Data request = new SstSecurityLv2Data(12, 0, "ping".getBytes());
        // The manager answers a heard request by playing a flag-1 record with the request's id and
        // nonce.
        hear(SstSecurityCodec.serializeLv2(request));
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("finish")));
        SstSecurityLv2Data response = (SstSecurityLv2Data) SstSecurityCodec.parse(decode(played.get(0)));
        assertEquals(1, response.getFlag());
        assertEquals(12, response.getId());
        assertArrayEquals(request.getNonce(), response.getNonce());
        assertArrayEquals("ping".getBytes(), response.getData());
    }

    @Test
    public void responsesAreMatchedByNonce() throws Exception {
        unity.Init("Game");
        // Runs twice. A response with the request's nonce goes to onRecvResponse, one with another
        // record's nonce goes to onRecvUnknownResponse, and both leave the sender idle.
        for (boolean known : new boolean[] {true, false}) {
            // Cleared so that played.get(0) is this round's request clip.
            played.clear();
            assertTrue(manager.sendRequest(10, "q".getBytes(), 0, 1) > 0);
            waitFor(() -> manager.getSendState() == SSAManager.SendState.ResponseWaiting);
            SstSecurityLv2Data request = (SstSecurityLv2Data) SstSecurityCodec.parse(decode(played.get(0)));
            SstSecurityLv2Data other = new SstSecurityLv2Data(10, 1, "a".getBytes());
            byte[] nonce = known ? request.getNonce() : other.getNonce();
            hear(SstSecurityCodec.serializeLv2(new SstSecurityLv2Data(10, nonce, 1, 1, "a".getBytes())));
            String expected = (known ? "response" : "unknown") + " 10 a";
            waitFor(() -> events.contains(expected));
            assertEquals(SSAManager.SendState.SendIdle, manager.getSendState());
        }
    }

    @Test
    public void recvDataListensAgainAfterStopRecord() {
        unity.Init("Game");
        manager.stopRecord();
        assertEquals(SSAManager.RecvState.RecvIdle, manager.getRecvState());
        unity.RecvData();
        assertEquals(SSAManager.RecvState.Recording, manager.getRecvState());
        hear(SstSecurityCodec.serializeLv1(new SstSecurityLv1Data(10, "again".getBytes())));
        waitFor(() -> unityGot("again"));
    }

    @Test
    public void refusedSendsReportTheirError() {
        unity.Init("Game");
        // 128 bytes is refused at once with -1. After stopRecord a request is refused because
        // nothing is recording, and during DataSending a second send is refused.
        assertEquals(-1, manager.sendData(10, new byte[128], 0, 128));
        manager.stopRecord();
        assertEquals(-1, manager.sendRequest(10, new byte[1], 0, 1));
        unity.RecvData();
        long sending = manager.sendData(10, new byte[1], 0, 1);
        waitFor(() -> manager.getSendState() == SSAManager.SendState.DataSending);
        assertEquals(-1, manager.sendData(10, new byte[1], 0, 1));
        waitFor(() -> events.contains("finish " + sending));
        // The exact list shows that each refusal is reported with sequence -1 and that none of
        // them disturbs the send in progress.
        assertEquals(Arrays.asList("sendError -1 SSAErrorOverflowUserData", "sendError -1 SSAErrorRecvStateIsNotRecording",
                "sendError -1 SSAErrorAlreadySending", "finish " + sending), events);
    }

    @Test
    public void brokenRecordStopsListening() {
        unity.Init("Game");
        // The record declares 20 data bytes but carries one, so receiving fails and listening
        // stops.
        hear(new byte[] {6, 10, 0, 0, 20, 'a'});
        waitFor(() -> events.contains("recvDataError"));
        assertEquals(SSAManager.RecvState.RecvIdle, manager.getRecvState());
    }

    @Test
    public void cancelSendStopsTheCurrentSend() throws Exception {
        unity.Init("Game");
        long sequence = manager.sendData(10, new byte[100], 0, 100);
        // Cancelled once the speaker has the clip and plays it: a track is paused only after its write.
        waitFor(() -> speaker != null && speaker.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
        // After the cancel the manager returns to idle and recording; the 1.5 s wait gives a late
        // finish the chance to appear, and none may.
        manager.cancelSend(sequence);
        waitFor(() -> manager.getSendState() == SSAManager.SendState.SendIdle
                && manager.getRecvState() == SSAManager.RecvState.Recording);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("finish " + sequence));

        // a reply cancelled in its 800 ms pause is not played, and listening goes on
        played.clear();
        hear(SstSecurityCodec.serializeLv2(new SstSecurityLv2Data(12, 0, "ping".getBytes())));
        // The reply to this request takes the next sequence number, sequence + 1.
        waitFor(() -> events.contains("request " + (sequence + 1)));
        manager.cancelSend(sequence + 1);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(played.isEmpty());
        assertEquals(SSAManager.RecvState.Recording, manager.getRecvState());

        // a cancel that comes while the clip is still being written waits for it, and nothing throws
        List<Throwable> thrown = Collections.synchronizedList(new ArrayList<>());
        long racing = manager.sendData(10, new byte[1], 0, 1);
        // This listener runs inside the track's write, so its cancel starts while the clip is
        // still being written and is joined for up to 200 ms.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            Thread cancel = new Thread(() -> {
                try {
                    manager.cancelSend(racing);
                } catch (RuntimeException e) {
                    thrown.add(e);
                }
            });
            cancel.start();
            try {
                cancel.join(200);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // played was cleared and the reply never played, so its one entry is the racing clip; the
        // 500 ms lets the cancel thread end before thrown is checked.
        waitFor(() -> played.size() == 1);
        Thread.sleep(500);
        assertEquals(Collections.emptyList(), thrown);
        waitFor(() -> manager.getSendState() == SSAManager.SendState.SendIdle
                && manager.getRecvState() == SSAManager.RecvState.Recording);
        assertFalse(events.contains("finish " + racing));
    }

    @Test
    public void analyzerDecodesAtTheTablesRateInUnevenChunks() {
        ShadowBuild.setModel("SH-03C");
        short[] sound = new SSTAudioGenerator().generate("48k".getBytes(), 48000);
        // 4800 samples of silence, 0.1 s at 48000 Hz, on each side of the clip.
        short[] heard = new short[sound.length + 9600];
        System.arraycopy(sound, 0, heard, 4800, sound.length);
        SSTAudioAnalyzer analyzer = new SSTAudioAnalyzer();
        List<Float> levels = new ArrayList<>();
        analyzer.setListener(levels::add);
        analyzer.initWithDetectedMethod(DeviceModelIndex.detectDeviceIndex());
        byte[] decoded = null;
        int calls = 0;
        // Chunk sizes follow size * 3 % 997 + 1: 1, 4, 13, 40, 121, 364, 96, 289, 868, 611 and so
        // on, never above 997, with the last chunk cut at the end of the buffer.
        for (int at = 0, size = 1; at < heard.length; at += size, size = size * 3 % 997 + 1, calls++) {
            short[] chunk = Arrays.copyOfRange(heard, at, Math.min(at + size, heard.length));
            byte[] data = analyzer.addTone(chunk, chunk.length);
            if (data != null) {
                // The record must be returned by exactly one addTone call.
                assertNull(decoded);
                decoded = data;
            }
        }
        analyzer.finish();
        assertArrayEquals("48k".getBytes(), decoded);
        // The level listener is called once per addTone call; its values stay within 0 to 1, and
        // the tones raise some above 0.1.
        assertEquals(calls, levels.size());
        assertTrue(levels.stream().allMatch(l -> l >= 0 && l <= 1) && levels.stream().anyMatch(l -> l > 0.1));
    }

    @Test
    public void levelReachesAudioInputLevelWhileListening() {
        unity.Init("Game");
        // Before anything is heard the level is exactly 0; hearing a record of 127 zero bytes must
        // raise it above 0.1.
        assertEquals(0f, manager.audioInputLevel(), 0f);
        hear(new byte[127]);
        waitFor(() -> manager.audioInputLevel() > 0.1f);
    }
}
