package com.mirabex.tunekast3.activities;

import android.widget.TextView;

import com.mirabex.tunekast3.R;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A message recorded from the microphone (Robolectric's audio input), encoded to AAC and sent to the station. */
public class RecordMessageScreenTest extends MenuScreenTest {

	@Test
	public void aRecordedMessageIsEncodedAndReachesTheStation() throws Exception {
		AudioRecorderActivity recorder = openFromMenu("Record message", AudioRecorderActivity.class);
		device.step("click:audio_recorder_record_button");
		if (device.showingDialog() != null) {
			device.step("click:OK"); // the permission hint
		}
		device.pump(3000);
		device.step("click:audio_recorder_record_button");
		assertEquals(recorder.getString(R.string.audio_recorder_ready_to_send),
				((TextView) recorder.findViewById(R.id.audio_recorder_time)).getText().toString());

		device.step("click:audio_recorder_send_button");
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
		assertTrue(stored[0].getName().endsWith("-audio.aac") && stored[0].length() > 0);
	}
}
