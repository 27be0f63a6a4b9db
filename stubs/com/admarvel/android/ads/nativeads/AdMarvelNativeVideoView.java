// Stand-in for the AdMarvel SDK: the frame a native ad's video plays in; it holds the network's own video view.
package com.admarvel.android.ads.nativeads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class AdMarvelNativeVideoView extends FrameLayout {

	public AdMarvelNativeVideoView(Context context, AdMarvelNativeAd nativeAd) {
		super(context);
	}

	public void setNativeVideoView(View videoView) {
		removeAllViews();
		addView(videoView);
	}
}
