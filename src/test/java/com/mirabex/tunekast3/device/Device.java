package com.mirabex.tunekast3.device;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part, no more: builds the launcher activity as a phone starts it, then follows
 * every activity, result and service start the app asks for, fires the alarms it sets when their
 * time comes, and answers permission requests for what the manifest declares. A person's part
 * comes as steps: click:NAME (a view by id name, else by text), type:NAME=TEXT, back, wait:MS,
 * shot:FILE.png, dump, notify (a tap on the app's latest notification). The launcher and the
 * tests drive the app through it.
 */
public class Device {

	static {
		// the device creates and binds the services the manifest declares
		System.setProperty("robolectric.bindRealServices", "true");
	}

	private static final long TICK = 50;

	private static class Running {
		final ActivityController<? extends Activity> controller;
		final Running caller;
		final int requestCode;

		Running(ActivityController<? extends Activity> controller, Running caller, int requestCode) {
			this.controller = controller;
			this.caller = caller;
			this.requestCode = requestCode;
		}

		Activity activity() {
			return controller.get();
		}
	}

	private final List<Running> stack = new ArrayList<>();
	private final Map<String, Service> services = new HashMap<>();
	private Application app;

	/** The port of the station's server on this machine, as config.properties names it. */
	public static int stationPort() throws Exception {
		Properties config = new Properties();
		try (InputStream in = new FileInputStream("src/main/assets/config.properties")) {
			config.load(in);
		}
		return new URL(config.getProperty("customStationProfileUrl")).getPort();
	}

	/** Starts the app from its launcher activity and lets it run for ms. */
	public Device launch(long ms) throws Exception {
		app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, SplashActivity.class);
		start(main, null, -1);
		pump(ms);
		return this;
	}

	/** Closes the app as the system ends it: its activities and its services are destroyed. */
	public void close() throws Exception {
		boolean top = true;
		while (!stack.isEmpty()) {
			Running running = stack.remove(stack.size() - 1);
			boolean resumed = top;
			top = false;
			try {
				if (resumed && !running.activity().isFinishing()) {
					running.controller.pause().stop();
				}
				if (!running.activity().isDestroyed()) {
					running.controller.destroy();
				}
			} catch (RuntimeException e) {
				System.out.println("[device] closing " + running.activity().getClass().getSimpleName() + ": " + e);
			}
		}
		for (Service service : services.values()) {
			try {
				service.onDestroy();
			} catch (RuntimeException e) {
				System.out.println("[device] closing " + service.getClass().getSimpleName() + ": " + e);
			}
		}
		services.clear();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Performs one step, then lets the app run for a second. */
	public Device step(String step) throws Exception {
		System.out.println("[device] step " + step);
		perform(step);
		pump(step.startsWith("wait:") ? 0 : 1000);
		return this;
	}

	/** Lets the app run until the top activity is of type, for ms at most. */
	public <T extends Activity> T waitFor(Class<T> type, long ms) throws Exception {
		for (long waited = 0; waited < ms && !isTop(type); waited += TICK) {
			pump(TICK);
		}
		return isTop(type) ? type.cast(top()) : null;
	}

	public boolean isTop(Class<? extends Activity> type) {
		return !stack.isEmpty() && type.isInstance(top());
	}

	public boolean hasEnded() {
		return stack.isEmpty();
	}

	public void perform(String step) throws Exception {
		int colon = step.indexOf(':');
		String verb = colon < 0 ? step : step.substring(0, colon);
		String arg = colon < 0 ? "" : step.substring(colon + 1);
		switch (verb) {
			case "click": {
				View view = find(arg);
				if (view == null) {
					System.out.println("[device] nothing named or showing '" + arg + "'");
				} else {
					click(view);
				}
				break;
			}
			case "type": {
				int eq = arg.indexOf('=');
				View view = find(arg.substring(0, eq));
				if (view instanceof EditText) {
					view.requestFocus();
					((EditText) view).setText(arg.substring(eq + 1));
				} else {
					System.out.println("[device] no text field '" + arg.substring(0, eq) + "'");
				}
				break;
			}
			case "back": {
				Dialog dialog = showingDialog();
				if (dialog != null) {
					dialog.onBackPressed();
				} else {
					top().onBackPressed();
				}
				break;
			}
			case "wait":
				pump(Long.parseLong(arg));
				break;
			case "shot": {
				View root = dialogOrActivityRoot();
				Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
						Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(bitmap));
				try (OutputStream out = new FileOutputStream(arg)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("[device] shot " + new File(arg).getAbsolutePath());
				break;
			}
			case "dump": {
				System.out.println("[device] top: " + top().getClass().getName());
				Dialog dialog = showingDialog();
				if (dialog != null) {
					System.out.println("[device] dialog:");
					dumpTexts(dialog.getWindow().getDecorView());
				}
				dumpTexts(top().getWindow().getDecorView());
				break;
			}
			case "notify": {
				NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
				StatusBarNotification[] shown = manager.getActiveNotifications();
				if (shown.length == 0) {
					System.out.println("[device] no notification");
				} else {
					Notification notification = shown[shown.length - 1].getNotification();
					notification.contentIntent.send();
				}
				break;
			}
			default:
				System.out.println("[device] unknown step " + step);
		}
	}

	/** Lets the main looper and the app's threads run for ms, following what the app asks for. */
	public void pump(long ms) throws Exception {
		long ticks = Math.max(1, ms / TICK);
		for (long i = 0; i < ticks; i++) {
			Thread.sleep(TICK);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK));
			follow();
		}
	}

	private void follow() throws Exception {
		// activities started, and which of them for a result
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
				continue; // the device's permission dialog: answerPermissions gives its answer
			}
			int requestCode = -1;
			if (!stack.isEmpty()) {
				ShadowActivity.IntentForResult forResult = shadowOf(top()).peekNextStartedActivityForResult();
				if (forResult != null && forResult.intent == next) {
					requestCode = shadowOf(top()).getNextStartedActivityForResult().requestCode;
				}
			}
			start(next, stack.isEmpty() ? null : stack.get(stack.size() - 1), requestCode);
		}
		// services started
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			String name = next.getComponent() == null ? null : next.getComponent().getClassName();
			if (name == null) {
				continue;
			}
			Service service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create().get();
				services.put(name, service);
			}
			service.onStartCommand(next, 0, services.size());
		}
		// finished activities: their results go back to the one that asked
		for (int i = stack.size() - 1; i >= 0; i--) {
			Running running = stack.get(i);
			if (running.activity().isFinishing() || running.activity().isDestroyed()) {
				stack.remove(i);
				if (!running.activity().isDestroyed()) {
					running.controller.pause().stop().destroy();
				}
				System.out.println("[device] finished " + running.activity().getClass().getSimpleName());
				Running caller = running.caller;
				if (i == stack.size() && caller != null && stack.contains(caller) && caller == topRunning()) {
					caller.controller.restart();
					if (running.requestCode >= 0) {
						ShadowActivity shadow = shadowOf(running.activity());
						shadowOf(caller.activity()).callOnActivityResult(running.requestCode, shadow.getResultCode(),
								shadow.getResultIntent());
					}
					caller.controller.resume().postResume();
				}
			}
		}
		answerPermissions();
		fireAlarms();
	}

	private void start(Intent intent, Running caller, int requestCode) throws Exception {
		ComponentName component = intent.getComponent();
		if (component == null) {
			component = intent.resolveActivity(app.getPackageManager());
		}
		Class<? extends Activity> type = null;
		if (component != null && component.getPackageName().equals(app.getPackageName())) {
			try {
				type = Class.forName(component.getClassName()).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				type = null;
			}
		}
		if (type == null) {
			System.out.println("[device] outside the app: " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
			return;
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).activity().getClass() == type) {
					while (stack.size() > i + 1) {
						stack.remove(stack.size() - 1).controller.pause().stop().destroy();
					}
					Running existing = stack.get(i);
					existing.controller.newIntent(intent).restart().resume().postResume();
					System.out.println("[device] back to " + type.getSimpleName());
					return;
				}
			}
		}
		if (caller != null && !caller.activity().isFinishing()) {
			caller.controller.pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		if (caller != null && !caller.activity().isFinishing()) {
			caller.controller.stop();
		}
		stack.add(new Running(controller, caller, requestCode));
		System.out.println("[device] started " + type.getSimpleName());
	}

	/** A permission request gets the answer a device gives: granted where the manifest declares it. */
	private void answerPermissions() throws Exception {
		if (stack.isEmpty()) {
			return;
		}
		Activity activity = top();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request == null || answered.contains(request)) {
			return;
		}
		answered.add(request);
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		List<String> declared = info.requestedPermissions == null ? new ArrayList<>() : Arrays.asList(info.requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++) {
			String permission = request.requestedPermissions[i];
			if (declared.contains(permission)) {
				shadowOf(app).grantPermissions(permission);
				results[i] = PackageManager.PERMISSION_GRANTED;
			} else {
				results[i] = PackageManager.PERMISSION_DENIED;
			}
		}
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	private final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<>();

	/** The device's alarm clock: an alarm whose time has come sends its intent. */
	private void fireAlarms() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		if (alarm != null && alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
			alarms.fireAlarm(alarm);
		}
	}

	public Activity top() {
		return stack.get(stack.size() - 1).activity();
	}

	private Running topRunning() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	public Dialog showingDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private View dialogOrActivityRoot() {
		Dialog dialog = showingDialog();
		return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
	}

	/** A view by its id name, else by its text: in a showing dialog first, then in the top activity. */
	public View find(String name) {
		Dialog dialog = showingDialog();
		if (dialog != null) {
			View view = find(dialog.getWindow().getDecorView(), name);
			if (view != null) {
				return view;
			}
		}
		return find(top().getWindow().getDecorView(), name);
	}

	private View find(View root, String name) {
		int id = root.getResources().getIdentifier(name, "id", app.getPackageName());
		if (id == 0) {
			id = root.getResources().getIdentifier(name, "id", "android");
		}
		View byId = id == 0 ? null : root.findViewById(id);
		if (byId != null && byId.isShown()) {
			return byId;
		}
		return findByText(root, name);
	}

	private View findByText(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findByText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A tap: on a list row the list's item click, else the view or its nearest clickable parent. */
	private void click(View view) {
		View target = view;
		while (target != null) {
			ViewParent parent = target.getParent();
			if (parent instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) parent;
				int position = list.getPositionForView(target);
				list.performItemClick(target, position, list.getItemIdAtPosition(position));
				return;
			}
			if (target.isClickable()) {
				target.performClick();
				return;
			}
			target = parent instanceof View ? (View) parent : null;
		}
		view.performClick();
	}

	private void dumpTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				String name = view.getId() > 0 ? safeName(view) : "";
				System.out.println("[device]   " + name + "\"" + text.toString().trim() + "\"");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				dumpTexts(group.getChildAt(i));
			}
		}
	}

	private String safeName(View view) {
		try {
			return view.getResources().getResourceEntryName(view.getId()) + " ";
		} catch (RuntimeException e) {
			return "";
		}
	}
}
