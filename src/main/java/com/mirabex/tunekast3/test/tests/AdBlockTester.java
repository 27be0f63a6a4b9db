/*
 * Test hook that changes data the app passes in. For type 312 it blanks the URL string, because
 * noAdSync starts true and nothing here clears it. For type 1102 it sets the station profile's ad
 * sync to 0. For executeTest type 301 it only logs the interstitial holder's key and library type.
 */
package com.mirabex.tunekast3.test.tests;

import android.content.Context;

import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.logging.Log;
import com.axhive.logging.LogFactory;

import roboguice.RoboGuice;

public class AdBlockTester extends SimpleTester {

	private boolean noAdInterstitials = true;
	private boolean noAdSync = true;
	private Context context;

	
	public AdBlockTester(TestingHelper helper, Context context) {
		super(helper);
		// RoboGuice injects this object's members using the injector tied to the given context,
		// before the context field is stored.
		RoboGuice.injectMembers(context, this);
		this.context = context;
	}

	@Override
	public String getName() {
		return "AdBlock";
	}

	@Override
	public String getDescription() {
		return "Block ad video and interstitials";
	}

	@Override
	public Object prepareTestData(int type, Object dataReal, Object... params) {
		switch (type) {
		case 312: {
			String url = (String) dataReal;
			if(noAdSync)
				url = "";
			dataReal = url;
			break;
		}
		case 1102: {
			StationProfile profile = (StationProfile)dataReal;
			// This branch does not check noAdSync, so every type 1102 profile is changed in place
			// and the same object is returned.
			profile.setAdSync(0);
			break;
		}
		}
		return dataReal;
	}

	@Override
	public void executeTest(int type, Object... params) {
		if (type == 301 && noAdInterstitials) {
			InterstitialController.InterstitialAdHolder holder = (InterstitialController.InterstitialAdHolder) params[0];
			Log log = LogFactory.get();
			log.i(AdBlockTester.class, "Block ad interstitial request from : " + holder.key + ", libType: " + holder.adLibType);
		}
	}


}
