package com.mirabex.tunekast3.controllers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Local-broadcast receivers grouped by owner (managed object 7). An owner (an activity, a service)
 * registers its receivers in its group; the group is stopped while the owner is in the background
 * (what comes meanwhile is held), started again on its return (the held broadcasts are handed on in
 * their order) and removed when it closes. Each registration gets its own receiver
 * on LocalBroadcastManager, so one receiver object may sit in several groups, and it is handed the
 * owner's context.
 */
@Singleton
public class BroadcastManager implements ObjectManager.ManagedObject {

	/**
	 * The owner of a group.
	 */
	public static abstract class BroadcastGroupAdapter {
		public abstract Context getContext();
	}

	public static class ActivityBroadcasGrouptAdapter extends BroadcastGroupAdapter {
		private final Activity activity;

		public ActivityBroadcasGrouptAdapter(Activity activity) {
			this.activity = activity;
		}

		@Override
		public Context getContext() {
			return activity;
		}
	}

	/**
	 * LocalBroadcastManager only knows the forwarder. The receiver is kept so that
	 * unregisterIfExist can match it by identity. Registering the same receiver twice gives two
	 * forwarders and two deliveries of each broadcast.
	 */
	private static class Registration {
		final BroadcastReceiver receiver;
		final BroadcastReceiver forwarder;

		Registration(final BroadcastReceiver receiver, final Context ownerContext, final Group group) {
			this.receiver = receiver;
			this.forwarder = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (group.started) {
						// The receiver gets the owner's context, not the application context
						// LocalBroadcastManager passes.
						receiver.onReceive(ownerContext, intent);
					} else {
						// A held entry keeps its registration, so startReceivers can skip
						// broadcasts for registrations removed while the group was stopped.
						group.held.add(new Object[]{Registration.this, intent});
					}
				}
			};
		}
	}

	private static class Group {
		final ArrayList<Registration> registrations = new ArrayList<>();
		/**
		 * A new group is started, so receivers registered before the owner's first start get
		 * broadcasts at once.
		 */
		boolean started = true;
		final ArrayList<Object[]> held = new ArrayList<>();
	}

	private final LocalBroadcastManager localBroadcastManager;
	/**
	 * Groups are keyed by adapter identity, because the shown adapters do not override equals. An
	 * owner must pass the same adapter instance to every call.
	 */
	private final HashMap<BroadcastGroupAdapter, Group> groups = new HashMap<>();
	private boolean initialized = false;

	@Inject
	public BroadcastManager(Context context) {
		localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
	}

	/**
	 * A new group starts receiving at once.
	 */
	public synchronized void getOrCreateGroup(BroadcastGroupAdapter adapter) {
		getGroup(adapter);
	}

	private Group getGroup(BroadcastGroupAdapter adapter) {
		Group group = groups.get(adapter);
		if (group == null) {
			group = new Group();
			groups.put(adapter, group);
		}
		return group;
	}

	public synchronized BroadcastReceiver getAndRegister(BroadcastGroupAdapter adapter, BroadcastReceiver receiver, IntentFilter filter) {
		Group group = getGroup(adapter);
		Registration registration = new Registration(receiver, adapter.getContext(), group);
		group.registrations.add(registration);
		localBroadcastManager.registerReceiver(registration.forwarder, filter);
		// The caller's receiver is returned, not the forwarder, and that receiver is what
		// unregisterIfExist matches.
		return receiver;
	}

	public BroadcastReceiver getAndRegister(BroadcastGroupAdapter adapter, BroadcastReceiver receiver, String action) {
		return getAndRegister(adapter, receiver, new IntentFilter(action));
	}

	/**
	 * Drops every registration of the receiver in the adapter's group, if there is any.
	 */
	public synchronized void unregisterIfExist(BroadcastGroupAdapter adapter, BroadcastReceiver receiver) {
		Group group = groups.get(adapter);
		if (group == null) {
			return;
		}
		Iterator<Registration> iterator = group.registrations.iterator();
		while (iterator.hasNext()) {
			Registration registration = iterator.next();
			if (registration.receiver == receiver) {
				localBroadcastManager.unregisterReceiver(registration.forwarder);
				iterator.remove();
			}
		}
	}

	public synchronized void stopReceivers(BroadcastGroupAdapter adapter) {
		Group group = groups.get(adapter);
		if (group != null) {
			// The LocalBroadcastManager registrations stay. Broadcasts pile up in held until
			// startReceivers runs, or until removeGroup drops them.
			group.started = false;
		}
	}

	public synchronized void startReceivers(BroadcastGroupAdapter adapter) {
		Group group = groups.get(adapter);
		if (group != null && !group.started) {
			group.started = true;
			// The held list is copied and cleared before replay. Each replay goes through the
			// forwarder, which checks started again, so if a receiver stops the group mid-replay,
			// the rest are held again in their order.
			ArrayList<Object[]> held = new ArrayList<>(group.held);
			group.held.clear();
			for (Object[] broadcast : held) {
				if (group.registrations.contains(broadcast[0])) {
					((Registration) broadcast[0]).forwarder.onReceive(adapter.getContext(), (Intent) broadcast[1]);
				}
			}
		}
	}

	public synchronized void removeGroup(BroadcastGroupAdapter adapter) {
		// An unknown adapter is only logged. Broadcasts still held are dropped together with the
		// group.
		Group group = groups.remove(adapter);
		if (group == null) {
			LogFactory.get().w(BroadcastManager.class, "removeGroup: no group for " + adapter);
			return;
		}
		for (Registration registration : group.registrations) {
			localBroadcastManager.unregisterReceiver(registration.forwarder);
		}
	}

	@Override
	public int getName() {
		return ObjectManager.Names.BROADCAST_MANAGER;
	}

	@Override
	public void configure(Context ctx, Object initializer) {
	}

	@Override
	public void initialize(Context ctx, int initContext) {
		initialized = true;
	}

	@Override
	public void dispose() {
		initialized = false;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}
}
