package com.mirabex.tunekast3.device;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.controllers.AudioServiceController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.javacpp.PointerPointer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import static org.bytedeco.ffmpeg.global.avformat.avformat_close_input;
import static org.bytedeco.ffmpeg.global.avformat.avformat_find_stream_info;
import static org.bytedeco.ffmpeg.global.avformat.avformat_open_input;
import static org.bytedeco.ffmpeg.global.avutil.AV_NOPTS_VALUE;
import roboguice.RoboGuice;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part, no more: builds the launcher activity the manifest names as a phone starts it,
 * then follows every activity, result and service start the app asks for, fires the alarms it sets
 * when their time comes, answers permission requests for what the manifest declares, plays the
 * speaker and records the microphone in real time, finishes the pages its web views load, and
 * sends the task to the background when the app asks. A person's part comes as steps: click:NAME
 * (a view by id name, else by text), longclick:NAME, touch:NAME (press and release), type:NAME=TEXT,
 * enter:NAME (the keyboard's action key), scroll:NAME (the screen's list scrolled until NAME
 * shows), link:URL (a link tapped in the shown page), back, wait:MS, shot:FILE.png, dump (with the
 * toast and the latest notification's texts), notify (a tap on the app's latest notification),
 * notify:NAME (a tap on a view of it), location:LAT,LON (where the device is), auto:... (the car).
 * Like a screen, it draws the top activity as the app runs. The launcher and the tests drive the
 * app through it.
 */
public class Device {

	static {
		// the device creates and binds the services the manifest declares
		System.setProperty("robolectric.bindRealServices", "true");
	}

	/**
	 * The device's time step, in ms, for pump, waitFor and a touch's press.
	 */
	private static final long TICK = 50;

	/**
	 * An activity on the device's stack: the one that started it, and its request code (-1 when
	 * not started for a result). The flags keep each lifecycle call from repeating. It starts
	 * resumed because setup() resumes it.
	 */
	private static class Running {
		final ActivityController<? extends Activity> controller;
		final Running caller;
		final int requestCode;
		boolean resumed = true;
		boolean stopped;

		Running(ActivityController<? extends Activity> controller, Running caller, int requestCode) {
			this.controller = controller;
			this.caller = caller;
			this.requestCode = requestCode;
		}

		Activity activity() {
			return controller.get();
		}

		/** Visible again: restarted where it was stopped. */
		void restart() {
			if (stopped) {
				controller.restart();
				stopped = false;
			}
		}

		void resume() {
			// A stopped activity is restarted before it resumes, as the framework orders it.
			restart();
			if (!resumed) {
				controller.resume().postResume();
				resumed = true;
			}
		}

		void pause() {
			if (resumed) {
				controller.pause();
				resumed = false;
			}
		}

		/** Out of sight: paused and stopped, as far as it is not yet. */
		void hide() {
			// Paused before stopped, as the framework orders it.
			pause();
			if (!stopped) {
				controller.stop();
				stopped = true;
			}
		}

		void close() {
			// Brought to stopped first, so destroy always comes from the stopped state.
			hide();
			controller.destroy();
		}
	}

	/**
	 * The last entry is the top activity.
	 */
	private final List<Running> stack = new ArrayList<>();
	/** What the app asked other apps to do (dialler, browser, mail, chooser), in order. */
	public final List<Intent> outside = new ArrayList<>();
	/**
	 * Services the device started itself, keyed by class name.
	 */
	private final Map<String, Service> services = new HashMap<>();
	private Application app;
	/**
	 * When each started VideoView ends. Long.MAX_VALUE once it has completed.
	 */
	private final Map<View, Long> videoEnds = new HashMap<>();

	/** The port of the station's server on this machine, as config.properties names it. */
	public static int stationPort() throws Exception {
		Properties config = new Properties();
		try (InputStream in = new FileInputStream("src/main/assets/config.properties")) {
			config.load(in);
		}
		// The port of that URL: ":8080" gives 8080. A URL with no port gives -1.
		return new URL(config.getProperty("customStationProfileUrl")).getPort();
	}

	/** Starts the app from its launcher activity and lets it run for ms. */
	public Device launch(long ms) throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the phone's hardware: a microphone (Robolectric's audio input stands in for it)
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		ShadowMediaPlayer.setMediaInfoProvider(Device::mediaInfo);
		// the phone's apps: YouTube, whose player service the YouTube player API uses
		PackageInfo youTube = new PackageInfo();
		youTube.packageName = "com.google.android.youtube";
		shadowOf(app.getPackageManager()).installPackage(youTube);
		// the speaker and the microphone run in real time
		ShadowAudioTrack.removeAudioDataListener(SPEAKER);
		ShadowAudioTrack.addAudioDataListener(SPEAKER);
		ShadowAudioRecord.setSourceProvider(Device::microphone);
		// the launcher icon: the activity the manifest's MAIN/LAUNCHER filter names
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null, -1);
		pump(ms);
		return this;
	}

	/** Performs one step, then lets the app run for a second. */
	public Device step(String step) throws Exception {
		System.out.println("[device] step " + step);
		perform(step);
		// A wait step has already run for its time.
		pump(step.startsWith("wait:") ? 0 : 1000);
		return this;
	}

	/**
	 * The app's process ends, as between two runs on a phone: its audio stops, its screens close,
	 * and the support library's process-wide LocalBroadcastManager goes with it (Robolectric resets
	 * the framework's statics between tests, not the libraries').
	 */
	public void shutdown() throws Exception {
		AudioServiceController audio = RoboGuice.getBaseApplicationInjector(app).getInstance(AudioServiceController.class);
		// Audio is stopped first, while its screens and services still exist. The pump then lets
		// it stop.
		if (audio.isInitialized()) {
			audio.stopAnyAudio();
		}
		pump(1000);
		// Screens close from the top down. A failure in one is printed, so the rest still close.
		while (!stack.isEmpty()) {
			Running running = stack.remove(stack.size() - 1);
			try {
				if (!running.activity().isDestroyed()) {
					running.close();
				}
			} catch (RuntimeException e) {
				System.out.println("[device] closing " + running.activity().getClass().getSimpleName() + ": " + e);
			}
		}
		for (Service service : services.values()) {
			service.onDestroy();
		}
		services.clear();
		// the media service the app bound goes with the process
		RoboGuice.getBaseApplicationInjector(app).getInstance(MediaServiceFacade.class).onDestroy();
		pump(500);
		// The next test's app would otherwise get the old instance, still tied to this test's
		// application.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Lets the app run until the top activity is of type, for ms at most. */
	public <T extends Activity> T waitFor(Class<T> type, long ms) throws Exception {
		for (long waited = 0; waited < ms && !isTop(type); waited += TICK) {
			pump(TICK);
		}
		return isTop(type) ? type.cast(top()) : null;
	}

	public boolean isTop(Class<? extends Activity> type) {
		return !stack.isEmpty() && type.isInstance(top());
	}

	public boolean hasEnded() {
		return stack.isEmpty();
	}

	public void perform(String step) throws Exception {
		// Split at the first colon only: "link:tel:5550100" gives the argument "tel:5550100".
		int colon = step.indexOf(':');
		String verb = colon < 0 ? step : step.substring(0, colon);
		String arg = colon < 0 ? "" : step.substring(colon + 1);
		switch (verb) {
			case "click": {
				View view = find(arg);
				if (view == null) {
					System.out.println("[device] nothing named or showing '" + arg + "'");
				} else {
					click(view);
				}
				break;
			}
			case "longclick": {
				View view = find(arg);
				if (view == null) {
					System.out.println("[device] nothing named or showing '" + arg + "'");
				} else {
					longClick(view);
				}
				break;
			}
			case "touch": {
				View view = find(arg);
				if (view == null) {
					System.out.println("[device] nothing named or showing '" + arg + "'");
				} else {
					// Down and up share a down time and the view's centre, one tick apart.
					long t = SystemClock.uptimeMillis();
					float x = view.getWidth() / 2f;
					float y = view.getHeight() / 2f;
					view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
					pump(TICK);
					view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
				}
				break;
			}
			case "type": {
				// Split at the first '=', so the text may itself contain '='.
				int eq = arg.indexOf('=');
				View view = find(arg.substring(0, eq));
				if (view instanceof EditText) {
					view.requestFocus();
					((EditText) view).setText(arg.substring(eq + 1));
				} else {
					System.out.println("[device] no text field '" + arg.substring(0, eq) + "'");
				}
				break;
			}
			case "enter": {
				View view = find(arg);
				if (view instanceof EditText) {
					// the keyboard's action key: the action the field asks for, else Done
					int action = ((EditText) view).getImeOptions() & EditorInfo.IME_MASK_ACTION;
					((EditText) view).onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
				} else {
					System.out.println("[device] no text field '" + arg + "'");
				}
				break;
			}
			case "scroll":
				scrollTo(arg);
				break;
			case "link":
				link(arg);
				break;
			case "location": {
				String[] at = arg.split(",");
				// Latitude then longitude, as decimal numbers; spaces around them are ignored.
				ShadowFusedLocationProviderClient.setLocation(Double.parseDouble(at[0].trim()), Double.parseDouble(at[1].trim()));
				break;
			}
			case "back": {
				Dialog dialog = showingDialog();
				// In the background, Back reaches nothing. A showing dialog takes it before the
				// activity does.
				if (background) {
					System.out.println("[device] the app is in the background");
				} else if (dialog != null) {
					dialog.onBackPressed();
				} else {
					top().onBackPressed();
				}
				break;
			}
			case "wait":
				pump(Long.parseLong(arg));
				break;
			case "shot": {
				View root = dialogOrActivityRoot();
				// At least 1×1 pixel, since a bitmap cannot be made with a zero size before
				// layout.
				Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
						Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(bitmap));
				try (OutputStream out = new FileOutputStream(arg)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("[device] shot " + new File(arg).getAbsolutePath());
				break;
			}
			case "dump": {
				Dialog dialog = showingDialog();
				if (background) {
					System.out.println("[device] the app is in the background; its top: " + top().getClass().getName());
				} else {
					System.out.println("[device] top: " + top().getClass().getName());
					if (dialog != null) {
						System.out.println("[device] dialog:");
						dumpTexts(dialog.getWindow().getDecorView());
					}
					dumpTexts(top().getWindow().getDecorView());
				}
				Toast toast = ShadowToast.getLatestToast();
				// A toast is reported only while it would still be on screen.
				if (toast != null && !shadowOf(toast).isCancelled() && SystemClock.uptimeMillis() < toastShownUntil) {
					System.out.println("[device] toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
				}
				View shown = notificationView(latestNotification());
				if (shown != null) {
					System.out.println("[device] notification:");
					dumpTexts(shown);
				}
				break;
			}
			case "notify": {
				Notification notification = latestNotification();
				if (notification == null) {
					System.out.println("[device] no notification");
				} else if (arg.isEmpty()) {
					notification.contentIntent.send();
				} else {
					View view = notificationView(notification);
					View target = view == null ? null : find(view, arg);
					if (target == null) {
						System.out.println("[device] nothing named '" + arg + "' in the notification");
					} else {
						target.performClick();
					}
				}
				break;
			}
			case "auto":
				auto(arg);
				break;
			default:
				System.out.println("[device] unknown step " + step);
		}
	}

	/** Lets the main looper and the app's threads run for ms, following what the app asks for. */
	public void pump(long ms) throws Exception {
		// At least one tick: pump(0) runs 50 ms, and pump(120) runs two ticks, i.e. 100 ms.
		long ticks = Math.max(1, ms / TICK);
		for (long i = 0; i < ticks; i++) {
			// Real sleep lets the app's own threads run at real speed, while the main looper's
			// clock moves by the same tick.
			Thread.sleep(TICK);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK));
			follow();
			drawFrame();
			// A new toast is noticed by the count changing. It then shows for 3.5 s when long, 2 s
			// otherwise.
			if (ShadowToast.shownToastCount() != toastsSeen) {
				toastsSeen = ShadowToast.shownToastCount();
				toastShownUntil = SystemClock.uptimeMillis()
						+ (ShadowToast.getLatestToast().getDuration() == Toast.LENGTH_LONG ? 3500 : 2000);
			}
		}
	}

	private int toastsSeen;
	private long toastShownUntil;

	/** The app's task is in the background (its screens stopped): the home screen shows. */
	private boolean background;

	public boolean inBackground() {
		return background;
	}

	/** The speaker plays in real time: a write of PCM returns once its sound has played. */
	private static final ShadowAudioTrack.OnAudioDataWrittenListener SPEAKER = (track, data, format) ->
			lasts(track, data.length / format.getFrameSizeInBytes() * 1000000000L / format.getSampleRate());

	/** The microphone hears a quiet 440 Hz tone, in real time: a read lasts as long as its sound. */
	private static ShadowAudioRecord.AudioRecordSource microphone(AudioRecord record) {
		return new ShadowAudioRecord.AudioRecordSource() {
			private long n;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				int channels = record.getChannelCount();
				for (int i = 0; i < size; i++) {
					// n counts frames. i / channels gives the channels of one frame the same
					// sample.
					data[offset + i] = (short) (3000 * Math.sin(2 * Math.PI * 440 * (n + i / channels) / record.getSampleRate()));
				}
				n += size / channels;
				lasts(this, size / channels * 1000000000L / record.getSampleRate());
				return size;
			}
		};
	}

	/**
	 * Weak keys: a track or recorder the app drops takes its entry with it.
	 */
	private static final Map<Object, Long> SOUND_UNTIL = new WeakHashMap<>();

	/** Waits while the sound of a source (a track, a microphone) plays: ns more after what it has queued. */
	private static void lasts(Object source, long ns) {
		long now = System.nanoTime();
		long until;
		synchronized (SOUND_UNTIL) {
			Long queued = SOUND_UNTIL.get(source);
			// A write queues after what is still playing, or starts from now after a gap. With 40
			// ms still queued, a 100 ms write waits 140 ms.
			until = Math.max(now, queued == null ? now : queued) + ns;
			SOUND_UNTIL.put(source, until);
		}
		try {
			// Whole ms plus the remaining ns (0 to 999999), as Thread.sleep takes them.
			Thread.sleep((until - now) / 1000000, (int) ((until - now) % 1000000));
		} catch (InterruptedException e) {
			// Keeps the interrupt for the caller to see.
			Thread.currentThread().interrupt();
		}
	}

	private Bitmap frame;

	/**
	 * The screen draws the top window when something in it changed, as a device's display does;
	 * views that move as they are drawn (a drawer sliding open, a scroller) go on moving; a started
	 * video plays.
	 */
	private void drawFrame() {
		if (stack.isEmpty() || background) {
			return;
		}
		View root = dialogOrActivityRoot();
		// Drawn only when something changed, and only once laid out with a size.
		if (root.isDirty() && root.getWidth() > 0 && root.getHeight() > 0) {
			// The bitmap is reused while the window's size stays the same.
			if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
				frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			}
			root.draw(new Canvas(frame));
		}
		// Videos advance on every tick, whether or not a frame was drawn.
		playVideos(top().getWindow().getDecorView());
	}

	/**
	 * The device's video player: a started VideoView is prepared, plays for its file's length (as
	 * FFmpeg reads it) and completes, through the listeners the app set.
	 */
	private void playVideos(View view) {
		if (view instanceof VideoView) {
			ShadowVideoView video = shadowOf((VideoView) view);
			boolean started = video.getCurrentVideoState() == ShadowVideoView.START
					|| video.getCurrentVideoState() == ShadowVideoView.RESUME;
			// Seen started for the first time: its end is fixed and the app is told it is
			// prepared.
			if (started && video.getVideoURIString() != null && !videoEnds.containsKey(view)) {
				videoEnds.put(view, SystemClock.uptimeMillis() + videoLength(video.getVideoURIString()));
				if (video.getOnPreparedListener() != null) {
					video.getOnPreparedListener().onPrepared(new MediaPlayer());
				}
			} else if (started && videoEnds.containsKey(view) && SystemClock.uptimeMillis() >= videoEnds.get(view)) {
				// Kept in the map at Long.MAX_VALUE, so completion fires once and the view is not
				// prepared again.
				videoEnds.put(view, Long.MAX_VALUE);
				if (video.getOnCompletionListener() != null) {
					video.getOnCompletionListener().onCompletion(new MediaPlayer());
				}
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				playVideos(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static long videoLength(String uri) {
		// With no length, or an unreadable one, a video ends on the next tick.
		return Math.max(0, mediaLength(uri));
	}

	private static final long UNREADABLE = -2;

	/** The length in ms FFmpeg reads from a media file or URL: -1 when it has none (a live stream), UNREADABLE. */
	private static long mediaLength(String uri) {
		// The duration is in microseconds (FFmpeg's AV_TIME_BASE): 3500000 gives 3500 ms.
		AVFormatContext format = new AVFormatContext(null);
		if (uri == null || avformat_open_input(format, uri, null, null) < 0) {
			return UNREADABLE;
		}
		avformat_find_stream_info(format, (PointerPointer<?>) null);
		long duration = format.duration();
		avformat_close_input(format);
		return duration == AV_NOPTS_VALUE ? -1 : duration / 1000;
	}

	/** The activities the app started, and which of them for a result. */
	private void startAsked() throws Exception {
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			// Permission requests are answered by answerPermissions, not started as screens.
			if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
				continue; // the device's permission dialog: answerPermissions gives its answer
			}
			int requestCode = -1;
			if (!stack.isEmpty()) {
				// Only a start that matches, by identity, the top's pending for-result start takes
				// its request code. Taking it consumes it.
				ShadowActivity.IntentForResult forResult = shadowOf(top()).peekNextStartedActivityForResult();
				if (forResult != null && forResult.intent == next) {
					requestCode = shadowOf(top()).getNextStartedActivityForResult().requestCode;
				}
			}
			start(next, stack.isEmpty() ? null : stack.get(stack.size() - 1), requestCode);
		}
	}

	private void follow() throws Exception {
		// Order matters: starts, services, the move to background, finished screens and their
		// results, what those results started, permissions, alarms.
		startAsked();
		Intent next;
		// services started (Robolectric lists each bind here too: the bind has made its service already)
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			ComponentName component = next.getComponent();
			if (component == null) {
				ResolveInfo info = app.getPackageManager().resolveService(next, 0);
				// An implicit intent is resolved through the manifest. One that resolves to
				// nothing is skipped.
				component = info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
			}
			if (component == null) {
				continue;
			}
			Object bound = boundServices().get(component);
			// A start that is one of the bind's own intents is not started again.
			if (bound != null && ((Map<?, ?>) field(bound, "binders")).containsKey(new Intent.FilterComparison(next))) {
				continue;
			}
			// A start reuses the bound instance, or one the device made earlier; otherwise a
			// service is created once and kept.
			Service service = bound != null ? (Service) field(bound, "service") : services.get(component.getClassName());
			if (service == null) {
				service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), next)
						.create().get();
				services.put(component.getClassName(), service);
			}
			service.onStartCommand(next, 0, services.size());
		}
		// the task sent to the background
		for (Running running : stack) {
			if (shadowOf(running.activity()).isTaskMovedToBack()) {
				// The flag is cleared once read, so each move to the back is handled once.
				ReflectionHelpers.setField(shadowOf(running.activity()), "isTaskMovedToBack", false);
				if (!background) {
					background = true;
					topRunning().hide();
					System.out.println("[device] the app went to the background");
				}
			}
		}
		// finished activities: their results go back to the one that asked, which shows again
		// unless it finished on the result
		for (int i = stack.size() - 1; i >= 0; i--) {
			Running running = stack.get(i);
			if (running.activity().isFinishing() || running.activity().isDestroyed()) {
				stack.remove(i);
				if (!running.activity().isDestroyed()) {
					running.close();
				}
				System.out.println("[device] finished " + running.activity().getClass().getSimpleName());
				Running caller = running.caller;
				// The caller shows again only when the finished screen was on top, the caller is
				// now on top, and the app is in the front.
				if (i == stack.size() && caller != null && stack.contains(caller) && caller == topRunning() && !background) {
					// Restarted before its result, then resumed after it, as the framework orders
					// onActivityResult.
					caller.restart();
					if (running.requestCode >= 0) {
						ShadowActivity shadow = shadowOf(running.activity());
						shadowOf(caller.activity()).callOnActivityResult(running.requestCode, shadow.getResultCode(),
								shadow.getResultIntent());
					}
					// A caller that finished on its result is not resumed; the next follow closes
					// it.
					if (!caller.activity().isFinishing()) {
						caller.resume();
					}
				}
			}
		}
		// what the results asked to start
		startAsked();
		answerPermissions();
		fireAlarms();
	}

	private void start(Intent intent, Running caller, int requestCode) throws Exception {
		ComponentName component = intent.getComponent();
		if (component == null) {
			component = intent.resolveActivity(app.getPackageManager());
		}
		Class<? extends Activity> type = null;
		// Only the app's own activity classes open here; anything else goes to outside.
		if (component != null && component.getPackageName().equals(app.getPackageName())) {
			try {
				type = Class.forName(component.getClassName()).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				type = null;
			}
		}
		if (type == null) {
			System.out.println("[device] outside the app: " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
			outside.add(intent);
			return;
		}
		int flags = intent.getFlags();
		// A launcher start with NEW_TASK and without CLEAR_TASK, on a running app, only brings the
		// task to the front.
		if (!stack.isEmpty() && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0
				&& intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
			// the launcher icon (or a notification opening the app as it does) brings the running task to the front
			if (background) {
				background = false;
				topRunning().resume();
				System.out.println("[device] the app came to the front");
			}
			return;
		}
		background = false;
		// CLEAR_TOP: everything above the nearest instance of the class closes, and that instance
		// gets the intent and resumes.
		if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).activity().getClass() == type) {
					while (stack.size() > i + 1) {
						stack.remove(stack.size() - 1).close();
					}
					Running existing = stack.get(i);
					existing.controller.newIntent(intent);
					existing.resume();
					System.out.println("[device] back to " + type.getSimpleName());
					return;
				}
			}
		}
		if (caller != null && !caller.activity().isFinishing()) {
			// The caller pauses before the new screen is created and stops after it shows, as the
			// framework orders it.
			caller.pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		if (caller != null && !caller.activity().isFinishing()) {
			caller.hide();
		}
		stack.add(new Running(controller, caller, requestCode));
		System.out.println("[device] started " + type.getSimpleName());
	}

	/**
	 * The device's media player (android.media.MediaPlayer) plays a source for as long as FFmpeg
	 * reads it to last: a file to its end; a source without an end (a live stream) plays on (its
	 * end is put past any run); one that can't be read gives an error as it starts.
	 */
	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		try {
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			// DataSource keeps its source in a private field.
			long ms = mediaLength((String) field.get(source));
			if (ms == UNREADABLE) {
				ShadowMediaPlayer.MediaInfo unreadable = new ShadowMediaPlayer.MediaInfo(0, 0);
				// An error at offset 0 fails the source as it starts.
				unreadable.scheduleErrorAtOffset(0, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
				return unreadable;
			}
			// A source with no length plays for Integer.MAX_VALUE ms, past any run. The 0 is no
			// preparation delay.
			return new ShadowMediaPlayer.MediaInfo(ms > 0 ? (int) ms : Integer.MAX_VALUE, 0);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A permission request gets the answer a device gives: granted where the manifest declares it. */
	private void answerPermissions() throws Exception {
		if (stack.isEmpty()) {
			return;
		}
		Activity activity = top();
		// Only the top activity's latest request is answered, and each request only once.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request == null || answered.contains(request)) {
			return;
		}
		answered.add(request);
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		List<String> declared = info.requestedPermissions == null ? new ArrayList<>() : Arrays.asList(info.requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++) {
			String permission = request.requestedPermissions[i];
			// Granted only where the manifest declares it; every other permission is denied.
			if (declared.contains(permission)) {
				shadowOf(app).grantPermissions(permission);
				results[i] = PackageManager.PERMISSION_GRANTED;
			} else {
				results[i] = PackageManager.PERMISSION_DENIED;
			}
		}
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	private final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<>();

	/** The device's alarm clock: an alarm whose time has come sends its intent. */
	private void fireAlarms() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// Wall-clock time, and at most one alarm per tick; the rest fire on later ticks.
		if (alarm != null && alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
			alarms.fireAlarm(alarm);
		}
	}

	/** The app's latest notification, or null. */
	public Notification latestNotification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		StatusBarNotification[] shown = manager.getActiveNotifications();
		// The last of the app's active notifications.
		return shown.length == 0 ? null : shown[shown.length - 1].getNotification();
	}

	/** The notification's own views as the status bar draws them, or null where it has none. */
	public View notificationView(Notification notification) {
		if (notification == null || notification.contentView == null) {
			return null;
		}
		FrameLayout parent = new FrameLayout(app);
		View view = notification.contentView.apply(app, parent);
		parent.addView(view);
		// Laid out 480 px wide with unbounded height, so its views have real sizes for find and
		// dump.
		parent.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		parent.layout(0, 0, parent.getMeasuredWidth(), parent.getMeasuredHeight());
		return view;
	}

	public Activity top() {
		return stack.get(stack.size() - 1).activity();
	}

	private Running topRunning() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	public Dialog showingDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private View dialogOrActivityRoot() {
		Dialog dialog = showingDialog();
		return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
	}

	/** A view by its id name, else by its text: in a showing dialog first, then in the top activity. */
	public View find(String name) {
		// With the app in the background, nothing on its screens can be found.
		if (background) {
			return null;
		}
		Dialog dialog = showingDialog();
		if (dialog != null) {
			View view = find(dialog.getWindow().getDecorView(), name);
			if (view != null) {
				return view;
			}
		}
		return find(top().getWindow().getDecorView(), name);
	}

	private View find(View root, String name) {
		// The app's ids first, then the framework's own.
		int id = root.getResources().getIdentifier(name, "id", app.getPackageName());
		if (id == 0) {
			id = root.getResources().getIdentifier(name, "id", "android");
		}
		View byId = id == 0 ? null : root.findViewById(id);
		// An id match that is not shown falls through to a search by text. Text matches ignore
		// case and surrounding spaces.
		if (byId != null && visible(byId)) {
			return byId;
		}
		return findByText(root, name);
	}

	/** Shown on screen; a notification's views, drawn apart from any window, by their own visibility. */
	private boolean visible(View view) {
		return view.isAttachedToWindow() ? view.isShown() : view.getVisibility() == View.VISIBLE;
	}

	private View findByText(View view, String text) {
		if (!visible(view)) {
			return null;
		}
		// Depth first; the first match in child order wins.
		if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findByText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * A tap: the view or its nearest clickable parent; on a list row that takes no click itself, the
	 * list's item click.
	 */
	private void click(View view) {
		View target = view;
		while (target != null) {
			ViewParent parent = target.getParent();
			// The nearest clickable view wins. Failing that, a row of a list gets the list's item
			// click.
			if (target.isClickable()) {
				target.performClick();
				return;
			}
			if (parent instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) parent;
				int position = list.getPositionForView(target);
				list.performItemClick(target, position, list.getItemIdAtPosition(position));
				return;
			}
			target = parent instanceof View ? (View) parent : null;
		}
		// With no clickable view and no list, the view's own click.
		view.performClick();
	}

	/** A long tap: the view's own, or on a list row that takes none itself, the list's item long click. */
	private void longClick(View view) {
		for (View target = view; target != null; ) {
			ViewParent parent = target.getParent();
			if (target.isLongClickable()) {
				target.performLongClick();
				return;
			}
			if (parent instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) parent;
				int position = list.getPositionForView(target);
				// Without a long-click listener on the list, the long tap does nothing.
				if (list.getOnItemLongClickListener() != null) {
					list.getOnItemLongClickListener().onItemLongClick(list, target, position, list.getItemIdAtPosition(position));
				}
				return;
			}
			target = parent instanceof View ? (View) parent : null;
		}
	}

	/** Scrolls the screen's list, a row at a time, until the view named NAME shows. */
	private void scrollTo(String name) throws Exception {
		View list = findList(dialogOrActivityRoot());
		// One row per 300 ms on the first list found, stopping at the adapter's last row.
		for (int row = 0; list != null && find(name) == null; row++) {
			if (list instanceof RecyclerView && row < ((RecyclerView) list).getAdapter().getItemCount()) {
				((RecyclerView) list).scrollToPosition(row);
			} else if (list instanceof AbsListView && row < ((AbsListView) list).getCount()) {
				((AbsListView) list).setSelection(row);
			} else {
				break;
			}
			pump(300);
		}
		if (find(name) == null) {
			System.out.println("[device] nothing named or showing '" + name + "' " + (list == null ? "(no list to scroll)" : "in the list"));
		}
	}

	private View findList(View view) {
		if (!visible(view)) {
			return null;
		}
		if (view instanceof RecyclerView || view instanceof AbsListView) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * A tap on a link in the shown page: the URL goes to the web view client, as the browser engine
	 * hands it on, and loads in the view where the client leaves it.
	 */
	private void link(String url) {
		WebView web = background ? null : findWebView(dialogOrActivityRoot());
		if (web == null) {
			System.out.println("[device] no page showing");
			return;
		}
		WebViewClient client = shadowOf(web).getWebViewClient();
		WebResourceRequest request = new WebResourceRequest() {
			@Override
			public Uri getUrl() {
				return Uri.parse(url);
			}

			@Override
			public boolean isForMainFrame() {
				return true;
			}

			@Override
			public boolean isRedirect() {
				return false;
			}

			@Override
			public boolean hasGesture() {
				return true;
			}

			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public Map<String, String> getRequestHeaders() {
				return new HashMap<>();
			}
		};
		// The request form is called. The framework's default for it calls the String form, so a
		// client that overrides only that one is reached too. When the client does not take the
		// link, the view loads it.
		if (client == null || !client.shouldOverrideUrlLoading(web, request)) {
			web.loadUrl(url);
		}
	}

	private WebView findWebView(View view) {
		if (!visible(view)) {
			return null;
		}
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void dumpTexts(View view) {
		if (!visible(view)) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				// Views with an id print its name first; views without an id (NO_ID is -1) print
				// only their text.
				String name = view.getId() > 0 ? safeName(view) : "";
				System.out.println("[device]   " + name + "\"" + text.toString().trim() + "\"");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				dumpTexts(group.getChildAt(i));
			}
		}
	}

	private String safeName(View view) {
		try {
			return view.getResources().getResourceEntryName(view.getId()) + " ";
		} catch (RuntimeException e) {
			return "";
		}
	}

	// ---- Android Auto: the car's part. The car binds the app's media browser service with
	// MediaBrowserCompat and follows its session with MediaControllerCompat, as a head unit does;
	// each step prints what the service answers. auto:browse:ID (no ID = the root), auto:play:ID,
	// auto:play, auto:pause, auto:stop, auto:next, auto:previous, auto:search:TEXT, auto:now,
	// auto:leave. Android Auto tells the phone of the connection with its STATUS broadcast.
	// Robolectric has no media session service, so the device does its relay here: a command goes
	// to the session's framework callback as the system sends it, and the metadata shown is the
	// session's own.

	private static final String CAR = "com.google.android.projection.gearhead";
	private MediaBrowserCompat car;
	private MediaControllerCompat carController;
	private String lastCarLine;
	/** Every change of the car's now-playing screen, as printed. */
	public final List<String> carSaw = new ArrayList<>();

	public void auto(String arg) throws Exception {
		int colon = arg.indexOf(':');
		String what = colon < 0 ? arg : arg.substring(0, colon);
		// Split at the first colon only: "play:podcast_episode-p1:p1e2" gives the id
		// "podcast_episode-p1:p1e2".
		String id = colon < 0 ? "" : arg.substring(colon + 1);
		if (what.equals("leave")) {
			// Leave always sends the disconnect broadcast, even when no car is connected.
			if (car != null) {
				car.disconnect();
				car = null;
				carController = null;
			}
			carStatus("media_disconnected");
			return;
		}
		// Every other command connects first. If the connection fails, the command is dropped.
		if (carController == null && !connectCar()) {
			return;
		}
		switch (what) {
			case "browse":
				browse(id.isEmpty() ? car.getRoot() : id);
				break;
			case "play":
				if (id.isEmpty()) {
					toSession("onPlay");
				} else {
					toSession("onPlayFromMediaId", id, new Bundle());
				}
				break;
			case "search":
				toSession("onPlayFromSearch", id, new Bundle());
				break;
			case "pause":
			case "stop":
			case "next":
			case "previous":
				// "pause" becomes "onPause", and likewise for the others.
				toSession("on" + Character.toUpperCase(what.charAt(0)) + what.substring(1));
				break;
			case "now":
				// Cleared so the current state is printed and added to carSaw even when unchanged.
				lastCarLine = null;
				printCar(carController.getPlaybackState());
				break;
			default:
				System.out.println("[device] auto: unknown " + arg);
		}
	}

	private boolean connectCar() throws Exception {
		// [0]: any answer came; [1]: it was a connection.
		final boolean[] answered = new boolean[2];
		// the app's media browser service, as its intent filter declares it
		ResolveInfo service = app.getPackageManager().resolveService(
				new Intent("android.media.browse.MediaBrowserService").setPackage(app.getPackageName()), 0);
		car = new MediaBrowserCompat(app, new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name),
				new MediaBrowserCompat.ConnectionCallback() {
					@Override
					public void onConnected() {
						answered[0] = answered[1] = true;
					}

					@Override
					public void onConnectionFailed() {
						answered[0] = true;
					}
				}, null);
		car.connect();
		// 200 ticks is 10 s.
		for (int i = 0; i < 200 && !answered[0]; i++) {
			pump(TICK);
		}
		if (!answered[1]) {
			System.out.println("[device] auto: the media browser service did not connect");
			car = null;
			return false;
		}
		System.out.println("[device] auto: connected, root '" + car.getRoot() + "'");
		// The connection is broadcast once connected, before the controller follows the session.
		carStatus("media_connected");
		carController = new MediaControllerCompat(app, car.getSessionToken());
		carController.registerCallback(new MediaControllerCompat.Callback() {
			@Override
			public void onPlaybackStateChanged(PlaybackStateCompat state) {
				printCar(state);
			}
		});
		printCar(carController.getPlaybackState());
		return true;
	}

	/** The car's menu under parentId as the service answers it, null when it gives no answer. */
	public List<MediaBrowserCompat.MediaItem> carBrowse(String parentId) throws Exception {
		if (carController == null && !connectCar()) {
			return null;
		}
		final List<MediaBrowserCompat.MediaItem> loaded = new ArrayList<>();
		final boolean[] answered = new boolean[1];
		MediaBrowserCompat.SubscriptionCallback callback = new MediaBrowserCompat.SubscriptionCallback() {
			@Override
			public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
				loaded.addAll(children);
				answered[0] = true;
			}

			@Override
			public void onError(String id) {
				answered[0] = true;
			}
		};
		// An error counts as an answer with no items, so it gives an empty list; only silence for
		// 10 s gives null.
		car.subscribe(parentId, callback);
		for (int i = 0; i < 200 && !answered[0]; i++) {
			pump(TICK);
		}
		car.unsubscribe(parentId, callback);
		return answered[0] ? loaded : null;
	}

	private void browse(String parentId) throws Exception {
		List<MediaBrowserCompat.MediaItem> loaded = carBrowse(parentId);
		if (loaded == null) {
			System.out.println("[device] auto: no answer for '" + parentId + "'");
			return;
		}
		System.out.println("[device] auto: '" + parentId + "' has " + loaded.size() + " items");
		for (MediaBrowserCompat.MediaItem item : loaded) {
			MediaDescriptionCompat d = item.getDescription();
			System.out.println("[device] auto:   " + d.getMediaId() + (item.isBrowsable() ? " (browsable)" : " (playable)")
					+ " \"" + d.getTitle() + "\" / \"" + (d.getSubtitle() == null ? "" : d.getSubtitle()) + "\" icon="
					+ (d.getIconUri() != null ? d.getIconUri() : d.getIconBitmap() != null ? "bitmap" : "none"));
		}
	}

	private void carStatus(String status) throws Exception {
		app.sendBroadcast(new Intent("com.google.android.gms.car.media.STATUS").putExtra("media_connection_status", status));
		pump(TICK);
	}

	/** The framework session behind the car's token: the compat session's own record of it. */
	private Object carSessionRecord() throws Exception {
		// this$0 is the enclosing instance javac gives an inner class's object.
		return field(car.getSessionToken().getExtraBinder(), "this$0");
	}

	/** A command as the system hands it to the session: its framework callback, from the car. */
	private void toSession(String command, Object... args) throws Exception {
		Object stub = field(field(carSessionRecord(), "mSessionObj"), "mCbStub");
		// The caller's package, pid 0 and the app's uid come first, then the command's own
		// arguments. Their types are the runtime classes, so onPlayFromMediaId is looked up as
		// (String, int, int, String, Bundle).
		Object[] all = new Object[3 + args.length];
		Class<?>[] types = new Class<?>[all.length];
		all[0] = CAR;
		types[0] = String.class;
		all[1] = 0;
		all[2] = app.getApplicationInfo().uid;
		types[1] = types[2] = int.class;
		for (int i = 0; i < args.length; i++) {
			all[3 + i] = args[i];
			types[3 + i] = args[i].getClass();
		}
		stub.getClass().getMethod(command, types).invoke(stub, all);
	}

	/** The services bound so far, by component: Robolectric's record of each (its service, its binds). */
	private static Map<?, ?> boundServices() throws Exception {
		return (Map<?, ?>) field(field(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices"), "records");
	}

	private static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	public MediaMetadataCompat carMetadata() throws Exception {
		return (MediaMetadataCompat) field(carSessionRecord(), "mMetadata");
	}

	public PlaybackStateCompat carState() {
		return carController.getPlaybackState();
	}

	private void printCar(PlaybackStateCompat state) {
		MediaMetadataCompat metadata;
		try {
			metadata = carMetadata();
		} catch (Exception e) {
			metadata = null;
		}
		// Format: "now STATE actions=0x... "TITLE" / "SUBTITLE" (ID)". The tests match on "now
		// STATE" and the quoted title.
		String line = "[device] auto: now " + (state == null ? "no state" : carState(state.getState()) + " actions=0x"
				+ Long.toHexString(state.getActions()))
				+ (metadata == null ? "" : " \"" + metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)
				+ "\" / \"" + metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE) + "\" ("
				+ metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) + ")");
		// Only changes are printed and recorded.
		if (!line.equals(lastCarLine)) {
			System.out.println(line);
			carSaw.add(line);
			lastCarLine = line;
		}
	}

	private static String carState(int state) {
		switch (state) {
			case PlaybackStateCompat.STATE_PLAYING:
				return "playing";
			case PlaybackStateCompat.STATE_PAUSED:
				return "paused";
			case PlaybackStateCompat.STATE_STOPPED:
				return "stopped";
			case PlaybackStateCompat.STATE_BUFFERING:
				return "buffering";
			case PlaybackStateCompat.STATE_ERROR:
				return "error";
			default:
				return "state " + state;
		}
	}
}
