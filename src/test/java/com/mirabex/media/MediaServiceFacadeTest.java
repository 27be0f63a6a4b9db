/*
 * Runs the media service end to end under Robolectric. Each test asks MediaServiceFacade to play
 * through isReadyAsync, then polls with waitFor while draining the main looper. It judges the
 * result by the local broadcasts the recorder keeps, the facade's state getters and the static
 * PcmTrack counters. Live streams come from a StationServer that serves files under
 * stubs/stationserver/data, while episode playback goes through the shadowed MediaPlayer and its
 * looper clock. setUp fixes static notification values, buffer preferences and the receiver before
 * the facade is initialized, and tearDown undoes them.
 */
package com.mirabex.media;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.axhive.utils.HandlerWithDelayInterface;
import com.mirabex.tunekast3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import roboguice.RoboGuice;
import stationserver.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the media library, driven through MediaServiceFacade as AudioServiceController drives
 * it, against the stand-in station server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = PcmTrack.class)
public class MediaServiceFacadeTest {

    static {
        // the device creates and binds the service the manifest declares
        System.setProperty("robolectric.bindRealServices", "true");
    }


    /**
     * Every received intent, kept in arrival order so that last() returns the newest one. A
     * copy-on-write list lets actions() and last() iterate without a
     * ConcurrentModificationException even if a broadcast is added during the scan.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
    /**
     * Gets every action in the filter built in setUp and keeps each intent unfiltered; the helpers
     * below do the matching.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Posts onto the main looper, so the work the facade schedules here runs only when the test
     * drains that looper with idle() or idleFor.
     */
    private final HandlerWithDelayInterface handler = new HandlerWithDelayInterface() {
        private final Handler main = new Handler(Looper.getMainLooper());

        @Override
        public void post(Runnable r) {
            main.post(r);
        }

        @Override
        public void postDelayed(Runnable r, long delayMillis) {
            main.postDelayed(r, delayMillis);
        }
    };

    private Application app;
    private StationServer server;
    private MediaServiceFacade facade;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // what the app's Application does at start
        MediaPlayerService.initializeStaticValues(app.getPackageName());
        // The test notification later asserts exactly this icon and title, so these values must be
        // set before the service builds its first notification.
        MediaPlayerService.ICON_FOR_NOTIFICATION_RES = R.drawable.icon_notifications;
        MediaPlayerService.DEFAULT_NOTIFICATION_TITLE = app.getString(R.string.notification_message);
        // small buffers, stored as the settings screen stores them: play starts after 1 s of a 128 kbit/s stream
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_total_buffer_size), "48000")
                .putString(app.getString(R.string.pref_buffer_start_play), "16000")
                .putString(app.getString(R.string.pref_buffer_resume_download), "40000")
                .commit();
        // The PcmTrack counters are static and outlive a test. Without this reset, the samples
        // left from an earlier test could satisfy the "1 s of sound" wait at once.
        PcmTrack.reset();

        // Every URL is built from getBaseUrl(), so no test depends on a fixed address.
        server = new StationServer(new File("stubs/stationserver/data"));
        server.start(0);

        IntentFilter filter = new IntentFilter();
        // Subscribes to every action that a test waits for or asserts on, including the facade's
        // two error actions. An action left out here would make its waitFor time out.
        for (String action : Arrays.asList(MediaPlayerService.BUFFERING_CLIB_ACTION, MediaPlayerService.START_CLIB_ACTION,
                MediaPlayerService.STOP_CLIB_ACTION, MediaPlayerService.STREAM_BUFERRING_ACTION,
                MediaPlayerService.METADATA_RECEIVED, MediaPlayerService.METADATA_ENABLED,
                MediaPlayerService.BUFFERING_NATIVE_ACTION, MediaPlayerService.START_NATIVE_ACTION,
                MediaPlayerService.PAUSE_NATIVE_ACTION, MediaPlayerService.RESUME_NATIVE_ACTION,
                MediaPlayerService.STOP_NATIVE_ACTION, MediaServiceFacade.ERROR_NOTIFY_ACTION,
                MediaServiceFacade.ERROR_NOTIFY_STOP_ACTION)) {
            filter.addAction(action);
        }
        // The receiver is registered before the facade is initialized, so no broadcast sent during
        // start-up is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        // as AudioServiceController.initialize gets and starts the facade
        facade = RoboGuice.getBaseApplicationInjector(app).getInstance(MediaServiceFacade.class);
        facade.initialize(app, handler);
    }

    @After
    public void tearDown() {
        // The receiver is unregistered first so that broadcasts sent while stopping do not reach
        // the list. idle() then runs the work that onDestroy posts before the server goes away.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        facade.onDestroy();
        idle();
        server.stop();
    }

    private void idle() {
        // Runs every task already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the condition for up to 20 s of wall-clock time. Each pass drains the main looper and
     * then sleeps 10 ms so the decoding and download threads can progress. On timeout it fails
     * with the list of broadcast actions seen so far.
     */
    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what + "; broadcasts: " + actions());
            }
            idle();
            Thread.sleep(10);
        }
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent i : broadcasts) {
            // Keeps only the part after the last dot for a readable failure message, so
            // "a.b.START_CLIB" becomes "START_CLIB".
            actions.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    /**
     * Scans the whole list and overwrites found on each match, so it returns the latest matching
     * intent, or null when there is none.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent i : broadcasts) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    private boolean received(String action) {
        return last(action) != null;
    }

    /** As AudioServiceController.startLive: play the list once the service is ready. */
    private void playLive(String... paths) {
        List<String> urls = new ArrayList<String>();
        for (String path : paths) {
            urls.add(server.getBaseUrl() + path);
        }
        // play runs only once the service reports ready. Both callbacks go through the main-looper
        // handler, so nothing starts until waitFor drains the looper.
        facade.isReadyAsync(() -> facade.play(urls, 0, true), handler);
    }

    private void playLiveStream(String path, String contentName) throws InterruptedException {
        playLive(path);
        waitFor("START_CLIB", () -> received(MediaPlayerService.START_CLIB_ACTION));
        waitFor("StreamTitle", () -> received(MediaPlayerService.METADATA_RECEIVED));
        // PcmTrack counts shorts across both channels, so 2 × 44100 shorts is one second of 44.1
        // kHz stereo.
        waitFor("1 s of sound", () -> PcmTrack.samples >= 2 * 44100);

        assertTrue(received(MediaPlayerService.BUFFERING_CLIB_ACTION));
        // The last buffering broadcast must report the buffer as full before playback began.
        assertEquals(100, last(MediaPlayerService.STREAM_BUFERRING_ACTION).getIntExtra(MediaPlayerService.BUFFER_PERCENT, -1));
        assertTrue(last(MediaPlayerService.METADATA_ENABLED).getBooleanExtra(MediaPlayerService.METADATA_HAS, false));
        assertTrue(last(MediaPlayerService.METADATA_RECEIVED).getStringExtra(MediaPlayerService.METADATA).matches("Artist \\d+ - Song \\d+"));
        assertEquals(44100, PcmTrack.sampleRate);
        assertEquals(2, PcmTrack.channels);
        // A peak above 1000 rules out a decoder that only wrote near-silence.
        assertTrue(contentName + " decodes to sound", PcmTrack.peak > 1000);
        assertEquals(MediaPlayerService.STATE_PLAYING, facade.getState());
        assertEquals(MediaPlayerService.TYPE_CLIB, facade.getType());

        // stop(false) must produce a STOP_CLIB broadcast whose STOP_CONTEXT is STOP_BY_USER and
        // must leave the facade stopped.
        facade.stop(false);
        waitFor("STOP_CLIB", () -> received(MediaPlayerService.STOP_CLIB_ACTION));
        assertEquals(MediaPlayerService.STOP_BY_USER, last(MediaPlayerService.STOP_CLIB_ACTION).getIntExtra(MediaPlayerService.STOP_CONTEXT, -1));
        assertEquals(MediaPlayerService.STATE_STOPPED, facade.getState());
    }

    @Test
    public void playsLiveMp3Stream() throws Exception {
        playLiveStream("/stream/live.mp3", "MP3");
    }

    @Test
    public void playsLiveAacStream() throws Exception {
        playLiveStream("/stream/live.aac", "AAC");
    }

    @Test
    public void failsOverToTheNextUrlAndStopsWhenAllFail() throws Exception {
        // The first URL does not exist, so the test expects one error notification followed by
        // playback of the second URL. getUrl() must then report that second URL.
        playLive("/stream/missing.mp3", "/stream/live.aac");
        waitFor("START_CLIB", () -> received(MediaPlayerService.START_CLIB_ACTION));
        assertTrue(received(MediaServiceFacade.ERROR_NOTIFY_ACTION));
        assertEquals(server.getBaseUrl() + "/stream/live.aac", facade.getUrl());
        facade.stop(false);
        waitFor("STOP_CLIB", () -> received(MediaPlayerService.STOP_CLIB_ACTION));

        // Clearing the list lets the checks below see only the broadcasts of the second attempt.
        broadcasts.clear();
        // With both URLs failing, the facade must send ERROR_NOTIFY_STOP with the show-error flag
        // set and never START_CLIB. getUrl() is left at the last URL it tried.
        playLive("/stream/gone.mp3", "/stream/gone.aac");
        waitFor("errorNotifyStop", () -> received(MediaServiceFacade.ERROR_NOTIFY_STOP_ACTION));
        assertTrue(last(MediaServiceFacade.ERROR_NOTIFY_STOP_ACTION).getBooleanExtra(MediaPlayerService.EXTRA_SHOW_ERROR_MESSAGE, false));
        assertFalse(received(MediaPlayerService.START_CLIB_ACTION));
        assertEquals(server.getBaseUrl() + "/stream/gone.aac", facade.getUrl());
    }

    @Test
    public void playReusesThePreparedStream() throws Exception {
        List<String> urls = Arrays.asList(server.getBaseUrl() + "/stream/live.mp3");
        // prepareStream fills the buffer without playing; the wait ends only when a buffering
        // broadcast reports 100 percent.
        facade.isReadyAsync(() -> facade.prepareStream(urls), handler);
        waitFor("buffer filled", () -> received(MediaPlayerService.STREAM_BUFERRING_ACTION)
                && last(MediaPlayerService.STREAM_BUFERRING_ACTION).getIntExtra(MediaPlayerService.BUFFER_PERCENT, -1) == 100);

        broadcasts.clear();
        playLive("/stream/live.mp3");
        waitFor("START_CLIB", () -> received(MediaPlayerService.START_CLIB_ACTION));
        // Playing the same URL must reuse the stream already buffered, which shows up as a start
        // with no new buffering progress broadcast.
        assertFalse("no buffering again", received(MediaPlayerService.STREAM_BUFERRING_ACTION));
        assertTrue(PcmTrack.samples > 0);
        facade.stop(false);
        waitFor("STOP_CLIB", () -> received(MediaPlayerService.STOP_CLIB_ACTION));
    }

    private void playEpisode(int position) {
        String url = server.getBaseUrl() + "/podcast/episode.mp3";
        // The shadowed MediaPlayer can only prepare a data source that has media info registered.
        // This one lasts 60000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        facade.isReadyAsync(() -> facade.playNative("", url, position, MediaPlayerService.CONTEXT_FILE, false), handler);
    }

    @Test
    public void playsFileWithMediaPlayer() throws Exception {
        playEpisode(5000);
        waitFor("START_NATIVE", () -> received(MediaPlayerService.START_NATIVE_ACTION));
        assertTrue(received(MediaPlayerService.BUFFERING_NATIVE_ACTION));
        assertEquals(MediaPlayerService.CONTEXT_FILE, last(MediaPlayerService.START_NATIVE_ACTION).getIntExtra(MediaPlayerService.CONTEXT, -1));
        assertEquals(MediaPlayerService.TYPE_NATIVE, facade.getType());
        assertEquals(60000, facade.getNativeDuration());
        // Playback starts at the requested 5000 ms offset.
        assertEquals(5000, facade.getNativePosition());

        // Moving the main looper clock 2 s forward advances the shadow player's position from 5000
        // to 7000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(7000, facade.getNativePosition());
        facade.pauseNative(false);
        waitFor("PAUSE_NATIVE", () -> received(MediaPlayerService.PAUSE_NATIVE_ACTION));
        // The pause broadcast carries the position at which the player paused.
        assertEquals(7000, last(MediaPlayerService.PAUSE_NATIVE_ACTION).getIntExtra(MediaPlayerService.NATIVE_POSITION, -1));
        assertEquals(MediaPlayerService.STATE_PAUSED, facade.getState());

        facade.resumeNative(false);
        waitFor("RESUME_NATIVE", () -> received(MediaPlayerService.RESUME_NATIVE_ACTION));
        // The seek takes effect only after the main looper runs, hence the idle() before the
        // check.
        facade.seekNative(30000);
        idle();
        assertEquals(30000, facade.getNativePosition());

        facade.stopNative(false);
        waitFor("STOP_NATIVE", () -> received(MediaPlayerService.STOP_NATIVE_ACTION));
        // The clock is not advanced after the seek, so the stop broadcast reports exactly the
        // 30000 ms the seek set.
        assertEquals(30000, last(MediaPlayerService.STOP_NATIVE_ACTION).getIntExtra(MediaPlayerService.NATIVE_POSITION, -1));
        assertEquals(MediaPlayerService.STATE_STOPPED, facade.getState());
    }

    @Test
    public void postsForegroundNotificationWithTheAppsTitle() throws Exception {
        playEpisode(0);
        waitFor("START_NATIVE", () -> received(MediaPlayerService.START_NATIVE_ACTION));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(MediaPlayerService.NOTIFICATION_ID);
        // The notification must be posted as a foreground-service notification, with the title and
        // icon set in setUp.
        assertTrue((notification.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0);
        assertEquals(app.getString(R.string.notification_message), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.icon_notifications, notification.getSmallIcon().getResId());

        // the title the app hands over through IMediaNotifications shows once the notification is rebuilt
        facade.resetNotification();
        idle();
        notification = shadowOf(manager).getNotification(MediaPlayerService.NOTIFICATION_ID);
        // After the rebuild, the title switches from notification_message to the app's own name.
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        facade.stopNative(false);
        waitFor("STOP_NATIVE", () -> received(MediaPlayerService.STOP_NATIVE_ACTION));
    }
}
