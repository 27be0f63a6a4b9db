// Stand-in for the Millennial Media SDK: a native ad; with no ad network here it is never ready and has no parts.
package com.millennialmedia;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class NativeAd {

	/** The ad part a click landed on; the stand-in never reports clicks. */
	public enum ComponentName {
	}

	/** Why a load failed; the stand-in never loads, so it never fails either. */
	public static class NativeErrorStatus {
		public String getDescription() {
			return null;
		}
	}

	public interface NativeListener {
		void onLoaded(NativeAd nativeAd);

		void onLoadFailed(NativeAd nativeAd, NativeErrorStatus errorStatus);

		void onClicked(NativeAd nativeAd, ComponentName componentName, int index);

		void onAdLeftApplication(NativeAd nativeAd);

		void onExpired(NativeAd nativeAd);
	}

	public boolean isReady() {
		return false;
	}

	public TextView getTitle() {
		return null;
	}

	public TextView getBody() {
		return null;
	}

	public ImageView getMainImage() {
		return null;
	}

	public ImageView getIconImage() {
		return null;
	}

	public Button getCallToActionButton() {
		return null;
	}

	public String getCallToActionUrl() {
		return null;
	}

	public TextView getDisclaimer() {
		return null;
	}

	public TextView getRating() {
		return null;
	}
}
