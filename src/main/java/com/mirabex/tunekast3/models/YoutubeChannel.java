/*
 * Holds a YouTube channel listing that is filled page by page: paging data (next token, results
 * per page, total results), error fields, url and title, next to a list of video episodes that
 * callers append to. As a JsonStorable it caches a JSON string, which getJsonData builds from
 * generateJson only when nothing has been stored. isEol compares the collected episodes with the
 * paging data to tell whether another page is worth fetching.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class YoutubeChannel implements Serializable, JsonStorable {
	private static final long serialVersionUID = 7973233489748981382L;
	private String jsonData;
	private boolean isLoadComplete;
	private String channelId;
	/**
	 * Starts as an empty, non-null list; the accessors below still check for null before using it.
	 */
	private List<YoutubeVideoEpisode> episodes = new ArrayList<YoutubeVideoEpisode>();
	private String kind;
	private String etag;
	private String nextPageToken;
	private int pageInfoResultsPerPage;
	private int pageInfoTotalResults;
	private String ErrorCode;
	private String ErrorMessage;
	private boolean hasError;
	private String url;
	private String title;

    @Override
    public boolean getLoadComplete() {
        return isLoadComplete;
    }

    @Override
    public void setLoadComplete(boolean loadComplete) {
        isLoadComplete = loadComplete;
    }

    @Override
	public String getJsonData(Context context) {
		// A non-empty cached value is reused, whether it came from setJsonData or an earlier call;
		// only a null or empty string is rebuilt, and with generateJson as shown the rebuilt
		// string is "{}".
		if (TextUtils.isEmpty(jsonData)) {
            jsonData = generateJson().toString();
        }
		return jsonData;
	}
    public JSONObject generateJson() {
		JSONObject object = new JSONObject();
		return object;
	}
    @Override
	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	// ============================== GETTERS AND SETTERS ==============================

	public List<YoutubeVideoEpisode> getEpisodes() {
		return episodes;
	}
	public int getSize() {
		return episodes != null ? episodes.size() : 0;
	}
	public void addEpisode(YoutubeVideoEpisode episode) {
		if (episodes != null) {
			episodes.add(episode);
		}
	}
	/**
	 * Negative or out-of-range positions give null instead of throwing; for example, position 3 on
	 * a 3-item list returns null.
	 */
	public YoutubeVideoEpisode getEpisode(int position) {
		YoutubeVideoEpisode episode = (episodes != null) && (position >= 0) &&
				(position < episodes.size()) ? episodes.get(position) : null;
		return episode;
	}
	public void clearPodcastEpisodes() {
		if (episodes != null) {
			episodes.clear();
		}
	}

	public String getChannelId() {
		return channelId;
	}
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getKind() {
		return kind;
	}
	public void setKind(String kind) {
		this.kind = kind;
	}

	public String getEtag() {
		return etag;
	}
	public void setEtag(String etag) {
		this.etag = etag;
	}

	public String getNextPageToken() {
		return nextPageToken;
	}
	public void setNextPageToken(String nextPageToken) {
		this.nextPageToken = nextPageToken;
	}

	public int getPageInfoResultsPerPage() {
		return pageInfoResultsPerPage;
	}
	public void setPageInfoResultsPerPage(int pageInfoResultsPerPage) {
		this.pageInfoResultsPerPage = pageInfoResultsPerPage;
	}

	public int getPageInfoTotalResults() {
		return pageInfoTotalResults;
	}
	public void setPageInfoTotalResults(int pageInfoTotalResults) {
		this.pageInfoTotalResults = pageInfoTotalResults;
	}

	public String getErrorCode() {
		return ErrorCode;
	}
	public void setErrorCode(String errorCode) {
		ErrorCode = errorCode;
	}

	public String getErrorMessage() {
		return ErrorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		ErrorMessage = errorMessage;
	}

	public boolean hasError() {
		return hasError;
	}

	public void setHasError(boolean hasError) {
		this.hasError = hasError;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

    /**
     * True once the episodes collected reach the reported total, or when there is no next page
     * token. For example, 50 of 50 ends paging even if a token remains, and 10 of 50 with an empty
     * token also ends it. This reads episodes directly, so it needs the list to be non-null.
     */
    public boolean isEol() {
        return episodes.size() >= getPageInfoTotalResults() ||  TextUtils.isEmpty(nextPageToken);
    }
}
