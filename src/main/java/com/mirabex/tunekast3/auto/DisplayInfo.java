/*
 * Collects what the car shows for one media id through setters and converts it into the three
 * media-library forms: toMediaDescription for browse lists, toMetadata for the now-playing screen
 * and toPlaybackState for the transport controls. Values that are never set keep their defaults,
 * so a fresh instance reports no state, an unknown position, no duration and no actions. Artwork
 * comes from artUrl, so an image url takes precedence over the icon url.
 */
package com.mirabex.tunekast3.auto;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

/**
 * What the car shows for one media id: a browse entry (title, subtitle, icon), the now-playing
 * metadata (with artwork) and the playback state (state, position, duration, allowed actions).
 */
public class DisplayInfo {

    private final String mediaId;
    private String title;
    private String subTitle;
    private String iconUrl;
    private Bitmap iconBitmap;
    private String imageUrl;
    private long playPosition = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
    /**
     * Stays -1 until set; any value that is not positive is left out of the metadata.
     */
    private long playDuration = -1;
    /**
     * A bit mask of PlaybackStateCompat ACTION_ flags; zero means the car offers no controls.
     */
    private long playActions;
    private int playState = PlaybackStateCompat.STATE_NONE;

    public DisplayInfo(String mediaId) {
        this.mediaId = mediaId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * -1 (a live stream) means no position.
     */
    public void setPlayPosition(long playPosition) {
        // Any negative value counts as unknown, so -1 and -5 both become
        // PLAYBACK_POSITION_UNKNOWN.
        this.playPosition = playPosition < 0 ? PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN : playPosition;
    }

    public void setPlayDuration(long playDuration) {
        this.playDuration = playDuration;
    }

    public void setPlayActions(long playActions) {
        this.playActions = playActions;
    }

    public void setPlayState(int playState) {
        this.playState = playState;
    }

    /**
     * Takes state and actions from a raw audio service state (0 stopped, 1 playing, 2 buffering,
     * 3 paused).
     */
    public void fromAudioServiceState(int audioServiceState) {
        // State and actions come from the same raw value, so they always agree with each other.
        playState = AutoUiController.audioServiceStateToPlayBackState(audioServiceState);
        playActions = AutoUiController.audioServiceStateToPlayBackActions(audioServiceState);
    }

    private String artUrl() {
        // An empty image url falls back to the icon url: imageUrl "" with iconUrl "x" gives "x".
        return !TextUtils.isEmpty(imageUrl) ? imageUrl : iconUrl;
    }

    public MediaMetadataCompat toMetadata() {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, subTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subTitle);
        // The same url is used for both album art and display icon, and it is set only when
        // non-empty.
        if (!TextUtils.isEmpty(artUrl())) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artUrl());
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, artUrl());
        }
        if (iconBitmap != null) {
            // The bitmap is added alongside the uri keys; in the metadata neither one replaces the
            // other.
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, iconBitmap);
        }
        if (playDuration > 0) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, playDuration);
        }
        return builder.build();
    }

    public PlaybackStateCompat toPlaybackState() {
        return new PlaybackStateCompat.Builder()
                .setActions(playActions)
                .setState(playState, playPosition, 1.0f, SystemClock.elapsedRealtime())
                .build();
    }

    public MediaDescriptionCompat toMediaDescription() {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                .setMediaId(mediaId)
                .setTitle(title)
                .setSubtitle(subTitle);
        // In the browse description a bitmap takes precedence, and the uri is used only when there
        // is no bitmap.
        if (iconBitmap != null) {
            builder.setIconBitmap(iconBitmap);
        } else if (!TextUtils.isEmpty(artUrl())) {
            builder.setIconUri(Uri.parse(artUrl()));
        }
        return builder.build();
    }
}
