package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * One item of an RSS or Atom feed (parsers.RssChannelParser). Equality, which RssChannel uses to
 * see a changed feed, takes the texts and the link, not the images or the date.
 */
public class RssItem implements Serializable {

	private static final long serialVersionUID = -2546432541616393187L;

	private String title;
	private String link;
	private String source;
	private String guid;
	private String rssUrl;
	private Date pubDate;
	private ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();

	/**
	 * An image of the item; md5 is the cache key of the image (the encoded URL).
	 */
	public static class ImageInfo implements Serializable {

		private static final long serialVersionUID = 6053770167637391839L;

		public String url;
		public String md5;
		/**
		 * -1 marks a size the feed did not give.
		 */
		public int width = -1;
		public int height = -1;
		public String credit;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public void setRssUrl(String rssUrl) {
		this.rssUrl = rssUrl;
	}

	public void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}

	public ArrayList<ImageInfo> getImages() {
		return images;
	}

	public void setImages(ArrayList<ImageInfo> images) {
		// Replaces the list outright. Passing null makes a later addImage throw.
		this.images = images;
	}

	public void addImage(ImageInfo image) {
		images.add(image);
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, with null counted as 0, so equal items hash alike.
		int result = 1;
		for (String s : new String[] {title, link, source, guid}) {
			result = 31 * result + (s == null ? 0 : s.hashCode());
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		RssItem other = (RssItem) obj;
		// rssUrl, pubDate and images are left out. The same story with a new date or images still
		// counts as equal.
		return same(title, other.title) && same(link, other.link) && same(source, other.source) && same(guid, other.guid);
	}

	private static boolean same(String a, String b) {
		// Two nulls count as equal.
		return a == null ? b == null : a.equals(b);
	}
}
