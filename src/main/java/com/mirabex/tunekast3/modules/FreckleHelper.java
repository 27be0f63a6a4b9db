package com.mirabex.tunekast3.modules;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.google.inject.Inject;

/**
 * Optional bridge to the "Freckle" module; every method does nothing or returns null/false when
 * the module is missing.
 */
public class FreckleHelper {
	public static interface FreckleExtention { 
		public void start();
		public void stop();
		public AlertDialog createOptOutDialog(Activity activity);
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	}
	
	
	@Inject private ApplicationModuleFactory applicationModuleFactory;
	private ApplicationModule module;
	
	public void start() {
		// Lazy lookup of the module; a null result is retried on the next call.
		if (module == null)
			module = applicationModuleFactory.getModule("Freckle");
		if (module instanceof FreckleExtention) {
			((FreckleExtention) module).start();
		}		
	}
	
	public void stop() {
		if (module == null)
			module = applicationModuleFactory.getModule("Freckle");
		if (module instanceof FreckleExtention) {
			((FreckleExtention) module).stop();
		}		
	}

	/**
	 * True only when the registered module implements FreckleExtention.
	 */
	public boolean hasModule() {
		if (module == null)
			module = applicationModuleFactory.getModule("Freckle");
		return module instanceof FreckleExtention;
	}
	
	/**
	 * Callers must handle a null dialog when the module is absent.
	 */
	public AlertDialog createOptOutDialog(Activity activity) {
		if (module == null)
			module = applicationModuleFactory.getModule("Freckle");
		if (module instanceof FreckleExtention) {
			return ((FreckleExtention) module).createOptOutDialog(activity);
		} else 
			return null;
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (module == null)
			module = applicationModuleFactory.getModule("Freckle");
		if (module instanceof FreckleExtention) {
			((FreckleExtention) module).onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

}
