/*
 * Holds the title, artist and full text of one song's lyrics as plain fields that start null. The
 * class is Serializable with a fixed version id.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * The lyrics of a song.
 */
public class Lyrics implements Serializable {

	private static final long serialVersionUID = -1385505923411340218L;

	private String title;
	private String artist;
	private String text;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
