/*
 * Turns an RSS or Atom feed into RssItem objects appended to the given RssChannel, by one of two
 * independent routes. parserChannelFromStream walks pull-parser events with a small state machine,
 * collects each item or entry into one reused InternalRssItem, and converts it with toRssItem,
 * which picks one image and resolves relative image URLs against the feed URL's directory.
 * parseChannel builds a DOM from a whole string, fills in the channel's image, title and link,
 * then builds each item directly from its child elements. Both stop at maxItemCount items, add to
 * the list already in the channel, and log errors instead of throwing.
 */
package com.mirabex.tunekast3.parsers;

import android.net.Uri;
import android.text.TextUtils;

import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.axhive.logging.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RssChannelParser {

	/**
	 * Values of tagState, naming which child element the pull loop is currently consuming; they
	 * are only compared in the switch, never ordered or stored.
	 */
	private static final int INTAG_RSS_TITLE = 0;
	private static final int INTAG_RSS_LINK = 1;
	private static final int INTAG_RSS_DESCRIPTION = 2;
	private static final int INTAG_RSS_IMAGE = 3;
	private static final int INTAG_RSS_MEDIA_THUMBNAIL = 4;
	private static final int INTAG_RSS_MEDIA_THUMBNAIL_KEYWORDS = 5;
	private static final int INTAG_RSS_SOURCE = 6;
	private static final int INTAG_RSS_GUID = 7;
	
	private static final int INTAG_ATOM_LINK = 8;
	private static final int INTAG_ATOM_CONTENT = 9;
	private static final int INTAG_ATOM_SUMMARY = 10;

	public RssChannelParser() {
	}
	
	/**
	 * Inside a tracked tag, any event other than the awaited one lands here; only a warning is
	 * logged and the state is kept, so parsing goes on with the next event.
	 */
	private void logIncorrectTag(String waitTag, String tagDescription) {
		LogFactory.get().w(RssChannelParser.class, "Document problem. Wait " + waitTag + ", state: " + tagDescription);
	}
	
	/**
	 * Null becomes an empty string and anything else is trimmed, so text fragments joined later
	 * lose their edge whitespace: " a " then " b " gives "ab".
	 */
	private String notNullT(String src) {
		if (src == null) {
			return "";
		}
		return src.trim();
	}
	
	/**
	 * Stops at END_DOCUMENT or once maxItemCount items have been added, so a value of zero or less
	 * adds nothing. An item is added only when its closing tag is seen. IO and XML errors are
	 * logged and the items added so far stay in the channel. The stream is not closed here.
	 */
	public void parserChannelFromStream(InputStream is, String url,
			RssChannel channel, int maxItemCount) {
		// Base for relative image URLs; it stays empty if anything in the derivation below throws,
		// and relative URLs then stay unchanged.
		String baseUrl = "";
		try {
			Uri uri = Uri.parse(url);
			List<String> segments = uri.getPathSegments();
			String path = "";
			for (int i = 0; i < segments.size() - 1; i++) {
				path = path + segments.get(i) + "/";
			}
			String port = (uri.getPort() != -1) ? ":" + uri.getPort() : "";
			baseUrl = uri.getScheme() + "://" + uri.getHost() + port + "/" + path;
		} catch (Exception ex) {
		}
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			// A null encoding lets the parser choose the encoding from the document itself.
			parser.setInput(is, null);

			int eventType = parser.getEventType();
			// One accumulator serves every item. It is cleared when an item opens and again after
			// conversion, because its text fields are appended to rather than replaced.
			InternalRssItem item = new InternalRssItem();
			int itemCount = 0;
			
			// inItem is true between an item or entry start tag and its end tag; inTag is true
			// while a tracked child, whose kind is tagState, is being consumed. Each pass takes
			// exactly one of three branches: outside an item, inside a tracked tag, or inside an
			// item watching for the item's end or a tracked start tag.
			boolean inItem = false;
			boolean inTag = false;
			int tagState = 0;
			while (eventType != XmlPullParser.END_DOCUMENT && itemCount < maxItemCount) {
				// needToRead is set to false when a start tag must be handled again on the next
				// pass by its tagState case, which reads attributes from that same event. This is
				// done for Atom link, media:thumbnail, content and summary.
				boolean needToRead = true;
				// not in item
				if (!inItem) {
					if (eventType == XmlPullParser.START_TAG) {
						String tagName = parser.getName();
						// Names match without regard to case: item for RSS, entry for Atom. An
						// empty <item/> has no children and is skipped. Channel-level elements
						// before the first item are ignored on this route.
						if ("item".equalsIgnoreCase(tagName) || "entry".equalsIgnoreCase(tagName)) {
							if (!parser.isEmptyElementTag()) {
								item.clear();
								inItem = true;
							} 
						}
					}
				} else if (inTag) {
					// Text cases append every TEXT fragment until the matching end tag, so text
					// split around entities or CDATA is joined. A nested element inside, for
					// example, title is only logged, and the state ends only at </title>.
					switch (tagState) {
					case INTAG_RSS_TITLE:
						if (parser.getEventType() == XmlPullParser.TEXT) {
							item.title = item.title + notNullT(parser.getText());
						} else if (parser.getEventType() == XmlPullParser.END_TAG && "title".equalsIgnoreCase(parser.getName())) {
							inTag = false;
						} else {
							logIncorrectTag("</title>", parser.getPositionDescription());
						}
						break;
					case INTAG_RSS_LINK:
						if (parser.getEventType() == XmlPullParser.TEXT) {
							item.link = item.link + notNullT(parser.getText());
						} else if (parser.getEventType() == XmlPullParser.END_TAG && "link".equalsIgnoreCase(parser.getName())) {
							inTag = false;
						} else {
							logIncorrectTag("</link>", parser.getPositionDescription());
						}
						break;
					// The parser is still on the empty <link/> start tag here. href is taken only
					// when rel is missing or "alternate", so links with other rel values are
					// ignored and a later alternate link replaces an earlier one.
					case INTAG_ATOM_LINK:
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							String href = notNullT(notNullT(parser.getAttributeValue(null, "href")));
							String rel = notNullT(parser.getAttributeValue(null, "rel"));
							if (TextUtils.isEmpty(rel) || "alternate".equalsIgnoreCase(rel)) {
								item.link = href;
							}
							if (parser.isEmptyElementTag()) {
								inTag = false;
							} else {
								logIncorrectTag("atom : <link/>", parser.getPositionDescription());
							}
						} else {
							logIncorrectTag("</link>", parser.getPositionDescription());
						}
						break;
					// Entered on the <content> start tag itself. A missing type, or text,
					// text/plain, html or text/html, puts all text up to </content> into
					// description, which the RSS path also uses. xhtml keeps only the src of the
					// last img before </content>. Any other type is logged and inTag stays true
					// until the else-if below sees </content>. After each inner loop the parser
					// sits on </content>, and the read at the bottom moves past it.
					case INTAG_ATOM_CONTENT:
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							String type = parser.getAttributeValue(null, "type");
							if (!TextUtils.isEmpty(type) && !"text".equalsIgnoreCase(type) 
									&& !"text/plain".equalsIgnoreCase(type)
									&& !"html".equalsIgnoreCase(type)
									&& !"text/html".equalsIgnoreCase(type)) {
								if ("xhtml".equalsIgnoreCase(type) || "text/xhtml".equalsIgnoreCase(type)) {
									parser.next();
									while (parser.getEventType() != XmlPullParser.END_DOCUMENT &&
											(parser.getEventType() != XmlPullParser.END_TAG
											|| !"content".equalsIgnoreCase(parser.getName()))) {
										if (parser.getEventType() == XmlPullParser.START_TAG && "img".equalsIgnoreCase(parser.getName())) {
											String imgUrl = parser.getAttributeValue(null, "src");
											item.contentImgUrl = notNullT(imgUrl);
										}
										parser.next();
									}
									inTag = false;
								} else {
									logIncorrectTag("wait atom: <content>", parser.getPositionDescription());
								}
							} else {
								parser.next();
								while (parser.getEventType() != XmlPullParser.END_DOCUMENT &&
										(parser.getEventType() != XmlPullParser.END_TAG
										|| !"content".equalsIgnoreCase(parser.getName()))) {
									if (parser.getEventType() == XmlPullParser.TEXT) {
										item.description = item.description + notNullT(parser.getText());
									}
									parser.next();
								}
								inTag = false;
							}
						} else if ((parser.getEventType() == XmlPullParser.END_TAG && "content".equalsIgnoreCase(parser.getName()))
								|| (parser.isEmptyElementTag() && "content".equalsIgnoreCase(parser.getName()))) {
							inTag = false;
						} else {
							logIncorrectTag("wait atom: <content> or </content>", parser.getPositionDescription());
						}
						break;
					// Same handling as content, but the text goes into summary and xhtml img
					// sources go into summaryImgUrl.
					case INTAG_ATOM_SUMMARY:
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							String type = parser.getAttributeValue(null, "type");
							if (!TextUtils.isEmpty(type) && !"text".equalsIgnoreCase(type) 
									&& !"text/plain".equalsIgnoreCase(type)
									&& !"html".equalsIgnoreCase(type)
									&& !"text/html".equalsIgnoreCase(type)) {
								if ("xhtml".equalsIgnoreCase(type) || "text/xhtml".equalsIgnoreCase(type)) {
									parser.next();
									while (parser.getEventType() != XmlPullParser.END_DOCUMENT &&
											(parser.getEventType() != XmlPullParser.END_TAG
											|| !"summary".equalsIgnoreCase(parser.getName()))) {
										if (parser.getEventType() == XmlPullParser.START_TAG && "img".equalsIgnoreCase(parser.getName())) {
											String imgUrl = parser.getAttributeValue(null, "src");
											item.summaryImgUrl = notNullT(imgUrl);
										}
										parser.next();
									}
									inTag = false;
								} else {
									logIncorrectTag("wait atom: <summary>", parser.getPositionDescription());
								}
							} else {
								parser.next();
								while (parser.getEventType() != XmlPullParser.END_DOCUMENT &&
										(parser.getEventType() != XmlPullParser.END_TAG
										|| !"summary".equalsIgnoreCase(parser.getName()))) {
									if (parser.getEventType() == XmlPullParser.TEXT) {
										item.summary = item.summary + notNullT(parser.getText());
									}
									parser.next();
								}
								inTag = false;
							}
						} else if ((parser.getEventType() == XmlPullParser.END_TAG && "summary".equalsIgnoreCase(parser.getName()))
								|| (parser.isEmptyElementTag() && "summary".equalsIgnoreCase(parser.getName()))) {
							inTag = false;
						} else {
							logIncorrectTag("wait atom: <summary> or </summary>", parser.getPositionDescription());
						}
						break;
					// The parser decodes entities, so escaped HTML in a description reaches the
					// field as markup that toRssItem can search for img tags.
					case INTAG_RSS_DESCRIPTION:
						if (parser.getEventType() == XmlPullParser.TEXT) {
							item.description = item.description + notNullT(parser.getText());
						} else if (parser.getEventType() == XmlPullParser.END_TAG && "description".equalsIgnoreCase(parser.getName())) {
							inTag = false;
						} else {
							logIncorrectTag("</description>", parser.getPositionDescription());
						}
						break;
					// Covers both a bare URL as text and the <image><url>…</url></image> form. A
					// START_TAG here is a child of image, because the image start tag itself was
					// consumed when the state was set. The nested loop reads the text after each
					// <url> start and stops at </image>, so the last url wins.
					case INTAG_RSS_IMAGE:
						if (parser.getEventType() == XmlPullParser.TEXT) {
							item.imageUrl = item.imageUrl + notNullT(parser.getText());
						} else if ((parser.getEventType() == XmlPullParser.END_TAG && "image".equalsIgnoreCase(parser.getName()))
								|| (parser.isEmptyElementTag() && "image".equalsIgnoreCase(parser.getName()))) {
							inTag = false;
						} else if (parser.getEventType() == XmlPullParser.START_TAG) {
							while (parser.getEventType() != XmlPullParser.END_DOCUMENT &&
									(parser.getEventType() != XmlPullParser.END_TAG
									|| !"image".equalsIgnoreCase(parser.getName()))) {
								if (parser.getEventType() == XmlPullParser.START_TAG
										&& "url".equalsIgnoreCase(parser.getName())) {
									if (parser.next() == XmlPullParser.TEXT) {
										item.imageUrl = notNullT(parser.getText());
									}
								}
								parser.next();
							}
							inTag = false;
						} else {
							logIncorrectTag("</image>", parser.getPositionDescription());
						}
						break;
					// The parser is still on the media:thumbnail start tag, for empty and
					// non-empty elements alike. A missing or non-numeric width or height makes
					// parseInt throw, and both sizes become -1 even when only one of them was bad.
					// A non-empty thumbnail stays open until its end tag, and anything in between
					// is logged.
					case INTAG_RSS_MEDIA_THUMBNAIL:
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							String thumbnailUrl = notNullT(parser.getAttributeValue(null, "url"));
							String width = parser.getAttributeValue(null, "width");
							String height = parser.getAttributeValue(null, "height");
							item.mediaThumbnailUrl = thumbnailUrl;
							try {
								item.mediaThumbnailWidth = Integer.parseInt(width);
								item.mediaThumbnailHeight = Integer.parseInt(height);
							} catch (Exception e) {
								item.mediaThumbnailWidth = -1;
								item.mediaThumbnailHeight = -1;
							}
							if (parser.isEmptyElementTag()) {
								inTag = false;
							}
						} else if ((parser.getEventType() == XmlPullParser.END_TAG && "media:thumbnail".equalsIgnoreCase(parser.getName()))) {
							inTag = false;
						} else {
							logIncorrectTag("</media:thumbnail>", parser.getPositionDescription());
						}
						break;
					// toRssItem later compares this joined text as a whole with "image", so
					// "image, photo" does not count as the image keyword.
					case INTAG_RSS_MEDIA_THUMBNAIL_KEYWORDS:
						if (parser.getEventType() == XmlPullParser.TEXT) {
							item.mediaThumbnailKeyWorkds = item.mediaThumbnailKeyWorkds + notNullT(parser.getText());
						} else if (parser.getEventType() == XmlPullParser.END_TAG && "media:keywords".equalsIgnoreCase(parser.getName())) {
							inTag = false;
						} else {
							logIncorrectTag("</media:keywords>", parser.getPositionDescription());
						}
						break;
					case INTAG_RSS_SOURCE:
						if (parser.getEventType() == XmlPullParser.TEXT) {
							item.source = item.source + notNullT(parser.getText());
						} else if ((parser.getEventType() == XmlPullParser.END_TAG  && "source".equalsIgnoreCase(parser.getName()))
								|| (parser.isEmptyElementTag() && "source".equalsIgnoreCase(parser.getName()))) {
							inTag = false;
						} else {
							logIncorrectTag("</source>", parser.getPositionDescription());
						}
						break;
					case INTAG_RSS_GUID:
						if (parser.getEventType() == XmlPullParser.TEXT) {
							item.guid = item.guid + notNullT(parser.getText());
						} else if ((parser.getEventType() == XmlPullParser.END_TAG  && "guid".equalsIgnoreCase(parser.getName()))
								|| (parser.isEmptyElementTag() && "guid".equalsIgnoreCase(parser.getName()))) {
							inTag = false;
						} else {
							logIncorrectTag("</guid>", parser.getPositionDescription());
						}
						break;
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String tagName = parser.getName();
					if ("item".equalsIgnoreCase(tagName) || "entry".equalsIgnoreCase(tagName)) {
						RssItem rssItem = item.toRssItem(baseUrl);
						item.clear();
						channel.getItems().add(rssItem);
						itemCount++;
						inItem = false;
						inTag = false;
					}
				} else if (eventType == XmlPullParser.START_TAG) {
					// getName gives the name as written, prefix included, which is why
					// media:thumbnail is matched as a whole. Untracked tags such as pubDate fall
					// through, and their text is ignored by this branch.
					String tagName = parser.getName();
					if (!TextUtils.isEmpty(tagName)) {
						// The order matters: an empty link is the Atom form that carries href; a
						// non-empty link is the RSS form whose text is the URL. Other empty
						// tracked tags are ignored because they have no text.
						if ("link".equalsIgnoreCase(tagName) && parser.isEmptyElementTag()) {
							tagState = INTAG_ATOM_LINK;
							inTag = true;
							needToRead = false;
						} else if ("title".equalsIgnoreCase(tagName) && !parser.isEmptyElementTag()) {
							tagState = INTAG_RSS_TITLE;
							inTag = true;
						} else if ("link".equalsIgnoreCase(tagName) && !parser.isEmptyElementTag()) {
							tagState = INTAG_RSS_LINK;
							inTag = true;
						} else if ("description".equalsIgnoreCase(tagName) && !parser.isEmptyElementTag()) {
							tagState = INTAG_RSS_DESCRIPTION;
							inTag = true;
						} else if ("image".equalsIgnoreCase(tagName) && !parser.isEmptyElementTag()) {
							tagState = INTAG_RSS_IMAGE;
							inTag = true;
						} else if ("media:thumbnail".equalsIgnoreCase(tagName)) {
							tagState = INTAG_RSS_MEDIA_THUMBNAIL;
							inTag = true;
							needToRead = false;
						} else if ("media:keywords".equalsIgnoreCase(tagName) && !parser.isEmptyElementTag()) {
							tagState = INTAG_RSS_MEDIA_THUMBNAIL_KEYWORDS;
							inTag = true;
						} else if ("source".equalsIgnoreCase(tagName) && !parser.isEmptyElementTag()) {
							tagState = INTAG_RSS_SOURCE;
							inTag = true;
						} else if ("guid".equalsIgnoreCase(tagName) && !parser.isEmptyElementTag()) {
							tagState = INTAG_RSS_GUID;
							inTag = true;
						} else if ("content".equalsIgnoreCase(tagName) && !parser.isEmptyElementTag()) {
							tagState = INTAG_ATOM_CONTENT;
							inTag = true;
							needToRead = false;
						} else if ("summary".equalsIgnoreCase(tagName) && !parser.isEmptyElementTag()) {
							tagState = INTAG_ATOM_SUMMARY;
							inTag = true;
							needToRead = false;
						}
					}
				}
				// This is the only place the outer loop advances; the inner scans move the parser,
				// but eventType is refreshed only here.
				if (needToRead) {
					eventType = parser.next();
				}
			}
		} catch (IOException e) {
			LogFactory.get().e(RssChannelParser.class,
					"Parse rss io error, url : " + url, e);
		} catch (XmlPullParserException e) {
			LogFactory.get().e(RssChannelParser.class,
					"Parse rss error, url : " + url, e);
		}
	}

	/**
	 * Parses the whole string into a DOM. An empty source or url returns without touching the
	 * channel. Any exception, including malformed XML, is caught and logged, and items appended
	 * before it stay.
	 */
	public void parseChannel(String source, String url, RssChannel channel,
			int maxItemCount) {
		try {
			if (TextUtils.isEmpty(source) || TextUtils.isEmpty(url)) {
				return;
			}
			InputSource is = new InputSource(new StringReader(source));
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(is);

			Element root = doc.getDocumentElement();
			// getElementsByTagName searches every descendant in document order, not only direct
			// children. Only the first channel is read.
			NodeList channelNodeList = root.getElementsByTagName("channel");
			if (channelNodeList == null || channelNodeList.getLength() <= 0) {
				return;
			}
			Element channelElem = (Element) channelNodeList.item(0);
			// Channel image fields are always set, to an empty string when the element or its
			// child is absent.
			NodeList imageNodeList = channelElem.getElementsByTagName("image");
			if (imageNodeList != null && imageNodeList.getLength() > 0) {
				Element imageNode = (Element) imageNodeList.item(0);

				// get imageTitle
				NodeList imageTitleNodeList = imageNode
						.getElementsByTagName("title");
				if (imageTitleNodeList != null
						&& imageTitleNodeList.getLength() > 0) {
					channel.setImageTitle(imageTitleNodeList.item(0)
							.getTextContent());
				} else {
					channel.setImageTitle("");
				}

				NodeList imageUrlNodeList = imageNode
						.getElementsByTagName("url");
				if (imageUrlNodeList != null
						&& imageUrlNodeList.getLength() > 0) {
					channel.setImageUrl(imageUrlNodeList.item(0)
							.getTextContent());
				} else {
					channel.setImageUrl("");
				}
			} else {
				channel.setImageTitle("");
				channel.setImageUrl("");
			}

			// The first title among all descendants of the channel in document order becomes the
			// channel title.
			NodeList imageTitle = channelElem.getElementsByTagName("title");
			if (imageTitle != null && imageTitle.getLength() > 0) {
				channel.setChannelTitle(imageTitle.item(0).getTextContent());
			} else {
				channel.setChannelTitle("");
			}

			NodeList imageLink = channelElem.getElementsByTagName("link");
			if (imageLink != null && imageLink.getLength() > 0) {
				channel.setChannelLink(imageLink.item(0).getTextContent());
			} else {
				channel.setChannelLink("");
			}

			// Items are taken in document order up to min(maxItemCount, count): with 5 items and a
			// limit of 3, the first 3 are taken; a limit of zero or less takes none.
			NodeList itemNodeList = channelElem.getElementsByTagName("item");
			if (itemNodeList.getLength() > 0) {
				for (int i = 0; i < Math
						.min(maxItemCount, itemNodeList.getLength()); i++) {
					Element internalItem = (Element) itemNodeList.item(i);

					Element title = (Element) internalItem
							.getElementsByTagName("title").item(0);


					// Images are chosen by priority: the <image><url> text; else every
					// media:thumbnail that passes the image test; else the first img src in the
					// description. Only the thumbnail branch can give more than one image.
					ArrayList<RssItem.ImageInfo> imageInfos = new ArrayList<RssItem.ImageInfo>();
					
					NodeList item1ImageNodes = internalItem.getElementsByTagName("image");
					if (item1ImageNodes != null && item1ImageNodes.getLength() > 0) {
						Element imageNode = (Element) item1ImageNodes.item(0);
						// get url
						NodeList imageUrlNodeList = imageNode
								.getElementsByTagName("url");
						if (imageUrlNodeList != null
								&& imageUrlNodeList.getLength() > 0) {
							// Reads the value of the first child node, which holds the URL when
							// that child is a text or CDATA node.
							if (imageUrlNodeList.item(0).getFirstChild() != null) {
								String imageUrl = imageUrlNodeList.item(0)
										.getFirstChild().getNodeValue();
								RssItem.ImageInfo imageInfo = new RssItem.ImageInfo();
								imageInfo.url = imageUrl;
								// md5 is set to the URL-encoded form of the URL, as at every other
								// place on both routes.
								imageInfo.md5 = URLEncoder.encode(imageUrl);
								imageInfos.add(imageInfo);
							}
						}
					} else {
						NodeList mediaThumbnailNodeList = internalItem
								.getElementsByTagName("media:thumbnail");
						if (mediaThumbnailNodeList != null
								&& mediaThumbnailNodeList.getLength() > 0) {
							// The whole URL must end in any one character followed by png, jpg,
							// jpeg, gif or bmp, optionally followed by whitespace or a ?query.
							// "a/b.jpg?w=100" matches; "clip.mp4" does not.
							Pattern patternIsImg = Pattern
									.compile("^.+(.png|.jpg|.jpeg|.gif|.bmp)(\\s*|\\?.*)$");
							// <media:keywords>myvideo, sunnyday</media:keywords>
							NodeList mediaKeywordsNodeList = internalItem
									.getElementsByTagName("media:keywords");
							// When the first media:keywords text equals "image" ignoring case,
							// every thumbnail is accepted without the extension test.
							boolean isImageKeyWorkds = false;
							if (mediaKeywordsNodeList != null
									&& mediaKeywordsNodeList.getLength() > 0) {
								Element mediaKeywordsItem = (Element) mediaKeywordsNodeList
										.item(0);
								if (mediaKeywordsItem != null
										&& mediaKeywordsItem.getFirstChild() != null
										&& !TextUtils
												.isEmpty(mediaKeywordsItem
														.getFirstChild()
														.getNodeValue())) {
									String keywork = mediaKeywordsItem
											.getFirstChild().getNodeValue();
									if (keywork.equalsIgnoreCase("image")) {
										isImageKeyWorkds = true;
									}
								}
							}

							for (int j = 0; j < mediaThumbnailNodeList
									.getLength(); ++j) {
								Element thumbnailNode = (Element) mediaThumbnailNodeList
										.item(j);
								// Missing attributes come back as empty strings, so credit is ""
								// when absent and empty sizes are skipped below.
								String thumbnailUrl = thumbnailNode.getAttribute("url");
								String width = thumbnailNode
										.getAttribute("width");
								String height = thumbnailNode
										.getAttribute("height");
								String credit = thumbnailNode
										.getAttribute("credit");
								boolean isImage = true;
								if (!isImageKeyWorkds) {
									Matcher matcherIsImg = patternIsImg
											.matcher(thumbnailUrl);
									if (!matcherIsImg.find()) {
										isImage = false;
									}
								}

								if (isImage) {
									RssItem.ImageInfo imageInfo = new RssItem.ImageInfo();
									imageInfo.url = thumbnailUrl;
									imageInfo.md5 = URLEncoder.encode(thumbnailUrl);
									// A non-numeric width or height throws NumberFormatException.
									// The method-wide catch then logs it and parsing ends with
									// only the earlier items added.
									if (!TextUtils.isEmpty(width)) {
										imageInfo.width = Integer
												.parseInt(width);
									}
									if (!TextUtils.isEmpty(height)) {
										imageInfo.height = Integer
												.parseInt(height);
									}
									imageInfo.credit = credit;
									imageInfos.add(imageInfo);
								}

							}
						} else {
							Element description = (Element) internalItem
									.getElementsByTagName("description").item(0);
							if (description != null
									&& description.getFirstChild() != null) {
								String descriptionStr = description
										.getFirstChild().getNodeValue();
								// The first regex finds the first img tag with a double-quoted
								// src, ignoring case; the second takes its value. <IMG class="x"
								// src="p/q.png"> gives "p/q.png". Relative URLs are kept as they
								// are on this route.
								Pattern pImg = Pattern
										.compile(
												"<\\s*img\\s+.*?src\\s*=\\s*\"[^>\"]*\".*?>",
												Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
								Matcher m = pImg.matcher(descriptionStr);
								if (m.find()) {
									String imgItem = m.group();
									Pattern pUrl = Pattern.compile(
											"src\\s*=\\s*\"([^>\"]*)\"",
											Pattern.MULTILINE);
									Matcher mUrl = pUrl.matcher(imgItem);
									if (mUrl.find()) {
										String imgUrl = mUrl.group(1);
										RssItem.ImageInfo imageInfo = new RssItem.ImageInfo();
										imageInfo.url = imgUrl;
										imageInfo.md5 = URLEncoder.encode(imgUrl);
										imageInfos.add(imageInfo);
									}
								}
							}
						}

					}
					Element pubDate = (Element) internalItem
							.getElementsByTagName("pubDate").item(0);
					Element link = (Element) internalItem.getElementsByTagName(
							"link").item(0);
					Element itemdescription = (Element) internalItem
							.getElementsByTagName("description").item(0);

					// item(0) gives null on an empty list, so a missing source or guid is covered
					// by the null checks further down.
					Element sourceElem;
					NodeList sourceList = internalItem.getElementsByTagName("source");
					if (sourceList != null) {
						sourceElem = (Element) sourceList.item(0);
					} else {
						sourceElem = null;
					}

					Element guid;
					NodeList guidList = internalItem.getElementsByTagName("guid");
					if (guidList != null) {
						guid = (Element) guidList.item(0);
					} else {
						guid = null;
					}

					RssItem item = new RssItem();
					item.setRssUrl(url);
					item.setImages(imageInfos);

					if (title != null && title.getFirstChild() != null) {
						item.setTitle(title.getFirstChild().getNodeValue());
					} else {
						item.setTitle("");
					}

					// The text goes to the Date(String) constructor; text it cannot parse throws
					// IllegalArgumentException and falls back to the current time.
					if (pubDate != null && pubDate.getFirstChild() != null) {
						Date date;
						try {
							date = new Date(pubDate.getFirstChild()
									.getNodeValue());
						} catch (IllegalArgumentException ex) {
							date = new Date();
						}
						item.setPubDate(date);
					} else {
						// 当抓取不到rss item的发布时间，把当前时间赋值给它
						item.setPubDate(new Date());
					}

					if (sourceElem != null && sourceElem.getFirstChild() != null) {
						item.setSource(sourceElem.getFirstChild().getNodeValue());
					} else {
						item.setSource("");
					}

					if (guid != null && guid.getFirstChild() != null) {
						item.setGuid(guid.getFirstChild().getNodeValue());
					} else {
						item.setGuid("");
					}

					if (link != null && link.getFirstChild() != null) {
						item.setLink(link.getFirstChild().getNodeValue());
					} else {
						item.setLink("");
					}

					// Items are added to the channel's existing list, so items from earlier calls
					// stay.
					channel.getItems().add(item);
				}
			}

		} catch (Exception e) {
			LogFactory.get().e(
					TickerParser.class,
					"RssChannelParser got error! url = "
							+ (url == null ? "<null>" : url), e);
		}
	}

	/**
	 * Mutable per-item accumulator for the stream route. Its strings start empty so appending
	 * never yields "null". The sizes start at 0, but every item is cleared first, so they are -1
	 * when no size was read.
	 */
	private static class InternalRssItem {
		public String title = "";
		public String link = "";
		public String description = "";

		public String summary = "";
		public String contentImgUrl = "";
		public String summaryImgUrl = "";

		public String source = "";
		public String imageUrl = "";

		public String mediaThumbnailUrl = "";
		public int mediaThumbnailWidth;
		public int mediaThumbnailHeight;
		public String guid = "";
		public String mediaThumbnailKeyWorkds = "";

		/**
		 * Must run before the accumulator is reused, because the text fields are appended to, not
		 * replaced.
		 */
		public void clear() {
			title = "";
			link = "";
			description = "";
			summary = "";
			contentImgUrl = "";
			summaryImgUrl = "";
			source = "";
			imageUrl = "";
			guid = "";
			mediaThumbnailUrl = "";
			mediaThumbnailWidth = -1;
			mediaThumbnailHeight = -1;
			mediaThumbnailKeyWorkds = "";
		}
		
		/**
		 * Only title, link, source and guid are copied as text; description and summary are used
		 * only to look for an image. At most one image is added: the first source found among
		 * imageUrl, an image-like mediaThumbnailUrl, the description, contentImgUrl, an img in
		 * summary, and summaryImgUrl. isProcessed stops later sources once one has been used.
		 */
		public RssItem toRssItem(String baseUrl) {
			RssItem item = new RssItem();
			item.setTitle(emptyOrNot(title));
			item.setLink(emptyOrNot(link));
			item.setSource(emptyOrNot(source));
			item.setGuid(emptyOrNot(guid));
			
			boolean isProcessed = false;
			if (!TextUtils.isEmpty(imageUrl)) {
				isProcessed = true;
				RssItem.ImageInfo imageInfo = new RssItem.ImageInfo();
				imageInfo.url = imageUrl;
				imageInfo.md5 = URLEncoder.encode(imageUrl);
				item.addImage(imageInfo);
			}
			
			if (!isProcessed) {
				if (!TextUtils.isEmpty(mediaThumbnailUrl)) {
					Pattern patternIsImg = Pattern.compile("^.+(.png|.jpg|.jpeg|.gif|.bmp)(\\s*|\\?.*)$");
					boolean isImage = true;
					// An empty branch: the keyword "image" keeps isImage true without the
					// extension test.
					if ((!TextUtils.isEmpty(mediaThumbnailKeyWorkds) && mediaThumbnailKeyWorkds.equalsIgnoreCase("image"))) {
					} else {
						Matcher matcherIsImg = patternIsImg.matcher(mediaThumbnailUrl);
						if (!matcherIsImg.find()) {
							isImage = false;
						}
					}
					if (isImage) {
						isProcessed = true;
						RssItem.ImageInfo imageInfo = new RssItem.ImageInfo();
						imageInfo.url = mediaThumbnailUrl;
						imageInfo.md5 = URLEncoder.encode(mediaThumbnailUrl);
						imageInfo.width = mediaThumbnailWidth;
						imageInfo.height = mediaThumbnailHeight;
						item.addImage(imageInfo);
					}
				}
			} 
			
			// The img tag in description is tried first. Without one, the whole description is
			// used as the URL when it passes the image-extension pattern.
			if (!isProcessed) {
				if (!TextUtils.isEmpty(description)) {
					Pattern pImg = Pattern.compile("<\\s*img\\s+.*?src\\s*=\\s*\"[^>\"]*\".*?>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
					Matcher m = pImg.matcher(description);
					if (m.find()) {
						String imgItem = m.group();
						Pattern pUrl = Pattern.compile("src\\s*=\\s*\"([^>\"]*)\"", Pattern.MULTILINE);
						Matcher mUrl = pUrl.matcher(imgItem);
						if (mUrl.find()) {
							isProcessed = true;
							String url = mUrl.group(1);
							RssItem.ImageInfo imageInfo = new RssItem.ImageInfo();
							imageInfo.url = url;
							imageInfo.md5 = URLEncoder.encode(url);
							item.addImage(imageInfo);
						}
					} else if (Pattern.compile("^.+(.png|.jpg|.jpeg|.gif|.bmp)(\\s*|\\?.*)$").matcher(description).find()) {
						// a description that is itself an image's address
						isProcessed = true;
						RssItem.ImageInfo imageInfo = new RssItem.ImageInfo();
						imageInfo.url = description;
						imageInfo.md5 = URLEncoder.encode(description);
						item.addImage(imageInfo);
					}
				}
			}
			
			if (!isProcessed) {
				if (!TextUtils.isEmpty(contentImgUrl)) {
					isProcessed = true;
					RssItem.ImageInfo imageInfo = new RssItem.ImageInfo();
					imageInfo.url = contentImgUrl;
					imageInfo.md5 = URLEncoder.encode(contentImgUrl);
					item.addImage(imageInfo);
				}
			}
			

			if (!isProcessed) {
				if (!TextUtils.isEmpty(summary)) {
					Pattern pImg = Pattern.compile("<\\s*img\\s+.*?src\\s*=\\s*\"[^>\"]*\".*?>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
					Matcher m = pImg.matcher(summary);
					if (m.find()) {
						String imgItem = m.group();
						Pattern pUrl = Pattern.compile("src\\s*=\\s*\"([^>\"]*)\"", Pattern.MULTILINE);
						Matcher mUrl = pUrl.matcher(imgItem);
						if (mUrl.find()) {
							isProcessed = true;
							String url = mUrl.group(1);
							RssItem.ImageInfo imageInfo = new RssItem.ImageInfo();
							imageInfo.url = url;
							imageInfo.md5 = URLEncoder.encode(url);
							item.addImage(imageInfo);
						}
					}
				}
			}
			
			if (!isProcessed) {
				if (!TextUtils.isEmpty(summaryImgUrl)) {
					isProcessed = true;
					RssItem.ImageInfo imageInfo = new RssItem.ImageInfo();
					imageInfo.url = summaryImgUrl;
					imageInfo.md5 = URLEncoder.encode(summaryImgUrl);
					item.addImage(imageInfo);
				}
			}
			
			if (isProcessed && item.getImages().size() > 0) {
				String imageUrl = item.getImages().get(0).url;
				if (!TextUtils.isEmpty(imageUrl) && !imageUrl.startsWith("http://") && !imageUrl.startsWith("https://")) {
					imageUrl = baseUrl + imageUrl;
					item.getImages().get(0).url = imageUrl;
					item.getImages().get(0).md5 = URLEncoder.encode(imageUrl);
				}
			}
			return item;
		}
		
		/**
		 * Turns null into "" and leaves other values untouched; the parser already trimmed each
		 * fragment.
		 */
		private String emptyOrNot(String src) {
			if (src == null) {
				return "";
			}
			return src;
		}
	}
}
