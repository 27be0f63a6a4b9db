/*
 * Keeps a fixed registry of named testing switches, each a pair of name and sequential index, and
 * passes feature queries and toggles to an optional application module named "Testing" that
 * implements TestingExtention. That module is looked up lazily, once per instance, through the
 * injected factory. If it is absent or of another type, every query returns false and every toggle
 * does nothing. Separately, the class holds the current Tester, which can be built by reflection
 * from a class name, and forwards test-data preparation and test calls to it, logging and
 * swallowing any failure.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;

import com.mirabex.tunekast3.test.TestPointGroups;
import com.mirabex.tunekast3.test.Tester;
import com.mirabex.tunekast3.utils.smartlog.SmartLog;
import com.axhive.logging.Log;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Random;

import roboguice.RoboGuice;

@Singleton
public class TestingHelper {

	public static String FAKE_LATITUDE = "37.332331";
	public static String FAKE_LONNGITUDE = "-122.031219";
	public static String TEST_URI_START = "internal_test://";

	public static final int FEATURE_NOT_EXIST = -1;

	/**
	 * Counter read by the field initializers below in declaration order, so FEATURE_DEBUG gets 0,
	 * the next field 1, and so on up to 20; inserting or reordering a field shifts every later
	 * index, and TestingModule uses these indices as array positions.
	 */
	private static int lastFeature = 0;

	/**
	 * turn on/off DEBUG mode
	 */
	public static final Pair<String, Integer> FEATURE_DEBUG = new Pair<String, Integer>("DEBUG", lastFeature++);
	/**
	 * get breaking news from test model, not from station, used for test "Breaking News" controller
	 */
	public static final Pair<String, Integer> FEATURE_GET_BREAKING_NEWS_FROM_TEST_MODEL = new Pair<String, Integer>(
			"GET_BREAKING_NEWS_FROM_TEST_MODEL", lastFeature++);
	/**
	 * replace received breaking news from test model
	 */
	public static final Pair<String, Integer> FEATURE_BREAKING_TEST_MODEL_DATA = new Pair<String, Integer>("BREAKING_TEST_MODEL_DATA", lastFeature++);
	/**
	 * replace received preroll audio from test model
	 */
	public static final Pair<String, Integer> FEATURE_PREROLL_AUDIO_TEST_MODEL_DATA = new Pair<String, Integer>("PREROLL_AUDIO_TEST_MODEL_DATA", lastFeature++);
	/**
	 * show interstitial information on bottom of ads
	 */
	public static final Pair<String, Integer> FEATURE_SHOW_INTERSTITIAL_INFORMATION = new Pair<String, Integer>("SHOW_INTERSTITIAL_INFORMATION", lastFeature++);
	/**
	 * replace received navigation control model from test model
	 */
	public static final Pair<String, Integer> FEATURE_NAVIGATION_CONTROL_TEST_MODEL_DATA = new Pair<String, Integer>("NAVIGATION_CONTROL_TEST_MODEL_DATA",
			lastFeature++);
	/**
	 * replace received data from all test models
	 */
	public static final Pair<String, Integer> FEATURE_ALL_MODELS_TEST_DATA = new Pair<String, Integer>("ALL_MODELS_TEST_DATA", lastFeature++);
	/**
	 * replace interstitial video with test data
	 */
	public static final Pair<String, Integer> FEATURE_INTERSTITIAL_VIDEO_DATA = new Pair<String, Integer>("INTERSTITIAL_VIDEO_DATA", lastFeature++);
	/**
	 * add Downloads item to menu
	 */
	public static final Pair<String, Integer> FEATURE_DOWNLOADS_MENU_ITEM_DATA = new Pair<String, Integer>("DOWNLOADS_MENU_ITEM_DATA", lastFeature++);
	/**
	 * use HTTP in all network requests
	 */
	public static final Pair<String, Integer> FEATURE_USE_HTTP_IN_REQUESTS = new Pair<String, Integer>("USE_HTTP_IN_REQUESTS",
			lastFeature++);
	/**
	 * only for debugging, DO NOT enable on production version
	 */
	public static final Pair<String, Integer> FEATURE_USE_DEV1_STATION = new Pair<String, Integer>("USE_DEV1_STATION",
			lastFeature++);

	/**
	 * replace real geo-location with fake (specified in {@link #FAKE_LATITUDE} and {@link #FAKE_LONNGITUDE})
	 */
	public static final Pair<String, Integer> FEATURE_FAKE_LOCATION = new Pair<String, Integer>("FAKE_LOCATION", lastFeature++);
	/**
	 * test collecting song metadata and running favorite audio
	 */
	public static final Pair<String, Integer> FEATURE_TEST_METADATA = new Pair<String, Integer>("TEST_METADATA", lastFeature++);
	/**
	 * block all test models
	 */
	public static final Pair<String, Integer> FEATURE_TEST_BLOCK = new Pair<String, Integer>("TEST_BLOCK", lastFeature++);
	/**
	 * do continuous test of all app settings
	 */
	public static final Pair<String, Integer> FEATURE_AUTO_TESTING = new Pair<String, Integer>("AUTO_TESTING", lastFeature++);
	/**
	 * wait for some time after app startup and then execute AUTO_TESTING if enabled
	 */
	public static final Pair<String, Integer> FEATURE_AUTO_START_TESTING = new Pair<String, Integer>("AUTO_START_TESTING", lastFeature++);

	/**
	 * for testing, allow uris starting with {@link #TEST_URI_START}
	 */
	public static final Pair<String, Integer> FEATURE_USE_TEST_URI_SCHEME = new Pair<String, Integer>("USE_TEST_URI_SCHEME", lastFeature++);

	/**
	 * set random colors for ad banners and ad frames for testing purposes
	 */
	public static final Pair<String, Integer> FEATURE_COLORIZE_ADS = new Pair<String, Integer>("COLORIZE_ADS", lastFeature++);

	/**
	 * set random colors for menu items
	 */
	public static final Pair<String, Integer> FEATURE_COLORIZE_MENU = new Pair<String, Integer>("COLORIZE_MENU", lastFeature++);

	/**
	 * use this flag to enable/disable log level EXTRA (8), must be enabled
	 */
	public static final Pair<String, Integer> FEATURE_CONFIGURE_LOGS = new Pair<String, Integer>("CONFIGURE_LOGS", lastFeature++);

	/**
	 * use this flag to set up Tester class. Must add Metadata XML parameter "TEST-CLASS".
	 */
	public static final Pair<String, Integer> FEATURE_CONFIGURE_TESTER = new Pair<String, Integer>("CONFIGURE_TEST", lastFeature++);

	/**
	 * Filled only by the static block, so getTotalFeatures counts the features added there, and
	 * TestingModule sizes its flag array from that count; indices must therefore run from 0
	 * without gaps for every flag to fit.
	 */
	private static final HashMap<String, Pair<String, Integer>> testingFeatures = new HashMap<String, Pair<String, Integer>>();

	private static void addFeature(Pair<String, Integer> feature) {
		// A second pair with the same name replaces the first, which would shrink the count while
		// the counter keeps growing.
		testingFeatures.put(feature.first, feature);
	}

	static {
		// Static initializers run in textual order, so every pair above already exists here; these
		// 21 calls give a size of 21, one more than the highest index.
		addFeature(FEATURE_DEBUG);
		addFeature(FEATURE_GET_BREAKING_NEWS_FROM_TEST_MODEL);
		addFeature(FEATURE_BREAKING_TEST_MODEL_DATA);
		addFeature(FEATURE_PREROLL_AUDIO_TEST_MODEL_DATA);
		addFeature(FEATURE_SHOW_INTERSTITIAL_INFORMATION);
		addFeature(FEATURE_NAVIGATION_CONTROL_TEST_MODEL_DATA);
		addFeature(FEATURE_ALL_MODELS_TEST_DATA);
		addFeature(FEATURE_INTERSTITIAL_VIDEO_DATA);
		addFeature(FEATURE_DOWNLOADS_MENU_ITEM_DATA);
		addFeature(FEATURE_USE_HTTP_IN_REQUESTS);
		addFeature(FEATURE_USE_DEV1_STATION);
		addFeature(FEATURE_FAKE_LOCATION);
		addFeature(FEATURE_TEST_METADATA);
		addFeature(FEATURE_TEST_BLOCK);
		addFeature(FEATURE_AUTO_TESTING);
		addFeature(FEATURE_AUTO_START_TESTING);
		addFeature(FEATURE_USE_TEST_URI_SCHEME);
		addFeature(FEATURE_COLORIZE_ADS);
		addFeature(FEATURE_COLORIZE_MENU);
		addFeature(FEATURE_CONFIGURE_LOGS);
		addFeature(FEATURE_CONFIGURE_TESTER);
	}

	/**
	 * Exact, case-sensitive lookup: "DEBUG" gives 0, while an unknown name or null gives
	 * FEATURE_NOT_EXIST.
	 */
	public static int getFeatureByName(String name) {
		Pair<String, Integer> result = testingFeatures.get(name);
		if (result != null) {
			return result.second;
		} else {
			return FEATURE_NOT_EXIST;
		}
	}

	/**
	 * Returns null when the name is not registered.
	 */
	public static Pair<String, Integer> getFeatureExByName(String name) {
		return testingFeatures.get(name);
	}

	public static int getTotalFeatures() {
		return testingFeatures.size();
	}

	/**
	 * Test interface: feature switches and test model data.
	 */
	public interface TestingExtention {
		boolean hasFeature(int featureID);

		void switchFeature(int featureID, boolean enabled);

		<T> T prepareModelData(T sourceModel, Object... params);

		<T> T prepareModelDataByName(String modeName, T sourceModel, Object... params);
	}

	/**
	 * Returns null, after logging, when the injector lookup throws, so callers must check the
	 * result; as a singleton the same instance is shared per injector.
	 */
	public static TestingHelper getInstance(Context context) {
		TestingHelper result = null;
		try {
			result = RoboGuice.getInjector(context).getInstance(TestingHelper.class);
		} catch (Exception ex) {
			getLog().e(TestingHelper.class, "Fail to get instance", ex);
		}
		return result;
	}

	/**
	 * Only the first public constructor reported by reflection is examined. One parameter that
	 * accepts a TestingHelper receives this; two parameters accepting a TestingHelper and a
	 * Context receive this and the context; any other parameter list falls back to the no-argument
	 * constructor. Once built, the Guice injector fills the tester's injected members.
	 */
	public void createAndSetTesterForName(Context context, String className) {
		getLog().i(TestingHelper.class, "Try to set current tester for class : " + className);
		Tester result = null;
		try {
			// create instance
			Class<?> clazz = Class.forName(className);
			if (clazz != null) {
				// getConstructors returns public constructors only, so a class with none leaves
				// result null.
				Constructor<?>[] constructors = clazz.getConstructors();
				if (constructors != null && constructors.length > 0) {
					@SuppressWarnings("unchecked")
					Constructor<? extends Tester> foundConstructor = (Constructor<? extends Tester>) constructors[0];
					if (foundConstructor.getParameterTypes() != null && foundConstructor.getParameterTypes().length != 0) {
						if (foundConstructor.getParameterTypes().length == 1
								&& foundConstructor.getParameterTypes()[0].isAssignableFrom(TestingHelper.class)) {
							result = foundConstructor.newInstance(this);
						} else if (foundConstructor.getParameterTypes().length == 2
								&& foundConstructor.getParameterTypes()[0].isAssignableFrom(TestingHelper.class)
								&& foundConstructor.getParameterTypes()[1].isAssignableFrom(Context.class)) {
							result = foundConstructor.newInstance(this, context);
						} else {
							// Throws when there is no accessible no-argument constructor, which
							// lands in the catch below.
							result = (Tester) clazz.newInstance();
						}
					} else {
						result = foundConstructor.newInstance();
					}
				}
				RoboGuice.getInjector(context).injectMembers(result);
				getLog().i(TestingHelper.class, "Set current tester name : " + result.getName() + ", description : " + result.getDescription());
			}
		} catch (Exception ex) {
			getLog().w(TestingHelper.class, "Fail to create and set tester for class : " + className, ex);
			result = null;
		}
		// Runs after success and after failure alike, so a failed call replaces any previous
		// tester with null.
		setCurrentTester(result);
	}

	@Inject
	private ApplicationModuleFactory applicationModuleFactory;

	@Inject
	private SmartLog smartLog;

	@Inject
	private TestPointGroups testGroups;

	private Tester tester;
	private ApplicationModule module;
	/**
	 * Set before the lookup, so the factory is asked at most once per instance; later calls never
	 * retry, even when nothing was found.
	 */
	private boolean requested;

	private void requestModule() {
		// check module if need
		if (!requested) {
			requested = true;
			// If the factory was not injected yet, the flag is already set and the module stays
			// null for the life of this instance.
			if (applicationModuleFactory != null) {
				module = applicationModuleFactory.getModule("Testing");
				// Keeping only a TestingExtention lets the later casts to it proceed without
				// further checks.
				if (module == null || !(module instanceof TestingExtention)) {
					module = null;
				}
			}
		}
	}

	/**
	 * Changes only when both values are non-null; the fields are static, so every instance sees
	 * the new location.
	 */
	public static void setFakeLocation(String latitude, String longitude) {
		if (latitude != null && longitude != null) {
			FAKE_LATITUDE = latitude;
			FAKE_LONNGITUDE = longitude;
		}
	}

	public boolean isEnabled(Pair<String, Integer> feature) {
		requestModule();
		if (module != null && feature != null) {
			// The pair's second value is its sequential index, the position the module uses in its
			// flag array.
			return ((TestingExtention) module).hasFeature(feature.second);
		} else {
			return false;
		}
	}

	public boolean isEnabled(int feature) {
		requestModule();
		if (module != null) {
			return ((TestingExtention) module).hasFeature(feature);
		} else {
			return false;
		}
	}

	public boolean isTestUri(String uriString) {
		// All three checks must pass, so a test URI is rejected while the test scheme feature is
		// off.
		return isEnabled(FEATURE_USE_TEST_URI_SCHEME) && !TextUtils.isEmpty(uriString) && uriString.startsWith(TEST_URI_START);
	}

	public static String testUriForPoint(int resourceId) {
		return TEST_URI_START + "testing?point=" + resourceId;
	}

	public boolean isDebuging() {
		return isEnabled(FEATURE_DEBUG);
	}

	public boolean isAutoTesting() {
		return isEnabled(FEATURE_AUTO_TESTING);
	}

	public void switchFeature(int featureID, boolean enabled) {
		requestModule();
		if (module != null) {
			((TestingExtention) module).switchFeature(featureID, enabled);
		}
	}

	public void switchFeature(Pair<String, Integer> feature, boolean enabled) {
		requestModule();
		if (module != null && feature != null) {
			((TestingExtention) module).switchFeature(feature.second, enabled);
		}
	}

	public void setCurrentTester(Tester tester) {
		this.tester = tester;
	}

	public Tester getCurrentTester() {
		return tester;
	}

	/**
	 * Returns the input unchanged when no tester is set or when the tester throws; catching
	 * Throwable also swallows errors. The unchecked cast means a result of the wrong type only
	 * fails at the caller.
	 */
	@SuppressWarnings("unchecked")
	public <T> T prepareTestData(int resourceId, T data, Object... params) {
		if (tester != null) {
			try {
				return (T) tester.prepareTestData(resourceId, data, params);
			} catch (Throwable ex) {
				smartLog.e("Fail to prepare model at Test ID = " + resourceId, ex);
			}
		}
		return data;
	}

	/**
	 * Does nothing without a current tester; any failure is logged and not passed on.
	 */
	public void test(int resourceId, Object... params) {
		if (tester != null) {
			try {
				tester.executeTest(resourceId, params);
			} catch (Throwable ex) {
				smartLog.e("Fail to execute Test ID = " + resourceId, ex);
			}
		}
	}

	public void log_e(String e) {
		smartLog.e(e);
	}

	public void log_i(String i) {
		smartLog.i(i);
	}

	public void log_w(String w) {
		smartLog.w(w);
	}

	private static Log getLog() {
		return LogFactory.get();
	}

	private Random rand;

	/**
	 * The Random is created on the first call and reused; Color.rgb yields a fully opaque color.
	 */
	public int getRandomColor() {
		if (rand == null) {
			rand = new Random();
		}

		// Each channel is picked from 0 to 254.
		return Color.rgb(rand.nextInt(255), rand.nextInt(255), rand.nextInt(255));
	}
}
