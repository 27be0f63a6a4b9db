// Stand-in for Twitter Kit: the tweet composer; it needs a signed-in session, which is never had here.
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.twitter.sdk.android.core.TwitterSession;

public class ComposerActivity extends Activity {

	public static class Builder {
		private final Context context;
		private String text;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder session(TwitterSession session) {
			return this;
		}

		public Builder text(String text) {
			this.text = text;
			return this;
		}

		/**
		 * This stub works without a session; Twitter Kit's throws IllegalStateException when none
		 * was set.
		 */
		public Intent createIntent() {
			return new Intent(context, ComposerActivity.class).putExtra(Intent.EXTRA_TEXT, text);
		}
	}
}
