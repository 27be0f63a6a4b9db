/*
 * Runs MirabexFileUploader against AppTest's server and checks which callback fires. ON_SUCCESS
 * sets the answer to "done" and ON_FAIL stores its parameter. The upload helper polls until one of
 * them has set a value. The three cases are a file stored byte for byte, a missing source file and
 * a port nothing listens on.
 */
package com.mirabex.tunekast3.modules;

import android.app.Application;

import com.axhive.utils.RunnableWithParams;
import com.mirabex.tunekast3.device.AppTest;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import roboguice.RoboGuice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The Mirabex upload's answers: done when the server took the sound, 501 with no sound file, 500 with no server. */
public class FileUploaderTest extends AppTest {

	/**
	 * Set by whichever callback runs; null means no answer yet, so it is cleared before each
	 * upload.
	 */
	private Object answer;

	private Object upload(String url, File sound) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		answer = null;
		new FileUploader.MirabexFileUploader(RoboGuice.getInjector(app).getInstance(MirabexHttpUtils.class))
				.set(FileUploader.UploadParameters.UPLOAD_URL, url)
				.set(FileUploader.UploadParameters.PATH_TO_FILE, sound.getPath())
				.set(FileUploader.UploadParameters.PATH_TO_ENCODE_64_FILE, new File(app.getCacheDir(), "upload.base64").getPath())
				.set(FileUploader.UploadParameters.ON_SUCCESS, (Runnable) () -> answer = "done")
				.set(FileUploader.UploadParameters.ON_FAIL, new RunnableWithParams<Object>() {
					@Override
					public void run() {
						answer = getParam();
					}
				})
				.uploadRecordedAudio(new HandlerWrapper(app), FileUploader.UploadParameters.TYPE_RECORDED_AUDIO);
		// Waits up to 200 rounds of 50 ms, about 10 seconds, idling the main looper each round so
		// callbacks posted there can run; returns null if neither callback has fired by then.
		for (int i = 0; i < 200 && answer == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return answer;
	}

	@Test
	public void answersByWhatTheServerAndTheFileGave() throws Exception {
		File sound = new File(RuntimeEnvironment.getApplication().getCacheDir(), "message.aac");
		byte[] bytes = {0x12, 0x34, 0x56, 0x78, (byte) 0x9a};
		Files.write(sound.toPath(), bytes);
		String url = server.getBaseUrl() + "/ws/setAudioMessageMaster.php";

		assertEquals("done", upload(url, sound));
		// Only this first upload can succeed, so one stored file is expected and is compared with
		// the bytes written above.
		File[] stored = server.getUploadDir().listFiles();
		assertEquals(1, stored.length);
		assertArrayEquals("the server got the sound", bytes, Files.readAllBytes(stored[0].toPath()));

		// none.aac is never written, so the encoding step fails and ON_FAIL receives
		// ERROR_ENCODER.
		assertEquals(FileUploader.UploadParameters.ERROR_ENCODER, upload(url, new File(sound.getParent(), "none.aac")));
		// Port 1 on the loopback address is expected to refuse the connection, giving
		// ERROR_NETWORK.
		assertEquals(FileUploader.UploadParameters.ERROR_NETWORK, upload("http://127.0.0.1:1/ws/setAudioMessageMaster.php", sound));
	}
}
