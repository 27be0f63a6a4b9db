/*
 * Runs the share-and-record panel on the player screen. A menu offers photo, picture, video or
 * audio, and the audio path records with an animated button and a live level view, plays the take
 * back, encodes it and uploads it with details from a user-info dialog. setupView must run first
 * because it binds the views, sets the file paths and creates the two helpers. A stop request
 * stores one after-stop callback, which the recorder listener posts once the helper reports the
 * stop. A successful encode or media result opens the dialog with a queued upload runnable, and
 * submitting the dialog runs that upload on the FileUploader. The state, the take flags, the label
 * texts and the visualizer counter are shared by the UI handler, the label Timer thread and worker
 * threads, mostly under the lock on this control.
 */
package com.mirabex.tunekast3.ui.controls;

import android.Manifest;
import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.media.encoder.AudioRecorderHelper;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.UserInfo;
import com.mirabex.tunekast3.modules.FileUploader;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.animation.RecordToCircleAnimatedDrawable;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculation;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.views.AudioRecorderVisualizerView;
import com.mirabex.tunekast3.views.UserInfoDialogController;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NewRecordAudioControl extends UiControl {
	/**
	 * Only every SKIP_AMPLITUDE_RATE-th sample of each buffer reaches the visualizer, in both the
	 * recording and the playback listener.
	 */
	public static final int SKIP_AMPLITUDE_RATE = 10;

	/**
	 * Milliseconds between redraws of the visualizer while its refresh loop runs.
	 */
	private static final int VISUALIZER_UPDATE_DELAY = 30;
	/**
	 * The three states drive updateEnabledButtonsState and the label timer. STATE_PLAY_AUDIO also
	 * lets the playback listener tell a natural end from a stop by the user.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_RECORDING = 1;
	private static final int STATE_PLAY_AUDIO = 2;

	private static final int PROGRESS_MAX_VALUE_MULTIPLAYER = 500;
	private static final int PROGRESS_UPDATE_INTERVAL = 500;
	/**
	 * Period in milliseconds of the Timer that refreshes the time labels. Its first tick runs at
	 * once.
	 */
	public static final int PLAY_AUDIO_UPDATE_DELAY = 700;

	/**
	 * File names joined to the external files directory. The photo name is shared by takePhoto,
	 * the copy made of a selected picture and the photo upload.
	 */
	public static final String TAKE_PHOTO_TEMP_FILE_PATH = "takePhotoTemp.jpg";
	public static final String RECORD_VIDEO_TEMP_FILE_PATH = "recordVideoTemp.mpg";

	/**
	 * Duration in milliseconds of both record-button morph animations.
	 */
	public static final int ANIMATION_DURATION = 500;
	private static final boolean USE_SHARE_UPLOAD_LAYOUT = false;

	/**
	 * Set by showRecorder and cleared by hideRecorder or cancelHandleMedia. The open buttons do
	 * nothing while it is true, and a call to show or hide in the wrong state only logs.
	 */
	private boolean recorderIsVisible;

	private View openRecorderLayout;

	private ImageView startRecordButton;
	private View recordingButtonsLayout;
	private ImageView stopRecordButton;
	private View animatedRecordButtonView;
	private ImageView startPlayButton;
	private ImageView stopPlayButton;
	private View sendRecordButton;
	private TextView sendRecordButtonText;
	private View exitRecordButton;
	private TextView exitRecordButtonText;
	private TextView startTextView;
	private TextView endTextView;

	private View openRecorderButton;
	private View openShareLayout;
	private View openShareButton;

	protected View recordMethodLayout;
	protected View recordMethodCancel;
	protected View recordMethodTitle;
	protected View recordMethodSubtitle;
	protected View recordMethodLayoutParent;

	protected ViewGroup recordMethodTakePhoto;
	protected ViewGroup recordMethodSelectPicture;
	protected ViewGroup recordMethodRecordVideo;
	protected ViewGroup recordMethodRecordAudio;

	private ViewGroup audioRecorderRoot;
	private ViewGroup controlsRoot;

	/**
	 * When false, the share button does nothing.
	 */
	private boolean useRecordMethodMenu = true;

	protected ProgressDialog waitAlertDialog;
	private AudioRecorderVisualizerView recorderVisualizerView;

	/**
	 * Touch listener taken from MainActivity while the recorder is shown and put back when it
	 * hides.
	 */
	private MainActivity.MotionEventListener motionEventListener = null;

	/**
	 * Compared against elapsed wall-clock milliseconds in the label timer, so it is in
	 * milliseconds. The labels show it divided by 10 as the hundredths that printTime expects.
	 */
	private int maxRecordTime;
	/**
	 * Paths in the external cache directory, set in setupView. The recorder helper writes pathWave
	 * and encodes it to pathAac, the player helper reads pathWave, and the audio upload receives
	 * pathAac and pathAacBase64.
	 */
	private String pathAac;
	private String pathAacBase64;
	private String pathWave;

	private String uploadUrl;
	private String stationName;

	private volatile long recordStartedTime;
	// Each change of the counter stops the running visualizer refresh loop.
	private volatile int invalidateVisualizerCounter = 0;
	/**
	 * Written from the UI handler, the Timer thread and worker threads; most reads that decide the
	 * flow happen under the lock on this control.
	 */
	private int state = STATE_IDLE;

	/**
	 * Label texts produced on the Timer thread and applied on the handler by invalidateTexts.
	 */
	private String startTextToDisplay;
	private String endTextToDisplay;
	/**
	 * True only after a stop reports a finished take. It gates playback, the send button and
	 * encoding.
	 */
	private boolean hasRecordedAudio;
	/**
	 * Length of the last take from calculateDuration, capped at maxRecordTime.
	 */
	private int recordedAudioLength;
	private Context context;

	/**
	 * The running label Timer, or null when none runs, so stopTextTimer can be called any number
	 * of times.
	 */
	private Timer textUpdateTimer = null;
	/**
	 * After-stop callback for the pending stop. The first request made while recording sets it,
	 * and each callback clears it again so the next stop can register one.
	 */
	private Runnable onStopped;

	protected UserInfoDialogController userInfoDialogController;
	/**
	 * Upload chosen just before the user-info dialog opens (audio, photo or video). The dialog's
	 * submit action runs it once and then clears it.
	 */
	private RunnableWithParams<UserInfo> startUploadRunnable;

	protected FileUploader fileUploader;
	/**
	 * Two helpers on the same wave file: one records and encodes, the other only plays back and
	 * gets no output path.
	 */
	protected AudioRecorderHelper audioRecorderHelper;
	protected AudioRecorderHelper audioPlayerHelper;

	/*
	 * -------------------------------- Initialization logic
	 * --------------------------------
	 */
	public NewRecordAudioControl(UiController player, int priority) {
		super(player, priority);
	}

	/**
	 * Finds every view the control uses: the open buttons in the activity view, and the share menu
	 * and recorder panel in the activity. It starts with the record button shown, the share button
	 * hidden and the menu gone. The middle label is padded with a space on each side.
	 */
	protected void setViews(View activityView) {
		openRecorderLayout = activityView.findViewById(R.id.recorder_button_layout);
		openRecorderButton = activityView.findViewById(R.id.recorder_button);
		openShareLayout = activityView.findViewById(R.id.upload_button_layout);
		openShareButton = activityView.findViewById(R.id.upload_button);

		openRecorderLayout.setVisibility(View.VISIBLE);
		openShareLayout.setVisibility(View.GONE);

		recordMethodLayout = getPlayerActivity().findViewById(R.id.record_method_layout);
		recordMethodLayoutParent = getPlayerActivity().findViewById(R.id.record_method_layout_wrap);
		recordMethodTakePhoto = (ViewGroup) recordMethodLayout.findViewById(R.id.take_photo_layout);
		recordMethodSelectPicture = (ViewGroup) recordMethodLayout.findViewById(R.id.select_picture_layout);
		recordMethodRecordVideo = (ViewGroup) recordMethodLayout.findViewById(R.id.record_video_layout);
		recordMethodRecordAudio = (ViewGroup) recordMethodLayout.findViewById(R.id.record_audio_layout);
		// Must follow the lookup of recordMethodLayout, because the menu rows are searched inside
		// it.
		checkAndCenterRecordMethodsMenuItems();
		recordMethodCancel = recordMethodLayout.findViewById(R.id.cancel);
		recordMethodTitle = recordMethodLayout.findViewById(R.id.title);
		recordMethodSubtitle = recordMethodLayout.findViewById(R.id.subtitle);

		recordMethodLayout.setVisibility(View.GONE);

		audioRecorderRoot = (ViewGroup) getPlayerActivity().findViewById(R.id.recorder_root);
		controlsRoot = (ViewGroup) audioRecorderRoot.findViewById(R.id.recorder_controls_layout);

		recordingButtonsLayout = audioRecorderRoot
				.findViewById(R.id.recorder_button_record_layout);
		startRecordButton = (ImageView) audioRecorderRoot
				.findViewById(R.id.recorder_record_button_view);
		stopRecordButton = (ImageView) audioRecorderRoot
				.findViewById(R.id.recorder_stop_button_view);
		animatedRecordButtonView = audioRecorderRoot
				.findViewById(R.id.recorder_record_button_animation);
		startPlayButton = (ImageView) audioRecorderRoot
				.findViewById(R.id.recorder_play_button_play);
		stopPlayButton = (ImageView) audioRecorderRoot
				.findViewById(R.id.recorder_play_button_pause);
		sendRecordButton = audioRecorderRoot.findViewById(R.id.recorder_send_button_layout);
		sendRecordButtonText = (TextView) audioRecorderRoot
				.findViewById(R.id.recorder_send_button_text);
		exitRecordButton = audioRecorderRoot.findViewById(R.id.recorder_exit_button_layout);
		exitRecordButtonText = (TextView) audioRecorderRoot
				.findViewById(R.id.recorder_exit_button_text);
		startTextView = (TextView) audioRecorderRoot.findViewById(R.id.recorder_text_start);
		endTextView = (TextView) audioRecorderRoot.findViewById(R.id.recorder_text_end);
		recorderVisualizerView = (AudioRecorderVisualizerView) audioRecorderRoot
				.findViewById(R.id.recorder_visualizer_view);
		((TextView) audioRecorderRoot.findViewById(R.id.recorder_text_middle))
				.setText(" " + player.getAppContext().getString(R.string.recorder_text_middle) + " ");
	}

	/**
	 * Gives all four menu icons one scaled size and one shared left margin, so the icon-and-label
	 * blocks line up in a centred column. The margin is (screen − 2·margin − (widest row +
	 * 2·margin + icon)) / 2. For a 1080 px screen, a 16 px margin, a 400 px widest row and a 64 px
	 * icon: 400 + 32 + 64 = 496, then (1080 − 32 − 496) / 2 = 276 px.
	 */
	private void checkAndCenterRecordMethodsMenuItems() {
		List<View> items = new ArrayList<View>();
		List<View> icons = new ArrayList<View>();

		items.add(recordMethodLayout.findViewById(R.id.take_photo));
		icons.add(recordMethodLayout.findViewById(R.id.take_photo_icon));

		items.add(recordMethodLayout.findViewById(R.id.select_picture));
		icons.add(recordMethodLayout.findViewById(R.id.select_picture_icon));

		items.add(recordMethodLayout.findViewById(R.id.record_video));
		icons.add(recordMethodLayout.findViewById(R.id.record_video_icon));

		items.add(recordMethodLayout.findViewById(R.id.record_audio));
		icons.add(recordMethodLayout.findViewById(R.id.record_audio_icon));

		int iconSize = (int) player.getUiCalculations().scaledHeightDimen(
				R.dimen.n_recorder_method_item_icon_size);
		int maxWidth = 0;
		for (int i = 0; i < items.size(); i++) {
			View view = items.get(i);
			// An unconstrained measure gives each row's natural width before any layout pass has
			// run.
			view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			int width = view.getMeasuredWidth();
			if (width > maxWidth)
				maxWidth = width;
		}

		int margin = (int) player.getUiCalculations().dimenInPixels(R.dimen.default_margin);
		int fullWidth = player.getUiCalculations().getScreenWidth();
		int maxWidthWithIcon = maxWidth + margin * 2 + iconSize;
		int leftMargin = (fullWidth - margin * 2 - maxWidthWithIcon) / 2;

		for (int i = 0; i < icons.size(); i++) {
			View icon = icons.get(i);
			// The cast requires each icon's parent to be a RelativeLayout.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) icon
					.getLayoutParams();
			params.width = iconSize;
			params.height = iconSize;
			params.leftMargin = leftMargin;
			icon.setLayoutParams(params);
		}
	}

	/**
	 * Applies scaled sizes to the open buttons and the recorder panel, then lays out the row
	 * around the centred record button. Each side gets half the screen minus half the record
	 * button. The send and exit texts split the leftover space into three equal gaps, and the play
	 * button is centred in its side. With a 1080 px screen and a 200 px button each side is 440
	 * px; 120 px send and 100 px exit texts then give gaps of (440 − 220) / 3 = 73 px, and the
	 * play button's left margin is (440 − 200) / 2 = 120 px.
	 */
	protected void setupViewSizes(UiCalculations uiCalculations) {
		int color = player.getUiManager().asColor(100);
		controlsRoot.setBackgroundDrawable(new ColorDrawable(color));

		UiCalculation uiCalculation = uiCalculations
				.getCalculation(R.id.play_pause_button_layout);

		uiCalculation.setupView(openShareLayout, uiCalculations);
		uiCalculation.setupView(openShareButton, uiCalculations);

		uiCalculation.setupView(openRecorderLayout, uiCalculations);
		uiCalculation.setupView(openRecorderButton, uiCalculations);

		// The share button gets the extra left margin only when the radio player supports weather
		// or traffic.
		if ((player instanceof NewRadioPlayer)
				&& (((NewRadioPlayer) player).isSupportWeather() || ((NewRadioPlayer) player)
						.isSupportTraffic())) {
			uiCalculations.setup(R.id.ui_main_player_button_left_margin, openShareLayout);
		}

		uiCalculations.setup(R.id.recorder_controls_layout, controlsRoot);
		uiCalculations.setup(R.id.recorder_visualizer_view,
				audioRecorderRoot.findViewById(R.id.recorder_visualizer_layout));
		uiCalculations.setup(R.id.recorder_visualizer_view, recorderVisualizerView);

		uiCalculations.setup(R.id.recorder_button_record_layout, recordingButtonsLayout);
		uiCalculations.setup(R.id.recorder_record_button_animation, animatedRecordButtonView);
		uiCalculations.setup(R.id.recorder_play_button_play, startPlayButton);
		// Play and pause use the same calculation, so they are the same size and swap in place.
		uiCalculations.setup(R.id.recorder_play_button_play, stopPlayButton);

		int size = uiCalculations.get(R.id.recorder_button_record_layout, CalculationTypes.Width);

		View buttonsLayout = audioRecorderRoot.findViewById(R.id.recorder_buttons_layout);
		RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) buttonsLayout
				.getLayoutParams();
		// The buttons row is as tall as the record button is wide.
		params.height = size;
		buttonsLayout.setLayoutParams(params);

		int recordButtonsSize = uiCalculations.getScreenWidth() / 2
				- uiCalculations.get(R.id.recorder_button_record_layout, CalculationTypes.Width)
				/ 2;
		sendRecordButtonText.measure(View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED);
		int sendWidget = sendRecordButtonText.getMeasuredWidth();
		exitRecordButtonText.measure(View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED);
		int exitWidget = exitRecordButtonText.getMeasuredWidth();

		int recordButtonMargin = (recordButtonsSize - sendWidget - exitWidget) / 3;

		android.widget.RelativeLayout.LayoutParams sendLayoutParams = (android.widget.RelativeLayout.LayoutParams) sendRecordButton
				.getLayoutParams();
		sendLayoutParams.leftMargin = recordButtonMargin;
		sendRecordButton.setLayoutParams(sendLayoutParams);

		android.widget.RelativeLayout.LayoutParams cancelLayoutParams = (android.widget.RelativeLayout.LayoutParams) exitRecordButton
				.getLayoutParams();
		cancelLayoutParams.leftMargin = recordButtonMargin;
		exitRecordButton.setLayoutParams(cancelLayoutParams);

		View buttonsPlayLayout = audioRecorderRoot.findViewById(R.id.recorder_button_play_layout);
		params = (RelativeLayout.LayoutParams) buttonsPlayLayout.getLayoutParams();
		params.height = uiCalculations.get(R.id.recorder_button_record_layout,
				CalculationTypes.Width);
		params.width = params.height;
		params.leftMargin = (recordButtonsSize - params.width) / 2;
		buttonsPlayLayout.setLayoutParams(params);

		View textBox = audioRecorderRoot.findViewById(R.id.recorder_text_layout);
		textBox.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int textBoxHeight = textBox.getMeasuredHeight();
		View visualizerView = audioRecorderRoot.findViewById(R.id.recorder_visualizer_layout);
		visualizerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int visualizerViewHeight = visualizerView.getMeasuredHeight();
		buttonsLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int buttonsLayoutHeight = buttonsLayout.getMeasuredHeight();
		audioRecorderRoot.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int audioRecorderHeight = audioRecorderRoot.getMeasuredHeight();

		// Centres the text box, the lower half of the visualizer and the buttons row vertically in
		// the panel. The text box's top margin adds back half the visualizer height, so the box
		// starts at the visualizer's midline. For a 1000 px panel, a 200 px row, a 300 px
		// visualizer and a 100 px text box: (1000 − 200 − 150 − 100) / 2 = 275, so the top margin
		// is 275 + 150 = 425 px.
		int topMargin = (audioRecorderHeight - buttonsLayoutHeight - visualizerViewHeight / 2
				- textBoxHeight) / 2;

		UiCalculations.forRelativeLayoutSet(textBox, topMargin + visualizerViewHeight / 2,
				CalculationTypes.TopMargin);
	}

	@Override
	public void setupView(UiCalculations uiCalculations, View activityView) {
		super.setupView(uiCalculations, activityView);

		setViews(activityView);

		audioRecorderRoot.setVisibility(View.GONE);

		context = activityView.getContext();

		pathWave = context.getExternalCacheDir().getAbsolutePath() + "/main_screen_record.wav";
		pathAac = context.getExternalCacheDir().getAbsolutePath() + "/main_screen_record.aac";
		pathAacBase64 = context.getExternalCacheDir().getAbsolutePath()
				+ "/main_screen_record.aac_base_64";
		audioRecorderHelper = new AudioRecorderHelper(pathWave, pathAac, getStatusListener());

		audioPlayerHelper = new AudioRecorderHelper(pathWave, null, getStatusPlayStatusListener());

		// add rounded corners
		float rounds = uiCalculations.dimen(R.dimen.n_vertical_cell_image_radius);
		// Rounded backgrounds for the menu title, the last menu row and the cancel button; the
		// boolean flags pick which corners are rounded.
		recordMethodTitle.setBackgroundDrawable(ColorChanger.buildRoundedDrawable(context, rounds,
				context.getResources().getColor(R.color.share_item_background), true, true, false,
				false));
		recordMethodRecordAudio.setBackgroundDrawable(ColorChanger.buildRoundedDrawable(context,
				rounds, context.getResources().getColor(R.color.share_item_background), false,
				false, true, true));
		recordMethodCancel.setBackgroundDrawable(ColorChanger.buildRoundedDrawable(context, rounds,
				context.getResources().getColor(R.color.share_item_background), true, true, true,
				true));

		// Idle before the first button update, so play and send start disabled while
		// hasRecordedAudio is still false.
		state = STATE_IDLE;
		updateEnabledButtonsState();
		setRecordingControlsListeners();
		setRecorderMenuListeners();

		// Hides the photo and video rows on devices without a camera.
		checkDeviceFeatures();

		OnClickListener exitRecordListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelRecordAudio();
			}
		};
		exitRecordButton.setOnClickListener(exitRecordListener);
		audioRecorderRoot.setOnClickListener(exitRecordListener);
		setupViewSizes(uiCalculations);
		// The user-info dialog is built inside the main recorder layout group.
		initUserInfoDialog(getUserInterfaceViewGroup());
	}

	/*
	 * -------------------------------- Listeners initialization
	 * --------------------------------
	 */

	private void setRecordingControlsListeners() {
		// The record button is a toggle. While recording, it requests a stop with the
		// ACTIVITY_PAUSE reason, which keeps the take and refreshes the buttons without uploading;
		// in any other state it starts a new recording.
		recordingButtonsLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state == STATE_RECORDING) {
					stopRecordAudio(StopReason.ACTIVITY_PAUSE);
				} else {
					startRecordAudio();
				}
			}
		});

		startPlayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startPlayAudio();
			}
		});

		stopPlayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stopPlayAudio();
			}
		});

		sendRecordButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendAudio();
			}
		});
	}

	private void setRecorderMenuListeners() {
		// Opens the recorder straight away, after the permission check, unless it is already open.
		openRecorderButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!recorderIsVisible) {
					onRecordClick();
				}
			}
		});

		openShareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!recorderIsVisible) {
					if (useRecordMethodMenu) {
						openRecordMethodLayout();
					}
				}
			}
		});

		// A tap on the area around the menu closes it, as does the cancel row.
		recordMethodLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeRecordMethodLayout();
			}
		});

		recordMethodCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeRecordMethodLayout();
			}
		});

		// Each menu choice starts its action and then animates the menu closed.
		recordMethodTakePhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
				closeRecordMethodLayout();
			}
		});

		recordMethodRecordVideo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				recordVideo();
				closeRecordMethodLayout();
			}
		});

		recordMethodSelectPicture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPicture();
				closeRecordMethodLayout();
			}
		});

		recordMethodRecordAudio.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onRecordClick();
				closeRecordMethodLayout();
			}
		});
	}

	/**
	 * The menu and its wrapper become visible before the open animation starts; the listener does
	 * nothing.
	 */
	private void openRecordMethodLayout() {
		recordMethodLayout.setVisibility(View.VISIBLE);
		recordMethodLayoutParent.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(getPlayerActivity(), R.anim.open_menu);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		recordMethodLayout.startAnimation(animation);
	}

	/**
	 * The views are hidden only in onAnimationEnd, so the close animation stays visible while it
	 * runs.
	 */
	private void closeRecordMethodLayout() {
		Animation animation = AnimationUtils.loadAnimation(getPlayerActivity(), R.anim.close_menu);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				recordMethodLayout.setVisibility(View.GONE);
				recordMethodLayoutParent.setVisibility(View.GONE);
			}
		});
		recordMethodLayout.startAnimation(animation);
	}

	private void checkDeviceFeatures() {
		PackageManager packageManager = context.getPackageManager();
		if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			recordMethodTakePhoto.setVisibility(View.GONE);
			recordMethodRecordVideo.setVisibility(View.GONE);
		}
	}

	/**
	 * Requests RECORD_AUDIO through the activity, passing 1 when the stored flag says it was asked
	 * before and 0 otherwise. A granted result shows the recorder and a denied one hides it. A
	 * disabled result posts a dialog whose buttons both hide the recorder; the second button also
	 * opens the system application list in a new task.
	 */
	private void onRecordClick() {
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		final boolean requested = preferences.getBoolean("RECORD_AUDIO_PERMISSION_REQUESTED", false);
		final BaseActivity activity = getPlayerActivity();
		// tells the activity whether the permission was already requested before
		activity.permission(requested ? 1 : 0, Manifest.permission.RECORD_AUDIO, context.getString(R.string.permission_record_audio_title), context.getString(R.string.permission_record_audio_message), new RunnableWithParams<Integer>() {
			@Override
			public void run() {
				// Only the first result writes the flag; commit writes it synchronously.
				if (!requested)
					preferences.edit().putBoolean("RECORD_AUDIO_PERMISSION_REQUESTED", true).commit();
				// 0 - granted, 1 - denied, 2 - disabled
				switch (getParam().intValue()) {
					case 0:
						showRecorder();
						break;
					case 1:
						hideRecorder();
						break;
					case 2:
						activity.getHandlerWrapper().post(new Runnable() {
							@Override
							public void run() {
								DialogUtils.showOkCancelMessageBox(context, context.getString(R.string.permission_record_audio_disabled_title), context.getString(R.string.permission_record_audio_disabled_message), context.getString(R.string.permission_disabled_ok), context.getString(R.string.permission_disabled_settings), false, new Runnable() {
									@Override
									public void run() {
										hideRecorder();
									}
								}, new Runnable() {
									@Override
									public void run() {
										Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										context.startActivity(intent);
										hideRecorder();
									}
								}, activity.getHandlerWrapper()).show();
							}
						});
						break;
				}
			}
		});
	}

	/**
	 * Only for MainActivity. The active touch listener is saved and cleared while the recorder is
	 * open, then restored on hide. A hide without an earlier show restores null.
	 */
	protected void onRecorderShowHide(boolean show) {
		if (show) {
			if (getPlayerActivity() instanceof MainActivity) {
				MainActivity playerActivity = ((MainActivity) getPlayerActivity());
				motionEventListener = playerActivity.getActiveTouchListener();
				playerActivity.setActiveTouchListener(null);
			}
		} else {
			if (getPlayerActivity() instanceof MainActivity) {
				MainActivity playerActivity = ((MainActivity) getPlayerActivity());
				playerActivity.setActiveTouchListener(motionEventListener);
			}
		}
	}

	/**
	 * Starts a fresh session: no take, idle state, an empty visualizer, and labels reading 00:00
	 * and the maximum time.
	 */
	private void showRecorder() {
		if (!recorderIsVisible) {
			recorderIsVisible = true;
			hasRecordedAudio = false;
			state = STATE_IDLE;

			audioRecorderRoot.setVisibility(View.VISIBLE);

			recorderVisualizerView.clearAmplitudes();
			recorderVisualizerView.invalidate();

			startTextView.setText(printTime(0));
			// maxRecordTime / 10 turns milliseconds into the hundredths that printTime expects.
			endTextView.setText(printTime(maxRecordTime / 10));
			onRecorderShowHide(true);
		} else {
			LogFactory.get().e(AudioRecorderControl.class, "Show recorder called Twice!");
		}
	}

	/**
	 * Hides only the panel and restores the touch listener; it does not stop recording or
	 * playback, so callers stop those first.
	 */
	private void hideRecorder() {
		if (recorderIsVisible) {
			recorderIsVisible = false;
			audioRecorderRoot.setVisibility(View.GONE);
			onRecorderShowHide(false);
		} else {
			LogFactory.get().e(AudioRecorderControl.class, "Hide recorder called Twice!");
		}
	}

	public boolean isRecorderVisible() {
		return recorderIsVisible;
	}

	/*
	 * -------------------------------- Audio play logic --------------------------------
	 */
	private void startPlayAudio() {
		if (hasRecordedAudio) {
			// Stops any earlier playback and its timer before the new one starts.
			stopPlayAudio(); // Just be sure.
			state = STATE_PLAY_AUDIO;
			updateEnabledButtonsState();
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (this) {
						if (audioPlayerHelper.startPlay()) {
							player.getHandler().post(new Runnable() {
								@Override
								public void run() {
									state = STATE_PLAY_AUDIO;
									startInvalidateVisualizer();
									updateEnabledButtonsState();
									startTextTimer();
								}
							});

						} else {
							LogFactory.get().e(NewRecordAudioControl.class,
									"fail to start play audio");
							state = STATE_IDLE;
							player.getHandler().post(new Runnable() {
								@Override
								public void run() {
									updateEnabledButtonsState();
								}
							});
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Does nothing unless playback is running. The labels first show 00:00 and the take length,
	 * then after 100 ms switch to 00:00 and the maximum record time. Because the state turns idle
	 * here, the playback listener's later callback leaves the labels alone.
	 */
	private void stopPlayAudio() {
		if (state == STATE_PLAY_AUDIO) {
			audioPlayerHelper.stopPlayAudio();
			stopTextTimer();
			startTextToDisplay = printTime(0);
			endTextToDisplay = printTime(recordedAudioLength / 10);
			player.getHandler().post(invalidateTexts);
			state = STATE_IDLE;
			updateEnabledButtonsState();

			player.getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					startTextToDisplay = printTime(0);
					endTextToDisplay = printTime(maxRecordTime / 10);

					startTextView.setText(startTextToDisplay);
					endTextView.setText(endTextToDisplay);

				}
			}, 100);
		}
	}

	/**
	 * Can be called when no timer is running.
	 */
	private void stopTextTimer() {
		if (textUpdateTimer != null) {
			textUpdateTimer.cancel();
			textUpdateTimer = null;
		}
	}

	/**
	 * Replaces any running timer and records startTime, then ticks at once and every
	 * PLAY_AUDIO_UPDATE_DELAY ms on the Timer thread, under the lock on this control. During
	 * playback the labels show elapsed time against the take length. During recording they show
	 * elapsed time against the maximum, and a TIMEOUT stop is posted once the limit is reached. In
	 * any other state the timer cancels itself.
	 */
	private void startTextTimer() {
		stopTextTimer();
		textUpdateTimer = new Timer();
		startTime = Calendar.getInstance().getTimeInMillis();
		textUpdateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (NewRecordAudioControl.this) {
					if (state == STATE_PLAY_AUDIO) {
						long secondsLong = Calendar.getInstance().getTimeInMillis() - startTime;
						// Elapsed milliseconds divided by 10, so the value is in hundredths of a
						// second for printTime, whatever its name says.
						int seconds = (int) (secondsLong / 10);
						if (seconds < 0) {
							seconds = 0;
						}
						startTextToDisplay = printTime(seconds);
						endTextToDisplay = printTime(recordedAudioLength / 10);
						player.getHandler().post(invalidateTexts);
					} else if (state == STATE_RECORDING) {
						long secondsLong = Calendar.getInstance().getTimeInMillis() - startTime;
						int seconds = (int) (secondsLong / 10);
						int maxRecordTimeToDisplay = maxRecordTime / 10;
						if (seconds < 0) {
							seconds = 0;
						}
						// With maxRecordTime 30000 the limit is 3000; a tick at 30,100 ms elapsed
						// gives 3010, so a TIMEOUT stop is posted. Ticks keep posting until the
						// helper's callback sets idle, but requestStopRecord keeps the first
						// stored callback, so repeats do not replace it.
						if (seconds >= maxRecordTimeToDisplay) {
							player.getHandler().post(new Runnable() {
								@Override
								public void run() {
									stopRecordAudio(StopReason.TIMEOUT);
								}
							});
						} else {
							synchronized (this) {
								startTextToDisplay = printTime(seconds);
								endTextToDisplay = printTime(maxRecordTimeToDisplay);
							}
							player.getHandler().post(invalidateTexts);
						}
					} else {
						stopTextTimer();
					}
				}
			}
		}, 0, PLAY_AUDIO_UPDATE_DELAY);
	}

	/**
	 * Wall-clock start of the current label timer, read by each of its ticks.
	 */
	private long startTime;

	/*
	 * -------------------------------- Audio recorder logic --------------------------------
	 */

	private void startRecordAudio() {
		if (state != STATE_RECORDING) {
			// stop any audio activity
			player.getAudioController().stopAnyAudio();
			stopPlayAudio();

			state = STATE_RECORDING;
			hasRecordedAudio = false;

			updateEnabledButtonsState();

			// Start animation
			startCircleToRectAnimation();

			synchronized (this) {
				if (audioRecorderHelper.startRecord()) {
					displayRecordAudioStarted(); // Start timer for update text
				} else {
					state = STATE_IDLE;
					hasRecordedAudio = false;
					updateEnabledButtonsState();
					displayRecordAudioStartProblem();
				}
			}
		}
	}

	/**
	 * Morphs the round record button into the smaller stop square. Both static buttons hide, and
	 * the animated view shrinks from the maximum to the minimum size while its corner radius does
	 * the same; at the end the stop button is shown. ObjectAnimator drives setCornerRadius on the
	 * drawable and setSize on the wrapper by property name.
	 */
	private void startCircleToRectAnimation() {
		startRecordButton.setVisibility(View.GONE);
		stopRecordButton.setVisibility(View.GONE);
		animatedRecordButtonView.setVisibility(View.VISIBLE);
		UiCalculations uiCalculations = player.getUiCalculations();
		int size0 = (int) uiCalculations
				.scaledHeightDimen(R.dimen.n_recorder_animation_button_max_size);
		int size1 = (int) uiCalculations
				.scaledHeightDimen(R.dimen.n_recorder_animation_button_min_size);

		int corner0 = (int) uiCalculations
				.scaledHeightDimen(R.dimen.n_recorder_animation_corner_max_size);
		int corner1 = (int) uiCalculations
				.scaledHeightDimen(R.dimen.n_recorder_animation_corner_min_size);

		RecordToCircleAnimatedDrawable animatedDrawable = new RecordToCircleAnimatedDrawable(
				context.getResources().getColor(R.color.color_main_red), corner0);
		animatedRecordButtonView.setBackgroundDrawable(animatedDrawable);

		ObjectAnimator roundAnimator = ObjectAnimator.ofInt(animatedDrawable, "cornerRadius",
				new int[] { corner0, corner1 });

		// The wrapper applies size0 when it is built, so the view starts at full size.
		ObjectAnimator sizeAnimator = ObjectAnimator.ofInt(new LayoutWrapper(
				animatedRecordButtonView, size0), "size", new int[] { size0, size1 });

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.setDuration(ANIMATION_DURATION);
		animatorSet.playTogether(roundAnimator, sizeAnimator);
		animatorSet.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				animatedRecordButtonView.setVisibility(View.GONE);
				stopRecordButton.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
		animatorSet.start();
	}

	/**
	 * requestCode is not used. The method closes any wait dialog and clears the visible flag
	 * without touching the views.
	 */
	public void cancelHandleMedia(int requestCode) {
		hideWaitDialog();
		recorderIsVisible = false;
	}

	/**
	 * Reverse morph, from the minimum to the maximum size and corner radius, ending with the
	 * record button shown; it runs when a stop is first requested.
	 */
	private void startRectToCircleAnimation() {
		startRecordButton.setVisibility(View.GONE);
		stopRecordButton.setVisibility(View.GONE);
		animatedRecordButtonView.setVisibility(View.VISIBLE);
		UiCalculations uiCalculations = player.getUiCalculations();
		int size0 = (int) uiCalculations
				.scaledHeightDimen(R.dimen.n_recorder_animation_button_min_size);
		int size1 = (int) uiCalculations
				.scaledHeightDimen(R.dimen.n_recorder_animation_button_max_size);

		int corner0 = (int) uiCalculations
				.scaledHeightDimen(R.dimen.n_recorder_animation_corner_min_size);
		int corner1 = (int) uiCalculations
				.scaledHeightDimen(R.dimen.n_recorder_animation_corner_max_size);

		ViewGroup.LayoutParams lp = animatedRecordButtonView.getLayoutParams();
		lp.width = size0;
		lp.height = size0;
		animatedRecordButtonView.setLayoutParams(lp);

		RecordToCircleAnimatedDrawable animatedDrawable = new RecordToCircleAnimatedDrawable(
				context.getResources().getColor(R.color.color_main_red), corner0);
		animatedRecordButtonView.setBackgroundDrawable(animatedDrawable);

		ObjectAnimator roundAnimator = ObjectAnimator.ofInt(animatedDrawable, "cornerRadius",
				new int[] { corner0, corner1 });

		ObjectAnimator sizeAnimator = ObjectAnimator.ofInt(new LayoutWrapper(
				animatedRecordButtonView, size0), "size", new int[] { size0, size1 });

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.setDuration(ANIMATION_DURATION);
		animatorSet.playTogether(roundAnimator, sizeAnimator);
		animatorSet.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				animatedRecordButtonView.setVisibility(View.GONE);
				startRecordButton.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
		animatorSet.start();
	}

	/**
	 * Ends recording or playback first. A recording stopped here also registers
	 * stopUserUploadRunnable, which encodes once the helper reports the stop.
	 */
	private void sendAudio() {
		if (state == STATE_RECORDING) {
			stopRecordAudio(StopReason.USER_UPLOAD);
		} else if (state == STATE_PLAY_AUDIO) {
			stopPlayAudio();
		}
		encodeAndUploadAudio();
	}

	/**
	 * Called by the exit button and a tap on the panel. If the user-info dialog handles the back
	 * press, nothing else happens. Otherwise recording is stopped with USER_CANCEL, or playback is
	 * stopped, and the panel is hidden.
	 */
	public void cancelRecordAudio() {
		boolean backWasHandled = false;
		if (userInfoDialogController != null && userInfoDialogController.processBackPressing()) {
			backWasHandled = true;
		}
		if (!backWasHandled) {
			if (state == STATE_RECORDING) {
				stopRecordAudio(StopReason.USER_CANCEL);
			} else if (state == STATE_PLAY_AUDIO) {
				stopPlayAudio();
			}
			hideRecorder();
		}
	}

	/*
	 * -------------------------------- Audio save logic --------------------------------
	 */
	private void stopRecordAudio(int reason) {
		LogFactory.get().i(AudioRecorderControl.class,
				"request stop record, reason :" + AudioRecorderControl.StopReason.asString(reason));
		switch (reason) {
		case StopReason.USER_RESTART:
			requestStopRecord(stopUserRestartRunnable);
			break;
		case StopReason.ACTIVITY_PAUSE:
			requestStopRecord(stopByActivityPauseRunnable);
			break;
		case StopReason.USER_UPLOAD:
			requestStopRecord(stopUserUploadRunnable);
			break;
		case StopReason.USER_CANCEL:
			requestStopRecord(stopByUserCancelRunnable);
			break;
		case StopReason.TIMEOUT:
			requestStopRecord(stopByTimeoutRunnable);
			break;
		}
	}

	private void clearOnStoppedRunnable() {
		synchronized (this) {
			onStopped = null;
		}
	}

	/**
	 * Only the first request while recording stores its callback and plays the morph back; later
	 * requests keep the stored callback. The helper is told to stop in every case, even when idle,
	 * as on an activity pause. The recorder listener later posts onStopped on the handler.
	 */
	private void requestStopRecord(Runnable onStoppedRunnable) {
		synchronized (this) {
			if (state == STATE_RECORDING && onStopped == null) {
				onStopped = onStoppedRunnable;
				startRectToCircleAnimation();
			}
			audioRecorderHelper.stopRecordAudio();
		}
	}

	/**
	 * With a take, it shows the encode dialog and starts encoding, and the outcome arrives in
	 * onEncoded of the recorder listener. Without a take, it shows an error.
	 */
	private void encodeAndUploadAudio() {
		synchronized (this) {
			if (hasRecordedAudio) {
				displayStartEncode();
				audioRecorderHelper.encode();
			} else {
				displayNoRecordedAudioProblem();
			}
		}
	}

	private void displayRecordAudioStarted() {
		startTextTimer();
		startInvalidateVisualizer();
	}

	/**
	 * Stops the label timer and ends the visualizer loop by bumping its counter.
	 */
	private void displayStopRecord() {
		synchronized (this) {
			stopTextTimer();
		}
		stopInvalidateVisualizer();
	}

	/**
	 * Can be called when no dialog is shown.
	 */
	private void hideWaitDialog() {
		if (waitAlertDialog != null) {
			waitAlertDialog.dismiss();
			waitAlertDialog = null;
		}
	}

	/** Displays wait dialog. */
	private void displayWaitDialog(String title, String text) {
		// Any earlier dialog is dismissed and replaced. The new one cannot be cancelled, so it
		// stays until hideWaitDialog or another display call.
		if (waitAlertDialog != null) {
			waitAlertDialog.dismiss();
		}
		waitAlertDialog = new ProgressDialog(context);
		waitAlertDialog.setTitle(title);
		waitAlertDialog.setMessage(text);
		waitAlertDialog.setCancelable(false);
		waitAlertDialog.show();
	}

	/**
	 * Same replace-and-show pattern as displayWaitDialog, with the encode message.
	 */
	private void displayStartEncode() {
		if (waitAlertDialog != null) {
			waitAlertDialog.dismiss();
		}
		waitAlertDialog = new ProgressDialog(context);
		waitAlertDialog.setTitle(context.getString(R.string.audio_recorder_title_text));
		waitAlertDialog.setMessage(context.getString(R.string.audio_recorder_encode_message));
		waitAlertDialog.setCancelable(false);
		waitAlertDialog.show();
	}

	private void displayUploadDialog() {
		if (waitAlertDialog != null) {
			waitAlertDialog.dismiss();
		}
		waitAlertDialog = new ProgressDialog(context);
		waitAlertDialog.setTitle(context.getString(R.string.audio_recorder_title_text));
		waitAlertDialog.setMessage(context.getString(R.string.audio_recorder_upload_message));
		waitAlertDialog.setCancelable(false);
		waitAlertDialog.show();
	}

	/**
	 * stationName is the value given to setStationName.
	 */
	private void displayUploadSuccess() {
		DialogUtils.showMessageBox(context, context.getString(R.string.audio_recorder_title_text),
				String.format(context.getString(R.string.audio_recorder_result_success), stationName));
	}

	private void displayNoRecordedAudioProblem() {
		DialogUtils.showMessageBox(context, context.getString(R.string.audio_recorder_title_text),
				context.getString(R.string.audio_recorder_audio_file_not_found));
	}

	private void displayRecordAudioStartProblem() {
		DialogUtils.showMessageBox(context, context.getString(R.string.audio_recorder_title_text),
				context.getString(R.string.audio_recorder_media_recorder_error));
	}

	private void displayStopRecordProblem() {
		DialogUtils.showMessageBox(context, context.getString(R.string.audio_recorder_title_text),
				context.getString(R.string.audio_recorder_media_recorder_error));
	}

	private void displayEncodeRecordProblem() {
		DialogUtils.showMessageBox(context, context.getString(R.string.audio_recorder_title_text),
				context.getString(R.string.audio_recorder_result_fail));
	}

	private void displayUploadRecordProblem() {
		DialogUtils.showMessageBox(context, context.getString(R.string.audio_recorder_title_text),
				context.getString(R.string.audio_recorder_network_error));
	}

	/*
	 * -------------------------------- Supporting logic --------------------------------
	 */

	private void updateEnabledButtonsState() {
		switch (state) {
		case STATE_IDLE:
			if (hasRecordedAudio) {
				startPlayButton.setVisibility(View.VISIBLE);
				startPlayButton.setEnabled(true);
				stopPlayButton.setVisibility(View.GONE);
				sendRecordButton.setEnabled(true);
				sendRecordButtonText.setTextColor(context.getResources().getColor(
						R.color.color_white));
				sendRecordButtonText.setTypeface(
						player.getUiManager().getCustomFont(1).getTypeface(),
						Typeface.BOLD);
			} else {
				startPlayButton.setVisibility(View.VISIBLE);
				startPlayButton.setEnabled(false);
				stopPlayButton.setVisibility(View.GONE);
				sendRecordButton.setEnabled(false);
				sendRecordButtonText.setTextColor(context.getResources().getColor(
						R.color.color_recorder_visualizer));
				sendRecordButtonText.setTypeface(player.getUiManager().getDefaultFont()
						.getTypeface(), Typeface.NORMAL);
			}
			break;

		case STATE_RECORDING:
			startPlayButton.setVisibility(View.VISIBLE);
			startPlayButton.setEnabled(false);
			stopPlayButton.setVisibility(View.GONE);
			sendRecordButton.setEnabled(false);
			sendRecordButtonText.setTextColor(context.getResources().getColor(
					R.color.color_recorder_visualizer));
			sendRecordButtonText.setTypeface(player.getUiManager().getDefaultFont().getTypeface(),
					Typeface.NORMAL);
			break;
		case STATE_PLAY_AUDIO:
			startPlayButton.setVisibility(View.GONE);
			stopPlayButton.setEnabled(true);
			stopPlayButton.setVisibility(View.VISIBLE);
			sendRecordButton.setEnabled(true);
			sendRecordButtonText.setTextColor(context.getResources().getColor(
					R.color.color_white));
			sendRecordButtonText.setTypeface(
					player.getUiManager().getCustomFont(1).getTypeface(),
					Typeface.BOLD);
			break;
		}
	}

	@Override
	public void onMessage(int what, int arg1, Bundle bundle) {
		super.onMessage(what, arg1, bundle);
		// activity pause message
		if (what == UiController.Category.SYSTEM_CATEGOTY && arg1 == UiController.Action.ACTIVITY_PAUSE) {
			stopRecordAudio(StopReason.ACTIVITY_PAUSE);
		}
	}

	/**
	 * Bumping the counter ends any running loop before the new runnable captures the new value, so
	 * only one loop redraws at a time.
	 */
	private void startInvalidateVisualizer() {
		synchronized (this) {
			invalidateVisualizerCounter += 1;
			player.getHandler().post(new CustomInvalidateRunnable());
		}
	}

	private void stopInvalidateVisualizer() {
		synchronized (this) {
			invalidateVisualizerCounter += 1;
		}
	}

	/**
	 * Handles the results of the three media requests: 400 from takePhoto, 402 from recordVideo
	 * and 401 from selectPicture. For the camera codes the file is already at the temp path, so
	 * the stored user info is loaded and the dialog opens with the matching upload queued. Any
	 * other code is ignored.
	 */
	public void handleMedia(int requestCode, Intent data) {
		if (requestCode == 400) {
			final UserInfo userInfo = getPlayerActivity().getStorageDAO().restoreData(
					UserInfo.class);
			player.getHandler().post(new Runnable() {
				@Override
				public void run() {
					hideWaitDialog();
					showUserHideDialogLayout(true);
					startUploadRunnable = startUploadPhotoRunnable;
					userInfoDialogController.setUserInfo(userInfo == null ? new UserInfo()
							: userInfo);
					userInfoDialogController.showDialog();
				}
			});
		} else if (requestCode == 402) {
			final UserInfo userInfo = getPlayerActivity().getStorageDAO().restoreData(
					UserInfo.class);
			player.getHandler().post(new Runnable() {
				@Override
				public void run() {
					hideWaitDialog();
					showUserHideDialogLayout(true);
					startUploadRunnable = startUploadVideoRunnable;
					userInfoDialogController.setUserInfo(userInfo == null ? new UserInfo()
							: userInfo);
					userInfoDialogController.showDialog();
				}
			});
		} else if (requestCode == 401) {
			// Nothing happens when no URI comes back.
			if (data != null && data.getData() != null) {
				final Uri uri = data.getData();
				// Copies the chosen image into the temp photo file on a worker thread. success is
				// set only after both streams close; any failure shows the encode-problem message
				// instead of the dialog.
				new Thread(new Runnable() {
					@Override
					public void run() {
						boolean success = false;
						try {
							InputStream inputStream = context.getContentResolver().openInputStream(
									uri);
							FileOutputStream outputStream = new FileOutputStream(
									context.getExternalFilesDir(null) + "/"
											+ TAKE_PHOTO_TEMP_FILE_PATH);

							try {
								// Copies through a 4096-byte buffer.
								FileUploader.streamCopy(inputStream, outputStream, 4096);
								inputStream.close();
								outputStream.close();
								success = true;
							} catch (IOException e) {
								LogFactory.get().e(
										AudioRecorderControl.class,
										"Fail to copy data from Selected image to Temp, uri : "
												+ uri);
								inputStream.close();
								outputStream.close();
							}
						} catch (Exception e) {
							LogFactory.get().e(AudioRecorderControl.class,
									"Fail to copy Selected image to Temp, uri : " + uri);
						}

						if (success) {
							final UserInfo userInfo = getPlayerActivity().getStorageDAO()
									.restoreData(UserInfo.class);
							player.getHandler().post(new Runnable() {
								@Override
								public void run() {
									hideWaitDialog();
									showUserHideDialogLayout(true);
									startUploadRunnable = startUploadPhotoRunnable;
									userInfoDialogController
											.setUserInfo(userInfo == null ? new UserInfo()
													: userInfo);
									userInfoDialogController.showDialog();
								}
							});
						} else {
							player.getHandler().post(new Runnable() {
								@Override
								public void run() {
									hideWaitDialog();
									displayEncodeRecordProblem();
								}
							});
						}
					}
				}).start();
			}
		}
	}

	/*
	 * -------------------------------- Small classes definition
	 * --------------------------------
	 */

	public static class StopReason {
		public static final int ERROR = 0;
		public static final int USER_CANCEL = 1;
		public static final int TIMEOUT = 2;
		public static final int USER_RESTART = 3;
		public static final int USER_UPLOAD = 4;
		public static final int ACTIVITY_PAUSE = 5;

		public static String asString(int code) {
			String result = "Unknown";
			switch (code) {
			case ERROR:
				result = "Stop by Error";
				break;
			case USER_CANCEL:
				result = "Canceled by User";
				break;
			case TIMEOUT:
				result = "Timeout";
				break;
			case USER_RESTART:
				result = "Restart by User";
				break;
			case USER_UPLOAD:
				result = "User press Upload";
				break;
			case ACTIVITY_PAUSE:
				result = "Activity Pause";
				break;
			}
			return result;
		}
	}

	/**
	 * One step of the visualizer refresh loop. It captures the counter when created and reposts
	 * itself every VISUALIZER_UPDATE_DELAY ms while the counter is unchanged; after a change it
	 * posts a single clear-and-redraw and stops.
	 */
	private class CustomInvalidateRunnable implements Runnable {
		private int index;

		public CustomInvalidateRunnable() {
			synchronized (NewRecordAudioControl.this) {
				index = invalidateVisualizerCounter;
			}
		}

		@Override
		public void run() {
			synchronized (NewRecordAudioControl.this) {
				if (invalidateVisualizerCounter == index) {
					recorderVisualizerView.invalidate();
					player.getHandler().postDelayed(this, VISUALIZER_UPDATE_DELAY);
				} else {
					player.getHandler().post(new Runnable() {
						@Override
						public void run() {
							recorderVisualizerView.clearAmplitudes();
							recorderVisualizerView.invalidate();
						}
					});
				}
			}
		}
	}

	/**
	 * Gives ObjectAnimator a "size" property on a view. setSize writes both width and height to
	 * the layout params, so the view stays square.
	 */
	private static class LayoutWrapper {
		private int size;
		private View view;

		public LayoutWrapper(View view, int size) {
			this.view = view;
			setSize(size);
		}

		public int getSize() {
			return size;
		}

		public void setSize(int size) {
			this.size = size;
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			layoutParams.width = size;
			layoutParams.height = size;
			view.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Shared runnable posted by the label timer and stopPlayAudio. It reads the label texts under
	 * the same lock the timer holds while writing them.
	 */
	private Runnable invalidateTexts = new Runnable() {
		@Override
		public void run() {
			synchronized (NewRecordAudioControl.this) {
				startTextView.setText(startTextToDisplay);
				endTextView.setText(endTextToDisplay);
			}
		}
	};

	/**
	 * Runs after a cancelled recording has stopped.
	 */
	private Runnable stopByUserCancelRunnable = new Runnable() {
		@Override
		public void run() {
			hideRecorder();
			clearOnStoppedRunnable();
		}
	};

	/**
	 * Keeps the take and caps its length. With maxRecordTime 30000, a reported duration of 30250
	 * becomes 30000 and shows as 00:30.
	 */
	private Runnable stopByTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			hasRecordedAudio = true;
			recordedAudioLength = audioRecorderHelper.calculateDuration();
			if (recordedAudioLength > maxRecordTime) {
				recordedAudioLength = maxRecordTime;
			}
			updateEnabledButtonsState();
			clearOnStoppedRunnable();
		}
	};

	/**
	 * Clears the callback before starting again, so the next stop can register one.
	 */
	private Runnable stopUserRestartRunnable = new Runnable() {
		@Override
		public void run() {
			clearOnStoppedRunnable();
			startRecordAudio();
		}
	};

	/**
	 * Keeps the take and goes straight to encoding. The upload starts after the encode succeeds
	 * and the user-info dialog is submitted.
	 */
	private Runnable stopUserUploadRunnable = new Runnable() {
		@Override
		public void run() {
			clearOnStoppedRunnable();
			hasRecordedAudio = true;
			recordedAudioLength = audioRecorderHelper.calculateDuration();
			if (recordedAudioLength > maxRecordTime) {
				recordedAudioLength = maxRecordTime;
			}
			updateEnabledButtonsState();
			encodeAndUploadAudio();
		}
	};

	/**
	 * Keeps the take without uploading; used by the record toggle and by activity pauses.
	 */
	private Runnable stopByActivityPauseRunnable = new Runnable() {
		@Override
		public void run() {
			clearOnStoppedRunnable();
			hasRecordedAudio = true;
			recordedAudioLength = audioRecorderHelper.calculateDuration();
			if (recordedAudioLength > maxRecordTime) {
				recordedAudioLength = maxRecordTime;
			}
			updateEnabledButtonsState();
		}
	};

	/**
	 * Posted for any stop the helper reports as failed, from both the recording and the playback
	 * listener.
	 */
	private Runnable stopByErrorRunnable = new Runnable() {
		@Override
		public void run() {
			displayStopRecordProblem();
			clearOnStoppedRunnable();
		}
	};

	// Numeric keys passed to the uploader are FileUploader parameter ids;
	// the failure action receives 500 or 501 as error codes.
	private RunnableWithParams<UserInfo> startUploadAudioRunnable = new RunnableWithParams<UserInfo>() {
		@Override
		public void run() {
			fileUploader
					.createUploader()
					.set(50, getParam())
					.set(101, pathAacBase64)
					.set(100, pathAac)
					.set(102, ".m4a")
					.set(103,
							context.getExternalCacheDir().getAbsolutePath())
					.set(150, uploadUrl)
					.set(151, "/media/audio/")
					.set(200, new Runnable() {
						@Override
						public void run() {
							showUserHideDialogLayout(false);
							hideWaitDialog();
							hideRecorder();
							String stationName = getPlayerActivity().getDataManager()
									.getStationProfile().getDisplayStationName();
							DialogUtils.showMessageBox(
									getPlayerActivity(),
									String.format(getPlayerActivity().getString(
											R.string.audio_recorder_result_success), stationName));
						}
					})
					.set(201,
							new RunnableWithParams<Integer>() {
								@Override
								public void run() {
									if (getParam() != null
											&& getParam() != 500) {
										if (getParam() == 501) {
											showUserHideDialogLayout(false);
											hideWaitDialog();
											hideRecorder();
											DialogUtils
													.showMessageBox(
															getPlayerActivity(),
															getPlayerActivity()
																	.getString(
																			R.string.audio_recorder_result_fail));
										}
									} else {
										showUserHideDialogLayout(false);
										hideWaitDialog();
										hideRecorder();
										DialogUtils.showMessageBox(getPlayerActivity(),
												getPlayerActivity().getString(
														R.string.audio_recorder_network_error));
									}
								}
							}).uploadRecordedAudio(player.getHandler(), 10);
		}
	};

	/**
	 * Uploads the temp photo file from the external files directory. Unlike the audio upload, it
	 * sets no base64 path and no upload URL key; the result handling is the same.
	 */
	private RunnableWithParams<UserInfo> startUploadPhotoRunnable = new RunnableWithParams<UserInfo>() {
		@Override
		public void run() {
			String pathName = context.getExternalFilesDir(null) + "/"
					+ TAKE_PHOTO_TEMP_FILE_PATH;
			fileUploader
					.createUploader()
					.set(50, getParam())
					.set(100, pathName)
					.set(102, ".jpg")
					.set(103,
							context.getExternalFilesDir(null).getAbsolutePath())
					.set(151, "/media/photo/")
					.set(200, new Runnable() {
						@Override
						public void run() {
							showUserHideDialogLayout(false);
							hideWaitDialog();
							hideRecorder();
							String stationName = getPlayerActivity().getDataManager()
									.getStationProfile().getDisplayStationName();
							DialogUtils.showMessageBox(
									getPlayerActivity(),
									String.format(getPlayerActivity().getString(
											R.string.audio_recorder_result_success), stationName));
						}
					})
					.set(201,
							new RunnableWithParams<Integer>() {
								@Override
								public void run() {
									if (getParam() != null
											&& getParam() != 500) {
										if (getParam() == 501) {
											showUserHideDialogLayout(false);
											hideWaitDialog();
											hideRecorder();
											DialogUtils
													.showMessageBox(
															getPlayerActivity(),
															getPlayerActivity()
																	.getString(
																			R.string.audio_recorder_result_fail));
										}
									} else {
										showUserHideDialogLayout(false);
										hideWaitDialog();
										hideRecorder();
										DialogUtils.showMessageBox(getPlayerActivity(),
												getPlayerActivity().getString(
														R.string.audio_recorder_network_error));
									}
								}
							}).uploadRecordedAudio(player.getHandler(), 12);
		}
	};

	/**
	 * Same as the photo upload, with the temp video file and the .mp4 extension.
	 */
	private RunnableWithParams<UserInfo> startUploadVideoRunnable = new RunnableWithParams<UserInfo>() {
		@Override
		public void run() {
			String pathName = context.getExternalFilesDir(null) + "/"
					+ RECORD_VIDEO_TEMP_FILE_PATH;
			fileUploader
					.createUploader()
					.set(50, getParam())
					.set(100, pathName)
					.set(102, ".mp4")
					.set(103,
							context.getExternalFilesDir(null).getAbsolutePath())
					.set(151, "/media/video/")
					.set(200, new Runnable() {
						@Override
						public void run() {
							showUserHideDialogLayout(false);
							hideWaitDialog();
							hideRecorder();
							String stationName = getPlayerActivity().getDataManager()
									.getStationProfile().getDisplayStationName();
							DialogUtils.showMessageBox(
									getPlayerActivity(),
									String.format(getPlayerActivity().getString(
											R.string.audio_recorder_result_success), stationName));
						}
					})
					.set(201,
							new RunnableWithParams<Integer>() {
								@Override
								public void run() {
									if (getParam() != null
											&& getParam() != 500) {
										if (getParam() == 501) {
											showUserHideDialogLayout(false);
											hideWaitDialog();
											hideRecorder();
											DialogUtils
													.showMessageBox(
															getPlayerActivity(),
															getPlayerActivity()
																	.getString(
																			R.string.audio_recorder_result_fail));
										}
									} else {
										showUserHideDialogLayout(false);
										hideWaitDialog();
										hideRecorder();
										DialogUtils.showMessageBox(getPlayerActivity(),
												getPlayerActivity().getString(
														R.string.audio_recorder_network_error));
									}
								}
							}).uploadRecordedAudio(player.getHandler(), 11);
		}
	};

	/**
	 * Formats hundredths of a second as mm:ss and drops the remainder. For 12345: min = 2 and sec
	 * = (12345 − 12000) / 100 = 3, giving "02:03". Minutes are not capped at 59.
	 */
	private String printTime(int t) {
		int min = t / (60 * 100);
		int sec = (t - min * 100 * 60) / 100;
		return String.format("%02d:%02d", min, sec);
	}

	/**
	 * Shows the user-info container on a white background, or hides it and removes the background.
	 * setBackground is used from API 16 on, and setBackgroundDrawable before that.
	 */
	private void showUserHideDialogLayout(final boolean show) {
		ViewGroup group = getUserInterfaceViewGroup();
		if (show) {
			group.setVisibility(View.VISIBLE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				group.setBackground(new ColorDrawable(Color.WHITE));
			} else {
				group.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
			}
		} else {
			group.setVisibility(View.GONE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				group.setBackground(null);
			} else {
				group.setBackgroundDrawable(null);
			}
		}
	}

	/**
	 * The camera writes to the temp file through a FileProvider URI. Nothing happens if no camera
	 * app resolves; otherwise an empty wait dialog stays up until handleMedia or cancelHandleMedia
	 * closes it.
	 */
	private void takePhoto() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String pathName = context.getExternalFilesDir(null).getAbsolutePath() + "/"
				+ TAKE_PHOTO_TEMP_FILE_PATH;
		Uri photoUri = FileProvider.getUriForFile(context, "com.mirabex.tunekast1717_139.provider", new File(pathName));
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		if (takePictureIntent.resolveActivity(getPlayerActivity().getPackageManager()) != null) {
			getPlayerActivity().startActivityForResult(takePictureIntent, 400);
			displayWaitDialog("", "");
		}
	}

	/**
	 * Offers a chooser for any image type. No wait dialog is shown here.
	 */
	private void selectPicture() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		if (intent.resolveActivity(getPlayerActivity().getPackageManager()) != null) {
			getPlayerActivity().startActivityForResult(
					Intent.createChooser(intent, "Select Picture"), 401);
		}
	}

	/**
	 * Limits the capture to 10 seconds and writes it to the temp video file.
	 */
	private void recordVideo() {
		Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		String pathName = context.getExternalFilesDir(null).getAbsolutePath() + "/"
				+ RECORD_VIDEO_TEMP_FILE_PATH;
		Uri videoUri = FileProvider.getUriForFile(context, "com.mirabex.tunekast1717_139.provider", new File(pathName));
		takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
		takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
		if (takeVideoIntent.resolveActivity(getPlayerActivity().getPackageManager()) != null) {
			getPlayerActivity().startActivityForResult(takeVideoIntent, 402);
		}
	}

	public void setFileUploader(FileUploader _fileUploader) {
		fileUploader = _fileUploader;
	}

	/**
	 * Returns null for any controller other than NewRadioPlayer.
	 */
	private BaseActivity getPlayerActivity() {
		if (player instanceof NewRadioPlayer) {
			return ((NewRadioPlayer) player).getActivity();
		} else {
			return null;
		}
	}

	private ViewGroup getUserInterfaceViewGroup() {
		return (ViewGroup) getPlayerActivity().findViewById(R.id.main_recorder_layout);

	}

	/**
	 * The three tag values are copied into the user info before each upload.
	 */
	public String getTagType() {
		if (player instanceof NewRadioPlayer) {
			return "podcast";
		} else {
			return "live";
		}
	}

	/**
	 * The episode position for the radio player, otherwise the current epoch milliseconds.
	 */
	public String getTagTime() {
		if (player instanceof NewRadioPlayer) {
			return Integer.toString(player.getAudioController().getEpisodePosition());
		} else {
			return Long.toString(Calendar.getInstance().getTimeInMillis());
		}
	}

	/**
	 * Podcast name and description joined with no separator. The result is empty when there is no
	 * current episode or for another controller.
	 */
	public String getTag() {
		String result = "";
		if (player instanceof NewRadioPlayer) {
			DownloadItem item = player.getAudioController().getCurrentEpisode();
			result = (item != null ? item.getPodcastName() + item.getPodcastDescription() : "");
		}
		return result;
	}

	public void setUseRecordMethodMenu(boolean useRecordMethodMenu) {
		this.useRecordMethodMenu = useRecordMethodMenu;
	}

	public void setMaxRecordTime(int maxRecordTime) {
		this.maxRecordTime = maxRecordTime;
	}

	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	@Override
	public HashMap<String, View> listUsedViews() {
		return new HashMap<String, View>();
	}

	@Override
	public String getName() {
		return "MainScreen AudioRecorderController";
	}

	/**
	 * The submit action shows the upload dialog, saves the entered user info, adds the tag fields
	 * and runs the queued upload once; clearing it afterwards stops a second submit from repeating
	 * the upload. The cancel action hides the info layout and the recorder.
	 */
	private void initUserInfoDialog(ViewGroup viewGroup) {
		UserInfo userInfo = getPlayerActivity().getStorageDAO().restoreData(UserInfo.class);
		userInfoDialogController = new UserInfoDialogController(getPlayerActivity(), viewGroup,
				new Runnable() {
					@Override
					public void run() {
						displayUploadDialog();
						getPlayerActivity().getStorageDAO().backupData(UserInfo.class,
								userInfoDialogController.getUserInfo());
						UserInfo userInfo = userInfoDialogController.getUserInfo();
						userInfo.setTagTime(getTagTime());
						userInfo.setTagType(getTagType());
						userInfo.setTag(getTag());
						if (startUploadRunnable != null) {
							startUploadRunnable.setAndRun(userInfo);
						}
						startUploadRunnable = null;
					}
				}, new Runnable() {
					@Override
					public void run() {
						showUserHideDialogLayout(false);
						hideRecorder();
					}
				}, getPlayerActivity().getString(R.string.auth_button_label),
				userInfo == null ? new UserInfo() : userInfo);
		userInfoDialogController.initialize();
	}

	/**
	 * Listener for the recorder helper, created anew on each call.
	 */
	public AudioRecorderHelper.StatusListener getStatusListener() {
		return new CustomStatusListener();
	}

	/**
	 * Playback listener: same sampling, its own stop handling, and no encode handling.
	 */
	public AudioRecorderHelper.StatusListener getStatusPlayStatusListener() {
		return new CustomStatusListener() {

			@Override
			public void onReceiveData(short[] data, int size) {
				// Playback buffers feed the visualizer the same way recording buffers do.
				for (int i = 0; i < size; i+= SKIP_AMPLITUDE_RATE) {
					recorderVisualizerView.updateVisualizer(data[i]);
				}
			}

			// The playback helper reports the end of playback here. On success, the visualizer
			// loop stops and the labels return to the idle maximum time. On failure, the error
			// runnable is posted. A stop by the user has already reset the state and the labels.
			@Override
			public void onStopRecord(boolean success) {
				synchronized (this) {
					if (state != STATE_PLAY_AUDIO) {
						return;
					}
					state = STATE_IDLE;
					if (success) {
						player.getHandler().post(new Runnable() {
							@Override
							public void run() {
								stopInvalidateVisualizer();
								updateEnabledButtonsState();
								clearOnStoppedRunnable();

								startTextToDisplay = printTime(0);
								endTextToDisplay = printTime(maxRecordTime / 10);
								startTextView.setText(startTextToDisplay);
								endTextView.setText(endTextToDisplay);
							}
						});
					} else {
						player.getHandler().post(stopByErrorRunnable);
					}
				}
			}

			@Override
			public void onEncoded(boolean success) {
			}

		};
	}

	/**
	 * Receives recorder helper events; all UI work is posted to the handler.
	 */
	private class CustomStatusListener implements AudioRecorderHelper.StatusListener {

		@Override
		public void onReceiveData(short[] data, int size) {
			// A 1024-sample buffer sends samples 0, 10, …, 1020, which is 103 values.
			for (int i = 0; i < size; i += SKIP_AMPLITUDE_RATE) {
				recorderVisualizerView.updateVisualizer(data[i]);
			}
		}

		/**
		 * Sets idle and posts displayStopRecord. On success it records the take and its capped
		 * length, then posts the stored onStopped callback; on failure it posts the error runnable
		 * instead.
		 */
		@Override
		public void onStopRecord(boolean success) {
			synchronized (this) {
				state = STATE_IDLE;
				player.getHandler().post(new Runnable() {
					@Override
					public void run() {
						displayStopRecord();
					}
				});
				if (success) {
					hasRecordedAudio = true;
					recordedAudioLength = audioRecorderHelper.calculateDuration();
					if (recordedAudioLength > maxRecordTime) {
						recordedAudioLength = maxRecordTime;
					}
					player.getHandler().post(onStopped);
				} else {
					player.getHandler().post(stopByErrorRunnable);
				}
			}
		}

		/**
		 * On success, loads the stored user info and opens the dialog with the audio upload
		 * queued. On failure, closes the wait dialog and shows the encode error.
		 */
		@Override
		public void onEncoded(boolean success) {
			if (success) {
				final UserInfo userInfo = getPlayerActivity().getStorageDAO().restoreData(
						UserInfo.class);
				player.getHandler().post(new Runnable() {
					@Override
					public void run() {
						hideWaitDialog();
						showUserHideDialogLayout(true);
						startUploadRunnable = startUploadAudioRunnable;
						userInfoDialogController.setUserInfo(userInfo == null ? new UserInfo()
								: userInfo);
						userInfoDialogController.showDialog();
					}
				});
			} else {
				player.getHandler().post(new Runnable() {
					@Override
					public void run() {
						hideWaitDialog();
						displayEncodeRecordProblem();
					}
				});
			}
		}

	}
}
