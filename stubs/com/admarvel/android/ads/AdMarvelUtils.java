// Stand-in for the AdMarvel SDK: its enums and the start-up calls, which only log here.
package com.admarvel.android.ads;

import android.app.Activity;

import com.admarvel.android.ads.internal.util.Logging;

import java.util.Map;

public class AdMarvelUtils {

	public enum SDKAdNetwork {
		ADMARVEL, ADCOLONY
	}

	public enum AdMarvelVideoEvents {
		START, COMPLETE
	}

	public enum ErrorReason {
		SITE_ID_OR_PARTNER_ID_NOT_PRESENT(201), NO_AD_FOUND(205);

		final int code;

		ErrorReason(int code) {
			this.code = code;
		}
	}

	/** The reason with the given code, or null for a code the stand-in does not know. */
	public static ErrorReason getErrorReason(int code) {
		for (ErrorReason reason : ErrorReason.values()) {
			if (reason.code == code) {
				return reason;
			}
		}
		return null;
	}

	public static void enableLogging(boolean enable) {
		Logging.enabled = enable;
	}

	public static void enableLogDump() {
	}

	public static void initialize(Activity activity, Map<SDKAdNetwork, String> networkKeys) {
		Logging.log("AdMarvel stand-in initialized, networks: " + networkKeys.keySet());
	}
}
