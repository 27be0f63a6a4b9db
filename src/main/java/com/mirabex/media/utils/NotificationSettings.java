/*
 * Mutable holder for a notification's title, text and integer icon, filled through setters; a new
 * instance has null strings and an icon of 0.
 */
package com.mirabex.media.utils;

/**
 * What the player's notification shows.
 */
public class NotificationSettings {
    private String title;
    private String text;
    private int icon;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
