/*
 * Static helpers that build Android alert dialogs with optional titles and callbacks. The
 * showMessageBox overloads all funnel into the five-argument version, which shows an OK dialog at
 * once and runs the same callback on OK or cancel. showOkCancelMessageBox instead returns an
 * unshown dialog and posts its callbacks to a supplied handler, while showCancelableYesNoDialog
 * shows a yes/no dialog whose no and cancel paths share one callback.
 */
package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.axhive.utils.StringUtils;

public class DialogUtils {

	public static AlertDialog showMessageBox(Context androidContext, String title, String message) {
		return showMessageBox(androidContext, title, message, null);
	}

	/**
	 * Passing false stops back presses and outside taps from cancelling the dialog, so only OK
	 * closes it and runs nothing extra.
	 */
	public static AlertDialog showMessageBox(Context androidContext, String title, String message, boolean isCancelable) {
		return showMessageBox(androidContext, title, message, isCancelable, null);
	}

	public static AlertDialog showMessageBox(Context androidContext, String title, String message, final Runnable okRunnable) {
		return showMessageBox(androidContext, title, message, true, okRunnable);
	}

	public static AlertDialog showMessageBox(Context androidContext, String title, String message, boolean isCancelable, final Runnable okRunnable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(androidContext);
		// The title is set only when non-empty; the message is set even if null.
		if (StringUtils.isNotEmpty(title)) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		builder.setCancelable(isCancelable);

		// OK and cancel run the same okRunnable, so callers get one notification whether the user
		// confirms or cancels.
		builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (okRunnable != null) okRunnable.run();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				if (okRunnable != null) okRunnable.run();
			}
		});
		AlertDialog alertDialog = builder.show();
		// The message view is looked up after show(), once the dialog's views exist; the null
		// check covers a layout without it.
		TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
		if (textView != null) textView.setGravity(Gravity.CENTER_HORIZONTAL);
		return alertDialog;
	}

	public static AlertDialog showOkCancelMessageBox(
			Context androidContext,
			String title,
			String message,
			String okButtonText,
			String cancelButtonText,
			final boolean useNegativeToCancel,
			final Runnable okRunnable,
			final Runnable cancelRunnable,
			final HandlerWrapper backgroundHandler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(androidContext);
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		if (!TextUtils.isEmpty(message)) {
			builder.setMessage(message);
		}
		builder.setCancelable(true);
		// A button is added only when its text is non-empty, so an empty label drops that button.
		if (!TextUtils.isEmpty(okButtonText)) {
			builder.setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Callbacks are posted to backgroundHandler rather than run in the listener,
					// so it must be non-null whenever a runnable is given.
					if (okRunnable != null)
						backgroundHandler.post(okRunnable);
				}
			});
		}
		if (!TextUtils.isEmpty(cancelButtonText)) {
			builder.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (cancelRunnable != null)
						backgroundHandler.post(cancelRunnable);
				}
			});
		}
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				// A back press or outside tap runs the cancel callback when useNegativeToCancel is
				// set, otherwise the OK callback.
				if (useNegativeToCancel) {
					if (cancelRunnable != null)
						backgroundHandler.post(cancelRunnable);
				} else {
					if (okRunnable != null)
						backgroundHandler.post(okRunnable);
				}
			}
		});
		// Only created, not shown: the caller has to call show() on the result.
		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		return alertDialog;
	}

	public static AlertDialog showMessageBox(final Context androidContext, final String message) {
		// The null fourth argument selects the Runnable overload, since null cannot be a boolean.
		return showMessageBox(androidContext, null, message, null);
	}

	public static AlertDialog showMessageBox(final Context androidContext, final String message, final Runnable okRunnable) {
		return showMessageBox(androidContext, null, message, okRunnable);
	}

	public static AlertDialog showMessageBoxAndFinish(final String message, final Activity androidContext) {
		// Finishes the activity once the dialog is confirmed or cancelled.
		return showMessageBox(androidContext, null, message, new Runnable() {
			@Override
			public void run() {
				androidContext.finish();
			}
		});
	}

	public static AlertDialog showCancelableYesNoDialog(Context androidContext, String title, String message, final Runnable yesRunnable, final Runnable noOrCancelRunnables) {
		AlertDialog.Builder builder = new AlertDialog.Builder(androidContext);
		// Only null is skipped here, so an empty title or message is still set, unlike the
		// emptiness checks above.
		if (title != null) builder.setTitle(title);
		if (message != null) builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (yesRunnable != null)
					yesRunnable.run();
			}
		});
		// The no button and cancel share noOrCancelRunnables, and all callbacks here run directly
		// in the listener rather than through a handler.
		builder.setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (noOrCancelRunnables != null)
					noOrCancelRunnables.run();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				if (noOrCancelRunnables != null)
					noOrCancelRunnables.run();
			}
		});
		AlertDialog alertDialog = builder.show();
		TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
		if (textView != null) textView.setGravity(Gravity.CENTER_HORIZONTAL);
		return alertDialog;
	}
}
