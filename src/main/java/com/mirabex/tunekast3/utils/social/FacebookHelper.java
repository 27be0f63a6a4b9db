package com.mirabex.tunekast3.utils.social;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Singleton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Shares to Facebook through the Facebook app's share screen, or Facebook's web sharer when the
 * app is not installed. A post's result comes back through onActivityResult.
 */
@Singleton
public class FacebookHelper {

	/**
	 * Callers forward their onActivityResult calls here. Only results with this request code are
	 * handled.
	 */
	public static final int REQUEST_CODE_SHARE = 64207;

	private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
	private static final String WEB_SHARER_URL = "https://www.facebook.com/sharer/sharer.php?u=";

	private RunnableWithParams<Boolean> pendingPostResult;

	/**
	 * Shares a link with its subject and text; the logo is the link's preview, which Facebook
	 * takes from the link's page.
	 */
	public void shareLink(Activity activity, String link, String subject, String content, String logoUrl) {
		LogFactory.get().i(FacebookHelper.class, "share link: " + link + ", logo: " + logoUrl);
		// With no link the text is the content alone. Otherwise it is the content, a space, then
		// the link.
		String text = TextUtils.isEmpty(link) ? content : content + " " + link;
		// When the Facebook app cannot take the share, the web sharer is opened with the link
		// only, without the subject or content.
		if (!startShare(activity, subject, text)) {
			openWebSharer(activity, link);
		}
	}

	/**
	 * Posts a message; done gets true once Facebook's share screen returned OK, false otherwise.
	 */
	public void postToStationWall(Activity activity, String message, RunnableWithParams<Boolean> done) {
		LogFactory.get().i(FacebookHelper.class, "post to wall: " + message);
		// Set before the share starts, because the result can only arrive afterwards through
		// onActivityResult.
		pendingPostResult = done;
		if (!startShare(activity, null, message)) {
			// Cleared before the fallback, so a later share result cannot run done a second time.
			pendingPostResult = null;
			openWebSharer(activity, null);
			// The web sharer reports no result, so done gets false at once. The message is not
			// passed to the sharer.
			done.setAndRun(false);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_SHARE) {
			LogFactory.get().i(FacebookHelper.class, "share result: " + resultCode);
			// Taken and cleared before running, so a repeated result runs done only once. A share
			// started by shareLink leaves this null, and its result runs nothing.
			RunnableWithParams<Boolean> done = pendingPostResult;
			pendingPostResult = null;
			if (done != null) {
				done.setAndRun(resultCode == Activity.RESULT_OK);
			}
		}
	}

	private boolean startShare(Activity activity, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// Limits the share to the Facebook app. resolveActivity then returns null when that app is
		// not installed.
		intent.setPackage(FACEBOOK_PACKAGE);
		if (subject != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			return false;
		}
		activity.startActivityForResult(intent, REQUEST_CODE_SHARE);
		return true;
	}

	private void openWebSharer(Activity activity, String link) {
		String url = WEB_SHARER_URL;
		if (!TextUtils.isEmpty(link)) {
			try {
				// If encoding fails, the sharer opens without a link.
				url += URLEncoder.encode(link, "utf-8");
			} catch (UnsupportedEncodingException e) {
				LogFactory.get().e(FacebookHelper.class, "Encoding error!", e);
			}
		}
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			LogFactory.get().e(FacebookHelper.class, "No app to open the Facebook sharer", e);
		}
	}
}
