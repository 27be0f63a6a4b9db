/*
 * Plays weather or traffic audio from the "audio_url" extra, chosen by "audio_type", over a web
 * content page. onCreate records whether radio or a podcast episode was playing and whether the
 * preference asks to pause live radio. startAudio then dispatches to playWeather or
 * playTrafficLikeWeather when a location is available. Both methods first pause or stop the
 * current audio when the preference is set, keeping what is needed to resume it, and then start
 * weather audio with a listener that shows error dialogs and restores service state when the audio
 * stops. On finishing, onPause brings back the earlier audio if weatherAudioWasStarted was never
 * set.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.logging.LogFactory;

public class WeatherActivity extends WebContentActivity {
	public static final int AUDIO_TYPE_WEATHER = 10;
	public static final int AUDIO_TYPE_TRAFFIC = 11;

	/**
	 * Copy of the episode that was playing, taken before it is stopped, so onPause can copy it
	 * back into the controller.
	 */
	private AudioServiceController.EpisodeInfo podcastAppEpisode = new AudioServiceController.EpisodeInfo();
	private boolean weatherAudioWasStarted = false;
	private boolean pauseRadioBeforeTraffic;
	/**
	 * Generic audio state stored when neither radio nor a podcast was playing; onPause hands it
	 * back to restoreCurrent.
	 */
	private Object audioState;
	
	/**
	 * Both flags are captured once in onCreate, before anything is paused, so they describe what
	 * was playing when the activity opened.
	 */
	private boolean isRadioPlay;
	private boolean isPodcastPlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String url = getIntent().getStringExtra("audio_url");
		int type = getIntent().getIntExtra("audio_type", AUDIO_TYPE_WEATHER);
		pauseRadioBeforeTraffic = TrafficHelper.isPauseLiveRadio(preferences);

		isRadioPlay = audioServiceController.isRadioPlaying();
		isPodcastPlay = audioServiceController.isEpisodePlaying();
		
		startAudio(url, type);
	}

	private void playWeather(String url) {
		// Podcast is checked before radio: an episode is stopped after its info is copied, radio
		// is only paused, and any other audio is stored and stopped.
		if (pauseRadioBeforeTraffic) {
			if (isPodcastPlay) {
				podcastAppEpisode.copy(audioServiceController.getEpisodeInfo());
				audioServiceController.stopEpisode();
			} else if (isRadioPlay) {
				audioServiceController.pauseRadio();
			} else {
				audioState = audioServiceController.storeCurrent();
				audioServiceController.stopAnyAudio();
			}
		}

		// Skipped when weather audio is already playing, even though the earlier audio has already
		// been paused above.
		if (!audioServiceController.isWeatherAudioPlay()) {
			audioServiceController.startWeatherAudio(url,
					new WeatherAudioListener() {
						// State that the service passes in through setStoredAudioServiceState; it
						// is separate from audioState and is what onAudioStopped restores.
						private Object audioServiceStoreData;

						@Override
						public void setStoredAudioServiceState(Object data) {
							this.audioServiceStoreData = data;
						}

						@Override
						public void onFailReceiveWeather() {
							// The failure callbacks post their dialogs through handlerWrapper
							// instead of showing them directly.
							handlerWrapper.post(new Runnable() {
								@Override
								public void run() {
									DialogUtils.showMessageBox(
											WeatherActivity.this,
											getString(R.string.weather_service_unavalable));
								}
							});
						}

						@Override
						public void onFailReceiveLocation(int errorCode) {
							handlerWrapper.post(new Runnable() {
								@Override
								public void run() {
									DialogUtils.showMessageBox(
											WeatherActivity.this,
											getString(R.string.gps_get_location_problems));
								}
							});
						}

						@Override
						public void onAudioStarted() {
						}

						@Override
						public void onAudioStopped() {
							audioServiceController
									.restoreCurrent(audioServiceStoreData);
						}

						@Override
						public void onErrorFromService(String description) {
							handlerWrapper.post(new Runnable() {
								@Override
								public void run() {
									DialogUtils.showMessageBox(
											WeatherActivity.this,
											getString(R.string.weather_incorrect_location));
								}
							});
						}
					});
		}
	}

	private void playTrafficLikeWeather(String url) {
		if (pauseRadioBeforeTraffic) {
			if (isPodcastPlay) {
				podcastAppEpisode.copy(audioServiceController.getEpisodeInfo());
				audioServiceController.stopEpisode();
			} else if (isRadioPlay) {
				audioServiceController.pauseRadio();
			} else {
				audioState = audioServiceController.storeCurrent();
				audioServiceController.stopAnyAudio();
			}
		}

		// Starts only when no traffic or weather audio is playing and the URL is non-empty; with
		// an empty URL the earlier audio is still paused but nothing new starts.
		if (!audioServiceController.isPlayTraffic()
				&& !audioServiceController.isWeatherAudioPlay()
				&& !TextUtils.isEmpty(url)) {
			audioServiceController.startWeatherAudio(url,
					new WeatherAudioListener() {
						private Object audioServiceStoreData;

						@Override
						public void onAudioStarted() {
							// Only this traffic listener sets the flag, so for weather audio the
							// restore in onPause does not depend on whether playback began.
							weatherAudioWasStarted = true;
						}

						@Override
						public void setStoredAudioServiceState(Object data) {
							this.audioServiceStoreData = data;
						}

						@Override
						public void onFailReceiveWeather() {
							handlerWrapper.post(new Runnable() {
								@Override
								public void run() {
									DialogUtils.showMessageBox(
											WeatherActivity.this,
											getString(R.string.traffic_service_unavalable));
								}
							});
						}

						@Override
						public void onFailReceiveLocation(int errorCode) {
							handlerWrapper.post(new Runnable() {
								@Override
								public void run() {
									DialogUtils.showMessageBox(
											WeatherActivity.this,
											getString(R.string.gps_get_location_problems));
								}
							});
						}

						@Override
						public void onAudioStopped() {
							audioServiceController.restoreCurrent(audioServiceStoreData);
						}

						@Override
						public void onErrorFromService(String description) {
							handlerWrapper.post(new Runnable() {
								@Override
								public void run() {
									DialogUtils.showMessageBox(
											WeatherActivity.this,
											getString(R.string.traffic_incorrect_location));
								}
							});
						}
					});
		}
	}

	private void startAudio(String url, int type) {
		// Without a location nothing is paused or started and only a dialog appears; a type other
		// than 10 or 11 does nothing.
		if (locationProvider.location() != null) {
			switch (type) {
			case AUDIO_TYPE_WEATHER:
				LogFactory.get().i(WeatherActivity.class,
						"start audio type : play weather, url = " + url);
				playWeather(url);
				break;
			case AUDIO_TYPE_TRAFFIC:
				LogFactory.get().i(WeatherActivity.class,
						"start audio type : play traffic, url = " + url);
				playTrafficLikeWeather(url);
				break;
			}

		} else {
			DialogUtils.showMessageBox(this,
					getString(R.string.gps_get_location_problems));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Restores only when the activity is finishing, the pause preference is on and
		// weatherAudioWasStarted is still false; radio is checked before podcast here.
		if (isFinishing() && !weatherAudioWasStarted && pauseRadioBeforeTraffic) {
			if (isRadioPlay) {
				audioServiceController.playRadio();
			} else if (isPodcastPlay) {
				// The saved episode is copied back into the controller before playEpisode(false)
				// resumes it.
				audioServiceController.getEpisodeInfo().copy(podcastAppEpisode);
				audioServiceController.playEpisode(false);
			} else {
				audioServiceController.stopAnyAudio();
				audioServiceController.restoreCurrent(audioState);
			}
		}
	}
}
