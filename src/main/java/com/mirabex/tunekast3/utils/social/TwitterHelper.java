/*
 * Tweets through Twitter's SDK, either with the session already active or after running the SDK's
 * sign-in with this activity. Both paths end in compose, which starts the composer activity with
 * the text and then reports success to the UI. Sign-in results arrive in an SDK callback and are
 * posted onto the UI's handler before anything on the UI is called.
 */
package com.mirabex.tunekast3.utils.social;

import android.app.Activity;
import android.webkit.WebView;

import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.logging.LogFactory;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

/**
 * Tweets a message for the user: signs in with Twitter when there is no active session, then opens
 * the tweet composer with the message. The caller's TweetInterface shows the progress.
 */
public class TwitterHelper {

	/**
	 * The UI of one tweet.
	 */
	public interface TweetInterface {
		void onStart();

		WebView getWebView();

		WebView getStationLoginWebView();

		HandlerWrapper getHandler();

		void displayLoading(boolean display);

		void displayWebView(boolean display);

		void displayStationLoginWebView(boolean display);

		void onError(String message);

		void onSuccess(String message);
	}

	private final Activity activity;
	/**
	 * Created on the first tweet that needs a sign-in, then reused by later tweets from this
	 * helper.
	 */
	private TwitterAuthClient authClient;

	public TwitterHelper(Activity activity) {
		this.activity = activity;
	}

	public void tweet(final String message, final TweetInterface ui) {
		// The UI hears onStart on both paths, before the session check.
		ui.onStart();
		TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
		if (session != null) {
			compose(session, message, ui);
			return;
		}
		if (authClient == null) {
			authClient = new TwitterAuthClient();
		}
		// Drops any sign-in still pending from an earlier call before a new one is started on the
		// same client.
		authClient.cancelAuthorize();
		// The loading indicator is shown only on the sign-in path. A tweet with an active session
		// goes straight to compose.
		ui.displayLoading(true);
		authClient.authorize(activity, new Callback<TwitterSession>() {
			@Override
			public void success(final Result<TwitterSession> result) {
				// Both outcomes are posted to the UI's handler, so compose and onError run on that
				// handler's thread and not inside the SDK callback.
				ui.getHandler().post(new Runnable() {
					@Override
					public void run() {
						compose(result.data, message, ui);
					}
				});
			}

			@Override
			public void failure(final TwitterException exception) {
				LogFactory.get().e(TwitterHelper.class, "Fail to authorize in twitter", exception);
				ui.getHandler().post(new Runnable() {
					@Override
					public void run() {
						ui.onError(exception.getMessage());
					}
				});
			}
		});
	}

	private void compose(TwitterSession session, String message, TweetInterface ui) {
		activity.startActivity(new ComposerActivity.Builder(activity).session(session).text(message).createIntent());
		// Success means the composer was started with the text. Whatever the user then does in the
		// composer is not reported back here.
		ui.onSuccess(message);
	}
}
