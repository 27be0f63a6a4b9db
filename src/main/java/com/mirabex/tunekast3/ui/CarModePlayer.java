/*
 * Runs a full-screen car-mode player overlay. createView inflates the layout for the given parent,
 * and setupView builds the exit, ad, icon and status controls. setupView then routes touches on
 * the background through a gesture detector: horizontal scrolls step the audio volume, a confirmed
 * single tap toggles play and pause, and a double tap asks for a location and starts weather
 * audio. setMainActivity and createView must run before setupView, which takes over the activity's
 * touch listener until finalize puts it back and removes the overlay.
 */
package com.mirabex.tunekast3.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.ui.controls.CarModeAdPannelControl;
import com.mirabex.tunekast3.ui.controls.CarModeExitButton;
import com.mirabex.tunekast3.ui.controls.CarModeIconsControl;
import com.mirabex.tunekast3.ui.controls.CarModeStateControl;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

/**
 * Controller to handle car mode player functions 
 *
 */
public class CarModePlayer extends UiController {
	
	private RelativeLayout parentView;
	private RelativeLayout playerView;
	private GestureDetectorCompat gestureDetector;
	private MainActivity mainActivity;
	private MainActivity.MotionEventListener mainActivityMotionEventListener;
	/**
	 * Set by finalize and cleared at the end of setupView, so a repeated finalize returns early
	 * and the listener restore and view removal happen once per setup.
	 */
	private volatile boolean tornDown;
	
	/**
	 * Read by getCategory and the single-tap handler. 3 selects the podcast category and episode
	 * controls, and 0 the radio controls. Any other value gets the radio category but no tap
	 * action.
	 */
	private int stationType = 0;
	private SharedPreferences preferences;
	
	/**
	 * Ids under which each control is stored in the inherited controls map.
	 */
	public static class Controls {
		public final static int EXIT_BUTTON		= 8001;
		public final static int STATUS_LABEL	= 8002;
		public final static int ICONS			= 8003;
		public final static int AD_PANEL		= 8004;
	}

	public void setStationType(int stationType) {
		this.stationType = stationType;
	}

	public void initialize() {
		super.initialize();
	}
	
	@Override
	public View getView() {
		
		return this.playerView;
	}

	public void setMainActivity(MainActivity mainActivity)
	{
		this.mainActivity = mainActivity;
	}
	
	
	public void setView(View v) {
		this.playerView = (RelativeLayout) v;
	}

	@Override
	public int getCategory() {
		if (this.stationType == 3) {
			return UiController.Category.PODCAST_APP_PLAYER;
		} else {
			return UiController.Category.RADIO_PLAYER;
		}
	}
	
	@Override
	public View createView(View activityView) {
		// parentView is kept so finalize can remove the overlay from it and hide it.
		this.parentView = (RelativeLayout)activityView;
		LayoutInflater inflater = (LayoutInflater) activityView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; its layout params are set later in setupView.
		playerView = (RelativeLayout) inflater.inflate(R.layout.car_mode_activity, null);
		uiManager.setDefaultFontForView(playerView);
		return this.playerView;
	}

	public void setupView() {
		super.setupView();
		
		this.preferences = PreferenceManager.getDefaultSharedPreferences(this.getView().getContext());
				
		CarModeExitButton exitButton = new CarModeExitButton(this, Controls.EXIT_BUTTON);
		exitButton.initialize();
		exitButton.setupView(uiCalculations, playerView);
		this.controls.put(exitButton.getId(), exitButton);
		
		CarModeAdPannelControl adPanel = new CarModeAdPannelControl(this, Controls.AD_PANEL);
		adPanel.initialize();
		adPanel.setupView(uiCalculations, playerView);
		this.controls.put(adPanel.getId(), adPanel);
		
		CarModeIconsControl icon = new CarModeIconsControl(this, Controls.ICONS);
		icon.initialize();
		icon.setupView(uiCalculations, playerView);
		this.controls.put(icon.getId(), icon);

		CarModeStateControl statusControl = new CarModeStateControl(this, Controls.STATUS_LABEL);
		statusControl.initialize();
		statusControl.setupView(uiCalculations, playerView);
        // Only the status control is registered for playback actions, so it alone follows start,
        // stop, pause, buffering, progress and resume.
        this.registerListener(statusControl, UiController.Action.START_PLAY, UiController.Action.STOP, UiController.Action.PAUSE, UiController.Action.START_BUFFERING, UiController.Action.PROGRESS_CHANGED, UiController.Action.RESUME);
		this.controls.put(statusControl.getId(), statusControl);

		this.playerView.setVisibility(View.VISIBLE);
		// The listener reads gestureDetector only when a touch arrives, so creating the detector a
		// few lines below still serves every touch after setupView returns.
		this.playerView.findViewById(R.id.car_mode_background).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
			
				boolean result = CarModePlayer.this.gestureDetector.onTouchEvent(event);
				return result;
			}
		});
		
				
		RelativeLayout.LayoutParams layout=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);		
		playerView.setLayoutParams(layout);
		// SimpleOnGestureListener also implements the double-tap listener, so the detector reports
		// onSingleTapConfirmed and onDoubleTap as well as scrolls.
		gestureDetector = new GestureDetectorCompat(context(), new  CustomGestureDetector());
		
		// The activity's current listener is saved and cleared so its own touch handling stays off
		// while car mode is shown; finalize hands the saved one back.
		this.mainActivityMotionEventListener = this.mainActivity.getActiveTouchListener();
		this.mainActivity.setActiveTouchListener(null);
		this.tornDown = false;
	}

	@Override
	public void finalize() {
		if (this.tornDown) {
			return;
		}
		this.tornDown = true;
		super.finalize();
		
		this.mainActivity.setActiveTouchListener(this.mainActivityMotionEventListener);
		// Removing the overlay and hiding the parent undoes what createView and setupView added to
		// the screen.
		parentView.removeView(playerView);
		parentView.setVisibility(View.GONE);
	}

    private Context context() {
		return this.getView().getContext();
	}

	@Override
	public boolean isMyContext(int category) {
		// True only for these four category codes.
		return category == 0
		    || category == 2
		    || category == 4
		    || category == 9;
	}



	private class CustomGestureDetector extends
			GestureDetector.SimpleOnGestureListener implements
			GestureDetector.OnGestureListener {
		/**
		 * Fraction of a volume step not yet applied during the current drag; onDown resets it to 0
		 * so each new gesture starts without leftover.
		 */
		private float pendingVolume;

		@Override
		public boolean onDown(MotionEvent event) {
			pendingVolume = 0;
			return false;
		}

		@Override
		public boolean onFling(MotionEvent event0, MotionEvent event1, float velocityX,
				float velocityY) {
			
			return false;
		}

		@Override
		public void onLongPress(MotionEvent event) {
			

		}

		@Override
		public boolean onScroll(MotionEvent event0, MotionEvent event1,
				float distanceX, float distanceY) {
			
			// distanceX is the previous x minus the new x, so dragging right gives a positive
			// delta measured as a fraction of screen width. Example: width 1000, max volume 15, a
			// 40 px drag right gives delta 0.04 and change 0.6, so step 0 and pending 0.6. An
			// equal next move gives 1.2, so the volume rises by 1 and 0.2 carries over.
			float delta = -(distanceX / (uiCalculations.getScreenWidth()));
			// The cast truncates toward zero and the fractional rest is carried to the next scroll
			// step; the result is not clamped here to the 0..max range.
			float change = audioController.getMaxVolume() * delta + pendingVolume;
			int step = (int) change;
			pendingVolume = change - step;
			int newVolume =  audioController.getVolume() + step;
			LogFactory.get().i(CarModePlayer.class, "Volume changed, on: " + delta + ", now:" + newVolume);
			audioController.setVolume(newVolume);
			return false;
		}

		@Override
		public void onShowPress(MotionEvent event) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			
			return false;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// The detector confirms a single tap only after the double-tap timeout passes, so a
			// double tap never also toggles playback.
			if (stationType == 0) {
				if (audioController.isRadioPlaying()) {
					audioController.pauseRadio();
					LogFactory.get().i(CarModePlayer.class, "Pause");
			    } else {
			    	audioController.playRadio();
					LogFactory.get().i(CarModePlayer.class, "Play");
			    }
				
			} else if (stationType == 3) {
		    	if (audioController.isEpisodePlaying()) {
		    		audioController.pauseEpisode();
					LogFactory.get().i(CarModePlayer.class, "Pause");
		    	} else {
		    		audioController.runNextPlay();
					LogFactory.get().i(CarModePlayer.class, "Play");
		    	}
			}
			return false;
		}

		
		public boolean onDoubleTap(MotionEvent e) {	
			// Asks for the last known location, passing the activity and a prompt string; the
			// callback reads the RequestResult from getParam. Result 3, or result 0 with no
			// location, shows the location-problem message. Any other code is ignored.
			mainActivity.getLocationProvider().getLastLocation(CarModePlayer.this.mainActivity, null,														
					CarModePlayer.this.mainActivity.getString(R.string.use_your_current_location_message),
					true, new RunnableWithParams<LocationProvider.RequestResult>() {
						@Override
						public void run() {
							int result = ((LocationProvider.RequestResult)getParam()).result;
							
							switch (result) {
							case 3:
								DialogUtils.showMessageBox(context(), context().getString(R.string.gps_get_location_problems));
								break;
								
							case 0:
								
								if (((LocationProvider.RequestResult)getParam()).location != null) {
									// Weather audio is started only when none is already playing,
									// so repeated double taps do not restart it.
									if (!audioController.isWeatherAudioPlay()) {
										audioController.startWeatherAudio(null, new WeatherAudioListener() {
											
											// State handed over through setStoredAudioServiceState
											// and given back to restoreCurrent when the weather
											// audio stops.
											private Object audioServiceStoreData;

											@Override
											public void onFailReceiveWeather() {
												// Failure callbacks post to handler so the dialogs
												// are shown on that handler's thread rather than on
												// the caller's.
												handler.post(new Runnable() {
												      @Override
												      public void run() {
												    	  DialogUtils.showMessageBox(context(), 
														    		context().getString(R.string.weather_service_unavalable));
												      }
												    });
												
												
											}
											
											@Override
											public void onFailReceiveLocation(final int flag) {
												
												handler.post(new Runnable() {
												      @Override
												      public void run() {
												    	 // Flags 0 and 1 pick different messages; any other
												    	 // flag shows nothing.
												    	 if (flag == 0) {
															DialogUtils.showMessageBox(context(), 
																	context().getString(R.string.gps_disallowed));
															
														} else if (flag == 1) {
															DialogUtils.showMessageBox(context(), 
																	context().getString(R.string.gps_get_location_problems));
														} 
												      }
												    });
												
											}
											
											@Override
											public void onAudioStopped() {
												audioController.restoreCurrent(audioServiceStoreData);
												
											}

											@Override
											public void onAudioStarted() {
										
											}
											
											@Override
											public void setStoredAudioServiceState(
													Object data) {
												this.audioServiceStoreData = data;
										
											}
											
											@Override
											public void onErrorFromService(final String testToDisplay) {
												handler.post(new Runnable() {
												      @Override
												      public void run() {
												    	  DialogUtils.showMessageBox(context(), 
													    		context().getString(R.string.weather_incorrect_location));
												      }
												    });
												
											}
										});
									}
								} else {
									DialogUtils.showMessageBox(context(), context().getString(R.string.gps_get_location_problems));
								}
								break;
								
							default:
								break;
							}
							
						}		
					});		
			
			return false;
		}
	}
	
}
