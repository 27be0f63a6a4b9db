/*
 * Implements the testing extension as an application module. initialize receives a Context and a
 * space-separated list of feature names, turns the list into a flag array indexed by
 * TestingHelper's feature numbers, registers the model replacers and then fires test point 502
 * with itself. Model preparation picks a replacer by the model's simple class name or by a given
 * name; each replacer checks its flags and either returns the input untouched or substitutes or
 * edits test data. initialize must run before any other method, because the map and array are
 * created there.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ads.InterstitialRequestInfo;

import java.util.HashMap;

public class TestingModule extends ApplicationModule implements TestingHelper.TestingExtention {

	public interface PrepareModelTester {
		<T> T prepareModelData(String modeName, T sourceModel, Object... params);
	}

	private Context context;
	private String parameters;
	/**
	 * Length equals TestingHelper.getTotalFeatures, and each position holds the on/off state of
	 * the feature with that index.
	 */
	boolean[] enabledFeatures;
	private HashMap<String, PrepareModelTester> modelTests;

	public TestingModule() {

	}

	@Override
	public void initialize(Object... parameters) {
		modelTests = new HashMap<String, PrepareModelTester>();
		// Expects at least two parameters, a Context followed by a String or null; any other types
		// throw a ClassCastException here.
		context = (Context) parameters[0];
		this.parameters = (String) parameters[1];
		enabledFeatures = new boolean[TestingHelper.getTotalFeatures()];
		if (!TextUtils.isEmpty(this.parameters)) {
			// Splitting "DEBUG FAKE_LOCATION" sets indices 0 and 11. Unknown names, and empty
			// tokens produced by repeated spaces, map to FEATURE_NOT_EXIST and are skipped.
			String[] array = this.parameters.split(" ");
			for (String key : array) {
				int index = TestingHelper.getFeatureByName(key);
				// The bound check skips any index beyond the registered count.
				if (index != TestingHelper.FEATURE_NOT_EXIST && index < enabledFeatures.length) {
					enabledFeatures[index] = true;
				}
			}
		}
		// Replacers must be registered here, before the start test below, which may already call
		// into them.
		createModelTests();

		// call start test
		TestingHelper.getInstance(context).test(502, this);
	}

	@Override
	public void onPause(Context context) {
		super.onPause(context);
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}

	@Override
	public <T> T prepareModelData(T sourceModel, Object... params) {
		if (sourceModel != null) {
			// The key is the exact simple class name, so an instance of a subclass finds no
			// replacer and is returned as is.
			PrepareModelTester tester = modelTests.get(sourceModel.getClass().getSimpleName());
			// simple check use it or not
			if (tester != null) {
				return tester.prepareModelData(sourceModel.getClass().getSimpleName(), sourceModel, params);
			}
		}
		return sourceModel;
	}

	@Override
	public <T> T prepareModelDataByName(String modeName, T sourceModel, Object... params) {
		if (modeName != null) {
			PrepareModelTester tester = modelTests.get(modeName);
			if (tester != null) {
				return tester.prepareModelData(modeName, sourceModel, params);
			}
		}
		return sourceModel;
	}

	@Override
	public boolean hasFeature(int featureID) {
		// Out-of-range ids, FEATURE_NOT_EXIST included, read as off.
		if (featureID >= 0 && featureID < enabledFeatures.length) {
			return enabledFeatures[featureID];
		}
		return false;
	}

	public boolean hasFeature(Pair<String, Integer> feature) {
		if (feature != null) {
			return hasFeature(feature.second);
		}
		return false;
	}

	@Override
	public void switchFeature(int featureID, boolean enabled) {
		// Out-of-range ids are ignored without any error.
		if (featureID >= 0 && featureID < enabledFeatures.length) {
			enabledFeatures[featureID] = enabled;
		}
	}

	private void createModelTests() {
		PrepareModelTester breakingNewsModel = new PrepareModelTester() {
			@Override
			public <T> T prepareModelData(String modeName, T sourceModel, Object... params) {
				// Either the breaking-news flag or the all-models flag turns this on, and the name
				// must match as well. The source model is discarded in favor of a freshly built
				// one, so the unchecked cast assumes T is BreakingNews.
				if ((!hasFeature(TestingHelper.FEATURE_BREAKING_TEST_MODEL_DATA) && !hasFeature(TestingHelper.FEATURE_ALL_MODELS_TEST_DATA))
						|| modeName == null || !BreakingNews.class.getSimpleName().equals(modeName)) {
					return sourceModel;
				}
				BreakingNews breakingNews = new BreakingNews();
				breakingNews.setInterval(300);
				BreakingNewsItem item = new BreakingNewsItem();
				item.setAudioId("acbTest");
				item.setAudioUrl("http://media.example/audio/breaking_news21.mp3");
				item.setImageUrl("https://encrypted-tbn2.gstatic.com/images?q=tbn:ANd9GcR6qNNQixXIqCFYtp1bnHoRR5EjIpxSg_zt-ZKiQ4fUnrOAKemP");
				item.setImageMd5("5fc5c0cd61d2d663714c6416fa5248d7");
				item.setLoadComplete(true);
				item.setTime("10-10-10 5:5:5");
				item.addLine("news 1 - Test line 1");
				item.addLine("news 2 - Test line 2");
				item.addLine("news 3 - Test line 3");
				breakingNews.addItem(item);
				return (T) breakingNews;
			}
		};
		modelTests.put(BreakingNews.class.getSimpleName(), breakingNewsModel);
		PrepareModelTester interstitialModel = new PrepareModelTester() {
			@Override
			public <T> T prepareModelData(String modeName, T sourceModel, Object... params) {
				// Only the interstitial video flag enables this, not the all-models flag, and it
				// edits the given object in place instead of replacing it.
				if (!hasFeature(TestingHelper.FEATURE_INTERSTITIAL_VIDEO_DATA) || sourceModel == null || modeName == null
						|| !InterstitialRequestInfo.class.getSimpleName().equals(modeName)) {
					return sourceModel;
				}
				InterstitialRequestInfo interstitial = ((InterstitialRequestInfo) sourceModel);
				int testId = 0;
				// The first parameter, when present, must be an Integer test id; only id 1
				// rewrites the request, and any other id leaves it unchanged.
				if (params != null && params.length > 0) {
					testId = (Integer) params[0];
				}
				switch (testId) {
				case 1:
					interstitial.key += "(test)";
					interstitial.partnerId = "c0d6842e4e879380";
					interstitial.siteId = "25878";
					interstitial.targetParams = MirabexAppUtils.createMapFromAdParameters("UNIQUE_ID=>f00de8f615fcf0f977672d158e095c92||JAVASCRIPT=>yes||RESPONSE_TYPE=>xml_with_xhtml||KEYWORDS=> ||POSTAL_CODE=>85034||PLATFORM=>ANDROID||SCRN=>72x128||CALLSIGN=>VA_7THWAVE||AD_TYPE=>||APP_VERSION=>3.3.1.102-d||CATEGORY_ID=>INSPIRATIONAL");
					break;
				default:
					break;
				}
				return (T) interstitial;
			}
		};
		modelTests.put(InterstitialRequestInfo.class.getSimpleName(), interstitialModel);
		PrepareModelTester prerollModel = new PrepareModelTester() {
			@Override
			public <T> T prepareModelData(String modeName, T sourceModel, Object... params) {
				// Like the breaking-news replacer, this discards the source model and returns a
				// new preroll whenever either flag is on.
				if ((!hasFeature(TestingHelper.FEATURE_PREROLL_AUDIO_TEST_MODEL_DATA) && !hasFeature(TestingHelper.FEATURE_ALL_MODELS_TEST_DATA))
						|| modeName == null || !PrerollAudio.class.getSimpleName().equals(modeName)) {
					return sourceModel;
				}
				PrerollAudio preroll = new PrerollAudio();
				preroll.setAudioId("testAudioId");
				preroll.setAudioInterval(300L);
				preroll.setAudioMd5("");
				preroll.setAudioUrl("http://feeds.soundcloud.com/stream/135929031-am560theanswer-the-joe-walsh-show-february-20.mp3");
				return (T) preroll;
			}
		};
		modelTests.put(PrerollAudio.class.getSimpleName(), prerollModel);
		PrepareModelTester navigationControlModel = new PrepareModelTester() {
			@Override
			public <T> T prepareModelData(String modeName, T sourceModel, Object... params) {
				if ((!hasFeature(TestingHelper.FEATURE_NAVIGATION_CONTROL_TEST_MODEL_DATA) && !hasFeature(TestingHelper.FEATURE_ALL_MODELS_TEST_DATA))
						|| modeName == null || !NavigationControl.class.getSimpleName().equals(modeName)) {
					return sourceModel;
				}
				NavigationControl resultNavigationControl = (NavigationControl) sourceModel;
				if (resultNavigationControl != null) {
					// add video menu item
					// don't forget to check this item when sent menu item
					// actions
					MenuItem item = resultNavigationControl.getMenuItems().get(resultNavigationControl.getMenuItems().size() - 1);
					MenuItem videos = new MenuItem();
					videos.setName(MenuActions.VIDEOS_MENU_NAME);
					videos.setAppRefName(MenuActions.EVENT_VIDEOS);
					videos.setNextScreenTitle("Videos");
					videos.setEnableUrl(item.getEnableUrl());
					videos.setEnableMd5(item.getEnableMd5());
					videos.setNextScreenUrl("https://ws.service.example/ws/getVideoPodcastShowsMaster.php?sid=922&station_grp_id=58&did=andr&msg_fmt=json&scrn=64x96&uid=355136054796423&app_ver=5.0.0&lang=eng&car=&mcc=&mnc=&misocc=&sess=e5e3f62b-f0ed-4cda-92b1-299c2f977be7&lts=1413484587&radio=0&bg=0&lat=37.299995&lon=-121.812698");
					videos.setViewType(item.getViewType());
					videos.setViewScreen(item.getViewScreen());
					// Appends the same new item to both lists, changing the source model that was
					// passed in.
					resultNavigationControl.getMenuItems().add(videos);
					resultNavigationControl.getMenuItemsWithoutAd().add(videos);
				}
				return (T) resultNavigationControl;
			}
		};
		modelTests.put(NavigationControl.class.getSimpleName(), navigationControlModel);
	}

	@Override
	public String getName() {
		return "Omniture";
	}
}
