/*
 * Wraps a CurrentPlayingPollingController. The constructor gets the poller and its model adapter
 * from the RoboGuice injector of the application context, and sets lastLoaded to the adapter's
 * start CurrentMaster. start() gives that master to the poller together with uiAdapter. Each
 * update the poller delivers goes through uiAdapter.updateUI, which stores the update as
 * lastLoaded, runs a snapshot of the listeners and then runs afterUpdate. start, stop and
 * requestRefresh lock on the manager, while the listener list has its own lock.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.auto.AndroidAutoService;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.polling.CurrentMasterModelAdapter;
import com.mirabex.tunekast3.polling.CurrentPlayingPollingController;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Injector;

import java.util.ArrayList;

import roboguice.RoboGuice;

/**
 * Keeps the station's "now playing" (CurrentMaster) up to date: polls it, or reloads it on stream
 * metadata and breaking news, and hands each new one to its listeners.
 */
public class CurrentPlayingManager {

	/**
	 * Where the manager runs: the context, the first CurrentMaster (already loaded) and the group
	 * its broadcast receivers belong to.
	 */
	public static abstract class CurrentPlayingUiAdapter {
		public abstract Context getContext();

		/**
		 * May return null; start() then logs a warning and does nothing.
		 */
		public abstract CurrentMaster getStartCurrentMaster();

		/**
		 * The group passed to the poller when polling starts.
		 */
		public abstract BroadcastManager.BroadcastGroupAdapter getBroadcastGroupAdapter();
	}

	/**
	 * Reads the activity on every call, so the start master is whatever the activity holds at that
	 * moment.
	 */
	public static class MainActivityAdapter extends CurrentPlayingUiAdapter {
		private final MainActivity activity;

		public MainActivityAdapter(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public Context getContext() {
			return activity;
		}

		@Override
		public CurrentMaster getStartCurrentMaster() {
			return activity.getStartCurrentMaster();
		}

		@Override
		public BroadcastManager.BroadcastGroupAdapter getBroadcastGroupAdapter() {
			return activity.getBroadcastGroupAdapter();
		}
	}

	public static class AndroidAutoCurrentPlayingUiAdapter extends CurrentPlayingUiAdapter {
		private final AndroidAutoService service;
		/**
		 * Fixed when the adapter is built, unlike the activity adapter.
		 */
		private final CurrentMaster startCurrentMaster;

		public AndroidAutoCurrentPlayingUiAdapter(AndroidAutoService service, CurrentMaster startCurrentMaster) {
			this.service = service;
			this.startCurrentMaster = startCurrentMaster;
		}

		@Override
		public Context getContext() {
			return service;
		}

		@Override
		public CurrentMaster getStartCurrentMaster() {
			return startCurrentMaster;
		}

		@Override
		public BroadcastManager.BroadcastGroupAdapter getBroadcastGroupAdapter() {
			return service.getBroadcastGroupAdapter();
		}
	}

	private final CurrentPlayingUiAdapter adapter;
	private final CurrentPlayingPollingController pollingController;
	private final CurrentMasterModelAdapter modelAdapter;
	private final ArrayList<RunnableWithParams<CurrentMaster>> listeners = new ArrayList<>();
	/**
	 * Volatile because updateUI writes it while getLastLoaded reads it without a lock.
	 */
	private volatile CurrentMaster lastLoaded;
	/**
	 * Set only after polling really starts, so a start() with no master can be tried again later.
	 */
	private boolean started;

	private final UIAdapter<CurrentMaster> uiAdapter = new UIAdapter<CurrentMaster>() {
		@Override
		public void updateUI(CurrentMaster value, Runnable afterUpdate) {
			lastLoaded = value;
			ArrayList<RunnableWithParams<CurrentMaster>> current;
			// Listeners are copied under the lock, so a listener may register or unregister others
			// during its callback without breaking the loop.
			synchronized (listeners) {
				current = new ArrayList<>(listeners);
			}
			for (RunnableWithParams<CurrentMaster> listener : current) {
				listener.setAndRun(value);
			}
			// Runs only after every listener has been called.
			afterUpdate.run();
		}
	};

	public CurrentPlayingManager(CurrentPlayingUiAdapter adapter) {
		this.adapter = adapter;
		Injector injector = RoboGuice.getInjector(adapter.getContext().getApplicationContext());
		pollingController = injector.getInstance(CurrentPlayingPollingController.class);
		modelAdapter = injector.getInstance(CurrentMasterModelAdapter.class);
		lastLoaded = adapter.getStartCurrentMaster();
	}

	/**
	 * Starts polling from the first CurrentMaster, which gives the polling url and time; without
	 * one there is nothing to poll.
	 */
	public synchronized void start() {
		if (started) {
			return;
		}
		CurrentMaster startCurrentMaster = adapter.getStartCurrentMaster();
		if (startCurrentMaster == null) {
			LogFactory.get().w(CurrentPlayingManager.class, "start: no current master to poll");
			return;
		}
		// The model must be set before start, because it gives the polling url and time.
		pollingController.setModel(startCurrentMaster);
		pollingController.start(modelAdapter, uiAdapter, true, adapter.getBroadcastGroupAdapter());
		started = true;
	}

	public synchronized void stop() {
		if (started) {
			pollingController.finish();
			started = false;
		}
	}

	/**
	 * Loads the CurrentMaster now instead of waiting for the next poll.
	 */
	public synchronized void requestRefresh() {
		// Ignored before start() or after stop().
		if (started) {
			pollingController.refresh();
		}
	}

	public void registerListener(RunnableWithParams<CurrentMaster> listener) {
		synchronized (listeners) {
			// A listener already in the list (by equals) is not added twice.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void unregisterListener(RunnableWithParams<CurrentMaster> listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public CurrentMaster getLastLoaded() {
		return lastLoaded;
	}
}
