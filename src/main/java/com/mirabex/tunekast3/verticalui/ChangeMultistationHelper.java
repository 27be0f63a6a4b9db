/*
 * Runs one station switch at a time, guarded by the loading flag. ChangeStationTo restores or
 * loads the station list and finds the requested id. It then runs the before-start hook and hands
 * the station to a StationLoaderHelper wired with the injected services, a new four-thread
 * executor and the list. The loader's success and error callbacks both clear the flag and dispose
 * the loader, and only success runs the finish hook. This object is passed to the loader as its
 * ClosableEntity, and isClosed reports whether no switch is running.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.AdIdProviderHelper;
import com.mirabex.tunekast3.modules.AnalyticsHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;
import java.util.concurrent.Executors;

/**
 * Switches a multistation app to another of its stations from the main screen: loads the station
 * list, then the chosen station through StationLoaderHelper, as the station list screen does, and
 * lets the main screen restart on the new station.
 */
public class ChangeMultistationHelper implements ClosableEntity {

	/**
	 * Injected services, passed one by one to each StationLoaderHelper in loadStation.
	 */
	@Inject private MirabexHttpUtils mirabexHttpUtils;
	@Inject private StorageDAO storageDAO;
	@Inject private DataManager dataManager;
	@Inject private UiManager uiManager;
	@Inject private AnalyticsHelper analyticsHelper;
	@Inject private OmnitureHelper omnitureHelper;
	@Inject private TestingHelper testingHelper;
	@Inject private InterstitialController interstitialController;
	@Inject private AdSyncController adSyncController;
	@Inject private AdIdProviderHelper adIdProviderHelper;
	@Inject private Config config;
	@Inject private ImageDecoder imageDecoder;
	@Inject private ImageLoader imageLoader;
	@Inject private TrafficHelper trafficHelper;

	private Context context;
	private StationProfile stationProfile;
	private Runnable beforeLoadigFinish;
	private Runnable beforeStartLoading;
	private StationLoaderHelper loaderHelper;
	/**
	 * True from an accepted ChangeStationTo until the list lookup fails or the loader reports
	 * success or error.
	 */
	private boolean loading = false;

	public void setContext(Context context) {
		this.context = context;
	}

	public void setStationProfile(StationProfile stationProfile) {
		this.stationProfile = stationProfile;
	}

	/**
	 * Runs once the new station is loaded; the main screen restarts on it.
	 */
	public void setBeforeLoadigFinish(Runnable beforeLoadigFinish) {
		this.beforeLoadigFinish = beforeLoadigFinish;
	}

	/**
	 * Runs before the loading starts.
	 */
	public void setBeforeStartLoading(Runnable beforeStartLoading) {
		this.beforeStartLoading = beforeStartLoading;
	}

	public boolean isMultistation() {
		return stationProfile != null && !TextUtils.isEmpty(stationProfile.getStationListUrl());
	}

	@Override
	public boolean isClosed() {
		// Closed means no switch is in progress.
		return !loading;
	}

	public void ChangeStationTo(final Context context, final HandlerWrapper handler, final String stationId) {
		// A call made while a switch is running is dropped, not queued. Single-station apps, which
		// have no station list url, are ignored.
		if (loading || !isMultistation()) {
			return;
		}
		loading = true;
		LogFactory.get().i(ChangeMultistationHelper.class, "change station to " + stationId);
		StationLoaderHelper.restoreOrLoadMultistations(context, stationProfile.getStationListUrl(), false,
				mirabexHttpUtils, storageDAO, handler, new DataCallback<MultistationMaster>() {
					@Override
					public void onReady(MultistationMaster master) {
						// A missing list or an unknown id ends with a log entry and the flag
						// cleared, and neither hook runs.
						MultistationItem item = master != null ? master.getStationByStationId(stationId) : null;
						if (item == null) {
							LogFactory.get().e(ChangeMultistationHelper.class, "Station not found, stationId=" + stationId);
							loading = false;
							return;
						}
						// The before-start hook runs only once the station is found, so a failed
						// lookup leaves the screen as it was.
						if (beforeStartLoading != null) {
							beforeStartLoading.run();
						}
						loadStation(context, master, item);
					}

					@Override
					public void onError(Exception e) {
						LogFactory.get().e(ChangeMultistationHelper.class, "Fail to load stations", e);
						loading = false;
					}

					@Override
					public void onTimeout(SocketTimeoutException e) {
						LogFactory.get().e(ChangeMultistationHelper.class, "Timeout loading stations", e);
						loading = false;
					}
				});
	}

	private void loadStation(Context context, MultistationMaster master, MultistationItem item) {
		// Each switch gets a new loader, which finishLoading disposes when it ends.
		loaderHelper = new StationLoaderHelper(context, this);
		loaderHelper.setStationProfile(stationProfile);
		loaderHelper.setMirabexHttpUtils(mirabexHttpUtils);
		loaderHelper.setImageLoader(imageLoader);
		loaderHelper.setImageDecoder(imageDecoder);
		loaderHelper.setConfig(config);
		loaderHelper.setContext(context);
		loaderHelper.setStorageDAO(storageDAO);
		loaderHelper.setDataManager(dataManager);
		loaderHelper.setUiManager(uiManager);
		loaderHelper.setAnalyticsHelper(analyticsHelper);
		loaderHelper.setOmnitureHelper(omnitureHelper);
		loaderHelper.setTrafficHelper(trafficHelper);
		loaderHelper.setTestingHelper(testingHelper);
		loaderHelper.setInterstitialController(interstitialController);
		loaderHelper.setAdSyncController(adSyncController);
		loaderHelper.setAdIdProviderHelper(adIdProviderHelper);
		// Each switch gets its own pool of four threads.
		loaderHelper.setExecutor(Executors.newFixedThreadPool(4));
		loaderHelper.setMultistationMaster(master);
		loaderHelper.setOpenMainActivity(new Runnable() {
			@Override
			public void run() {
				// The flag is cleared and the loader disposed before the hook runs. The main
				// screen therefore restarts with no switch marked as running.
				finishLoading();
				if (beforeLoadigFinish != null) {
					beforeLoadigFinish.run();
				}
			}
		});
		loaderHelper.setOnShowErrorMessage(new Runnable() {
			@Override
			public void run() {
				LogFactory.get().e(ChangeMultistationHelper.class, "Fail to load the station");
				// On failure the finish hook is not run, even though the before-start hook has
				// already run.
				finishLoading();
			}
		});
		loaderHelper.useSelectedMultiStation(item);
	}

	private void finishLoading() {
		loading = false;
		// The null check makes a second finishLoading call harmless once the loader has been
		// disposed.
		if (loaderHelper != null) {
			loaderHelper.dispose();
			loaderHelper = null;
		}
	}
}
