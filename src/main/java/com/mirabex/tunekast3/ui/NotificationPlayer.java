/*
 * Drives a RemoteViews notification with a text, an image and a play/pause button, fed by static
 * methods that can be called without holding the controller. Texts, image urls and bitmaps sit in
 * two-slot static arrays, all guarded by a lock on texts. Slot 1 is for episodes and slot 0 for
 * everything else. refresh copies the slot picked by the last player type into the views and has
 * the media service facade repost them. The last player type, a resume flag and the last episode
 * persist in default shared preferences. setContext must come before initialize and setupView,
 * which both use the context.
 */
package com.mirabex.tunekast3.ui;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.atlas.NotificationAtlasCache;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import roboguice.RoboGuice;

/**
 * The player in the playback notification: the current text and image of the main player (type 0)
 * or of the episode player (type 1) and a play/pause button. Its statics keep the "last player"
 * state, so a later start can resume what was playing.
 */
public class NotificationPlayer extends UiController {

	/**
	 * Preference keys. The three values persist across app restarts and are read back through the
	 * static getters below.
	 */
	private static final String SHARED_NEED_RESUME_LAST_PLAYER_STATE = "SHARED_PLAYER_NEED_RESUME_LAST_STATE";
	private static final String SHARED_LAST_PLAYER_TYPE = "SHARED_PLAYER_LAST_USED_TYPE";
	private static final String SHARED_LAST_PLAYER_PODCAST = "SHARED_PLAYER_LAST_USED_PODCAST";

	/**
	 * Last player types: 0 radio, 1 episode, 9 podcast app.
	 */
	public static final int TYPE_RADIO = 0;
	public static final int TYPE_EPISODE = 1;
	/**
	 * TYPE_PODCAST_APP shares slot 0 with TYPE_RADIO in the static arrays, since only TYPE_EPISODE
	 * maps to slot 1.
	 */
	public static final int TYPE_PODCAST_APP = 9;

	/**
	 * Holds "" when unset, so only an episode update whose id is also "" passes accepts.
	 */
	private static String currentPodcastId = "";

	/**
	 * Text and image url per notification type (0 main player, 1 episode player).
	 */
	private static final String[] texts = {"", ""};
	/**
	 * imageUrls records the most recently requested url per slot, and images holds its loaded
	 * bitmap. Like texts, both are read and written only under the texts lock.
	 */
	private static final String[] imageUrls = {null, null};
	private static final Bitmap[] images = {null, null};

	@Inject
	private NotificationAtlasCache atlasCache;

	@Inject
	private ParserFactory parserFactory;

	private Context context;
	private RemoteViews remoteViews;
	private boolean playing;
	private BroadcastReceiver playPauseReceiver;

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public int getCategory() {
		return Category.NOTIFICATION_PLAYER;
	}

	/**
	 * The same action string is used for the button's PendingIntent and for the receiver's filter,
	 * so a tap reaches this instance's receiver.
	 */
	private static String playPauseAction(Context context) {
		return context.getPackageName() + "_ACTION_NOTIFICATION_PLAY_PAUSE";
	}

	/**
	 * Builds the notification's views and hands them to the audio service.
	 */
	@Override
	public void setupView() {
		super.setupView();
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_player);
		Intent intent = new Intent(playPauseAction(context));
		// setPackage keeps the broadcast inside this app.
		intent.setPackage(context.getPackageName());
		remoteViews.setOnClickPendingIntent(R.id.notification_player_play_pause,
				PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		remoteViews.setTextViewText(R.id.notification_player_title, MediaPlayerService.DEFAULT_NOTIFICATION_TITLE);
		MediaPlayerService.setRemoteViewsForNotificationPlayer(remoteViews);
		// Seeds the button state from the controller, so the button is right even when playback
		// began before this controller was set up.
		playing = audioController.isPlayingOrBuffering();
		updateViews();
		MediaServiceFacade facade = audioController.getMediaServiceFacade();
		if (facade != null) {
			facade.resetNotification();
		}
	}

	@Override
	public void initialize() {
		super.initialize();
		playPauseReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onPlayPauseClicked();
			}
		};
		// The receiver stays registered until finalize unregisters it.
		context.registerReceiver(playPauseReceiver, new IntentFilter(playPauseAction(context)));
	}

	/**
	 * Playing: pauses. Stopped: the stream or podcast app plays again; an episode needs its screen,
	 * so the app is asked to resume the last player state.
	 */
	private void onPlayPauseClicked() {
		if (audioController.isPlayingOrBuffering()) {
			// Only TYPE_RADIO pauses the radio; episodes and the podcast app both go through
			// pauseEpisode.
			if (getLastPlayerType(context) == TYPE_RADIO) {
				audioController.pauseRadio();
			} else {
				audioController.pauseEpisode();
			}
		} else if (getLastPlayerType(context) == TYPE_EPISODE) {
			// commit writes synchronously, so the flag is stored before the broadcasts below are
			// sent.
			saveNeedResumeLastPlayerState(context, true);
			context.sendBroadcast(new Intent(context.getPackageName() + "_ACTION_HANDLE_START_PLAY_FROM_NOTIFICATION")
					.setPackage(context.getPackageName()));
			context.sendBroadcast(MediaPlayerService.createOpenAppIntent(context));
		} else {
			audioController.runNextPlay();
		}
	}

	@Override
	public void onMessage(int category, int action, Bundle data) {
		super.onMessage(category, action, data);
		switch (action) {
			case Action.START_PLAY:
			case Action.RESUME:
			case Action.START_BUFFERING:
				// Buffering counts as playing, so the button shows pause while the stream loads.
				playing = true;
				refresh();
				break;
			case Action.PAUSE:
			case Action.STOP:
			case Action.ERROR:
				playing = false;
				refresh();
				break;
			default:
				break;
		}
	}

	private int shownType() {
		// Example: last type 9 (podcast app) gives slot 0, the same as radio.
		return getLastPlayerType(context) == TYPE_EPISODE ? 1 : 0;
	}

	private void updateViews() {
		int type = shownType();
		// The lock keeps one slot's text and image consistent against concurrent static updates.
		synchronized (texts) {
			remoteViews.setTextViewText(R.id.notification_player_text, texts[type]);
			if (images[type] != null) {
				remoteViews.setImageViewBitmap(R.id.notification_player_image, images[type]);
			} else {
				remoteViews.setImageViewResource(R.id.notification_player_image, R.drawable.notification_player_no_image);
			}
		}
		remoteViews.setTextViewText(R.id.notification_player_play_pause,
				context.getString(playing ? R.string.notification_player_pause : R.string.notification_player_play));
	}

	/**
	 * Redraws the views and reposts the notification.
	 */
	private void refresh() {
		// Before setupView there are no views. Static updates are still stored, and the first
		// updateViews in setupView shows them.
		if (remoteViews != null) {
			updateViews();
			MediaServiceFacade facade = audioController.getMediaServiceFacade();
			if (facade != null) {
				facade.updateNotification();
			}
		}
	}

	private void loadImage(final int type, final String url, String md5) {
		// An empty url clears the slot's bitmap, so the placeholder drawable shows.
		if (TextUtils.isEmpty(url)) {
			synchronized (texts) {
				images[type] = null;
			}
			refresh();
			return;
		}
		// The cache key differs per slot ("notification_player_0" or "notification_player_1"), and
		// the callback is delivered on the main looper.
		atlasCache.loadOrGetDrawable(url, "notification_player_" + type, md5, null, null, true, null,
				new AtlasCache.LoadDrawableCallback() {
					@Override
					public void loaded(Drawable drawable, Object tag) {
						synchronized (texts) {
							// Drops a late result. If url A is requested and then url B before A
							// loads, A's callback finds B in imageUrls and does nothing.
							if (!TextUtils.equals(url, imageUrls[type])) {
								return;
							}
							// A null drawable leaves the slot empty, which updateViews shows as
							// the placeholder.
							images[type] = drawable != null ? toBitmap(drawable) : null;
						}
						refresh();
					}
				}, new Handler(Looper.getMainLooper()));
	}

	private Bitmap toBitmap(Drawable drawable) {
		// RemoteViews needs a Bitmap. A BitmapDrawable's own bitmap is reused, and anything else
		// is drawn onto a square of the atlas image size.
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int size = atlasCache.getImageSize();
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, size, size);
		drawable.draw(canvas);
		return bitmap;
	}

	@Override
	public void finalize() {
		super.finalize();
		if (playPauseReceiver != null) {
			// Nulling the field prevents a second unregister, which the platform rejects with an
			// exception.
			context.unregisterReceiver(playPauseReceiver);
			playPauseReceiver = null;
		}
	}

	private static NotificationPlayer instance(Context context) {
		// Callers check the result for null. In that case only the static state changes, and it is
		// shown once a player is set up.
		UiManager uiManager = RoboGuice.getInjector(context.getApplicationContext()).getInstance(UiManager.class);
		return (NotificationPlayer) uiManager.playerOfClass(Category.PODCAST_PLAYER, NotificationPlayer.class);
	}

	/**
	 * An episode's text or image (type 1) is taken only for the episode set by
	 * setCurrentPodcastIdForNotificationPlayer.
	 */
	private static boolean accepts(String id, int type) {
		// Example: with currentPodcastId "a", an update with id "b" and type 1 is ignored, while
		// the same update with type 0 or 9 is taken.
		return type != TYPE_EPISODE || TextUtils.equals(id, currentPodcastId);
	}

	public static void setCurrentPodcastIdForNotificationPlayer(Context context, String id) {
		currentPodcastId = id != null ? id : "";
	}

	public static void updateNotificationText(Context context, String text, String id, int type) {
		if (!accepts(id, type)) {
			return;
		}
		synchronized (texts) {
			// A null text is stored as "", so setTextViewText never receives null.
			texts[type == TYPE_EPISODE ? 1 : 0] = text != null ? text : "";
		}
		NotificationPlayer player = instance(context);
		if (player != null) {
			player.refresh();
		}
	}

	public static void updateNotificationImage(Context context, String url, String md5, String id, int type) {
		if (!accepts(id, type)) {
			return;
		}
		int index = type == TYPE_EPISODE ? 1 : 0;
		synchronized (texts) {
			// The same url with a loaded bitmap needs no reload. The same url without a bitmap yet
			// is requested again.
			if (TextUtils.equals(url, imageUrls[index]) && images[index] != null) {
				return;
			}
			// The url is recorded before loading, so the callback's staleness check compares
			// against the newest request.
			imageUrls[index] = url;
		}
		NotificationPlayer player = instance(context);
		if (player != null) {
			player.loadImage(index, url, md5);
		}
	}

	private static SharedPreferences preferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public static boolean isNeedStartLastPlayerState(Context context) {
		return preferences(context).getBoolean(SHARED_NEED_RESUME_LAST_PLAYER_STATE, false);
	}

	public static void saveNeedResumeLastPlayerState(Context context, boolean value) {
		// commit is synchronous, so a read right after sees the value.
		preferences(context).edit().putBoolean(SHARED_NEED_RESUME_LAST_PLAYER_STATE, value).commit();
	}

	public static int getLastPlayerType(Context context) {
		// With nothing stored, the player counts as radio.
		return preferences(context).getInt(SHARED_LAST_PLAYER_TYPE, TYPE_RADIO);
	}

	public static void saveLastPlayerType(Context context, int type) {
		preferences(context).edit().putInt(SHARED_LAST_PLAYER_TYPE, type).commit();
	}

	/**
	 * The episode as DownloadItemParser JSON, the form EpisodeActivity reads from its intent.
	 */
	public static void saveLastPlayerPodcast(Context context, DownloadItem item) {
		// A null item is stored as "", which getLastPlayerPodcast turns back into null.
		String json = "";
		if (item != null) {
			ParserFactory factory = RoboGuice.getInjector(context.getApplicationContext()).getInstance(ParserFactory.class);
			json = ((DownloadItemParser) factory.getParser(DownloadItem.class)).serialize(item, null).toString();
		}
		preferences(context).edit().putString(SHARED_LAST_PLAYER_PODCAST, json).commit();
	}

	public static DownloadItem getLastPlayerPodcast(Context context) {
		String json = preferences(context).getString(SHARED_LAST_PLAYER_PODCAST, "");
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		ParserFactory factory = RoboGuice.getInjector(context.getApplicationContext()).getInstance(ParserFactory.class);
		return factory.getParser(DownloadItem.class).parse(json);
	}

	/**
	 * Registered by a resumed activity: the notification asked to resume the last player.
	 */
	public static class HandleStartPlayAfterNotification extends BroadcastReceiver {

		private final BaseActivity activity;

		public HandleStartPlayAfterNotification(BaseActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			LogFactory.get().i(NotificationPlayer.class, "start play from notification");
			activity.checkNeedRestoreLastSavedPlayerState();
		}
	}
}
