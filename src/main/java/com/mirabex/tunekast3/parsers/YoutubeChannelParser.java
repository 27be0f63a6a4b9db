package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.YoutubeChannel;
import com.mirabex.tunekast3.models.YoutubeVideoEpisode;

import org.json.JSONObject;

/**
 * A YouTube Data API search answer ("kind", "etag", "nextPageToken", "pageInfo", "items" with "id"
 * and "snippet", or "error" with "code" and "message"); the channel keeps the raw answer.
 */
public class YoutubeChannelParser extends JsonModelParser<YoutubeChannel> {

	@Override
	protected YoutubeChannel parseJson(JSONObject json, String value) {
		YoutubeChannel channel = new YoutubeChannel();
		JSONObject error = json.optJSONObject("error");
		// An error does not stop the reading of the other fields.
		if (error != null) {
			channel.setHasError(true);
			channel.setErrorCode(error.optString("code"));
			channel.setErrorMessage(error.optString("message"));
		}
		channel.setKind(json.optString("kind"));
		channel.setEtag(json.optString("etag"));
		channel.setNextPageToken(json.optString("nextPageToken"));
		JSONObject pageInfo = json.optJSONObject("pageInfo");
		if (pageInfo != null) {
			channel.setPageInfoTotalResults(pageInfo.optInt("totalResults"));
			channel.setPageInfoResultsPerPage(pageInfo.optInt("resultsPerPage"));
		}
		for (JSONObject item : objects(json, "items")) {
			JSONObject snippet = item.optJSONObject("snippet");
			// Items without a snippet are skipped, since the title and the channel id come from
			// it.
			if (snippet == null) {
				continue;
			}
			// a search answer also lists channels and playlists: only results with a videoId are videos
			JSONObject id = item.optJSONObject("id");
			String videoId = id != null ? id.optString("videoId") : "";
			if (videoId.length() == 0) {
				continue;
			}
			// The channel id comes from the first video result; later results don't change it.
			if (channel.getChannelId() == null) {
				channel.setChannelId(snippet.optString("channelId"));
			}
			YoutubeVideoEpisode episode = new YoutubeVideoEpisode();
			episode.setVideoId(videoId);
			episode.setTitle(snippet.optString("title"));
			episode.setDescription(snippet.optString("description"));
			JSONObject thumbnails = snippet.optJSONObject("thumbnails");
			// "high" is used whenever that key exists, else "default"; if the chosen entry isn't
			// an object, the url is "".
			JSONObject thumbnail = thumbnails == null ? null
					: thumbnails.has("high") ? thumbnails.optJSONObject("high") : thumbnails.optJSONObject("default");
			episode.setImageUrl(thumbnail != null ? thumbnail.optString("url") : "");
			channel.addEpisode(episode);
		}
		channel.setJsonData(value);
		channel.setLoadComplete(true);
		return channel;
	}
}
