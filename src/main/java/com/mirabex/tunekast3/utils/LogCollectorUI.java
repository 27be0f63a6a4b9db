/*
 * On the debug "send log" menu item, saves a log through LogCollector, records it as sent and
 * opens an e-mail to the support addresses with the file attached.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.net.Uri;
import android.view.MenuItem;

import com.google.inject.Inject;
import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity side of log collecting: the debug menu's "send log" item, and an e-mail with a log
 * file attached.
 */
public class LogCollectorUI {

	@Inject
	private Context context;
	@Inject
	private LogCollector logCollector;

	/**
	 * A null file sends the mail without an attachment; the result is what
	 * MirabexHttpUtils.sendEmail returns.
	 */
	public boolean sendLog(String[] emails, String subject, String body, Uri file) {
		List<Uri> attachments = new ArrayList<>();
		if (file != null) {
			attachments.add(file);
		}
		return MirabexHttpUtils.sendEmail(context, emails, subject, body, attachments);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.debug_menu_send_log) {
			File log = logCollector.saveLog(Application.WRITE_HPROF);
			if (log != null) {
				// Recorded before the mail opens, so the next saveLog deletes this file.
				logCollector.addToSentLogs(log);
				sendLog(context.getResources().getStringArray(R.array.cant_load_library_support_email),
						context.getString(R.string.debug_menu_send_log_subject, context.getString(R.string.app_name)),
						"", Uri.fromFile(log));
			}
			// The item counts as handled even when no log could be written.
			return true;
		}
		return false;
	}
}
