/*
 * Configurable test hook that redirects the app's ad creation. prepareTestData intercepts
 * interstitial and banner creation points and, depending on adLibToCheck or adBannerLibToCheck,
 * builds the ad through the DoubleClick or AdMarvel path using configured test ids and a key
 * prefixed with "test-". executeTest shows a toast on interstitial failure and issues banner
 * requests. Settings live in a JSONObject: getConfiguration loads it from default shared
 * preferences or builds it from the fields, and setConfiguration copies it back into the fields
 * and persists it. While enabled is false, both hooks pass everything through unchanged.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.test.utils.TesterJsonConfigurationEditorBuilder;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ads.AdBannerRequest;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.ads.AdMarvelBannerRequest;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.DoubleClickBannerRequest;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.WithInterstitialRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInterstitialTest extends SimpleTester {

	/**
	 * These defaults initialise the fields and also serve as fallbacks in setConfiguration when a
	 * key is missing from the JSON.
	 */
	public static final boolean DEFAULT_enabled = true;
	public static final String DEFAULT_testAdUnitId = "YOUR_AD_UNIT_ID";
	/**
	 * Selector values: 3 picks the DoubleClick path, 2 picks the AdMarvel path, and -1 follows the
	 * library type the caller supplies; prepareTestData describes what happens with any other
	 * value.
	 */
	public static final int DEFAULT_adLibToCheck = 3;
	public static final int DEFAULT_adBannerLibToCheck = 3;
	public static final String DEFAULT_testSiteId = "YOUR_SITE_ID";
	public static final String DEFAULT_testPartnerId = "YOUR_PARTNER_ID";
	/**
	 * Target parameters are a "||"-separated list of KEY=>value pairs, which the interstitial
	 * AdMarvel path turns into a map with MirabexAppUtils.createMapFromAdParameters.
	 */
	public static final String DEFAULT_testTargetParams =
			"UNIQUE_ID=>YOUR_UNIQUE_ID||JAVASCRIPT=>yes||RESPONSE_TYPE=>xml_with_xhtml||"
					+ "KEYWORDS=> ||PLATFORM=>ANDROID||SCRN=>80x128||CALLSIGN=>KXMPFM||AD_TYPE=>||"
					+ "APP_VERSION=>6.0.0.60-d||CATEGORY_ID=>ADULT%20CONTEMPORARY%20%28AND%20SOFT%20ADULT%20CONTEMPORARY%29";

	public static final String DEFAULT_testBannerAdUnitId = "YOUR_AD_UNIT_ID";
	public static final String DEFAULT_testBannerSiteId = "YOUR_BANNER_SITE_ID";
	public static final String DEFAULT_testBannerPartnerId = "YOUR_PARTNER_ID";
	public static final String DEFAULT_testBannerTargetParams =
			"UNIQUE_ID=>YOUR_UNIQUE_ID||JAVASCRIPT=>yes||RESPONSE_TYPE=>xml_with_xhtml||"
					+ "KEYWORDS=> ||PLATFORM=>ANDROID||SCRN=>80x128||CALLSIGN=>KXMPFM||AD_TYPE=>||"
					+ "APP_VERSION=>6.0.0.60-d||CATEGORY_ID=>ADULT%20CONTEMPORARY%20%28AND%20SOFT%20ADULT%20CONTEMPORARY%29";

	private boolean enabled = DEFAULT_enabled;
	private String testAdUnitId = DEFAULT_testAdUnitId;
	private int adLibToCheck = DEFAULT_adLibToCheck;
	private int adBannerLibToCheck = DEFAULT_adBannerLibToCheck;
	private String testSiteId = DEFAULT_testSiteId;
	private String testPartnerId = DEFAULT_testPartnerId;
	private String testTargetParams = DEFAULT_testTargetParams;

	private String testBannerUnitId = DEFAULT_testBannerAdUnitId;
	private String testBannerSiteId = DEFAULT_testBannerSiteId;
	private String testBannerPartnerId = DEFAULT_testBannerPartnerId;
	private String testBannerTargetParams = DEFAULT_testBannerTargetParams;

	private Context context;

	public AdInterstitialTest(TestingHelper helper, Context context) {
		super(helper);
		this.context = context;
		// The context must be assigned before this call because getConfiguration reads shared
		// preferences through it. Passing its result to setConfiguration copies the stored or
		// default settings into the fields and writes them back to preferences.
		setConfiguration(getConfiguration());
	}

	@Override
	public String getName() {
		return "Ad Interstitials Test";
	}

	@SuppressWarnings("unused")
	@Override
	public Object prepareTestData(int type, Object data, Object... params) {
		// When disabled, every type returns the caller's original data.
		if (!enabled)
			return data;

		switch (type) {
		// While enabled, these five types return 255 whatever data was passed.
		case 20000:
		case 20002:
		case 20004:
		case 20006:
		case 20008:
			return 255;
		// Interstitial creation asks the controller for a test ad and returns 255 in place of the
		// caller's data. Only an adLibToCheck outside 3, 2 and -1 returns the data unchanged. For
		// example, with adLibToCheck -1 and a caller adLibType of 5, nothing is created but 255 is
		// still returned.
		case 331: {
			int adLibType = (Integer) data;
			InterstitialController controller = (InterstitialController) params[0];
			String key = (String) params[1];
			WithInterstitialRequest parentRequest = (WithInterstitialRequest) params[2];
			Map<String, Object> targetParams = (Map<String, Object>) params[3];
			String adPartnerId = (String) params[4];
			String adSiteId = (String) params[5];
			AdStatusListener listener = (AdStatusListener) params[6];
			Object result = 255;
			if (adLibToCheck == 3) {
				controller.createDoubleClickAdInterstitial("test-" + key,
						parentRequest, testAdUnitId, listener);
			} else if (adLibToCheck == 2) {
				String partnerId = testPartnerId;
				String siteId = testSiteId;
				// On this path the caller's map, partner id and site id are replaced by the
				// configured test values; the -1 branch below forwards the caller's own values
				// instead.
				targetParams = MirabexAppUtils
						.createMapFromAdParameters(testTargetParams);
				controller.createAdMarvelInterstitial("test-" + key,
						parentRequest, targetParams, partnerId, siteId,
						listener);
			} else if (adLibToCheck == -1) {
				if (adLibType == 2) {
					controller.createAdMarvelInterstitial("test-" + key,
							parentRequest, targetParams, adPartnerId,
							adSiteId, listener);
				} else if (adLibType == 3) {
					controller.createDoubleClickAdInterstitial("test-" + key,
							parentRequest, adPartnerId, listener);
				}
			} else {
				result = data;
			}

			return result;
		}
		// Returns the listener built for the chosen library. If no branch matches, such as
		// selector -1 with library type 4 or an unknown selector, control breaks out and the
		// original data is returned.
		case 20007: {
			int adLibType = (Integer) params[0];
			AdBannerRequestController brc = (AdBannerRequestController) params[1];
			// Note the order: success comes from params[2] and fail from params[3].
			Runnable fail = (Runnable) params[3];
			Runnable success = (Runnable) params[2];
			String key = (String) params[4];
			Activity activity = (Activity) params[5];
			View view = (View) params[6];

			if (adBannerLibToCheck == 3) {
				return brc.createDoubleClickListener(success, fail, "test-"
						+ key, activity, view);
			} else if (adBannerLibToCheck == 2) {
				return brc.createAdMarvelListener(success, fail, "test-" + key,
						activity);
			} else if (adBannerLibToCheck == -1) {
				// In the -1 branch the caller's library type is read again from params[0], the
				// same value as adLibType.
				int alt = (Integer) params[0];
				if (alt == 3) {
					return brc.createDoubleClickListener(success, fail,
							"test-" + key, activity, view);
				} else if (alt == 2) {
					return brc.createAdMarvelListener(success, fail, "test-"
							+ key, activity);
				}
			}
			break;
		}
		// Here the controller is at params[0] and the library type at params[1], the reverse of
		// cases 20007 and 20001. Unmatched cases fall through to returning data.
		case 20005: {
			AdBannerRequestController brc = (AdBannerRequestController) params[0];
			int adLibType = (Integer) params[1];
			RelativeLayout container = (RelativeLayout) params[2];

			if (adBannerLibToCheck == 3) {
				return brc.createDoubleClickBannerForBlock(container);
			} else if (adBannerLibToCheck == 2) {
				return brc.createAdMarvelBannerForBlock(container);
			} else if (adBannerLibToCheck == -1) {
				if (adLibType == 3) {
					return brc.createDoubleClickBannerForBlock(container);
				} else if (adLibType == 2) {
					return brc.createAdMarvelBannerForBlock(container);
				}
			}
			break;
		}
		case 20003: {
			// Same layout as 20005: the library type is params[1] and the controller params[0];
			// activity and container come from params[2] and params[3].
			int adLibType = (Integer) params[1];
			AdBannerRequestController rb = (AdBannerRequestController) params[0];
			Activity activity = (Activity) params[2];
			ViewGroup container = (ViewGroup) params[3];

			if (adBannerLibToCheck == 3) {
				return rb.createAndAddDoubleClickBanner(activity, container);
			} else if (adBannerLibToCheck == 2) {
				return rb.createAndAddAdMarvelBanner(activity, container);
			} else if (adBannerLibToCheck == -1) {
				if (adLibType == 3) {
					return rb.createAndAddDoubleClickBanner(activity, container);
				} else if (adLibType == 2) {
					return rb.createAndAddAdMarvelBanner(activity, container);
				}
			}

			break;
		}
		// With a fixed selector, the test ids are written into the caller's AdRequestProperties
		// before the request is built, so rp is changed in place; with -1, rp is forwarded
		// untouched. Unlike the other banner cases, an unmatched selector returns null rather than
		// data.
		case 20001: {
			int adLibType = (Integer) params[0];
			AdBannerRequestController rb = (AdBannerRequestController) params[1];
			String key = (String) params[2];
			WithInterstitialRequest parentRequest = (WithInterstitialRequest) params[3];
			View bannerView = (View) params[4];
			Object listener = params[5];
			AdRequestProperties rp = (AdRequestProperties) params[6];

			if (adBannerLibToCheck == 3) {
				// The banner unit id goes in through setSiteId. The listener and view are cast to
				// the DoubleClick types, so they must match the chosen library or a
				// ClassCastException is thrown.
				rp.setSiteId(testBannerUnitId);
				rp.setAdParameters(testTargetParams);
				return rb
						.createDoubleClickBannerRequest("test-" + key,
								parentRequest, rp, (AdListener) listener,
								(PublisherAdView) bannerView);
			} else if (adBannerLibToCheck == 2) {
				rp.setSiteId(testBannerSiteId);
				rp.setPartnerId(testBannerPartnerId);
				rp.setAdParameters(testBannerTargetParams);
				return rb.createAdMarvelBannerRequest("test-" + key,
						parentRequest, rp,
						(AdMarvelView.AdMarvelViewListener) listener,
						(AdMarvelView) bannerView);
			} else if (adBannerLibToCheck == -1) {
				int alt = (Integer) params[0];
				if (alt == 3) {
					return rb.createDoubleClickBannerRequest("test-" + key,
							parentRequest, rp, (AdListener) listener,
							(PublisherAdView) bannerView);
				} else if (alt == 2) {
					return rb.createAdMarvelBannerRequest("test-" + key,
							parentRequest, rp,
							(AdMarvelView.AdMarvelViewListener) listener,
							(AdMarvelView) bannerView);
				}
			}
			return null;
		}
		}
		return data;
	}

	@Override
	public void executeTest(int type, final Object... params) {
		if (!enabled)
			return;

		switch (type) {
		// Shows a long toast with the holder's key, or "<no-holder>" when the holder is null. It
		// is posted through runOnUiThread on the controller's activity, so the toast is shown on
		// the UI thread whichever thread calls this.
		case 307: {
			final InterstitialController controller = (InterstitialController) params[0];
			InterstitialController.InterstitialAdHolder holder = (InterstitialController.InterstitialAdHolder) params[1];
			final String message = holder == null ? "<no-holder>"
					: holder.key;
			final Activity activity = controller.getActivity().asActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity,
							"Interstitial Fail : " + message, Toast.LENGTH_LONG)
							.show();
				}
			});
			break;
		}
		// Issues the banner request through the chosen library. The banner must be the matching
		// request subclass for the cast to succeed, and an unmatched selector issues nothing.
		case 20009: {
			int adLib = (Integer) params[0];
			AdBannerRequestController brc = (AdBannerRequestController) params[1];
			AdBannerRequest banner = (AdBannerRequest) params[2];
			if (adBannerLibToCheck == 3) {
				brc.createDoubleClickRequest((DoubleClickBannerRequest) banner);
			} else if (adBannerLibToCheck == 2) {
				brc.createAdMarvelRequest((AdMarvelBannerRequest) banner);
			} else if (adBannerLibToCheck == -1) {
				if (adLib == 3) {
					brc.createDoubleClickRequest((DoubleClickBannerRequest) banner);
				} else if (adLib == 2) {
					brc.createAdMarvelRequest((AdMarvelBannerRequest) banner);
				}
			}
			break;
		}
		}
	}

	@Override
	public View createConfigurationView(Activity activity,
			final Runnable onConfigurationComplete) {
		// The editor is seeded from the current configuration. The compile callback applies and
		// persists the edited result before running onConfigurationComplete, so the caller sees
		// the updated fields.
		final TesterJsonConfigurationEditorBuilder builder = new TesterJsonConfigurationEditorBuilder(
				context);
		builder.fromJson((JSONObject) getConfiguration());

		builder.compile(new Runnable() {
			@Override
			public void run() {
				setConfiguration(builder.getResult());
				onConfigurationComplete.run();
			}
		});

		return builder.getView();
	}

	@Override
	public Object getConfiguration() {

		// A cached object is returned directly, so preferences are read only while no
		// configuration has been set or built.
		if (configuration != null) {
			return configuration;
		}

		String value = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("AD_INTERSTITIAL_TESTER_CONFIG", null);

		try {
			// When nothing is stored, the object is built from the current field values under the
			// same keys setConfiguration reads, for example adLibToCheck under "adLibType".
			if (TextUtils.isEmpty(value)) {
				configuration = new JSONObject().put("enabled", enabled)
						.put("adLibType", adLibToCheck)
						.put("adUnitId", testAdUnitId)
						.put("siteId", testSiteId)
						.put("partnerId", testPartnerId)
						.put("targetParams", testTargetParams)
						.put("adBannerLibType", adBannerLibToCheck)
						.put("adBannerUnitId", testBannerUnitId)
						.put("bannerSiteId", testBannerSiteId)
						.put("bannerPartnerId", testBannerPartnerId)
						.put("bannerTargetParams", testBannerTargetParams);
			} else {
				configuration = new JSONObject(value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			configuration = null;
		}

		return configuration;
	}

	@Override
	public void setConfiguration(Object config) {
		// Null, or any type other than JSONObject or String, is handed to the superclass, and the
		// fields keep their current values.
		if (config == null
				|| (!(config instanceof JSONObject) && !(config instanceof String))) {
			super.setConfiguration(config);
			return;
		}

		JSONObject cfg = null;

		// A String is parsed into a JSONObject first, so stored text and JSON objects are handled
		// the same way below.
		if (config instanceof String) {
			try {
				String value = (String) config;
				cfg = new JSONObject(value);
			} catch (JSONException e) {
				e.printStackTrace();
				cfg = null;
			}
		} else {
			cfg = (JSONObject) config;
		}

		// Each opt call falls back to its DEFAULT_ constant when the key is absent. A partial
		// object such as {"adLibType":2} therefore switches interstitials to the AdMarvel path and
		// resets every other field to its default.
		enabled = cfg.optBoolean("enabled", DEFAULT_enabled);

		adLibToCheck = cfg.optInt("adLibType", DEFAULT_adLibToCheck);
		adBannerLibToCheck = cfg.optInt("adBannerLibType",
				DEFAULT_adBannerLibToCheck);

		testAdUnitId = cfg.optString("adUnitId", DEFAULT_testAdUnitId);
		testBannerUnitId = cfg.optString("adBannerUnitId",
				DEFAULT_testBannerAdUnitId);

		testSiteId = cfg.optString("siteId", DEFAULT_testSiteId);
		testPartnerId = cfg.optString("partnerId", DEFAULT_testPartnerId);
		testTargetParams = cfg.optString("targetParams",
				DEFAULT_testTargetParams);

		testBannerSiteId = cfg
				.optString("bannerSiteId", DEFAULT_testBannerSiteId);
		testBannerPartnerId = cfg.optString("bannerPartnerId",
				DEFAULT_testBannerPartnerId);
		testBannerTargetParams = cfg.optString("bannerTargetParams",
				DEFAULT_testBannerTargetParams);

		// The text is stored under the key getConfiguration reads. commit() writes synchronously,
		// so the value is in place before this method returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("AD_INTERSTITIAL_TESTER_CONFIG", cfg.toString())
				.commit();

		// Caching cfg makes later getConfiguration calls return it without reading preferences
		// again.
		configuration = cfg;
	}

}
