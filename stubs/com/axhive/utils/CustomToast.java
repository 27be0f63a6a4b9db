// Small replacement of the maker's utility library: shows short toasts on the main thread, none in car mode.
package com.axhive.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class CustomToast {

	/** Tells whether the device is in car mode, where toasts are not shown. */
	public interface CarModeInformationProvider {
		boolean isCarMode(Context context);
	}

	public static CarModeInformationProvider carModeInformationProvider;

	public static void showToast(Context context, int resId) {
		showToast(context, context.getString(resId));
	}

	public static void showToast(final Context context, final String text) {
		CarModeInformationProvider provider = carModeInformationProvider;
		if (provider != null && provider.isCarMode(context)) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
