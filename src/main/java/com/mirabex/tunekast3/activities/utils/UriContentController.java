package com.mirabex.tunekast3.activities.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;

/**
 * Opens what a link or a menu item's url points at: http(s) pages in the given activity (or the
 * browser), tel:, sms:, mailto: and other schemes through the system, optionally sending the
 * station a tel/sms event; or, with justReslobeUrl, only works out the uri to use.
 */
public class UriContentController {

	/** Logs its message when run; used as the callback of event requests. */
	public static class RunnableWithLog implements Runnable {
		private final Class<?> logClass;
		private final String message;

		public RunnableWithLog(Class<?> logClass, String message) {
			this.logClass = logClass;
			this.message = message;
		}

		@Override
		public void run() {
			LogFactory.get().i(logClass, message);
		}
	}

	public final Runnable onSmsSuccess = new RunnableWithLog(UriContentController.class, "Sms event request success");
	public final Runnable onSmsFail = new RunnableWithLog(UriContentController.class, "Sms event request fail");
	public final Runnable onTelSuccess = new RunnableWithLog(UriContentController.class, "Tel event request success");
	public final Runnable onTelFail = new RunnableWithLog(UriContentController.class, "Tel event request fail");

	private final boolean defaultOpenUnknownUrls;
	private final boolean defaultAutoCompleteToHttpAndOpen;
	/** http(s) urls are left to the caller (resloverUrl answers false for them). */
	private final boolean leaveWebUrls;
	private final Class<? extends Activity> webActivityClass;
	private final String urlExtraName;
	private final String titleExtraName;
	private final String title;
	private final MirabexHttpUtils mirabexHttpUtils;
	private final HandlerWrapper handlerWrapper;

	private boolean openUnknownUrls;
	private boolean autoCompleteToHttpAndOpen;
	private boolean forceUsePhone;
	private boolean forceUseSms;
	private boolean sendSmsOrPhoneEvents;
	private boolean justResolveUrl;

	private String reslovedUrl;
	private boolean smsHandled;
	private boolean telHandled;

	public UriContentController(boolean openUnknownUrls, boolean autoCompleteToHttpAndOpen, boolean leaveWebUrls,
			Class<? extends Activity> webActivityClass, String urlExtraName, String titleExtraName, String title,
			MirabexHttpUtils mirabexHttpUtils, HandlerWrapper handlerWrapper) {
		this.defaultOpenUnknownUrls = openUnknownUrls;
		this.defaultAutoCompleteToHttpAndOpen = autoCompleteToHttpAndOpen;
		this.leaveWebUrls = leaveWebUrls;
		this.webActivityClass = webActivityClass;
		this.urlExtraName = urlExtraName;
		this.titleExtraName = titleExtraName;
		this.title = title;
		this.mirabexHttpUtils = mirabexHttpUtils;
		this.handlerWrapper = handlerWrapper;
		// Sets the changeable options from the constructor defaults.
		clear();
	}

	/** Back to the constructor's settings and no forced scheme, events or resolve-only. */
	public UriContentController clear() {
		// Options persist across resloverUrl calls until clear() is called.
		openUnknownUrls = defaultOpenUnknownUrls;
		autoCompleteToHttpAndOpen = defaultAutoCompleteToHttpAndOpen;
		forceUsePhone = false;
		forceUseSms = false;
		sendSmsOrPhoneEvents = false;
		justResolveUrl = false;
		return this;
	}

	public UriContentController setOpenUnknownUrls(boolean value) {
		openUnknownUrls = value;
		return this;
	}

	public UriContentController setAutoCompleteToHttpAndOpen(boolean value) {
		autoCompleteToHttpAndOpen = value;
		return this;
	}

	/** Whatever the url's scheme, it is a phone number to dial. */
	public UriContentController fourceUsePhone(boolean value) {
		forceUsePhone = value;
		return this;
	}

	/** Whatever the url's scheme, it is a number to text. */
	public UriContentController fourceUseSms(boolean value) {
		forceUseSms = value;
		return this;
	}

	public UriContentController sendSmsOrPhoneEvents(boolean value) {
		sendSmsOrPhoneEvents = value;
		return this;
	}

	/** resloverUrl only works out the uri (getReslovedUrl) and opens nothing. */
	public UriContentController justReslobeUrl(boolean value) {
		justResolveUrl = value;
		return this;
	}

	public String getReslovedUrl() {
		return reslovedUrl;
	}

	public boolean isSmsHandled() {
		return smsHandled;
	}

	public boolean isTelHandled() {
		return telHandled;
	}

	/**
	 * Handles url: true when it was opened (or, resolving only, when it is a tel/sms uri), false
	 * when it is left to the caller.
	 */
	public boolean resloverUrl(String url, Activity activity) {
		// The previous call's results are reset, so the getters describe only this call.
		reslovedUrl = null;
		smsHandled = false;
		telHandled = false;
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		url = url.trim();
		// Only a colon after the first character marks a scheme, e.g. "tel:123" gives scheme "tel"
		// and rest "123". Without one, rest is the whole text.
		int colon = url.indexOf(':');
		String scheme = colon > 0 ? url.substring(0, colon).toLowerCase() : "";
		String rest = colon > 0 ? url.substring(colon + 1) : url;

		// Forced phone wins over forced sms. The rest after any colon is kept, so "sms:555" forced
		// to phone becomes "tel:555".
		if (forceUsePhone) {
			scheme = "tel";
		} else if (forceUseSms) {
			scheme = "smsto";
		}

		if (scheme.equals("tel")) {
			telHandled = true;
			reslovedUrl = "tel:" + rest;
			// ACTION_DIAL opens the dialer without placing the call. When only resolving, tel uris
			// report true without opening.
			return justResolveUrl || open(activity, new Intent(Intent.ACTION_DIAL, Uri.parse(reslovedUrl)));
		}
		if (scheme.equals("sms") || scheme.equals("smsto") || scheme.equals("mms") || scheme.equals("mmsto")) {
			smsHandled = true;
			reslovedUrl = scheme + ":" + rest;
			// The scheme is kept, lowercased, and the rest is passed unchanged.
			return justResolveUrl || open(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse(reslovedUrl)));
		}
		if (scheme.isEmpty()) {
			if (!autoCompleteToHttpAndOpen) {
				return false;
			}
			url = "http://" + url;
			scheme = "http";
		}
		reslovedUrl = url;
		// When only resolving, everything but tel and sms reports false.
		if (justResolveUrl) {
			return false;
		}
		if (scheme.equals("http") || scheme.equals("https")) {
			// leaveWebUrls is checked before webActivityClass, so it overrides the in-app page.
			if (leaveWebUrls) {
				return false;
			}
			if (webActivityClass != null) {
				Intent intent = new Intent(activity, webActivityClass);
				intent.putExtra(urlExtraName, url);
				if (titleExtraName != null) {
					intent.putExtra(titleExtraName, title);
				}
				activity.startActivity(intent);
				return true;
			}
			return open(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		if (scheme.equals("mailto")) {
			return open(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
		}
		// Other schemes open only when openUnknownUrls is set; otherwise false.
		return openUnknownUrls && open(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	private boolean open(Activity activity, Intent intent) {
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			LogFactory.get().e(UriContentController.class, "No activity for " + intent.getData(), e);
			return false;
		}
		// Events go out only after the intent has started.
		if (sendSmsOrPhoneEvents && (telHandled || smsHandled)) {
			if (telHandled) {
				makeAdditionalRequest(makeTelOrSmsUrl(true), onTelSuccess, onTelFail);
			} else {
				makeAdditionalRequest(makeTelOrSmsUrl(false), onSmsSuccess, onSmsFail);
			}
		}
		return true;
	}

	/** The station's event url for one event: type and name, with the common parameters. */
	public String createMirabexEventsUrl(String type, String name) {
		String url = MirabexHttpUtils.replaceParameter(MirabexHttpUtils.EVENTS_URL, "evt_type", type);
		url = MirabexHttpUtils.replaceParameter(url, "evt_name", name);
		return mirabexHttpUtils.setCommonDynamicParameters(url);
	}

	/** The event url telling the station a call (tel) or a text (sms) was started. */
	public String makeTelOrSmsUrl(boolean tel) {
		// The resolved uri, percent-encoded, is the event name; it is "" when none was resolved.
		return createMirabexEventsUrl(tel ? "tel" : "sms", reslovedUrl == null ? "" : Uri.encode(reslovedUrl));
	}

	/** Requests url in the background (its answer is not needed), then posts onSuccess or onFail. */
	public void makeAdditionalRequest(final String url, final Runnable onSuccess, final Runnable onFail) {
		// The download blocks, so it runs on its own thread. A null answer counts as failure, and
		// the callback runs through handlerWrapper. A null callback is skipped.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String answer = MirabexHttpUtils.downloadString(url);
				Runnable result = answer != null ? onSuccess : onFail;
				if (result != null) {
					handlerWrapper.post(result);
				}
			}
		}, "UriContentController request").start();
	}
}
