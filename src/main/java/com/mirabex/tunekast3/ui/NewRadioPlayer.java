package com.mirabex.tunekast3.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.FileUploader;
import com.mirabex.tunekast3.ui.controls.NewRadioCurrentPlayingControl;
import com.mirabex.tunekast3.ui.controls.NewRadioMenuControl;
import com.mirabex.tunekast3.ui.controls.NewRadioMuteControl;
import com.mirabex.tunekast3.ui.controls.NewRadioPlayPauseControl;
import com.mirabex.tunekast3.ui.controls.NewRadioTrafficButton;
import com.mirabex.tunekast3.ui.controls.NewRadioWeatherButton;
import com.mirabex.tunekast3.ui.controls.NewRecordAudioControl;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's player: the top bar (menu, station title, traffic, weather) and the bottom bar
 * (play/pause, mute, current playing, recorder). Category 10 plays the live stream, category 25
 * the podcast app's episodes.
 */
public class NewRadioPlayer extends UiController {

	/**
	 * Control ids, the keys of the controls map.
	 */
	public static class Controls {
		/**
		 * Ids must be unique, since a control added with a used id replaces the one in the map.
		 * RECORDER has no control when the station takes no audio messages.
		 */
		public final static int MENU_BUTTON = 1;
		public final static int PLAY_PAUSE_BUTTON = 2;
		public final static int MUTE_BUTTON = 3;
		public final static int CURRENT_PLAYING = 4;
		public final static int TRAFFIC_BUTTON = 5;
		public final static int WEATHER_BUTTON = 6;
		public final static int RECORDER = 7;
	}

	@Inject
	private FileUploader fileUploader;

	private BaseActivity activity;
	private View view;
	/**
	 * Chooses the category and which context ids isMyContext claims.
	 */
	private boolean stream;
	private CurrentPlayingManager currentPlayingManager;
	private SliderMaster slider;

	/**
	 * Guarded by its own lock; onMessage runs a copy, so a listener may unregister itself while it
	 * is being called.
	 */
	private final List<RunnableWithParams<DownloadItem>> episodeChangedListeners = new ArrayList<>();

	/**
	 * True for the live stream (category 10), false for the podcast app (category 25).
	 */
	public void setType(boolean stream) {
		this.stream = stream;
	}

	public boolean isStream() {
		return stream;
	}

	public void setActivity(BaseActivity activity) {
		this.activity = activity;
	}

	public BaseActivity getActivity() {
		return activity;
	}

	public void setCurrentPlayingManager(CurrentPlayingManager currentPlayingManager) {
		this.currentPlayingManager = currentPlayingManager;
	}

	public CurrentPlayingManager getCurrentPlayingManager() {
		return currentPlayingManager;
	}

	public void setSlider(SliderMaster slider) {
		this.slider = slider;
	}

	public SliderMaster getSlider() {
		return slider;
	}

	@Override
	public int getCategory() {
		return stream ? Category.RADIO_PLAYER : Category.PODCAST_APP_PLAYER;
	}

	/**
	 * The player bars are part of the activity's layout; with no parent given, the activity's main
	 * layout holds them.
	 */
	@Override
	public View createView(View parent) {
		// With a null parent, activity must be set before this call.
		view = parent != null ? parent : activity.findViewById(R.id.mainLayout);
		return view;
	}

	@Override
	public View getView() {
		return view;
	}

	public StationProfile getStationProfile() {
		// Needs activity; the callers below treat a null profile as no station data.
		return activity.getDataManager().getStationProfile();
	}

	public String getStationTitle() {
		StationProfile profile = getStationProfile();
		return profile != null ? profile.getDisplayStationName() : "";
	}

	public boolean isSupportTraffic() {
		StationProfile profile = getStationProfile();
		return profile != null
				&& (!TextUtils.isEmpty(profile.getTrafficUrl()) || !TextUtils.isEmpty(profile.getTrafficServiceUrl()));
	}

	public boolean isSupportWeather() {
		StationProfile profile = getStationProfile();
		return profile != null && !TextUtils.isEmpty(profile.getWeatherUrl());
	}

	/**
	 * Builds the controls on the player view. The recorder is built only when the station takes
	 * audio messages.
	 */
	@Override
	public void setupView() {
		super.setupView();

		View playerLayout = view.findViewById(R.id.main_player_layout);
		playerLayout.setBackgroundColor(uiManager.asColor(UiManager.Styles.NewPlayerBackground));
		View topBar = view.findViewById(R.id.main_top_bar_layout);
		topBar.setBackgroundColor(uiManager.asColor(UiManager.Styles.NewPlayerBackground));
		// the bars take the heights by which the calculations place the vertical blocks and the ad strip
		uiCalculations.setup(R.id.ui_main_player_height, playerLayout);
		topBar.getLayoutParams().height = uiCalculations.get(R.id.ui_top_bar_menu_control_size, CalculationTypes.Height);

		// Controls are created only here, so traffic, weather and recorder follow the profile as
		// it is at setup; a profile that arrives later adds none of them.
		addControl(new NewRadioMenuControl(this, Controls.MENU_BUTTON));
		// Each control gets only the actions listed with it.
		addControl(new NewRadioPlayPauseControl(this, Controls.PLAY_PAUSE_BUTTON), Action.START_PLAY, Action.PAUSE, Action.RESUME, Action.STOP, Action.START_BUFFERING, Action.ACTIVITY_RESUME, Action.LOCK_FOR_PREROLL_VIDEO, Action.UNLOCK_FOR_PREROLL_VIDEO);
		addControl(new NewRadioMuteControl(this, Controls.MUTE_BUTTON), Action.ACTIVITY_PAUSE, Action.ACTIVITY_RESUME);
		addControl(new NewRadioCurrentPlayingControl(this, Controls.CURRENT_PLAYING),
				Action.START_PLAY, Action.RESUME, Action.STOP, Action.PROGRESS_CHANGED, Action.START_BUFFERING, Action.ERROR, Action.ACTIVITY_PAUSE, Action.ACTIVITY_RESUME, Action.LOCK_FOR_PREROLL_AUDIO, Action.UNLOCK_FOR_PREROLL_AUDIO, Action.LOCK_FOR_PREROLL_VIDEO, Action.UNLOCK_FOR_PREROLL_VIDEO);

		if (isSupportTraffic()) {
			NewRadioTrafficButton trafficButton = new NewRadioTrafficButton(this, Controls.TRAFFIC_BUTTON);
			trafficButton.setContext(activity);
			addControl(trafficButton);
		}

		if (isSupportWeather()) {
			NewRadioWeatherButton weatherButton = new NewRadioWeatherButton(this, Controls.WEATHER_BUTTON);
			weatherButton.setContext(activity);
			addControl(weatherButton);
		}

		StationProfile profile = getStationProfile();
		// No profile means no recorder, the same as an empty upload url.
		if (profile != null && !TextUtils.isEmpty(profile.getAudioMessageUrl())) {
			NewRecordAudioControl recorder = new NewRecordAudioControl(this, Controls.RECORDER);
			recorder.setFileUploader(fileUploader);
			recorder.setUploadUrl(profile.getAudioMessageUrl());
			recorder.setStationName(getStationTitle());
			recorder.setMaxRecordTime((int) profile.getAudioMessageDuration());
			recorder.setUseRecordMethodMenu(true);
			addControl(recorder, Action.ACTIVITY_PAUSE);
		}
	}

	private void addControl(UiControl control, int... actions) {
		// Initialized and set up before it is registered, so no action reaches a control whose
		// views don't exist yet.
		control.initialize();
		control.setupView(uiCalculations, view);
		controls.put(control.getId(), control);
		registerListener(control, actions);
	}

	/**
	 * Action 1000 tells the podcast app moved to another episode; the episode listeners get the
	 * episode now playing.
	 */
	@Override
	public void onMessage(int category, int action, Bundle data) {
		// The base handling runs first for every action.
		super.onMessage(category, action, data);
		if (action == Action.SLIDER_CHANGED) {
			DownloadItem item = audioController.getCurrentEpisode();
			LogFactory.get().i(NewRadioPlayer.class, "episode changed: " + (item != null ? item.getId() : null));
			ArrayList<RunnableWithParams<DownloadItem>> listeners;
			// Copied under the lock, so registering or unregistering during the calls neither
			// blocks nor breaks the loop.
			synchronized (episodeChangedListeners) {
				listeners = new ArrayList<>(episodeChangedListeners);
			}
			// When there is no current episode, the listeners are still called, with null.
			for (RunnableWithParams<DownloadItem> listener : listeners) {
				listener.setAndRun(item);
			}
		}
	}

	public void registerEpisodeChangedListener(RunnableWithParams<DownloadItem> listener) {
		synchronized (episodeChangedListeners) {
			// A listener added twice is kept once, so it runs once per change.
			if (!episodeChangedListeners.contains(listener)) {
				episodeChangedListeners.add(listener);
			}
		}
	}

	public void unregisterEpisodeChangedListener(RunnableWithParams<DownloadItem> listener) {
		synchronized (episodeChangedListeners) {
			episodeChangedListeners.remove(listener);
		}
	}

	/**
	 * Result of the camera (400), gallery (401) or video (402) launched by the recorder.
	 */
	public void handleMedia(int requestCode, Intent data) {
		// Without a recorder, the media result is dropped.
		NewRecordAudioControl recorder = getControlAs(Controls.RECORDER);
		if (recorder != null) {
			recorder.handleMedia(requestCode, data);
		}
	}

	public void cancelHandleMedia(int requestCode) {
		NewRecordAudioControl recorder = getControlAs(Controls.RECORDER);
		if (recorder != null) {
			recorder.cancelHandleMedia(requestCode);
		}
	}

	/**
	 * The stream player owns the stream, the podcast player the podcast app's episodes; both own
	 * the preroll (2) and breaking news (4) played before or over them.
	 */
	@Override
	public boolean isMyContext(int contextId) {
		// For example, the stream player owns 0, 2 and 4, and the podcast player owns 9, 2 and 4.
		return contextId == 2 || contextId == 4 || contextId == (stream ? 0 : 9);
	}

	/**
	 * The slider item whose podcast id (as AudioServiceController.sliderIdToPodcastSliderId makes
	 * it) is the given id, else the first item; null for an empty slider.
	 */
	public static SliderMasterItem getSliderItemByIdOrFirst(SliderMaster slider, String id) {
		// A null slider, a null item list or an empty one gives null.
		if (slider == null || slider.getSliderMasterItems() == null || slider.getSliderMasterItems().isEmpty()) {
			return null;
		}
		for (SliderMasterItem item : slider.getSliderMasterItems()) {
			// A null id never matches, so the first item comes back.
			if (AudioServiceController.sliderIdToPodcastSliderId(item).equals(id)) {
				return item;
			}
		}
		return slider.getSliderMasterItems().get(0);
	}
}
