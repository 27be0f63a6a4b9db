/*
 * Builds the settings screen: each section is shown or hidden depending on an injected helper, a
 * stored preference or the station profile, and its controls are wired to write changes back.
 * onCreate sets the layout and then runs the setup methods in a fixed order, each one finding its
 * own views. The three buffer radio buttons share one listener, which stores a mode index and
 * three buffer sizes read from parallel resource arrays. The inherited auto-close timer is started
 * in onResume, reset by every key and touch event, and stopped while a log upload is running.
 */
package com.mirabex.tunekast3.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.modules.FreckleHelper;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.modules.OneAudienceHelper;
import com.mirabex.tunekast3.modules.OneSignalHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.UploadAudioResultParser;
import com.mirabex.tunekast3.test.Tester;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.axhive.logging.LogFactory;
import com.axhive.logging.ToFileLoggerNoEncrypt;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.TesterServiceAccessor;
import com.google.inject.Inject;

import java.io.File;

/**
 * Settings screen activity; the inherited preferences, dataManager, autoCloseController,
 * mirabexHttpUtils and handlerWrapper fields carry all of its stored state and services.
 */
public class SettingsActivity extends BaseActivity {
    /**
     * Injected helpers; each one decides whether its section of the screen is shown and handles
     * that section's actions.
     */
    @Inject
    private TestingHelper testingHelper;

    @Inject
    private NielsenHelper nielsenHelper;

    @Inject
    private FreckleHelper freckleHelper;

    @Inject
    private OneAudienceHelper oneAudienceHelper;

    @Inject
    private OneSignalHelper oneSignalHelper;

    /**
     * Kept as fields so the shared click listener can tell the three buttons apart by reference
     * and reset all of them.
     */
    private RadioButton radioButtonSmallBuffer;

    private RadioButton radioButtonNormalBuffer;

    private RadioButton radioButtonLargeBuffer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before the setup calls below, since each of them looks up its
        // views with findViewById.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        ((TextView) findViewById(R.id.header_title_textview))
                .setText(R.string.settings_screen_title);

        findViewById(R.id.header_back_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        // Each setup method handles only its own section; setupTesting can return early, so
        // anything placed after it would still run.
        setupAudio();
        setupAutoPlay();
        setupNielsen();
        setupFreckle();
        setupOneAudience();
        setupLogging();
        setupTraffic();
        setupNotifications();
        setupTesting();

    }

    /**
     * Wires the three buffer buttons and checks the one that matches the stored mode (0 small, 1
     * normal, 2 large).
     */
    private void setupAudio() {
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener keeps the buttons exclusive itself: all three are cleared, and the
                // branch below re-checks exactly one.
                radioButtonSmallBuffer.setChecked(false);
                radioButtonNormalBuffer.setChecked(false);
                radioButtonLargeBuffer.setChecked(false);

                int mode_id;
                int minBuf;
                int minStartBuf;
                int maxDownloadBuf;
                // The mode number is also the index into the three resource arrays; for example,
                // tapping the large button reads index 2 of each array and stores mode 2. Any
                // other view takes the normal branch.
                if (v == radioButtonSmallBuffer) {
                    minBuf = getArrayValue(R.array.total_buffer_size_values, 0);
                    minStartBuf = getArrayValue(R.array.buffer_start_play_values, 0);
                    maxDownloadBuf = getArrayValue(R.array.buffer_resume_download_values, 0);
                    radioButtonSmallBuffer.setChecked(true);
                    mode_id = 0;
                } else if (v == radioButtonLargeBuffer) {
                    minBuf = getArrayValue(R.array.total_buffer_size_values, 2);
                    minStartBuf = getArrayValue(R.array.buffer_start_play_values, 2);
                    maxDownloadBuf = getArrayValue(R.array.buffer_resume_download_values, 2);
                    radioButtonLargeBuffer.setChecked(true);
                    mode_id = 2;
                } else {
                    minBuf = getArrayValue(R.array.total_buffer_size_values, 1);
                    minStartBuf = getArrayValue(R.array.buffer_start_play_values, 1);
                    maxDownloadBuf = getArrayValue(R.array.buffer_resume_download_values, 1);
                    radioButtonNormalBuffer.setChecked(true);
                    mode_id = 1;
                }

                // The mode is saved with commit, which writes synchronously; if an array entry
                // fails to parse, the exception is raised above this line and nothing is saved.
                preferences.edit().putInt(
                        getString(R.string.pref_buffer_size_mode),
                        mode_id).commit();

                // The three sizes are written separately from the mode, to the default shared
                // preferences.
                setAudioSettings(minBuf, minStartBuf, maxDownloadBuf);
            }
        };

        // The buttons are assigned after the listener object is created but before any click can
        // reach it, so the listener always sees non-null fields.
        radioButtonSmallBuffer = (RadioButton) findViewById(R.id.radioButton1);
        radioButtonNormalBuffer = (RadioButton) findViewById(R.id.radioButton2);
        radioButtonLargeBuffer = (RadioButton) findViewById(R.id.radioButton3);

        radioButtonSmallBuffer.setOnClickListener(ocl);
        radioButtonNormalBuffer.setOnClickListener(ocl);
        radioButtonLargeBuffer.setOnClickListener(ocl);

        radioButtonSmallBuffer.setChecked(false);
        radioButtonNormalBuffer.setChecked(false);
        radioButtonLargeBuffer.setChecked(false);

        int mode;
        // getInt throws if the key holds a value of another type; that case is logged and falls
        // back to normal mode (1).
        try {
            mode = preferences.getInt(
                    getString(R.string.pref_buffer_size_mode), 1);
        } catch (Exception e) {
            LogFactory.get().e(SettingsActivity.class,
                    "Settings: get state error, use default", e);
            mode = 1;
        }

        // Any stored value other than 0 or 2 checks the normal button.
        if (mode == 0) {
            radioButtonSmallBuffer.setChecked(true);
        } else if (mode == 2) {
            radioButtonLargeBuffer.setChecked(true);
        } else {
            radioButtonNormalBuffer.setChecked(true);
        }
    }

    private void setupAutoPlay() {
        // The section is shown only when this literal key is true; it is hidden when the key is
        // missing.
        if (preferences.getBoolean("SUPPORT_AUTO_PLAY_PODCASTS", false)) {
            findViewById(R.id.settings_auto_play_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.settings_auto_play_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the opt-out section only when the helper is valid and has a non-empty URL;
     * showNielsenOptOut reads the URL again when the button is tapped.
     */
    private void setupNielsen() {
        String oupOutUrl = nielsenHelper.getOupOutUrl();
        if (nielsenHelper.isValid() && !TextUtils.isEmpty(oupOutUrl)) {
            findViewById(R.id.settings_nielsen_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.settings_nielsen_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNielsenOptOut();
                }
            });
        } else {
            findViewById(R.id.settings_nielsen_layout).setVisibility(View.GONE);
        }

    }

    /**
     * The opt-out button shows the helper's own dialog; when the helper returns null, a plain
     * message dialog with a single OK button is shown instead.
     */
    private void setupFreckle() {
        if (!freckleHelper.hasModule()) {
            findViewById(R.id.settings_freckle_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.settings_freckle_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.settings_freckle_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog dialog = freckleHelper.createOptOutDialog(SettingsActivity.this);
                    if (dialog != null) {
                        dialog.show();
                    } else {
                        // The fallback uses the framework AlertDialog builder, while the helper
                        // returns a support-library dialog.
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                                SettingsActivity.this);
                        builder.setMessage(getString(R.string.freckle_no_opt_out_dialog))
                                .setCancelable(true)
                                .setPositiveButton(R.string.sms_ok_button,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                        builder.show();
                    }
                }
            });
        }
    }

    /**
     * Callback used by setupCheckBoxLayout; it receives the new checked state after the toggle.
     */
    private interface CheckBoxLayoutClickListenerInterface {
        void onCheck(boolean isChecked);
    }

    /**
     * Makes a whole row toggle the checkbox. A null initialState leaves the checkbox as the layout
     * defines it.
     */
    private void setupCheckBoxLayout(int cbId, int layoutId, int textId, Boolean initialState, final CheckBoxLayoutClickListenerInterface listener) {
        final CheckBox cb = (CheckBox) findViewById(cbId);
        if (initialState != null) {
            cb.setChecked(initialState);
        }
        findViewById(layoutId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is computed from the current one, applied to the box, and only
                // then passed to the listener, so the listener always gets the value now shown.
                boolean state = !cb.isChecked();
                cb.setChecked(state);
                listener.onCheck(state);
            }
        });
    }

    private void setupNotifications() {
        // Without OneSignal support the section is hidden; otherwise its setup view opens
        // OneSignalTagsSetupActivity, with the intent limited to this app's package.
        if (!oneSignalHelper.supportedOneSignal()) {
            findViewById(R.id.settings_one_signal_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.settings_one_signal_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.settings_one_signal_setup_view)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Intent intent = new Intent();
                            intent.setClass(SettingsActivity.this, OneSignalTagsSetupActivity.class);
                            intent.setPackage(getPackageName());
                            MirabexAppUtils
                                    .openActivity(
                                            SettingsActivity.this,
                                            OneSignalTagsSetupActivity.class,
                                            intent);
                        }
                    });
        }
    }

    private void setupTraffic() {
        // Whether traffic is supported depends on the station profile held by dataManager.
        if (!TrafficHelper.isSupportedTraffic(dataManager.getStationProfile())) {
            findViewById(R.id.settings_traffic_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.settings_traffic_layout).setVisibility(View.VISIBLE);
            final CheckBox checkBox = (CheckBox) findViewById(R.id.settings_traffic_pause_checkbox);
            // The initial state is set before the change listener is attached, so loading it does
            // not write it back to preferences.
            checkBox.setChecked(TrafficHelper.isPauseLiveRadio(preferences));
            // Every change to the box, including one made by tapping the text below, is saved
            // through this listener.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    TrafficHelper.setPauseLiveRadio(preferences, isChecked);
                }
            });

            findViewById(R.id.settings_traffic_pause_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text only toggles the box; saving is left to the change listener above.
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
        }
    }

    private void setupOneAudience() {
        // A null result means the feature is not available, so the section is hidden; otherwise
        // the Boolean is the initial checkbox state.
        Boolean oneAudienceOptOut = oneAudienceHelper.isOptOut();
        if (oneAudienceOptOut == null) {
            findViewById(R.id.settings_one_audience_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.settings_one_audience_layout).setVisibility(View.VISIBLE);
            setupCheckBoxLayout(R.id.settings_one_audience_check_box, R.id.settings_one_audience_check_box_layout, R.id.settings_one_audience_check_box_text, oneAudienceOptOut, new CheckBoxLayoutClickListenerInterface() {
                @Override
                public void onCheck(boolean isChecked) {
                    // The new checked state is passed straight to the helper as the opt-out value.
                    oneAudienceHelper.setOupOut(isChecked);
                }
            });
        }
    }

    /**
     * The log section is shown when either the configure-logs feature is enabled or the tester
     * service reports debug mode.
     */
    private void setupLogging() {
        boolean enableSettings = testingHelper
                .isEnabled(TestingHelper.FEATURE_CONFIGURE_LOGS);

        boolean enableDebugSettings = TesterServiceAccessor.get()
                .isDebugEnabled();

        if (!enableSettings && !enableDebugSettings) {
            findViewById(R.id.settings_debug_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.settings_debug_layout).setVisibility(View.VISIBLE);
            // One helper instance is shared by the checkbox callback below; the checkbox starts
            // from the current state of the unencrypted file logger.
            final LogFactory.ConfigurationHelper logHelper = new LogFactory.ConfigurationHelper();
            setupCheckBoxLayout(R.id.settings_debug_save_logs, R.id.settings_debug_save_logs_layout, R.id.settings_debug_save_logs_text, logHelper.isLoggerEnabled(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT), new CheckBoxLayoutClickListenerInterface() {
                @Override
                public void onCheck(boolean isChecked) {
                    logHelper.changeLoggerState(
                            LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT, isChecked);
                }
            });

            findViewById(R.id.settings_debug_send_logs).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The progress dialog is cancelable, but the upload callbacks still
                            // dismiss it and show their message when they run.
                            final ProgressDialog pd = new ProgressDialog(
                                    SettingsActivity.this);
                            pd.setTitle(getString(R.string.settings_send_wait_title));
                            pd.setMessage(getString(R.string.settings_send_wait_message));
                            pd.setCancelable(true);
                            pd.show();

                            // The auto-close timer is stopped while the upload runs; both
                            // callbacks below restart it, so the screen cannot close mid-upload.
                            autoCloseController.cancelTimer();

                            // The logs are posted to the station profile's log URL with the label
                            // "user"; the first callback receives the parsed upload result, and
                            // the second runs when the upload fails outright.
                            mirabexHttpUtils.uploadLogs(handlerWrapper, dataManager.getStationProfile()
                                    .getAppLogUrl(), "user",
                                    new RunnableWithParams<UploadAudioResultParser.UploadAudioResult>() {
                                        @Override
                                        public void run() {
                                            String message;
                                            // On success, a non-empty reference number is
                                            // formatted into the message; an empty or null one
                                            // gives the message without a reference.
                                            if (getParam().isSuccess()) {
                                                String refNumber = getParam().getRefNumber();
                                                if (TextUtils.isEmpty(refNumber)) {
                                                    message = getString(R.string.settings_send_log_success_without_ref);
                                                } else {
                                                    message = String.format(getString(R.string.settings_send_log_success_with_ref), refNumber);
                                                }
                                            } else {
                                                message = getString(R.string.settings_send_log_fail);
                                            }
                                            pd.dismiss();
                                            DialogUtils.showMessageBox(
                                                    SettingsActivity.this,
                                                    message);
                                            autoCloseController.startTimer();
                                        }
                                    }, new Runnable() {
                                        @Override
                                        public void run() {
                                            String message = getString(R.string.settings_send_log_fail);
                                            pd.dismiss();
                                            DialogUtils.showMessageBox(
                                                    SettingsActivity.this,
                                                    message);
                                            autoCloseController.startTimer();
                                        }
                                    });
                        }
                    });

            findViewById(R.id.settings_debug_clear_logs).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The cast requires the logger registered under this name to be a
                            // ToFileLoggerNoEncrypt; otherwise a ClassCastException is thrown.
                            ToFileLoggerNoEncrypt l = (ToFileLoggerNoEncrypt) LogFactory
                                    .getBy(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT);
                            File[] logs = l.listLogFiles();
                            // Deletes every file the logger lists; the result of each delete is
                            // not checked.
                            for (File file : logs) {
                                file.delete();
                            }
                        }
                    });
        }
    }

    private void setupTesting() {
        // The section is made visible only when debugging is on and the configure-tester feature
        // is enabled; in every other case its visibility stays as the layout sets it.
        if (testingHelper.isDebuging()) {
            if (!testingHelper
                    .isEnabled(TestingHelper.FEATURE_CONFIGURE_TESTER)) {
                return;
            }

            findViewById(R.id.settings_testing_layout).setVisibility(View.VISIBLE);

            TextView t = (TextView) findViewById(R.id.settings_debug_tester_class_text);

            // Without a current tester the text just says so and gets no click action.
            final Tester tester = testingHelper.getCurrentTester();
            if (tester != null) {
                t.setText("Tester\nname: " + tester.getName());
                t.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                                SettingsActivity.this).setTitle("Edit configuration");

                        // The dialog is created before the configuration view so that the view's
                        // Runnable can dismiss it.
                        final android.app.AlertDialog dialog = builder.create();
                        View view = tester
                                .createConfigurationView(SettingsActivity.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                    }
                                });
                        if (view != null) {
                            dialog.setView(view);
                            // The configuration view fills the dialog's width and is given a fixed
                            // height of 500 pixels.
                            view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 500));
                            dialog.show();
                        } else {
                            // No custom view: edit the configuration as plain text
                            final EditText input = new EditText(SettingsActivity.this);
                            // The text field starts with the configuration's toString value, or
                            // empty when there is none.
                            Object conf = tester.getConfiguration();
                            if (conf != null) {
                                input.setText(conf.toString());
                            }
                            // In this branch the builder gets the text field and buttons and is
                            // shown by builder.show, which builds a new dialog from it.
                            builder.setView(input);
                            builder.setPositiveButton(
                                    R.string.ok_button,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            try {
                                                // Any Throwable from setConfiguration is caught and
                                                // shown as an error message with its text; the
                                                // dialog is dismissed either way.
                                                tester.setConfiguration(input.getText().toString());
                                                CustomToast.showToast(
                                                        SettingsActivity.this,
                                                        getString(R.string.success_title));
                                            } catch (Throwable ex) {
                                                DialogUtils.showMessageBox(
                                                        SettingsActivity.this, getString(
                                                                R.string.error_title),
                                                        getString(R.string.settings_test_fail_to_configure,
                                                                ex.toString()));
                                            }
                                            dialog.dismiss();
                                        }
                                    });

                            builder.setNegativeButton(
                                    R.string.cancel_button,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            builder.show();
                        }

                    }
                });
            } else {
                t.setText(R.string.settings_test_tester_not_set);
            }
        }
    }

    /**
     * The three lifecycle hooks from BaseActivity have no work to do on this screen.
     */
    @Override
    protected void onSave() {
    }

    @Override
    protected void onLoad() {
    }

    @Override
    protected void onRestore() {
    }

    /**
     * Reads one entry of a string-array resource as an int; an out-of-range index or a non-numeric
     * entry throws.
     */
    private int getArrayValue(int arrayId, int index) {
        String[] values = getResources().getStringArray(
                arrayId);
        return Integer.parseInt(values[index]);
    }

    private void setAudioSettings(int minBuf, int minStartBuf,
                                  int maxDownloadBuf) {
        // The three buffer values are stored as strings, for example 64 as "64", and are written
        // in a single commit.
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        prefs
                .edit()
                .putString(getString(R.string.pref_total_buffer_size),
                        Integer.toString(minBuf))
                .putString(getString(R.string.pref_buffer_start_play),
                        Integer.toString(minStartBuf))
                .putString(getString(R.string.pref_buffer_resume_download),
                        Integer.toString(maxDownloadBuf)).commit();
    }

    /**
     * With an empty opt-out URL a message dialog is shown; otherwise NielsenSetupActivity is
     * opened with the URL and title as extras.
     */
    private void showNielsenOptOut() {
        String oupOutUrl = nielsenHelper.getOupOutUrl();
        if (TextUtils.isEmpty(oupOutUrl)) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                    SettingsActivity.this);
            builder.setMessage(getString(R.string.nielsen_no_opt_out_url))
                    .setCancelable(true)
                    .setPositiveButton(R.string.sms_ok_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

            builder.show();
        } else {
            Intent intent = new Intent();
            // The extras use the literal keys "content_url" and "content_title".
            intent.putExtra("content_url", oupOutUrl);
            intent.putExtra("content_title", getString(R.string.nielsen_no_opt_out_title));
            intent.setClass(SettingsActivity.this, NielsenSetupActivity.class);
            intent.setPackage(getPackageName());
            MirabexAppUtils
                    .openActivity(
                            SettingsActivity.this,
                            NielsenSetupActivity.class,
                            intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The auto-close timer starts each time the screen comes back to the foreground.
        autoCloseController.startTimer();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key press restarts the auto-close countdown, and the event is then dispatched as
        // usual.
        autoCloseController.reset();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch restarts the auto-close countdown in the same way, then the event is
        // dispatched as usual.
        autoCloseController.reset();
        return super.dispatchTouchEvent(ev);
    }
}
