/*
 * Holds one menu entry's attributes as plain strings filled through setters, together with the
 * analytics event to send when the entry is used. eventName is the only field with a non-null
 * default; every other field stays null until it is set.
 */
package com.mirabex.tunekast3.models;

/**
 * One entry of the station's menu (navigation control). An entry named "ad" is the menu's ad slot.
 */
public class MenuItem {

	private String name;
	private String appRefName;
	/**
	 * EventName(null) reports supported() as false because TextUtils.isEmpty treats null as empty.
	 * Callers can therefore ask about the event without testing for null first.
	 */
	private EventName eventName = new EventName(null);
	private String nextScreenTitle;
	private String nextScreenUrl;
	private String srcUrl;
	private String viewType;
	private String viewScreen;
	/**
	 * The enable URL and its md5 are two separate strings, and nothing here ties one to the other.
	 */
	private String enableUrl;
	private String enableMd5;
	/**
	 * The position is kept as text, not as a number.
	 */
	private String baseMenuPosition;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAppRefName() {
		return appRefName;
	}

	public void setAppRefName(String appRefName) {
		this.appRefName = appRefName;
	}

	/** Never null; an entry without an event gives an unsupported one. */
	public EventName getEventName() {
		return eventName;
	}

	/**
	 * Pass new EventName(null) rather than null when there is no event, so that getEventName keeps
	 * returning a usable object.
	 */
	public void setEventName(EventName eventName) {
		this.eventName = eventName;
	}

	public String getNextScreenTitle() {
		return nextScreenTitle;
	}

	public void setNextScreenTitle(String nextScreenTitle) {
		this.nextScreenTitle = nextScreenTitle;
	}

	public String getNextScreenUrl() {
		return nextScreenUrl;
	}

	public void setNextScreenUrl(String nextScreenUrl) {
		this.nextScreenUrl = nextScreenUrl;
	}

	public String getSrcUrl() {
		return srcUrl;
	}

	public void setSrcUrl(String srcUrl) {
		this.srcUrl = srcUrl;
	}

	public String getViewType() {
		return viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public String getViewScreen() {
		return viewScreen;
	}

	public void setViewScreen(String viewScreen) {
		this.viewScreen = viewScreen;
	}

	public String getEnableUrl() {
		return enableUrl;
	}

	public void setEnableUrl(String enableUrl) {
		this.enableUrl = enableUrl;
	}

	public String getEnableMd5() {
		return enableMd5;
	}

	public void setEnableMd5(String enableMd5) {
		this.enableMd5 = enableMd5;
	}

	public String getBaseMenuPosition() {
		return baseMenuPosition;
	}

	public void setBaseMenuPosition(String baseMenuPosition) {
		this.baseMenuPosition = baseMenuPosition;
	}
}
