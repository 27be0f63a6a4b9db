/*
 * Holds one row of a podcast search result, which is either a whole podcast (type 1) or a single
 * episode (type 2), and adapts that row to the list-item contract of PodcastActivity. The type
 * field decides every list accessor. Podcast rows show the line name and description and the
 * square-or-regular image, while episode rows show the show name, the episode description and the
 * cell image. setupBundle and getActivityClass branch on the same type and autoplay flag, so the
 * extras each branch writes match the activity that is chosen. Equality and hashing rest on
 * podcastId, and podcastEpisodeId is also compared when it is set.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.tunekast3.activities.EpisodeActivity;
import com.mirabex.tunekast3.activities.PodcastActivity;
import com.mirabex.tunekast3.activities.PodcastEpisodeActivity;
import com.mirabex.tunekast3.activities.VideoActivity;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;

public class PodcastSearchResultItem implements Serializable, JsonStorable, PodcastActivity.PodcastListItem {

	/**
	 * Values for the type field. Any other value, including the default 0, makes both type checks
	 * false, so every list accessor and setupBundle take the episode branch.
	 */
	public static final int TYPE_PODCAST_EPISODES = 1;
	public static final int TYPE_EPISODE = 2;
	
	private String podcastId;
	private String podcastEpisodeId;
	private String lineName;
	private String lineDescription;
	private String lineAdditionalDescription;
	private String imageUrl;
	private String imageUrlMd5;
	private String imageSquareUrl;
	private String imageSquareMd5;	
	private String imageWidth;
	private String imageHeight;
	private String imageTagId;
	private String categoryName;	
	private String cellImageUrl;
	private String cellImageMd5;
	private String cellText;	
	private String cellAtn;
	private String audioUrl;
	private String cellDest;	
	private String podcastHost;
	private String podcastShow;
	private String podcastEpisodeDescription;	
	private String preRollVideoSiteId;
	private String preRollVideoPartnerId;
	private String preRollVideoParameters;
	private int preRollVideoRestartTimeout;	
	private int preRollVideoPreRollAudio;
	private int preRollVideoLibType;
	
	
	private String preRollAudioUrl;
	
	private String viewType;	
	/**
	 * getJsonData returns this unchanged and ignores its context argument, so it stays null until
	 * setJsonData is called.
	 */
	private String jsonData;	
	private String nxtScrnUrl; 
	
	private boolean isLoadComplete;
	
	private int type;	
	
	@Override
	public boolean getLoadComplete() {
		return isLoadComplete;
	}

	@Override
	public void setLoadComplete(boolean isLoadComplete) {
		this.isLoadComplete = isLoadComplete;
	}

	@Override
	public String getJsonData(Context context) {
		return jsonData;
	}

	@Override
	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	public String getPodcastId() {
		return podcastId;
	}

	public void setPodcastId(String podcastId) {
		this.podcastId = podcastId;
	}

	public String getPodcastEpisodeId() {
		return podcastEpisodeId;
	}

	public void setPodcastEpisodeId(String podcastEpisodeId) {
		this.podcastEpisodeId = podcastEpisodeId;
	}

	public String getLineName() {
		return lineName;
	}

	public void setLineName(String lineName) {
		this.lineName = lineName;
	}

	public String getLineDescription() {
		return lineDescription;
	}

	public void setLineDescription(String lineDescription) {
		this.lineDescription = lineDescription;
	}	
	
	public String getLineAdditionalDescription() {
		return lineAdditionalDescription;
	}

	public void setLineAdditionalDescription(String lineAdditionalDescription) {
		this.lineAdditionalDescription = lineAdditionalDescription;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrlMd5() {
		return imageUrlMd5;
	}

	public void setImageUrlMd5(String imageUrlMd5) {
		this.imageUrlMd5 = imageUrlMd5;
	}

	public String getImageSquareUrl() {
		return imageSquareUrl;
	}

	public void setImageSquareUrl(String imageSquareUrl) {
		this.imageSquareUrl = imageSquareUrl;
	}

	public String getImageSquareMd5() {
		return imageSquareMd5;
	}

	public void setImageSquareMd5(String imageSquareMd5) {
		this.imageSquareMd5 = imageSquareMd5;
	}

	public String getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(String imageWidth) {
		this.imageWidth = imageWidth;
	}

	public String getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(String imageHeight) {
		this.imageHeight = imageHeight;
	}

	public String getImageTagId() {
		return imageTagId;
	}

	public void setImageTagId(String imageTagId) {
		this.imageTagId = imageTagId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getCellImageUrl() {
		return cellImageUrl;
	}

	public void setCellImageUrl(String cellImageUrl) {
		this.cellImageUrl = cellImageUrl;
	}

	public String getCellImageMd5() {
		return cellImageMd5;
	}

	public void setCellImageMd5(String cellImageMd5) {
		this.cellImageMd5 = cellImageMd5;
	}

	public String getCellText() {
		return cellText;
	}

	public void setCellText(String cellText) {
		this.cellText = cellText;
	}

	public String getCellAtn() {
		return cellAtn;
	}

	public void setCellAtn(String cellAtn) {
		this.cellAtn = cellAtn;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public String getCellDest() {
		return cellDest;
	}

	public void setCellDest(String cellDest) {
		this.cellDest = cellDest;
	}

	public String getPodcastHost() {
		return podcastHost;
	}

	public void setPodcastHost(String podcastHost) {
		this.podcastHost = podcastHost;
	}

	public String getPodcastShow() {
		return podcastShow;
	}

	public void setPodcastShow(String podcastShow) {
		this.podcastShow = podcastShow;
	}

	public String getPodcastEpisodeDescription() {
		return podcastEpisodeDescription;
	}

	public void setPodcastEpisodeDescription(String podcastEpisodeDescription) {
		this.podcastEpisodeDescription = podcastEpisodeDescription;
	}

	public String getViewType() {
		return viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public String getNxtScrnUrl() {
		return nxtScrnUrl;
	}

	public void setNxtScrnUrl(String nxtScrnUrl) {
		this.nxtScrnUrl = nxtScrnUrl;
	}
	
	public String getAnyImageUrl() {
		// Prefers the square image and falls back to imageUrl when the square URL is null or "".
		// The result can still be null if both are unset.
		return TextUtils.isEmpty(imageSquareUrl) ? imageUrl : imageSquareUrl;
	}
	
	public String getMd5ForAnyImage() {
		// Applies the same fallback to the MD5 values, but it tests imageSquareMd5 on its own. If
		// only one of the square URL and square MD5 is set, the URL and MD5 returned here come
		// from different images.
		return TextUtils.isEmpty(imageSquareMd5) ? imageUrlMd5 : imageSquareMd5;
	}

	@Override
	public int hashCode() {
		// Hashes only podcastId. equals only succeeds when the podcastIds match or are both null,
		// so equal items always get the same hash.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((podcastId == null) ? 0 : podcastId.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object o) {
		if(this == o)
			return true;
		if(o == null)
			return false;
		
		// Exact class comparison, so an instance of a subclass never equals an instance of this
		// class.
		if(getClass() != o.getClass())
			return false;		
		
		PodcastSearchResultItem item = (PodcastSearchResultItem)o;		
		// With a null podcastId, the other podcastId must also be null, and the episode ids are
		// not compared at all.
		if(podcastId == null) {
			if(item.podcastId != null) return false;
		} else {
			// With a non-null podcastId but a null episode id, equality needs the other episode id
			// to be null and the podcast ids to match.
			if(podcastEpisodeId == null) {
				if(item.podcastEpisodeId != null || !podcastId.equals(item.podcastId)) return false;
			} else {
				if(!podcastId.equals(item.podcastId) || !podcastEpisodeId.equals(item.podcastEpisodeId)) return false;				
			}
		}
		
		return true;
	}
	
	public int getType() {
		return type;
	}
	
	public boolean isPodcastEpisodesType() {
		return type == TYPE_PODCAST_EPISODES;
	}
	
	public boolean isEpidodesType() {
		return type == TYPE_EPISODE;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	

	@Override
	public String toString() {		
		return "PodcastSearchResultItem{" +
					"podcastId='" + podcastId + '\'' +
					", podcastEpisodeId='" + podcastEpisodeId + '\'' +
					", lineName='" + lineName + '\'' +
					", lineDescription='" + lineDescription + '\'' +
					", lineAdditionalDescription='" + lineAdditionalDescription + '\'' +
					", imageUrl='" + imageUrl + '\'' +
					", imageUrlMd5='" + imageUrlMd5 + '\'' +
					", imageSquareUrl='" + imageSquareUrl + '\'' +
					", imageSquareMd5='" + imageSquareMd5 + '\'' +
					", imageWidth='" + imageWidth + '\'' +
					", imageHeight='" + imageHeight + '\'' +
					", imageTagId='" + imageTagId + '\'' +
					", categoryName='" + categoryName + '\'' +
					", cellImageUrl='" + cellImageUrl + '\'' +
					", cellImageMd5='" + cellImageMd5 + '\'' +
					", cellText='" + cellText + '\'' +
					", cellAtn='" + cellAtn + '\'' +
					", audioUrl='" + audioUrl + '\'' +
					", cellDest='" + cellDest + '\'' +
					", podcastHost='" + podcastHost + '\'' +
					", podcastShow='" + podcastShow + '\'' +
					", podcastEpisodeDescription='" + podcastEpisodeDescription + '\'' +
					", preRollVideoRestartTimeout=" + preRollVideoRestartTimeout +
					", preRollVideoPreRollAudio=" + preRollVideoPreRollAudio +
					", preRollVideo (SiteId='" + preRollVideoSiteId + '\'' +
									", LibType='" + preRollVideoLibType + '\'' +
									", PartnerId='" + preRollVideoPartnerId + '\'' +
									", Parameters='" + preRollVideoParameters + '\'' +
									" )" +
					", viewType='" + viewType + '\'' +
					", jsonData='" + jsonData + '\'' +
					", nxtScrnUrl='" + nxtScrnUrl + '\'' +					
					'}';
	}

	@Override
	public String listGetName() {
		// Episode rows use the show name as their list title, not lineName.
		return isPodcastEpisodesType() ? getLineName() : getPodcastShow();
	}

	@Override
	public String listGetDescription() {
		return isPodcastEpisodesType() ? getLineDescription() : getPodcastEpisodeDescription();
	}

	@Override
	public String listGetImageUrl() {
		return isPodcastEpisodesType() ? getAnyImageUrl() : getCellImageUrl();
	}

	@Override
	public String listGetImageMd5() {
		return isPodcastEpisodesType() ? getMd5ForAnyImage() : getCellImageMd5();

	}

	@Override
	public String listGetImageWidth() {
		// Episode rows carry no image size and report "" here and in listGetImageHeight.
		return isPodcastEpisodesType() ? getImageWidth() : "";
	}

	@Override
	public String listGetImageHeight() {
		return isPodcastEpisodesType() ? getImageHeight() : "";
	}

	@Override
	public void setupBundle(ParserFactory factory, Bundle extras, boolean isAutoPlay) {
		// Podcast rows pass only text and the next-screen URL and leave episode loading to
		// PodcastEpisodeActivity.
		if(isPodcastEpisodesType()) {
			extras.putString("EXTRA_PODCAST_ADDITONAL_DESCRIPTION", getLineAdditionalDescription());
			extras.putString("EXTRA_PODCAST_DESCRIPTION", getLineDescription());
			extras.putString("SHARED_NEXT_SCREEN_URL", getNxtScrnUrl());
		} else if (isAutoPlay){
            extras.putString("uri", getNxtScrnUrl());
            extras.putBoolean("finish_on_completion", true);
        }
        else {
			// Otherwise a single Episode is built from this row: the show name becomes the title
			// and the duration is left empty.
			Episode episode = new Episode();
			episode.setAudioUrl(getAudioUrl());
			episode.setDuration("");
			episode.setEpisodeDescription(getPodcastEpisodeDescription());
			episode.setEpisodeTitle(getPodcastShow());
			episode.setId(getPodcastEpisodeId());

			DownloadItem downloadItem = new DownloadItem();
			downloadItem.setEpisode(episode);
			downloadItem.setPodcastId(getPodcastId());
			downloadItem.setPodcastImgUrl(getAnyImageUrl());
			downloadItem.setPodcastImgMd5(getMd5ForAnyImage());
			downloadItem.setPodcastImgHeight(getImageHeight());
			downloadItem.setPodcastImgWidth(getImageWidth());
			downloadItem.setPodcastName(getPodcastShow());			
			
			// This is null when the pre-roll site id or partner id is missing.
			downloadItem.setAdInterstitialData(extractPreRollVideoData());
			
			downloadItem.setPodcastPreRollVideoPeriod(getPreRollVideoRestartTimeout());
			downloadItem.setPodcastPreRollAudioVideoState(getPreRollVideoPreRollAudio());
			
			downloadItem.setPodcastPreRollAudioUrl(getPreRollAudioUrl());
			
			// Falls back from the episode description to lineDescription and then to "", so the
			// description stored in the DownloadItem is never null.
			String description = getPodcastEpisodeDescription();					
			if(TextUtils.isEmpty(description)) {				
				description = getLineDescription();
				if(TextUtils.isEmpty(description)) {
					description = "";
				}				
			} 
			downloadItem.setPodcastDescription(description);
			
			downloadItem.setTrackName(getLineAdditionalDescription());
			// The item is played straight from these extras, with downloads not used and
			// next/previous navigation turned off.
			extras.putBoolean("EXTRA_USE_DOWNLOADS", false);	
			extras.putBoolean("EXTRA_DISABLE_NEXT_PREV_EPISODE", true);
			// The cast requires the factory to return a DownloadItemParser for DownloadItem.class.
			// The JSON is stored under the key "DownloadItem".
			DownloadItemParser parser = (DownloadItemParser) factory.getParser(DownloadItem.class);
			String json = parser.serialize(downloadItem, null).toString();
			extras.putString(DownloadItem.class.getSimpleName(), json);
		}
	}

	public int getPreRollVideoRestartTimeout() {
		return preRollVideoRestartTimeout;
	}

	public void setPreRollVideoRestartTimeout(int preRollVideoRestartTimeout) {
		this.preRollVideoRestartTimeout = preRollVideoRestartTimeout;
	}

	public int getPreRollVideoPreRollAudio() {
		return preRollVideoPreRollAudio;
	}

	public void setPreRollVideoPreRollAudio(int preRollVideoPreRollAudio) {
		this.preRollVideoPreRollAudio = preRollVideoPreRollAudio;
	}

	public String getPreRollVideoSiteId() {
		return preRollVideoSiteId;
	}

	public void setPreRollVideoSiteId(String preRollVideoSiteId) {
		this.preRollVideoSiteId = preRollVideoSiteId;
	}

	public String getPreRollVideoPartnerId() {
		return preRollVideoPartnerId;
	}
		
	public int getPreRollVideoLibType() {
		return preRollVideoLibType;
	}

	public void setPreRollVideoLibType(int preRollVideoLibType) {
		this.preRollVideoLibType = preRollVideoLibType;
	}

	public void setPreRollVideoPartnerId(String preRollVideoPartnerId) {
		this.preRollVideoPartnerId = preRollVideoPartnerId;
	}

	public String getPreRollVideoParameters() {
		return preRollVideoParameters;
	}

	public void setPreRollVideoParameters(String preRollVideoParameters) {
		this.preRollVideoParameters = preRollVideoParameters;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Class getActivityClass(boolean isAutoPlay) {
		// Podcast rows always open PodcastEpisodeActivity, whatever isAutoPlay is. Episode rows
		// open VideoActivity when autoplaying and EpisodeActivity otherwise.
		return isPodcastEpisodesType() ? PodcastEpisodeActivity.class :
                (isAutoPlay ? VideoActivity.class : EpisodeActivity.class);
	}
	
	public String getPreRollAudioUrl() {
		return preRollAudioUrl;
	}

	public void setPreRollAudioUrl(String preRollAudioUrl) {
		this.preRollAudioUrl = preRollAudioUrl;
	}
	
	/**
	 * Builds pre-roll ad data only when both the site id and the partner id are non-empty, and
	 * returns null otherwise. Parameters and lib type are copied as they are, even when empty or
	 * 0, and the result is marked load-complete.
	 */
	public AdInterstitialData extractPreRollVideoData() {		
		AdInterstitialData data = null;
		if(!TextUtils.isEmpty(preRollVideoSiteId) && 
				!TextUtils.isEmpty(preRollVideoPartnerId)) {
			data = new AdInterstitialData();
			data.setLoadComplete(true);
			data.setPartnerId(preRollVideoPartnerId);
			data.setSiteId(preRollVideoSiteId);
			data.setParameters(preRollVideoParameters);
			data.setAdLibType(preRollVideoLibType);					
		}
		return data;
	}
}
