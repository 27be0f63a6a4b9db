// Small replacement of the maker's utility library: binds to an installed tester service and reads its debug flags.
package com.axhive.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.axhive.logging.LogFactory;
import com.mirabex.tkapptester.TKTesterServiceInterface;

import java.util.List;

/** Without a connected tester service every flag reads false. */
public class TesterServiceAccessor {

	private static final TesterServiceAccessor INSTANCE = new TesterServiceAccessor();

	private Context appContext;
	private boolean bound;
	private volatile TKTesterServiceInterface service;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = TKTesterServiceInterface.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public static TesterServiceAccessor get() {
		return INSTANCE;
	}

	public void setAppContext(Context context) {
		appContext = context.getApplicationContext();
	}

	public void start() {
		checkAndStartService();
	}

	/** Binds to the service answering the tester interface's action, if one is installed and not bound yet. */
	public synchronized void checkAndStartService() {
		if (bound || appContext == null) {
			return;
		}
		Intent intent = new Intent(TKTesterServiceInterface.class.getName());
		List<ResolveInfo> services = appContext.getPackageManager().queryIntentServices(intent, 0);
		if (services == null || services.isEmpty()) {
			return;
		}
		intent.setClassName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);
		bound = appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	public synchronized void stop() {
		if (bound) {
			appContext.unbindService(connection);
			bound = false;
		}
		service = null;
	}

	public boolean connected() {
		return service != null;
	}

	public boolean isDebugEnabled() {
		TKTesterServiceInterface s = service;
		try {
			return s != null && s.isDebug();
		} catch (RemoteException e) {
			LogFactory.get().w(TesterServiceAccessor.class, "Tester service failed", e);
			return false;
		}
	}

	public boolean isSaveStreamEnabled() {
		TKTesterServiceInterface s = service;
		try {
			return s != null && s.isSaveStream();
		} catch (RemoteException e) {
			LogFactory.get().w(TesterServiceAccessor.class, "Tester service failed", e);
			return false;
		}
	}
}
