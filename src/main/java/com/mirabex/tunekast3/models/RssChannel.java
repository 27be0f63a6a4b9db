/*
 * Holds one RSS channel's title, link, image title and image URL, plus its list of RssItem entries
 * and a needRefresh flag set through MetadataDrivenModel. Equality compares the four strings and
 * the item list field by field. Any channel with needRefresh set compares unequal to every object,
 * itself included, so setting the flag makes the next equality check against it fail.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.polling.MetadataDrivenModel;

import java.io.Serializable;
import java.util.ArrayList;

public class RssChannel implements Serializable, MetadataDrivenModel
{
	private static final long serialVersionUID = 173522043715025899L;

	private String channelTitle;
	private String channelLink;
	private String imageTitle;
	private String imageUrl;

	/**
	 * Starts as an empty list; setItems can replace it, even with null, and hashCode and equals
	 * treat null as a value of its own.
	 */
	private ArrayList<RssItem> items = new ArrayList<RssItem>();

	private boolean needRefresh = false;
	
	
	/**
	 * @return the channelTitle
	 */
	public String getChannelTitle()
	{
		return channelTitle;
	}

	/**
	 * @param channelTitle the channelTitle to set
	 */
	public void setChannelTitle(String channelTitle)
	{
		this.channelTitle = channelTitle;
	}

	/**
	 * @return the channelLink
	 */
	public String getChannelLink()
	{
		return channelLink;
	}

	/**
	 * @param channelLink the channelLink to set
	 */
	public void setChannelLink(String channelLink)
	{
		this.channelLink = channelLink;
	}

	/**
	 * @return the imageTitle
	 */
	public String getImageTitle()
	{
		return imageTitle;
	}

	/**
	 * @param imageTitle the imageTitle to set
	 */
	public void setImageTitle(String imageTitle)
	{
		this.imageTitle = imageTitle;
	}

	/**
	 * @return the imageUrl
	 */
	public String getImageUrl()
	{
		return imageUrl;
	}

	/**
	 * @param imageUrl the imageUrl to set
	 */
	public void setImageUrl(String imageUrl)
	{
		this.imageUrl = imageUrl;
	}

	/**
	 * @return the items
	 */
	public ArrayList<RssItem> getItems()
	{
		// Returns the live list, so adding to it changes this channel and its hash.
		return items;
	}

	/**
	 * @param items the items to set
	 */
	public void setItems(ArrayList<RssItem> items)
	{
		this.items = items;
	}
	
	/**
	 * Get the RSS item with the given index
	 * @param index [in] The given index
	 * @return The RSS item
	 */
	public RssItem getItem(int index)
	{
		// Delegates to ArrayList.get, so an index below 0 or at least items.size() throws
		// IndexOutOfBoundsException rather than returning null.
		return items.get(index);
	}

	public boolean isNeedRefresh()
	{
		return needRefresh;
	}

	@Override
	public void setNeedRefresh(boolean needRefresh)
	{
		this.needRefresh = needRefresh;
	}

	@Override
	public int hashCode()
	{
		// Combines the same five fields that equals compares, in the same order, as result = 31 *
		// result + field hash, with null counting as 0; needRefresh is left out.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((channelLink == null) ? 0 : channelLink.hashCode());
		result = prime * result + ((channelTitle == null) ? 0 : channelTitle.hashCode());
		result = prime * result + ((imageTitle == null) ? 0 : imageTitle.hashCode());
		result = prime * result + ((imageUrl == null) ? 0 : imageUrl.hashCode());
		result = prime * result + ((items == null) ? 0 : items.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Checked before the identity test, so a flagged channel is unequal even to itself; the
		// flag on the other side is checked further down.
		if (needRefresh)
			return false;
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RssChannel other = (RssChannel) obj;
		if (other.isNeedRefresh())
			return false;
		if (channelLink == null)
		{
			if (other.channelLink != null)
				return false;
		} else if (!channelLink.equals(other.channelLink))
			return false;
		if (channelTitle == null)
		{
			if (other.channelTitle != null)
				return false;
		} else if (!channelTitle.equals(other.channelTitle))
			return false;
		if (imageTitle == null)
		{
			if (other.imageTitle != null)
				return false;
		} else if (!imageTitle.equals(other.imageTitle))
			return false;
		if (imageUrl == null)
		{
			if (other.imageUrl != null)
				return false;
		} else if (!imageUrl.equals(other.imageUrl))
			return false;
		if (items == null)
		{
			if (other.items != null)
				return false;
		} else if (!items.equals(other.items))
			return false;
		return true;
	}

}
