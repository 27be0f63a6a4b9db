// Stand-in for Google Mobile Ads (DoubleClick): an ad request; its targeting is accepted and, with no ad network here, unused.
package com.google.android.gms.ads.doubleclick;

import android.location.Location;

public final class PublisherAdRequest {

	private PublisherAdRequest() {
	}

	public static final class Builder {
		/**
		 * Ignored in this stub; the real builder adds it to the request.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public Builder setLocation(Location location) {
			return this;
		}

		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}
