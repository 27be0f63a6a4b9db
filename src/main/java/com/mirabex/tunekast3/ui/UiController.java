/*
 * Forms the base for UI controllers: each one keeps its controls by integer key, keeps lists of
 * controls listening for each action code, and forwards messages to them through a HandlerWrapper.
 * Subclasses supply getCategory and may override the lifecycle hooks initialize, createView,
 * setupView and setView, which do nothing by default. finalize empties the listener lists, then
 * finalizes and drops every control. Nested classes give the integer codes for categories, actions
 * and back-press results, along with text forms of the first two.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class UiController {

	/**
	 * Set through setHandler; onMessage posts to it, so it must be set before any message reaches
	 * a controller that has listeners.
	 */
	protected HandlerWrapper handler;

	/**
	 * Controls by key, read by getControl and getControlAs; finalize finalizes and clears them.
	 */
	protected HashMap<Integer, UiControl> controls = new HashMap<>();

	@Inject
	protected UiManager uiManager;

	@Inject
	protected UiCalculations uiCalculations;

	@Inject
	protected AudioServiceController audioController;

	/**
	 * Maps an action code to the controls registered for it; a control listed twice receives each
	 * message twice.
	 */
	protected HashMap<Integer, ArrayList<UiControl>> listenersByAction = new HashMap<>();

    /**
     * For example, asString(80, 10) gives "Share - Play".
     */
    public static String asString(int category, int action) {
        return Category.asString(category) + " - " + Action.asString(action);
    }

	/**
	 * Delegates to the injected audioController, so it works only after injection.
	 */
	public Context getAppContext() {
		return audioController.getAppContext();
	}

	public void setHandler(HandlerWrapper handler) {
		this.handler = handler;
	}

	public HandlerWrapper getHandler() {
		return handler;
	}

	public void initialize() {
	    // do nothing by default
    }

	public void setView(final View view) {
        // do nothing
	}

	/**
	 * A null or empty actions array registers nothing; for each action the control is added once,
	 * through the single-action overload.
	 */
	public void registerListener(UiControl uiControl, int... actions) {
		if (actions != null && actions.length > 0) {
			for (int action : actions) {
				registerListener(action, uiControl);
			}
		}
	}

	/**
	 * Creates the list on first use of an action; duplicates are not checked.
	 */
	public void registerListener(int action, UiControl uiControl) {
		ArrayList<UiControl> listeners = listenersByAction.get(action);
		if (listeners == null) {
			listeners = new ArrayList<>();
			listeners.add(uiControl);
			listenersByAction.put(action, listeners);
		} else {
			listeners.add(uiControl);
		}
	}

	/**
	 * ArrayList.remove drops only the first matching entry, so a control registered twice stays
	 * registered once; an unknown action is ignored.
	 */
	public void unregisterListener(int action, UiControl uiControl) {
		ArrayList<UiControl> listeners = listenersByAction.get(action);
		if (listeners != null) {
			listeners.remove(uiControl);
		}
	}

	/**
	 * Listeners are chosen by action only, and category is just passed through; with no listeners
	 * nothing is posted. The runnable holds the list itself, so controls added or removed before
	 * it runs change who is called, and changing this list from inside a listener during the loop
	 * makes it throw ConcurrentModificationException.
	 */
	public void onMessage(final int category, final int action, final Bundle data) {
		final ArrayList<UiControl> listeners = listenersByAction.get(action);
		if (listeners != null && listeners.size() > 0) {
            handler.post(new UiManager.MessageRunnable(category, action, data) {
                @Override
                public void run() {
                    for (UiControl uiControl : listeners) {
                        uiControl.onMessage(category, action, data);
                    }
                }
            });
		}
	}

	/**
	 * Empties each list before clearing the map, so a runnable already posted by onMessage
	 * iterates an empty list and calls no control. Every control is finalized before the map is
	 * cleared.
	 */
	@Override
	public void finalize() {
		for (ArrayList<UiControl> listeners : listenersByAction.values()) {
			listeners.clear();
		}
		listenersByAction.clear();
		for (UiControl control : controls.values()) {
			control.finalize();
		}
		controls.clear();
	}
	
	public AudioServiceController getAudioController() {
		return audioController;
	}

	public UiManager getUiManager() {
		return uiManager;
	}

	public UiCalculations getUiCalculations() {
		return uiCalculations;
	}

	public UiControl getControl(int key) {
		return controls.get(key);
	}

	/**
	 * Unchecked cast: a missing key yields null, and a control of another type fails with
	 * ClassCastException where the result is assigned.
	 */
	public <T extends UiControl> T getControlAs(int key) {
		return (T) controls.get(key);
	}

	public HashMap<Integer, UiControl> getControls() {
		return controls;
	}

    /**
     * Returns null unless overridden, as createView does.
     */
    public View getView() {
        return null;
    }

	public View createView(View parent) {
		return null;
	}

	public void setupView() {
		// do nothing
	}

    /**
     * Default 0, NOT_HANDLED_REMOVE: the back press is not consumed and the controller is dropped
     * from the stack.
     */
    public int handleBackPressed(Activity activity) {
        return BackPressedResult.NOT_HANDLED_REMOVE;
    }

    public abstract int getCategory();

    /**
     * Codes a controller returns from getCategory, also read from intents under "UiCategoryExtra".
     */
    public static final class Category {
        public static final int INVALID_CATEGOTY = -1;
        public static final int SYSTEM_CATEGOTY = 0;

        public static final int RADIO_PLAYER = 10;
        public static final int PODCAST_PLAYER = 20;
        public static final int PODCAST_APP_PLAYER = 25;
        public static final int ALARM_INTRO = 40;
        public static final int TRAFFIC = 50;
        public static final int WEATHER = 60;
        public static final int MAIN_MENU = 70;
        public static final int SHARE = 80;
        public static final int VERTICAL_UI_SHARE = 90;
        public static final int ANDROID_AUTO = 100;
        public static final int NOTIFICATION_PLAYER = 110;

        /**
         * Returns INVALID_CATEGOTY (-1) when the intent has no such extra.
         */
        public static int fromIntent(Intent intent) {
            return intent.getIntExtra("UiCategoryExtra", INVALID_CATEGOTY);
        }

        /**
         * PODCAST_APP_PLAYER and ALARM_INTRO have no case here and map to "Unknown", as does any
         * unlisted value.
         */
        public static String asString(int value) {
            final String result;

            switch (value) {
                case SYSTEM_CATEGOTY:
                    result = "System";
                    break;
                case RADIO_PLAYER:
                    result = "Radio Player";
                    break;
                case PODCAST_PLAYER:
                    result = "Podcast Player";
                    break;
                case TRAFFIC:
                    result = "Traffic";
                    break;
                case WEATHER:
                    result = "Weather";
                    break;
                case MAIN_MENU:
                    result = "Main Menu";
                    break;
                case SHARE:
                    result = "Share";
                    break;
                case VERTICAL_UI_SHARE:
                    result = "Vertical Ui Share";
                    break;
                case ANDROID_AUTO:
                    result = "Android Auto";
                    break;
                case NOTIFICATION_PLAYER:
                    result = "Notification Player";
                    break;
                case INVALID_CATEGOTY:
                    result = "Invalid";
                    break;
                default:
                    result = "Unknown";
                    break;
            }

            return result;
        }
    }

    public static final class Action {
        public static final int INVALID_ACTION = -1;

        public static final int ERROR = 100;

        public static final int START_PLAY = 10;
        public static final int PAUSE = 20;
        public static final int STOP = 30;
        public static final int PROGRESS_CHANGED = 40;
        public static final int START_BUFFERING = 50;
        public static final int RECONNECTED = 60;
        public static final int RESUME = 25;

        public static final int ACTIVITY_PAUSE = 300;
        public static final int ACTIVITY_RESUME = 301;

        public static final int OPEN_MENU = 700;
        public static final int CLOSE_MENU = 701;
        public static final int MENU_CHANGE_STATE = 702;

        public static final int AUDIO_METADATA = 200;

        public static final int DOWNLOAD_PROGRESS = 500;
        public static final int DOWNLOAD_STARTED = 501;
        public static final int DOWNLOAD_COMPLETE = 502;

        public static final int LOCK_FOR_PREROLL_AUDIO = 800;
        public static final int UNLOCK_FOR_PREROLL_AUDIO = 801;
        public static final int LOCK_FOR_PREROLL_VIDEO = 802;
        public static final int UNLOCK_FOR_PREROLL_VIDEO = 803;

        public static final int ANDROID_AUTO_ACTION_NEXT = 900;
        public static final int ANDROID_AUTO_ACTION_PREVIOUS = 901;

        public static final int SLIDER_CHANGED = 1000;

        /**
         * Returns INVALID_ACTION (-1) when the intent has no "UiActionExtra" extra.
         */
        public static int fromIntent(Intent intent) {
            return intent.getIntExtra("UiActionExtra", INVALID_ACTION);
        }

        /**
         * ERROR, RESUME, RECONNECTED, MENU_CHANGE_STATE, the three DOWNLOAD codes, both
         * ANDROID_AUTO codes and SLIDER_CHANGED have no case and map to "Unknown".
         */
        public static String asString(int value) {
            final String result;

            switch (value) {
                case START_PLAY:
                    result = "Play";
                    break;
                case PAUSE:
                    result = "Pause";
                    break;
                case STOP:
                    result = "Stop";
                    break;
                case PROGRESS_CHANGED:
                    result = "Progress";
                    break;
                case START_BUFFERING:
                    result = "Buffering";
                    break;
                case ACTIVITY_PAUSE:
                    result = "Pause activity";
                    break;
                case ACTIVITY_RESUME:
                    result = "Resume activity";
                    break;
                case OPEN_MENU:
                    result = "Open menu";
                    break;
                case CLOSE_MENU:
                    result = "Close menu";
                    break;
                case AUDIO_METADATA:
                    result = "Metadata";
                    break;
                case LOCK_FOR_PREROLL_AUDIO:
                    result = "Lock for audio";
                    break;
                case UNLOCK_FOR_PREROLL_AUDIO:
                    result = "Unlock for audio";
                    break;
                case LOCK_FOR_PREROLL_VIDEO:
                    result = "Lock for video";
                    break;
                case UNLOCK_FOR_PREROLL_VIDEO:
                    result = "Unlock for video";
                    break;
                case INVALID_ACTION:
                    result = "Invalid";
                    break;
                default:
                    result = "Unknown";
                    break;
            }

            return result;
        }

    }

	/**
	 * Each code packs two answers: whether the back press was consumed, and whether the controller
	 * leaves the back-pressed stack.
	 */
	public static class BackPressedResult{
        /**
         * Handled; needs to remove from stack
         */
		public static final int HANDLED_REMOVE = 2;
        /**
         * Handled; dont need to remove from stack
         */
		public static final int HANDLED_NOT_REMOVE = 3;
        /**
         * Not handled; needs to remove from stack
         */
		public static final int NOT_HANDLED_REMOVE = 0;
        /**
         * Not handled; dont need to remove from stack
         */
		public static final int NOT_HANDLED_NOT_REMOVE = 1;

		/**
		 * True for 2 and 3; for example, 1 is neither handled nor removed.
		 */
		public static boolean handled(int handlerResult){
			return handlerResult ==2 || handlerResult == 3;
		}
		/**
		 * True for 2 and 0.
		 */
		public static boolean needRemove(int handlerResult){
			return handlerResult ==2 || handlerResult == 0;
		}
	}

	/**
	 * Returns false unless a subclass overrides it.
	 */
	public boolean isMyContext(int contextId){
		return false;
	}

}
