package com.mirabex.tunekast3.modules;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.utils.Config;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

/**
 * Login gating through an optional "Gigya" module, with a persisted counter that limits how often
 * login can be skipped.
 */
public class GigyaHelper {
	@Inject private ApplicationModuleFactory applicationModuleFactory;
	@Inject private DataManager dataManager;
	@Inject private Config config;

    public static class Results {
    	public final static int MODULE_NOT_USED = 0;
    	public final static int CAN_CONTINUE = 1;
    	
    	public final static int NOT_INITIALIZAED = 10;
    	public final static int ERROR_OR_CANCEL = 11;
    }

	public static interface GigyaExtension { 
		public void start(BaseActivity activity, RunnableWithParams<Integer> callback, GigyaHelper gigyaHelper);
		public void startLogin(BaseActivity activity, RunnableWithParams<Integer> callback, GigyaHelper gigyaHelper);
		public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
		public void showUpdateProfileDialog(BaseActivity activity);
		public void logout(BaseActivity activity, RunnableWithParams<Boolean> callback);
		public int getStatus();
	}

	private ApplicationModule module;
	public final static String SHARED_SKIP_COUNTER = "SHARED_SKIP_COUNTER";
	
	/**
	 * Skipping wins: if canSkip allows it the status is CAN_CONTINUE without asking the module;
	 * otherwise it is the module's status, or MODULE_NOT_USED when no module is registered.
	 */
	public int getUserStatus() {
		int result = canSkip(false)
				? Results.CAN_CONTINUE
				: Results.MODULE_NOT_USED;
		if (result == Results.MODULE_NOT_USED) {
			if (module == null)
				module = applicationModuleFactory.getModule("Gigya");
			if (module instanceof GigyaExtension) {
				result = ((GigyaExtension) module).getStatus();
			}
		}
		return result;
	}

	/**
	 * Same as getUserStatus but ignores the skip counter.
	 */
	public int getUserStatusWithoutOfSkipFlag() {
		if (module == null)
			module = applicationModuleFactory.getModule("Gigya");
		if (module instanceof GigyaExtension) {
			return ((GigyaExtension) module).getStatus();
		} else {
			return Results.MODULE_NOT_USED;
		}
	}

	public void register(AudioServiceController controller) {
		// The listener registered with priority 10 blocks audio actions unless the user may
		// continue or Gigya is not used.
		controller.registerBeforeActionsListener(
				10, 
				new AudioServiceController.BeforeActionsListener() {
					
					@Override
					public boolean canExecuteAction(int cmd) {
						int status = getUserStatus();
						return (status == Results.CAN_CONTINUE) || (status == Results.MODULE_NOT_USED);
					}
				});
		
	}
	
	/**
	 * Decides whether login may be skipped; with tryAccomplish true it also uses up one skip from
	 * the stored counter.
	 */
	public boolean canSkip(boolean tryAccomplish) {
		boolean res = true;
		if (module == null)
			module = applicationModuleFactory.getModule("Gigya");
		// Without the module, or with skipLoginEnabled off, the result is true and the counter is
		// not touched.
		if ((module == null) || !(module instanceof GigyaExtension)) {
			LogFactory.get().i(GigyaHelper.class, "Can Skip login, reason - " );
		} else {
			if (config.isEnabled("skipLoginEnabled") == false) {
				LogFactory.get().i(GigyaHelper.class, "Can Skip login, reason - disabled in config" );
			} else {
				int stationSkipCounter = dataManager.getStationProfile().getLoginSkipCounter();
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(dataManager.getContext());
				// Missing preference defaults to Integer.MAX_VALUE, so the first comparison always
				// adopts the station counter.
				int internalCounter = prefs.getInt(SHARED_SKIP_COUNTER, Integer.MAX_VALUE);
				
				// Station counter: negative never allows skipping, zero always allows it and
				// resets the stored counter, positive gives that many skips.
				if (stationSkipCounter < 0) {
					LogFactory.get().i(GigyaHelper.class, "Can not skip login, reason : station skip " +
							stationSkipCounter + " < 0." );
					res = false;
				} else if (stationSkipCounter == 0) {
					prefs.edit().putInt(SHARED_SKIP_COUNTER, Integer.MAX_VALUE).commit();						
					LogFactory.get().i(GigyaHelper.class, "Can skip login, reason : station skip " +
							stationSkipCounter + " == 0." );
				} else {
					// The stored counter only decreases toward the station value; e.g. station 3,
					// stored 5 becomes 3, while station 5, stored 2 keeps 2.
					if (stationSkipCounter < internalCounter) {
						prefs.edit().putInt(SHARED_SKIP_COUNTER, stationSkipCounter).commit();
						internalCounter = stationSkipCounter;
					}

					if (internalCounter == 0) {
						LogFactory.get().i(GigyaHelper.class, "Can not skip login, reason : internal skip" +
								stationSkipCounter + " == 0." );
						res = false;
					} else {
						LogFactory.get().i(GigyaHelper.class, "Can skip login, reason : internal skip" +
								stationSkipCounter + " > 0." );						
					}
					// Decrements even when res is already false, clamped at 0, e.g. 1 becomes 0
					// and 0 stays 0.
					if (tryAccomplish) {
						--internalCounter;
						if (internalCounter < 0) {
							internalCounter = 0;
						}
						prefs.edit().putInt(SHARED_SKIP_COUNTER, internalCounter).commit();
						LogFactory.get().i(GigyaHelper.class, "Decrement internal skip counter =" + internalCounter);
					}
				}
			}
		}
		return res;
	}
	
	
	/**
	 * With no module the callback runs at once with MODULE_NOT_USED.
	 */
	public void start(BaseActivity activity, RunnableWithParams<Integer> callback) {
		if (module == null)
			module = applicationModuleFactory.getModule("Gigya");
		if ((module == null) || !(module instanceof GigyaExtension)) {
			callback.setAndRun(Results.MODULE_NOT_USED);
		} else {
			((GigyaExtension) module).start(activity, callback, this);			
		}
	}

    public boolean onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (module == null)
			module = applicationModuleFactory.getModule("Gigya");
		if ((module == null) || !(module instanceof GigyaExtension)) {
			return false;
		} else {
			return ((GigyaExtension) module).onRequestPermissionsResult(requestCode, permissions, grantResults);			
		}    	
    }

	public void showUpdateProfileDialog(BaseActivity activity) {
		if (module == null)
			module = applicationModuleFactory.getModule("Gigya");
		if ((module != null) && (module instanceof GigyaExtension)) {
			((GigyaExtension) module).showUpdateProfileDialog(activity);
		}
	}

	public void logOut(BaseActivity activity, RunnableWithParams<Boolean> callback) {
		if (module == null)
			module = applicationModuleFactory.getModule("Gigya");
		if ((module != null) && (module instanceof GigyaExtension)) {
			((GigyaExtension) module).logout(activity, callback);
		}
	}

	/**
	 * Unlike start, a missing module reports NOT_INITIALIZAED to the callback.
	 */
	public void showLogin(BaseActivity activity, RunnableWithParams<Integer> callback) {
		if (module == null)
			module = applicationModuleFactory.getModule("Gigya");
		if ((module == null) || !(module instanceof GigyaExtension)) {
			callback.setAndRun(Results.NOT_INITIALIZAED);
		} else {
			((GigyaExtension) module).startLogin(activity, callback, this);			
		}		
	}

}
