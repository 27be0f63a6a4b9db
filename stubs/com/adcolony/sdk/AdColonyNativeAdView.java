// Stand-in for the AdColony SDK: a native video ad view; with no ad network here it has no title, texts, icon or engagement button.
package com.adcolony.sdk;

import android.content.Context;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class AdColonyNativeAdView extends FrameLayout {
	public AdColonyNativeAdView(Context context) {
		super(context);
	}

	/** No sound plays here, so mute and volume have no effect. */
	public void setMuted(boolean muted) {
	}

	public void setVolume(float volume) {
	}

	public boolean isEngagementEnabled() {
		return false;
	}

	public Button getEngagementButton() {
		return null;
	}

	public String getTitle() {
		return null;
	}

	public String getDescription() {
		return null;
	}

	public ImageView getIcon() {
		return null;
	}

	public String getAdvertiserName() {
		return null;
	}
}
