/*
 * Copies the now-playing answer into a CurrentMaster field by field, then adds one
 * CurrentMasterItem for each object in items and marks the master loaded.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;

import org.json.JSONObject;

/**
 * Reads the now-playing answer: polling, pre-roll and ad settings and the now-playing items.
 */
public class CurrentMasterParser extends JsonModelParser<CurrentMaster> {

	@Override
	protected CurrentMaster parseJson(JSONObject json, String text) {
		CurrentMaster master = new CurrentMaster();
		// The master keeps the answer text exactly as received, next to the parsed fields.
		master.setJsonData(text);
		master.setPollingURL(json.optString("polling_url"));
		// A missing polling_time reads as 0, and a missing polling_url as "".
		master.setPollingTime(json.optInt("polling_time"));
		master.setPreRollAudioUrl(json.optString("pre_roll_audio_url"));
		// The interval is kept as a string and is not parsed to a number.
		master.setPreRollAudioInterval(json.optString("pre_roll_audio_interval"));
		master.setAdSiteId(json.optString("ad_site_id"));
		master.setAdPartherId(json.optString("ad_partner_id"));
		master.setAdParameters(json.optString("ad_parameters"));
		master.setAdWidth(json.optString("ad_width"));
		master.setAdHeight(json.optString("ad_height"));
		master.setAdPoll(json.optString("ad_poll"));
		master.setAdInterstitialImageSiteId(json.optString("ad_interstitial_image_site_id"));
		master.setAdInterstitialImagePartnerId(json.optString("ad_interstitial_image_partner_id"));
		master.setAdInterstitialImageParameters(json.optString("ad_interstitial_image_parameters"));
		master.setAdInterstitialImageWidth(json.optString("ad_interstitial_image_width"));
		master.setAdInterstitialImageHeight(json.optString("ad_interstitial_image_height"));
		// The only field here with a non-zero fallback: a missing key gives 2, while an explicit 0
		// stays 0.
		master.setAdInterstitialImageLibType(json.optInt("ad_interstitial_image_lib_type", 2));
		// Read as a long, 0 when missing.
		master.setAdInterstitialPoll(json.optLong("ad_interstitial_poll"));
		// Only stored; this parser doesn't compare it with the items.
		master.setItemsMd5(json.optString("items_md5"));
		// Items keep array order; entries that are not objects are skipped, and a missing key
		// leaves the list empty.
		for (JSONObject o : objects(json, "items")) {
			CurrentMasterItem item = new CurrentMasterItem();
			item.setLine1(o.optString("line1"));
			item.setLine2(o.optString("line2"));
			item.setLine3(o.optString("line3"));
			item.setCellImageUrl(o.optString("cell_img"));
			item.setCellImageMd5(o.optString("cell_img_md5"));
			item.setCellAtnType(o.optString("cell_atn_type"));
			item.setCellAtnUrl(o.optString("cell_atn_url"));
			master.addCurrentMasterItem(item);
		}
		master.setLoadComplete(true);
		return master;
	}
}
