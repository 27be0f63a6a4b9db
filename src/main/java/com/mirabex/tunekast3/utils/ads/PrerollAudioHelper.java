/*
 * Fetches pre-roll audio through MirabexHttpUtils and maps every outcome to one callback:
 * onReceive gets a loaded PrerollAudio, and onFail covers an empty url, a null answer, a load
 * error or a timeout.
 */
package com.mirabex.tunekast3.utils.ads;

import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;

import java.net.SocketTimeoutException;

/**
 * Asks the station's pre-roll service for the audio ad to play before an episode or a weather
 * forecast. Exactly one of the two callbacks runs, on the handler's thread when a request was made.
 */
public class PrerollAudioHelper {

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    public void requestPrerollAudio(String url, HandlerWrapper handler, final Runnable onFail,
            final RunnableWithParams<PrerollAudio> onReceive) {
        // An empty or null url fails at once on the caller's thread, with no request; onFail is
        // run without a null check, so it must be given.
        if (TextUtils.isEmpty(url)) {
            onFail.run();
            return;
        }
        mirabexHttpUtils.getPrerollAudio(url, handler, new DataCallback<PrerollAudio>() {
            @Override
            public void onReady(PrerollAudio data) {
                // A request that succeeds but returns no data is still treated as a failure, so
                // the caller falls back the same way.
                if (data != null) {
                    onReceive.setAndRun(data);
                } else {
                    LogFactory.get().w(PrerollAudioHelper.class, "Pre-roll audio: received nothing");
                    onFail.run();
                }
            }

            @Override
            public void onError(Exception e) {
                LogFactory.get().e(PrerollAudioHelper.class, "Pre-roll audio: request failed", e);
                onFail.run();
            }

            @Override
            public void onTimeout(SocketTimeoutException e) {
                // Logged with its own message so timeouts can be told apart from other errors,
                // then handled like one.
                LogFactory.get().e(PrerollAudioHelper.class, "Pre-roll audio: request timed out", e);
                onFail.run();
            }
        });
    }
}
