package com.mirabex.tunekast3.activities;

import android.widget.TextView;

import com.mirabex.tunekast3.R;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A message recorded from the microphone, encoded to AAC and sent to the station: it lasts as long as it was recorded. */
public class RecordMessageScreenTest extends MenuScreenTest {

	@Test
	public void aRecordedMessageIsEncodedAndReachesTheStation() throws Exception {
		AudioRecorderActivity recorder = openFromMenu("Record message", AudioRecorderActivity.class);
		long recorded = record(recorder, 2000);
		reachesTheStation(recorded);
	}

	@Test
	public void aPlaybackStoppedByTheUserLetsAMessageBeRecordedAgain() throws Exception {
		AudioRecorderActivity recorder = openFromMenu("Record message", AudioRecorderActivity.class);
		record(recorder, 2000);
		device.step("click:audio_recorder_play_button");
		device.pump(300);
		device.step("click:audio_recorder_play_button");
		device.pump(1000);
		assertEquals("the stopped playback gives the button back", recorder.getString(R.string.audio_recorder_play_button),
				((TextView) recorder.findViewById(R.id.audio_recorder_play_button)).getText().toString());
		long recorded = record(recorder, 1000);
		reachesTheStation(recorded);
	}

	/** Records for about ms from the record button, stops it, and returns how long it recorded. */
	private long record(AudioRecorderActivity recorder, long ms) throws Exception {
		long started = System.currentTimeMillis();
		device.step("click:audio_recorder_record_button");
		if (device.showingDialog() != null) {
			// The clock restarts after the hint, so time spent on it is not counted as recorded.
			started = System.currentTimeMillis();
			device.step("click:OK"); // the permission hint; recording starts once it is granted
		}
		device.pump(ms);
		// The measured time, not ms, is returned, because the steps themselves take time. The
		// stored file is compared against it.
		long recorded = System.currentTimeMillis() - started;
		device.step("click:audio_recorder_record_button");
		assertEquals(recorder.getString(R.string.audio_recorder_ready_to_send),
				((TextView) recorder.findViewById(R.id.audio_recorder_time)).getText().toString());
		return recorded;
	}

	/** Sends the message with the listener's details; the station stores one AAC file as long as it was recorded. */
	private void reachesTheStation(long recorded) throws Exception {
		// The upload directory is shared between tests. Emptying it makes the single-file check
		// below hold.
		for (File earlier : server.getUploadDir().listFiles()) {
			earlier.delete(); // another test's message
		}
		device.step("click:audio_recorder_send_button");
		// The form gets up to 20 s (40 × 500 ms) to appear while the message is encoded.
		for (int i = 0; i < 40 && device.find("auth_first_name_field") == null; i++) {
			device.pump(500); // encoding to AAC
		}
		device.step("type:auth_first_name_field=Ann");
		device.step("type:auth_last_name_field=Listener");
		device.step("type:auth_email_field=ann@example.org");
		device.step("type:auth_telephone_field=5550100");
		device.step("click:auth_button_send");
		for (int i = 0; i < 20 && device.showingDialog() == null; i++) {
			device.pump(500);
		}
		assertNotNull("the station's answer shows", device.find("Your message was sent to Stand-in FM"));
		File[] stored = server.getUploadDir().listFiles();
		assertEquals(1, stored.length);
		assertTrue(stored[0].getName().endsWith("-audio.aac"));
		// A 700 ms tolerance absorbs start and stop lag and the encoder's whole frames.
		assertEquals("the message lasts as long as it was recorded", recorded, aacMs(stored[0]), 700);
	}

	/** An ADTS AAC file's length in ms: 1024 samples a frame, at the rate its headers give. */
	private static long aacMs(File file) throws Exception {
		byte[] b = Files.readAllBytes(file.toPath());
		// These are the ADTS sampling frequencies in index order, 0 to 12.
		int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
		long frames = 0;
		int rate = 0;
		// The loop walks frame by frame. A header takes 7 bytes, so a shorter tail is not counted
		// as a frame.
		for (int i = 0; i + 7 <= b.length; frames++) {
			// The sampling frequency index is bits 5 to 2 of the header's third byte.
			rate = rates[(b[i + 2] >> 2) & 0xF];
			// The 13-bit frame length includes the header: the low 2 bits of byte 3, all of byte
			// 4, and the top 3 bits of byte 5.
			i += ((b[i + 3] & 3) << 11) | ((b[i + 4] & 0xFF) << 3) | ((b[i + 5] & 0xFF) >> 5);
		}
		// For example, 86 frames at 44100 Hz give 86 × 1024 × 1000 / 44100 = 1996 ms.
		return frames * 1024 * 1000 / rate;
	}
}
