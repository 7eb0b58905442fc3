/*
 * Checks the SST record codec, the records' Parcel round trips, and the device-model table that
 * picks the recorder's sample rate and source, all under Robolectric. A record starts with a type
 * byte, 6 for SstSecurityLv1Data and 7 for SstSecurityLv2Data, followed by a little-endian id.
 * parse() returns the matching class, or UnknownSstData for any other type. The table entry is
 * chosen by ShadowBuild's model, which each check sets before the lookup.
 */
package jp.co.zaltelio.sst;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import java.util.concurrent.atomic.AtomicReference;

import jp.co.zaltelio.sst.data.SstSecurityCodec;
import jp.co.zaltelio.sst.data.SstSecurityLv1Data;
import jp.co.zaltelio.sst.data.SstSecurityLv2Data;
import jp.co.zaltelio.sst.data.UnknownSstData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;

import standin.Microphone;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

	@Test
	public void codecRoundTripsTypesSixAndSeven() throws Exception {
		SstSecurityLv1Data lv1 = (SstSecurityLv1Data) SstSecurityCodec.parse(
				SstSecurityCodec.serializeLv1(new SstSecurityLv1Data(0x012345, "hi".getBytes())));
		assertEquals(6, lv1.getType());
		assertEquals(0x012345, lv1.getId());
		assertArrayEquals("hi".getBytes(), lv1.getData());

		// A request carries flag 0; withData builds its answer, and the parse shows that the
		// answer keeps the id and nonce and carries flag 1.
		SstSecurityLv2Data request = new SstSecurityLv2Data(10, 0, "ask".getBytes());
		SstSecurityLv2Data lv2 = (SstSecurityLv2Data) SstSecurityCodec.parse(
				SstSecurityCodec.serializeLv2(request.withData("answer".getBytes())));
		assertEquals(7, lv2.getType());
		assertEquals(10, lv2.getId());
		assertEquals(1, lv2.getFlag());
		assertArrayEquals(request.getNonce(), lv2.getNonce());
		assertArrayEquals("answer".getBytes(), lv2.getData());
	}

	@Test
	public void codecRefusesShortRecordsAndKeepsUnknownTypes() throws Exception {
		// Each array stops before its record is complete: it is empty, has a cut header, or holds
		// fewer data bytes than it declares. Only SstDataLengthException is caught, so the
		// AssertionError thrown when a record does parse still fails the test.
		for (byte[] shortRecord : new byte[][] {{}, {6, 10, 0}, {6, 10, 0, 0, 3, 'a'}, {7, 10, 0, 0, 1, 2, 3, 4, 2, 'a'}}) {
			try {
				SstSecurityCodec.parse(shortRecord);
				throw new AssertionError("parsed " + shortRecord.length + " bytes");
			} catch (SstSecurityCodec.SstDataLengthException expected) {
			}
		}
		// Type 9 is unknown but kept; its id bytes 5, 1, 0 read little-endian give 5 + 1×256 =
		// 261.
		UnknownSstData unknown = (UnknownSstData) SstSecurityCodec.parse(new byte[] {9, 5, 1, 0, 99});
		assertEquals(9, unknown.getType());
		assertEquals(261, unknown.getId());
	}

	@Test
	public void parcelRoundTripsThroughEachCreator() {
		// Both records go into one Parcel in order and, after rewinding to position 0, must be
		// read back in that same order with each class's CREATOR.
		Parcel parcel = Parcel.obtain();
		new SstSecurityLv1Data(10, "one".getBytes()).writeToParcel(parcel, 0);
		SstSecurityLv2Data lv2 = new SstSecurityLv2Data(11, 1, "two".getBytes());
		lv2.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);

		SstSecurityLv1Data lv1Copy = SstSecurityLv1Data.CREATOR.createFromParcel(parcel);
		SstSecurityLv2Data lv2Copy = SstSecurityLv2Data.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals(10, lv1Copy.getId());
		assertArrayEquals("one".getBytes(), lv1Copy.getData());
		assertEquals(11, lv2Copy.getId());
		assertEquals(1, lv2Copy.getFlag());
		assertArrayEquals(lv2.getNonce(), lv2Copy.getNonce());
		assertArrayEquals("two".getBytes(), lv2Copy.getData());
	}

	@Test
	public void deviceTableGivesRateAndSourceWithOverrides() throws Exception {
		ShadowBuild.setModel("SH-03C");
		assertEquals(3, DeviceModelIndex.detectDeviceIndex());
		assertEquals(48000, StreamConfigFactory.lookupConfig(3).sampleRate);
		assertEquals(6, StreamConfigFactory.lookupConfig(3).channels);
		// a table rate of 32000 is taken as 44100
		ShadowBuild.setModel("SC-01C");
		assertEquals(44100, StreamConfigFactory.lookupConfig(DeviceModelIndex.detectDeviceIndex()).sampleRate);

		// A model missing from the table gives index -1, whose config falls back to 44100 and 6.
		ShadowBuild.setModel("Pixel 9");
		assertEquals(-1, DeviceModelIndex.detectDeviceIndex());
		StreamConfigFactory.SampleConfig unlisted = StreamConfigFactory.lookupConfig(-1);
		assertTrue(unlisted.sampleRate == 44100 && unlisted.channels == 6);

		// the recorder takes the table's rate and source, or the caller's, where 32000 becomes 44100
		ShadowBuild.setModel("SH-03C");
		// Passing -1 for both rate and source means the table's entry for the current model is
		// used.
		AudioRecord table = record(new StreamConfigFactory().createEncoder(-1, -1));
		assertEquals(48000, table.getSampleRate());
		assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, table.getAudioSource());
		AudioRecord overridden = record(new StreamConfigFactory().createEncoder(32000, 1));
		assertEquals(44100, overridden.getSampleRate());
		assertEquals(MediaRecorder.AudioSource.MIC, overridden.getAudioSource());
	}

	/**
	 * Installs a source provider that captures the AudioRecord built by settings.start() and
	 * serves silence at that record's rate. The method waits, with no time limit, until the
	 * provider has run, then stops the settings.
	 */
	private static AudioRecord record(EncoderSettings settings) throws InterruptedException {
		AtomicReference<AudioRecord> seen = new AtomicReference<>();
		ShadowAudioRecord.setSourceProvider(record -> {
			seen.set(record);
			return new Microphone(null, record.getSampleRate());
		});
		assertTrue(settings.start(new Handler(Looper.getMainLooper())));
		while (seen.get() == null) {
			Thread.sleep(5);
		}
		settings.stop();
		return seen.get();
	}
}
