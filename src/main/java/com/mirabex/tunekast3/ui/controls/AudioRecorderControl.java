/*
 * Drives a microphone control on the player screen that records a voice clip, encodes it and
 * uploads it with a user-info form, and also launches camera, video and gallery pickers whose
 * results are uploaded the same way. A tap on the microphone either opens a method menu or goes
 * straight to the record-audio permission check; granting it shows the recorder panel and starts
 * AudioRecorderHelper, while a Timer polls elapsed time and a self-reposting runnable redraws the
 * visualizer. Stop requests for cancel, restart, send, timeout and activity pause each store a
 * follow-up runnable in onStopped, and the helper's status listener posts it once recording has
 * ended. After encoding, or when handleMedia gets a camera, video or gallery result, the form is
 * shown and startUploadRunnable picks which upload its submit button runs. setupView must run
 * before the other methods, since it finds the views and sets the context and helper.
 */
package com.mirabex.tunekast3.ui.controls;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * UI control whose state moves through three phases: idle with the microphone shown, recording
 * with the recorder panel visible, and stopped with the take kept until it is sent, restarted or
 * cancelled.
 */
public class AudioRecorderControl extends UiControl {
    protected View microphoneButton;
    protected View restartRecordButton;
    protected View sendRecordButton;

    protected SeekBar recordAudioProgressBar;
    protected RelativeLayout microphoneLayout;
    protected RelativeLayout audioRecorderControlsLayout;
    protected AudioRecorderVisualizerView recorderVisualizerView;
    protected TextView maxTimeTextView;


    protected TextView tapToCancelTextView;

    protected RelativeLayout tapToCancelLayout;

    /**
     * Views of the record-method menu, which lives in the activity layout rather than in the
     * control's own view; see setViews.
     */
    protected View recordMethodLayout;
    protected View recordMethodTakePhoto;
    protected View recordMethodSelectPicture;
    protected View recordMethodRecordVideo;
    protected View recordMethodRecordAudio;
    protected View recordMethodCancel;
    protected View recordMethodTitle;
    protected View recordMethodSubtitle;

    protected UserInfoDialogController userInfoDialogController;

    /**
     * Touch listener the activity had before the recorder opened, saved in onRecorderShowHide so
     * it can be put back on hide.
     */
    private MainActivity.MotionEventListener previousTouchListener = null;

    /**
     * Scale between milliseconds and progress-bar units: the bar's max is maxRecordTime times this
     * and each tick sets elapsed milliseconds times this, so the ratio is unchanged; e.g. 30000 ms
     * gives a max of 15,000,000 and 1500 ms elapsed gives 750,000, or 5%. Both products must fit
     * in an int, which holds while the time is below 4,294,968 ms.
     */
    private static final int PROGRESS_MAX_VALUE_MULTIPLAYER = 500;
    /**
     * Delay and period, in milliseconds, of the Timer that calls checkAndUpdateProgress.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 500;
    /**
     * Milliseconds between visualizer redraws while a CustomInvalidateRunnable generation is
     * current.
     */
    private static final int VISUALIZER_UPDATE_DELAY = 30;
	
	/**
	 * The single progress dialog for the camera wait, encoding or upload; each display method
	 * dismisses the previous one before replacing it.
	 */
	protected ProgressDialog waitAlertDialog;

    protected AudioRecorderHelper audioRecorderHelper;

    /**
     * True from startRecordAudio until the helper reports onStopRecord; requestStopRecord
     * registers a follow-up only while it is set.
     */
    private boolean recording;
    /**
     * Set only by the stop follow-ups for timeout, upload and activity pause, and cleared at each
     * new recording; encodeAndUploadAudio refuses to encode without it.
     */
    private boolean hasRecordedAudio;

    /**
     * Created per recording in displayRecordAudioStarted and cancelled through
     * cancelProgressTimer, which also nulls it so a second cancel does nothing.
     */
    private Timer progressBarTimer;

    /**
     * Wall-clock start of the current recording; volatile so the value written at start is seen by
     * checkAndUpdateProgress.
     */
    private volatile long recordStartedTime;

    /**
     * Maximum recording length in milliseconds: checkAndUpdateProgress compares it with elapsed
     * milliseconds and setupView divides it by 1000 for the label.
     */
    private int maxRecordTime;

    /**
     * Server address passed to the audio uploader; the photo and video uploaders do not set it.
     */
    private String uploadUrl;
    private String stationName;

    /**
     * Paths under the external cache dir, built in setupView: the helper is given pathWave and
     * pathAac, and the audio uploader also receives pathAacBase64.
     */
    private String pathWave;
    private String pathAac;
    private String pathAacBase64;

    /**
     * Guards showRecorder and hideRecorder against double calls and keeps a microphone tap from
     * reopening the menu while the panel is up.
     */
    private boolean recorderIsVisible;
    /**
     * Taken from the view in setupView and null until then, so every method that reads it needs
     * setupView to have run.
     */
    private Context context;

    /**
     * Generation number for the visualizer redraw loop: each start or stop increments it, and a
     * CustomInvalidateRunnable keeps reposting only while the value it captured still matches.
     */
    private volatile int invalidateVisualizerCounter = 0;

    /**
     * When true the microphone opens the record-method menu; when false it goes straight to
     * onRecordClick.
     */
    private boolean useRecordMethodMenu = true;

    /**
     * File names under getExternalFilesDir(null) that the camera and video intents write to and
     * the photo and video uploaders read; a gallery pick is also copied into the photo file.
     */
    public static final String RECORD_VIDEO_TEMP_FILE_PATH = "recordVideoTemp.mpg";
    public static final String TAKE_PHOTO_TEMP_FILE_PATH = "takePhotoTemp.jpg";

    /**
     * onReceiveData feeds every this-many-th sample to the visualizer; e.g. a 1024-sample buffer
     * yields indices 0, 10, ..., 1020, which is 103 values.
     */
    public static final int SKIP_AMPLITUDE_RATE = 10;

    public AudioRecorderControl(UiController uiController, int layoutId) {
        super(uiController, layoutId);
    }

    /**
     * Integer codes for why a recording is stopped; stopAudio maps each one except ERROR to the
     * follow-up runnable that runs once the helper has stopped.
     */
    public static class StopReason {
        public static final int ERROR = 0;
        public static final int USER_CANCEL = 1;
        public static final int TIMEOUT = 2;
        public static final int USER_RESTART = 3;
        public static final int USER_UPLOAD = 4;
        public static final int ACTIVITY_PAUSE = 5;

        /**
         * Text for the stop log line in stopAudio; values outside 0 to 5 give "Unknown".
         */
        public static String asString(int reason) {
            switch (reason) {
                case ERROR:
                    return "Stop by Error";

                case USER_CANCEL:
                    return "Canceled by User";

                case TIMEOUT:
                    return "Timeout";

                case USER_RESTART:
                    return "Restart by User";

                case USER_UPLOAD:
                    return "User press Upload";

                case ACTIVITY_PAUSE:
                    return "Activity Pause";

                default:
                    return "Unknown";
            }
        }
    }

    public void setUseRecordMethodMenu(boolean useMethodMenu) {
        this.useRecordMethodMenu = useMethodMenu;
    }

    /**
     * Milliseconds; must be set before setupView, which writes the seconds label from it, and
     * before a recording starts, which sizes the progress bar from it.
     */
    public void setMaxRecordTime(int maxRecordTime) {
        this.maxRecordTime = maxRecordTime;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    /**
     * Finds the control's own views in v, but the cancel layout and the record-method menu in the
     * activity, so both must exist in the activity layout. The menu and the max-time label start
     * hidden.
     */
    protected void setViews(View v) {
        microphoneLayout = (RelativeLayout) v.findViewById(R.id.recorder_button_layout);
        microphoneButton = v.findViewById(R.id.recorder_button);
        microphoneLayout.setVisibility(View.VISIBLE);

        audioRecorderControlsLayout = (RelativeLayout) v.findViewById(R.id.recorder_layout);
        restartRecordButton = v.findViewById(R.id.player_audio_record_restart_button);
        sendRecordButton = v.findViewById(R.id.player_audio_record_send_button);
        recorderVisualizerView = (AudioRecorderVisualizerView) v.findViewById(R.id.player_audio_record_visualizer);
        recordAudioProgressBar = (SeekBar) v.findViewById(R.id.player_audio_record_progress_bar);
        tapToCancelLayout = (RelativeLayout) getPlayerActivity().findViewById(R.id.main_recorder_cancel_layout);
        tapToCancelTextView = (TextView) v.findViewById(R.id.player_audio_record_to_stop_label);
        maxTimeTextView = (TextView) v.findViewById(R.id.player_audio_record_timeout);
        maxTimeTextView.setVisibility(View.GONE);

		recordMethodLayout = getPlayerActivity().findViewById(R.id.record_method_layout); 
        recordMethodTakePhoto = recordMethodLayout.findViewById(R.id.take_photo);
        recordMethodSelectPicture = recordMethodLayout.findViewById(R.id.select_picture);
        recordMethodRecordVideo = recordMethodLayout.findViewById(R.id.record_video);
        recordMethodRecordAudio = recordMethodLayout.findViewById(R.id.record_audio);
        recordMethodCancel = recordMethodLayout.findViewById(R.id.cancel);
        recordMethodTitle = recordMethodLayout.findViewById(R.id.title);
        recordMethodSubtitle = recordMethodLayout.findViewById(R.id.subtitle);
        recordMethodLayout.setVisibility(View.GONE);
    }

    protected void setupViewSizes(UiCalculations calculations) {
        // Lifts the tap-to-cancel area by the player bar height so it ends above the bar.
        RelativeLayout.LayoutParams cancelParams = (RelativeLayout.LayoutParams) tapToCancelLayout.getLayoutParams();
        cancelParams.bottomMargin = calculations.get(R.id.ui_main_player_height, CalculationTypes.Height);
        tapToCancelLayout.setLayoutParams(cancelParams);

        int backgroundColor = player.getUiManager().asColor(100);
        audioRecorderControlsLayout.setBackgroundDrawable(new ColorDrawable(backgroundColor));

        // The microphone layout and button take the size calculation of the play/pause button
        // layout.
        UiCalculation calcRecordButton = calculations.getCalculation(R.id.play_pause_button_layout);
        calcRecordButton.setupView(microphoneLayout, calculations);
        calcRecordButton.setupView(microphoneButton, calculations);
        // With a weather or traffic feature the microphone also gets the player's left button
        // margin.
        if (player instanceof NewRadioPlayer && (((NewRadioPlayer) player).isSupportWeather() || ((NewRadioPlayer) player).isSupportTraffic())) {
            calculations.setup(R.id.ui_main_player_button_left_margin, microphoneLayout);
        }
    }

    /**
     * Returns null unless the player is a NewRadioPlayer, and callers such as setViews and
     * onRecordClick dereference the result, so the control needs that player type.
     */
    protected BaseActivity getPlayerActivity() {
        if (player instanceof NewRadioPlayer) {
            return (BaseActivity) ((NewRadioPlayer) player).getActivity();
        } else {
            return null;
        }
    }

    /**
     * Parent for the user-info form; showUserHideDialogLayout toggles the same group.
     */
    protected ViewGroup getUserInterfaceViewGroup() {
        return (ViewGroup) getPlayerActivity().findViewById(R.id.main_recorder_layout);
    }

    /**
     * Tag type stored in UserInfo before upload: "podcast" for a NewRadioPlayer, otherwise "live".
     */
    public String getTagType() {
        if (player instanceof NewRadioPlayer) {
            return "podcast";
        } else {
            return "live";
        }
    }

    /**
     * Episode position as text for a NewRadioPlayer, otherwise the current time in epoch
     * milliseconds.
     */
    public String getTagTime() {
        if (player instanceof NewRadioPlayer) {
            return Integer.toString(player.getAudioController().getEpisodePosition());
        } else {
            return Long.toString(Calendar.getInstance().getTimeInMillis());
        }
    }

    /**
     * Podcast name followed directly by its description, with no separator, or an empty string
     * when no episode is current or the player is another type.
     */
    public String getTag() {
        String tag;
        if (player instanceof NewRadioPlayer) {
            DownloadItem item = player.getAudioController().getCurrentEpisode();
            if (item != null) {
                tag = item.getPodcastName() + item.getPodcastDescription();
            } else {
                tag = "";
            }
        } else {
            tag = "";
        }

        return tag;
    }

    /**
     * Binds views, builds the recorder helper and wires the click handlers. Order matters:
     * setViews runs before any view is touched, and context is set before the helper, the
     * drawables and checkDeviceFeatures use it.
     */
    @Override
    public void setupView(UiCalculations calculations, View v) {
        super.setupView(calculations, v);
        setViews(v);
        microphoneLayout.setVisibility(View.VISIBLE);

        // A fresh control starts idle, with empty progress and the recorder panel hidden.
        recordAudioProgressBar.setProgress(0);

        audioRecorderControlsLayout.setVisibility(View.GONE);

        context = v.getContext();
        // Fixed file names, so each recording reuses the same paths as the previous one.
        pathWave = context.getExternalCacheDir().getAbsolutePath() + "/main_screen_record.wav";
        pathAac = context.getExternalCacheDir().getAbsolutePath() + "/main_screen_record.aac";
        pathAacBase64 = context.getExternalCacheDir().getAbsolutePath() + "/main_screen_record.aac_base_64";
        // The helper reports samples, stop results and encode results to a new
        // CustomStatusListener.
        audioRecorderHelper = new AudioRecorderHelper(pathWave, pathAac, getStatusListener());

        float cornerRadius = calculations.dimen(R.dimen.n_vertical_cell_image_radius);
        // Rounded backgrounds for the menu's title, record-audio and cancel rows, each with its
        // own set of rounded-corner flags.
        recordMethodTitle.setBackgroundDrawable(ColorChanger.buildRoundedDrawable(context, cornerRadius, context.getResources().getColor(R.color.share_item_background), true, true, false, false));
        recordMethodRecordAudio.setBackgroundDrawable(ColorChanger.buildRoundedDrawable(context, cornerRadius, context.getResources().getColor(R.color.share_item_background), false, false, true, true));
        recordMethodCancel.setBackgroundDrawable(ColorChanger.buildRoundedDrawable(context, cornerRadius, context.getResources().getColor(R.color.share_item_background), true, true, true, true));

        microphoneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps are ignored while the recorder panel is visible.
                if (!recorderIsVisible) {
                    if (useRecordMethodMenu){
                        recordMethodLayout.setVisibility(View.VISIBLE);
                    } else {
                        AudioRecorderControl.this.onRecordClick();
                    }
                }
            }
        });

        restartRecordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                restartAudio();
            }
        });

        sendRecordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendAudio();
            }
        });

        // A tap on the menu background closes it the same way cancel does.
        recordMethodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordMethodLayout.setVisibility(View.GONE);
            }
        });

        recordMethodCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordMethodLayout.setVisibility(View.GONE);
            }
        });

        // Each method row runs its action and then closes the menu.
        recordMethodTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
                recordMethodLayout.setVisibility(View.GONE);
            }
        });

        recordMethodRecordVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordVideo();
                recordMethodLayout.setVisibility(View.GONE);
            }
        });

        recordMethodSelectPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPicture();
                recordMethodLayout.setVisibility(View.GONE);
            }
        });

        recordMethodRecordAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecordClick();
                recordMethodLayout.setVisibility(View.GONE);
            }
        });

        // Runs after context is set, since it reads the package manager through it.
        checkDeviceFeatures();

        // Restart and send share the size calculation of the send button.
        calculations.setup(R.id.player_audio_record_send_button, restartRecordButton);
        calculations.setup(R.id.player_audio_record_send_button, sendRecordButton);
        // Tapping the area outside the panel cancels: it closes the user-info form if open,
        // otherwise stops or hides the recorder.
        View.OnClickListener stopListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelRecordAudio();
            }
        };

        tapToCancelLayout.setOnClickListener(stopListener);
        // Seconds label; e.g. 30000 gives "30", and integer division drops any remainder.
        maxTimeTextView.setText(Integer.toString(maxRecordTime / 1000));



        calculations.setup(R.id.ui_main_player_button_size, microphoneButton);
        calculations.setup(R.id.ui_main_player_button_layout_width, microphoneLayout);
        calculations.setup(R.id.player_audio_record_progress_bar, recordAudioProgressBar);

    	// Runs after the generic setups above, so its sizes and margins override theirs for the
    	// views it touches.
    	setupViewSizes(calculations);

        // Creates the user-info form last, once the activity views are found.
        initUserInfoDialog( getUserInterfaceViewGroup() );
    }

    /**
     * Without a camera the photo and video rows are hidden; gallery and audio stay.
     */
    private void checkDeviceFeatures() {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            recordMethodTakePhoto.setVisibility(View.GONE);
            recordMethodRecordVideo.setVisibility(View.GONE);
        }
    }

    /**
     * Asks a camera app to write a JPEG to the temp photo file, shared through a FileProvider URI;
     * handleMedia handles request code 400. The wait dialog shown after launch is dismissed there
     * or in cancelHandleMedia.
     */
    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String path = context.getExternalFilesDir(null).getAbsolutePath() + "/" + TAKE_PHOTO_TEMP_FILE_PATH;
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, "com.mirabex.tunekast1717_139.provider", new File(path)));
        // When no app can handle the intent nothing is launched and no dialog is shown.
        if (takePictureIntent.resolveActivity(getPlayerActivity().getPackageManager()) != null) {

            getPlayerActivity().startActivityForResult(takePictureIntent, 400);
            displayWaitDialog("", "");
        }
    }

    /**
     * Opens a chooser for any image; handleMedia handles request code 401 by copying the picked
     * image to the temp photo file.
     */
    private void selectPicture() {
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        if (galleryIntent.resolveActivity(getPlayerActivity().getPackageManager()) != null) {
            getPlayerActivity().startActivityForResult(Intent.createChooser(galleryIntent, "Select Picture"), 401);
        }
    }

    /**
     * Asks a camera app to record into the temp video file with a 10-second limit; handleMedia
     * handles request code 402.
     */
    private void recordVideo() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        String path = context.getExternalFilesDir(null).getAbsolutePath() + "/" + RECORD_VIDEO_TEMP_FILE_PATH;
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, "com.mirabex.tunekast1717_139.provider", new File(path)));
        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
        if (takeVideoIntent.resolveActivity(getPlayerActivity().getPackageManager()) != null) {
            getPlayerActivity().startActivityForResult(takeVideoIntent, 402);
        }
    }

    /**
     * Requests RECORD_AUDIO through the activity, passing 1 once the permission was requested
     * before and 0 the first time, and acts on the result in the callback.
     */
    private void onRecordClick() {
        // check permission
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean requested = prefs.getBoolean("RECORD_AUDIO_PERMISSION_REQUESTED", false);
        final BaseActivity activity = getPlayerActivity();
        activity.permission(requested ? 1 : 0,
                Manifest.permission.RECORD_AUDIO,
                context.getString(R.string.permission_record_audio_title),
                context.getString(R.string.permission_record_audio_message),
                new RunnableWithParams<Integer>() {

                    @Override
                    public void run() {
                        // The flag is saved on the first callback, so later calls pass 1.
                        if (!requested) {
                            prefs.edit().putBoolean("RECORD_AUDIO_PERMISSION_REQUESTED", true).commit();
                        }

                        // 0 - granted, 1 - cancelled, 2 - disabled
                        switch (getParam().intValue()) {
                            case 0:
                                // start record & show dialog
                                showRecorder();
                                // The panel is shown before recording starts, so the visualizer is
                                // cleared and touch handling is taken away before samples arrive.
                                startRecordAudio();
                                break;
                            case 1:
                                hideRecorder();
                                break;
                            case 2:
                                // Posted to the activity's handler so the dialog is built there;
                                // both of its buttons close the recorder.
                                activity.getHandlerWrapper().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogUtils.showOkCancelMessageBox(context, context.getString(R.string.permission_record_audio_disabled_title),
                                                context.getString(R.string.permission_record_audio_disabled_message),
                                                context.getString(R.string.permission_disabled_ok), context.getString(R.string.permission_disabled_settings),
                                                false, new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        hideRecorder();
                                                    }


                                                }, new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        Intent i = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work
                                                        // even when context is not an Activity.
                                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        context.startActivity(i);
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
     * Takes the activity's touch listener away while the recorder is open and puts back the saved
     * one on hide; only a MainActivity is affected.
     */
    protected void onRecorderShowHide(boolean show) {
        if (show) {
            // disable touch handling of the activity while recording
            if (getPlayerActivity() instanceof MainActivity) {
                previousTouchListener = ((MainActivity) getPlayerActivity()).getActiveTouchListener();
                ((MainActivity) getPlayerActivity()).setActiveTouchListener(null);
            }
        } else {
            // restore touch handling
            if (getPlayerActivity() instanceof MainActivity) {
                ((MainActivity) getPlayerActivity()).setActiveTouchListener(previousTouchListener);
            }
        }
    }

    /**
     * Shows the panel and cancel area, clears old amplitudes and redraws; a second call while
     * visible only logs an error.
     */
    private void showRecorder() {
        if (!recorderIsVisible) {
            tapToCancelLayout.setVisibility(View.VISIBLE);
            recorderIsVisible = true;
            audioRecorderControlsLayout.setVisibility(View.VISIBLE);

            recorderVisualizerView.clearAmplitudes();

            recorderVisualizerView.invalidate();

            onRecorderShowHide(true);

        } else {
            LogFactory.get().e(AudioRecorderControl.class, "Show recorder called Twice!");
        }
    }

    /**
     * Hides both layouts and restores touch handling; a call while already hidden only logs an
     * error.
     */
    private void hideRecorder() {
        if (recorderIsVisible) {
            recorderIsVisible = false;
            tapToCancelLayout.setVisibility(View.GONE);
            audioRecorderControlsLayout.setVisibility(View.GONE);

            onRecorderShowHide(false);
        } else {
            LogFactory.get().e(AudioRecorderControl.class, "Hide recorder called Twice!");
        }
    }

    public boolean isRecorderVisible() {
        return recorderIsVisible;
    }

    /**
     * Cancels and nulls the Timer and does nothing when it is already null; each caller holds the
     * control's lock around it.
     */
    private void cancelProgressTimer(){
        if (progressBarTimer != null) {
            progressBarTimer.cancel();
            progressBarTimer = null;
        }
    
    }

    /**
     * Starts a recording unless one is running: stops other audio, resets hasRecordedAudio and the
     * progress bar, then asks the helper to start. On failure recording goes back to false and an
     * error message shows; on success the timer and visualizer loop start.
     */
    private void startRecordAudio() {
        if (!recording) {
            player.getAudioController().stopAnyAudio();
            recording = true;
            hasRecordedAudio = false;
            synchronized (this) {
                // Drops any old timer so only one progress Timer runs.
                cancelProgressTimer();
                recordAudioProgressBar.setProgress(0);
                recordAudioProgressBar.setMax(maxRecordTime * PROGRESS_MAX_VALUE_MULTIPLAYER);

                if (audioRecorderHelper.startRecord()) {
                    displayRecordAudioStarted();

                } else {
                    recording = false;
                    displayRecordAudioStartProblem();
                }
            }
        }
    }

    /**
     * While recording, the stop runs first and stopUserRestartRunnable starts the new take after
     * the helper has stopped; when already stopped it starts at once and hasRecordedAudio is
     * reset.
     */
    private void restartAudio() {
        if (recording) {
            stopAudio(StopReason.USER_RESTART);
        } else {
            startRecordAudio();
        }
    }

    /**
     * While recording, the upload follows the stop through stopUserUploadRunnable; otherwise it
     * encodes the take kept from an earlier stop, or reports that none exists.
     */
    private void sendAudio() {
        if (recording) {
            stopAudio(StopReason.USER_UPLOAD);
        } else {
            encodeAndUploadAudio();
        }
    }

    /**
     * Order matters: an open user-info form takes the tap first, then an active recording is
     * stopped and hidden by stopByUserCancelRunnable, and only an idle recorder is hidden
     * directly.
     */
    public void cancelRecordAudio() {
       if( userInfoDialogController!=null && userInfoDialogController.processBackPressing() ) {
           // hide dialog
       } else if (recording) {
            stopAudio(StopReason.USER_CANCEL);
        } else {
            hideRecorder();
        }
    }

    /**
     * Runs on the player handler every 500 ms. A negative elapsed time, from a clock set back,
     * counts as reaching the limit. E.g. with a 30000 ms max, at 30000 ms or later the bar is
     * filled, the timer cancelled, the recording stopped as TIMEOUT and a ready-to-send message
     * shown with the station name as title.
     */
    private void checkAndUpdateProgress() {
        long duration = Calendar.getInstance().getTimeInMillis() - recordStartedTime;
        if (duration < 0 || duration >= maxRecordTime) {
            recordAudioProgressBar.setProgress(recordAudioProgressBar.getMax());
            synchronized (this) {
                cancelProgressTimer();
            }

            stopAudio(StopReason.TIMEOUT);

            DialogUtils.showMessageBox(context, stationName, context.getString(R.string.audio_recorder_ready_to_send));
        } else {
            // The cast keeps the value because duration is below maxRecordTime, which is an int.
            recordAudioProgressBar.setProgress(((int) duration) * PROGRESS_MAX_VALUE_MULTIPLAYER);
        }
    }

    /**
     * Follow-up chosen by the first stop request of a recording and posted by onStopRecord on
     * success; each follow-up clears it so the next recording can register its own.
     */
    private Runnable onStopped;

    /**
     * Maps the reason to its follow-up; ERROR requests nothing here, because the listener posts
     * the error follow-up when the helper reports a failed stop.
     */
    private void stopAudio(int reason) {
        LogFactory.get().i(AudioRecorderControl.class, "request stop record, reason :" + StopReason.asString(reason));
        switch (reason) {
            case StopReason.ACTIVITY_PAUSE:
                requestStopRecord(stopByActivityPauseRunnable);
                break;
            case StopReason.ERROR:
                // IGNORE
                break;
            case StopReason.TIMEOUT:
                requestStopRecord(stopByTimeoutRunnable);
                break;
            case StopReason.USER_CANCEL:
                requestStopRecord(stopByUserCancelRunnable);
                break;
            case StopReason.USER_RESTART:
                requestStopRecord(stopUserRestartRunnable);
                break;
            case StopReason.USER_UPLOAD:
                requestStopRecord(stopUserUploadRunnable);
                break;
        }
    }

    private void clearOnStoppedRunnable() {
        synchronized (this) {
            onStopped = null;
        }
    }

    /**
     * Only the first request during a recording sets onStopped, so a later cancel cannot replace a
     * pending restart or upload; the helper's stop is called in every case.
     */
    private void requestStopRecord(Runnable request) {
        synchronized (this) {
            if (recording) {
                if (onStopped == null) {
                    onStopped = request;
                }
            }
            audioRecorderHelper.stopRecordAudio();
        }
    }

    /**
     * Cancel hides the panel and leaves hasRecordedAudio false, so nothing can be sent.
     */
    private Runnable stopByUserCancelRunnable = new Runnable() {

        @Override
        public void run() {
            hideRecorder();
            clearOnStoppedRunnable();
        }
    };

    /**
     * Timeout keeps the panel open and marks the take ready, so send uploads it.
     */
    private Runnable stopByTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            hasRecordedAudio = true;
            clearOnStoppedRunnable();
        }
    };

    /**
     * onStopped is cleared before startRecordAudio so stops of the new take can register their own
     * follow-up.
     */
    private Runnable stopUserRestartRunnable = new Runnable() {

        @Override
        public void run() {
            clearOnStoppedRunnable();
            startRecordAudio();
        }
    };

    /**
     * Upload marks the take ready before encodeAndUploadAudio, which checks that flag.
     */
    private Runnable stopUserUploadRunnable = new Runnable() {

        @Override
        public void run() {
            clearOnStoppedRunnable();
            hasRecordedAudio = true;
            encodeAndUploadAudio();
        }

    };
    /**
     * Pause keeps the take so it can still be sent after the activity returns.
     */
    private Runnable stopByActivityPauseRunnable = new Runnable() {

        @Override
        public void run() {
            clearOnStoppedRunnable();
            hasRecordedAudio = true;
        }

    };

    /**
     * Posted by the listener when the helper reports a failed stop; shows the error and clears
     * onStopped.
     */
    private Runnable stopByErrorRunnable = new Runnable() {

        @Override
        public void run() {
            displayStopRecordProblem();
            clearOnStoppedRunnable();
        }

    };

    /**
     * The encode result comes back through onEncoded, which shows the user-info form or an error.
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

    /**
     * Sets the start time and schedules a Timer that, after 500 ms and then every 500 ms, posts
     * checkAndUpdateProgress to the player handler, so view updates run on the handler's thread
     * rather than the Timer's.
     */
    private void displayRecordAudioStarted() {
        progressBarTimer = new Timer();

        recordStartedTime = Calendar.getInstance().getTimeInMillis();
        progressBarTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                player.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        checkAndUpdateProgress();
                    }
                });
            }
        }, PROGRESS_UPDATE_INTERVAL, PROGRESS_UPDATE_INTERVAL);

        startInvalidateVisualizer();
    }

    /**
     * Posted by onStopRecord: stops progress polling and ends the current visualizer loop.
     */
    private void displayStopRecord() {
        synchronized (this) {
            cancelProgressTimer();
        }
        stopInvalidateVisualizer();
    }

    /**
     * Dismisses and forgets the dialog; does nothing when none is showing.
     */
    private void hideWaitDialog() {
        if (waitAlertDialog != null) {
            waitAlertDialog.dismiss();
            waitAlertDialog = null;
        }
    }
    
    /**
     * Used with empty texts while the camera app runs; not cancelable, so it stays until
     * hideWaitDialog.
     */
    private void displayWaitDialog(String title, String body) {
        if (waitAlertDialog != null) {
            waitAlertDialog.dismiss();
        }
        waitAlertDialog = new ProgressDialog(context);
        waitAlertDialog.setTitle(title);
        waitAlertDialog.setMessage(body);
        waitAlertDialog.setCancelable(false);
        waitAlertDialog.show();
    }
    
    /**
     * Same pattern as displayWaitDialog, with the encoding title and message.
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

    @SuppressWarnings("unused")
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

    @SuppressWarnings("unused")
    private void displayUploadRecordProblem() {
        DialogUtils.showMessageBox(context, context.getString(R.string.audio_recorder_title_text),
                context.getString(R.string.audio_recorder_network_error));
    }

    @Override
    public void onMessage(int messageId, int orderId, Bundle bundle) {
        super.onMessage(messageId, orderId, bundle);
        switch (messageId) {

            case UiController.Category.SYSTEM_CATEGOTY: {
                switch (orderId) {
                    // activity pause order
                    case UiController.Action.ACTIVITY_PAUSE: {
                        stopAudio(StopReason.ACTIVITY_PAUSE);
                    }
                }
            }
                break;

        }
    }

    /**
     * Starts a new redraw generation: the increment ends any loop still running, and the new
     * runnable captures the new value.
     */
    private void startInvalidateVisualizer() {
        synchronized (this) {
            ++invalidateVisualizerCounter;
            player.getHandler().post(new CustomInvalidateRunnable());
        }
    }

    /**
     * Ends the current loop; its next run sees a changed counter, clears the amplitudes and stops
     * reposting.
     */
    private void stopInvalidateVisualizer() {
        synchronized (this) {
            ++invalidateVisualizerCounter;
        }
    }

    /**
     * Upload action for the next form submit: audio after encoding, photo after camera or gallery,
     * video after recording. The submit callback runs it once with the form's UserInfo and then
     * nulls it.
     */
    private RunnableWithParams<UserInfo> startUploadRunnable;

    /**
     * Uploads the encoded AAC with the user info to uploadUrl. On success the form, wait dialog
     * and recorder close and a message names the station from the station profile. On failure a
     * null or 500 code gives the network-error message and 501 the failure message; any other code
     * leaves the screen unchanged.
     */
    private RunnableWithParams<UserInfo> startUploadAudioRunnable = new RunnableWithParams<UserInfo>() {
        @Override
        public void run() {
            fileUploader.createUploader()
                    // start info
                    .set(50, this.getParam())
                    // file info
                    .set(101, pathAacBase64)
                    .set(100, pathAac)
                    .set(102, ".m4a")
                    .set(103, context.getExternalCacheDir().getAbsolutePath())
                    // server info
                    .set(150, uploadUrl)
                    .set(151, "/media/audio/")
                    // uploading success info
                    .set(200, new Runnable() {
                        @Override
                        public void run() {
                            showUserHideDialogLayout(false);
                            hideWaitDialog();
                            hideRecorder();
                            String displayName = getPlayerActivity().getDataManager().getStationProfile().getDisplayStationName();
                            DialogUtils.showMessageBox(getPlayerActivity(), String.format(
                                    getPlayerActivity().getString(R.string.audio_recorder_result_success), displayName));
                        }
                    })
                    // failure info
                    .set(201, new RunnableWithParams<Integer>() {
                        @Override
                        public void run() {
                            if (getParam() == null || getParam().intValue() == 500) {
                                showUserHideDialogLayout(false);
                                hideWaitDialog();
                                hideRecorder();
                                DialogUtils.showMessageBox(getPlayerActivity(),
                                        getPlayerActivity().getString(R.string.audio_recorder_network_error));
                            } else if (getParam().intValue() == 501) {
                                showUserHideDialogLayout(false);
                                hideWaitDialog();
                                hideRecorder();
                                DialogUtils.showMessageBox(getPlayerActivity(),
                                        getPlayerActivity().getString(R.string.audio_recorder_result_fail));
                            }
                        }
                    })
                    .uploadRecordedAudio(player.getHandler(), 10);
        }
    };

    /**
     * Same flow as the audio upload, but for the temp JPEG with its own upload path and without
     * the uploadUrl entry.
     */
    private RunnableWithParams<UserInfo> startUploadPhotoRunnable = new RunnableWithParams<UserInfo>() {
        @Override
        public void run() {
            String path = context.getExternalFilesDir(null) + "/" + TAKE_PHOTO_TEMP_FILE_PATH;
            fileUploader.createUploader()
                    // start info
                    .set(50, this.getParam())
                    // file info
                    .set(100, path)
                    .set(102, ".jpg")
                    .set(103, context.getExternalFilesDir(null).getAbsolutePath())
                    // server info
                    .set(151, "/media/photo/")
                    // uploading success info
                    .set(200, new Runnable() {
                        @Override
                        public void run() {
                            showUserHideDialogLayout(false);
                            hideWaitDialog();
                            hideRecorder();
                            String displayName = getPlayerActivity().getDataManager().getStationProfile().getDisplayStationName();
                            DialogUtils.showMessageBox(getPlayerActivity(), String.format(
                                    getPlayerActivity().getString(R.string.audio_recorder_result_success), displayName));
                        }
                    })
                    // failure info
                    .set(201, new RunnableWithParams<Integer>() {
                        @Override
                        public void run() {
                            if (getParam() == null || getParam().intValue() == 500) {
                                showUserHideDialogLayout(false);
                                hideWaitDialog();
                                hideRecorder();
                                DialogUtils.showMessageBox(getPlayerActivity(),
                                        getPlayerActivity().getString(R.string.audio_recorder_network_error));
                            } else if (getParam().intValue() == 501) {
                                showUserHideDialogLayout(false);
                                hideWaitDialog();
                                hideRecorder();
                                DialogUtils.showMessageBox(getPlayerActivity(),
                                        getPlayerActivity().getString(R.string.audio_recorder_result_fail));
                            }
                        }
                    })
                    .uploadRecordedAudio(player.getHandler(), 12);
        }
    };

    /**
     * Same flow again, for the temp video file with the video upload path.
     */
    private RunnableWithParams<UserInfo> startUploadVideoRunnable = new RunnableWithParams<UserInfo>() {
        @Override
        public void run() {
            String path = context.getExternalFilesDir(null) + "/" + RECORD_VIDEO_TEMP_FILE_PATH;
            fileUploader.createUploader()
                    .set(50, this.getParam())
                    .set(100, path) //post local video to the server
                    .set(102, ".mp4")
                    .set(103, context.getExternalFilesDir(null).getAbsolutePath())
                    .set(151, "/media/video/")
                    .set(200, new Runnable() {
                        @Override
                        public void run() {
                            showUserHideDialogLayout(false);
                            hideWaitDialog();
                            hideRecorder();
                            String displayName = getPlayerActivity().getDataManager().getStationProfile().getDisplayStationName();
                            DialogUtils.showMessageBox(getPlayerActivity(), String.format(
                                    getPlayerActivity().getString(R.string.audio_recorder_result_success), displayName));
                        }
                    })
                    .set(201, new RunnableWithParams<Integer>() {
                        @Override
                        public void run() {
                            if (getParam() == null || getParam().intValue() == 500) {
                                showUserHideDialogLayout(false);
                                hideWaitDialog();
                                hideRecorder();
                                DialogUtils.showMessageBox(getPlayerActivity(),
                                        getPlayerActivity().getString(R.string.audio_recorder_network_error));
                            } else if (getParam().intValue() == 501) {
                                showUserHideDialogLayout(false);
                                hideWaitDialog();
                                hideRecorder();
                                DialogUtils.showMessageBox(getPlayerActivity(),
                                        getPlayerActivity().getString(R.string.audio_recorder_result_fail));
                            }
                        }
                    })
                    .uploadRecordedAudio(player.getHandler(), 11);
        }
    };

    /**
     * Handles activity results: 400 (camera photo) and 402 (video) go straight to the form with
     * the matching upload, and 401 (gallery) first copies the picked image. The stored UserInfo,
     * or a blank one, pre-fills the form; any other code, or a 401 result without data, does
     * nothing.
     */
    public void handleMedia(int messageId, Intent i) {
        if (messageId == 400) {
            // Read on the calling thread; the views change in the runnable posted to the player
            // handler.
            final UserInfo info = (UserInfo) getPlayerActivity().getStorageDAO().restoreData(UserInfo.class);
            player.getHandler().post(new Runnable() {

                @Override
                public void run() {
                    hideWaitDialog();
                    showUserHideDialogLayout(true);
                    startUploadRunnable = startUploadPhotoRunnable;
                    userInfoDialogController.setUserInfo(info == null ? new UserInfo() : info);
                    userInfoDialogController.showDialog();
                }

            });
        } else if (messageId == 402) {
            final UserInfo info = (UserInfo) getPlayerActivity().getStorageDAO().restoreData(UserInfo.class);
            player.getHandler().post(new Runnable() {

                @Override
                public void run() {
                    hideWaitDialog();
                    showUserHideDialogLayout(true);
                    startUploadRunnable = startUploadVideoRunnable;
                    userInfoDialogController.setUserInfo(info == null ? new UserInfo() : info);
                    userInfoDialogController.showDialog();
                }
            });
        } else if (messageId == 401) {
            if (i != null && i.getData() != null) {
                final Uri uri = i.getData();
                // Copies on a new thread so reading the content URI stays off the caller's thread;
                // the outcome goes back through the player handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = false;
                        try {
                            InputStream inputStream = context.getContentResolver().openInputStream(uri);
                            // Writes over the camera temp file, so startUploadPhotoRunnable
                            // uploads the picked image.
                            FileOutputStream outputStream = new FileOutputStream(context.getExternalFilesDir(null) + "/" + TAKE_PHOTO_TEMP_FILE_PATH);
                            // Both streams are closed on the success and copy-failure paths; a
                            // failure to open either stream is caught by the outer catch and
                            // leaves success false.
                            try {
                                FileUploader.streamCopy(inputStream, outputStream, 4096);
                                inputStream.close();
                                outputStream.close();
                                success = true;
                            } catch (IOException e) {
                                LogFactory.get().e(AudioRecorderControl.class, "Fail to copy data from Selected image to Temp, uri : " + uri);
                                inputStream.close();
                                outputStream.close();
                            }
                        } catch (Exception e) {
                            LogFactory.get().e(AudioRecorderControl.class, "Fail to copy Selected image to Temp, uri : " + uri);
                        }

                        if (success) {
                            final UserInfo info = (UserInfo) getPlayerActivity().getStorageDAO().restoreData(UserInfo.class);
                            player.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    hideWaitDialog();
                                    showUserHideDialogLayout(true);
                                    startUploadRunnable = startUploadPhotoRunnable;
                                    userInfoDialogController.setUserInfo(info == null ? new UserInfo() : info);
                                    userInfoDialogController.showDialog();
                                }
                            });
                        } else {
                            // A failed copy shows the same failure message used for a failed
                            // encode.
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

    /**
     * Called when a media request is cancelled: removes the wait dialog and clears the visible
     * flag without changing layouts, so the microphone accepts taps again.
     */
    public void cancelHandleMedia(int messageId) {
        hideWaitDialog();
        recorderIsVisible = false;
    }

    /**
     * Shows the form container on an opaque white background, or hides it and drops the
     * background; setBackground exists only from Jelly Bean, so older devices use
     * setBackgroundDrawable.
     */
    private void showUserHideDialogLayout(boolean show) {
        ViewGroup group = getUserInterfaceViewGroup();
        if (show) {
            group.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                group.setBackground(new ColorDrawable(0xffffffff));
            } else {
                group.setBackgroundDrawable(new ColorDrawable(0xffffffff));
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

    protected FileUploader fileUploader;

    public void setFileUploader(FileUploader fileUploader) {
        this.fileUploader = fileUploader;
    }

    /**
     * Builds the form pre-filled with the stored UserInfo. Submit shows the upload dialog, saves
     * the entered info, stamps tag time, type and text, and runs the chosen upload; the second
     * callback closes the form and the recorder.
     */
    private void initUserInfoDialog(ViewGroup parent) {
        UserInfo info = (UserInfo) getPlayerActivity().getStorageDAO().restoreData(UserInfo.class);
        (userInfoDialogController = new UserInfoDialogController(getPlayerActivity(), parent,
                new Runnable() {
                    public void run() {
                        displayUploadDialog();
                        getPlayerActivity().getStorageDAO().backupData(UserInfo.class, userInfoDialogController.getUserInfo());
                        UserInfo info = userInfoDialogController.getUserInfo();
                        info.setTagTime(getTagTime());
                        info.setTagType(getTagType());
                        info.setTag(getTag());
                        if (startUploadRunnable != null)
                            startUploadRunnable.setAndRun(info);
                        // Cleared after one use, so a second submit uploads nothing until new
                        // media is ready.
                        startUploadRunnable = null;
                    };
                }, new Runnable() {
                    public void run() {
                        showUserHideDialogLayout(false);
                        hideRecorder();
                    };
                }, getPlayerActivity().getString(R.string.auth_button_label), info == null ? new UserInfo() : info)).initialize();
    }

    public AudioRecorderHelper.StatusListener getStatusListener() {
        return new CustomStatusListener();
    }

    /**
     * Callbacks from AudioRecorderHelper; view changes go through the player handler, apart from
     * onReceiveData, which passes samples straight to the visualizer.
     */
    private class CustomStatusListener implements AudioRecorderHelper.StatusListener {


        @Override
        public void onReceiveData(short[] buffer, int count) {
            for (int i = 0; i < count; i += SKIP_AMPLITUDE_RATE) {
                recorderVisualizerView.updateVisualizer(buffer[i]);
            }
        }

        /**
         * Clears recording, then queues the view cleanup ahead of the follow-up on the same
         * handler; success posts the stored onStopped and failure posts stopByErrorRunnable.
         */
        @Override
        public void onStopRecord(boolean success) {
            synchronized (this) {
                recording = false;
                player.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        displayStopRecord();
                    }
                });
                if (success) {
                    player.getHandler().post(onStopped);
                } else {
                    player.getHandler().post(stopByErrorRunnable);
                }
            }
        }

        /**
         * On success the form opens with the audio upload selected; on failure the wait dialog
         * closes and an error shows.
         */
        @Override
        public void onEncoded(boolean success) {
            if (success) {
                final UserInfo info = (UserInfo) getPlayerActivity().getStorageDAO().restoreData(UserInfo.class);
                player.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        hideWaitDialog();
                        showUserHideDialogLayout(true);
                        startUploadRunnable = startUploadAudioRunnable;
                        userInfoDialogController.setUserInfo(info == null ? new UserInfo() : info);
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

    /**
     * Redraw loop for the visualizer, tagged with the counter value at creation. It reposts itself
     * every 30 ms while the counter still matches; once the counter differs it posts one
     * clear-and-redraw and stops.
     */
    private class CustomInvalidateRunnable implements Runnable {
        private int generation;

        public CustomInvalidateRunnable() {
            synchronized (AudioRecorderControl.this) {
                generation = invalidateVisualizerCounter;
            }
        }

        @Override
        public void run() {
            synchronized (AudioRecorderControl.this) {
                if (invalidateVisualizerCounter == generation) {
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
     * Names the views this control uses, keyed by fixed strings; the record-method menu and the
     * cancel layout are not included.
     */
    @Override
    public HashMap<String, View> listUsedViews() {
        HashMap<String, View> views = new HashMap<String, View>();
        views.put("mic_layout", microphoneLayout);
        views.put("mic_button", microphoneButton);

        views.put("recorder_layout", audioRecorderControlsLayout);
        views.put("recorder_restart_button", restartRecordButton);
        views.put("recorder_send_button", sendRecordButton);
        views.put("recorder_visualizer", recorderVisualizerView);

        return views;
    }

    @Override
    public String getName() {
        return "MainScreen AudioRecorderController";
    }

}
