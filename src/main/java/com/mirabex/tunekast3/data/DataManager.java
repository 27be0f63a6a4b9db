/*
 * Keeps the station profile for the process. A profile set by the loader is returned as it is.
 * When the profile is null, it is restored through StorageDAO from the files saved under
 * StationLoaderHelper's last station profile key.
 */
package com.mirabex.tunekast3.data;

import android.content.Context;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;

/**
 * Holds the station profile in use (managed object 8). The loader sets it; when the process was
 * restarted it is restored from the files the loader saved under the last station profile key.
 */
@Singleton
public class DataManager implements ObjectManager.ManagedObject {

	private final Context context;
	/**
	 * Field-injected, so it is not yet set inside the constructor.
	 */
	@Inject
	private StorageDAO storageDAO;

	private StationProfile stationProfile;
	private boolean initialized = false;

	@Inject
	public DataManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public Context getContext() {
		return context;
	}

	public synchronized StationProfile getStationProfile() {
		// A failed restore leaves the field null, so the next call tries the files again.
		if (stationProfile == null) {
			String key = StationLoaderHelper.getLastStationProfileKey(context);
			stationProfile = storageDAO.restoreDataFromFilesWithParam(StationProfile.class, key, Boolean.FALSE);
			if (stationProfile == null) {
				LogFactory.get().w(DataManager.class, "No station profile saved under: " + key);
			}
		}
		return stationProfile;
	}

	/**
	 * Passing null makes the next getStationProfile restore from the files.
	 */
	public synchronized void setStationProfile(StationProfile stationProfile) {
		this.stationProfile = stationProfile;
	}

	@Override
	public int getName() {
		return ObjectManager.Names.DATA_MANAGER;
	}

	@Override
	public void configure(Context ctx, Object initializer) {
	}

	/**
	 * The initialized flag is the only lifecycle state; configure and initialize set up nothing
	 * else.
	 */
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
