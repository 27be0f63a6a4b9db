/*
 * Shows the current item's title, subtitle and artwork in the player block, and copies the text
 * and image into the playback notification. Metadata arrives through one of two listeners chosen
 * by station type. Type 0 registers with the current-playing manager and type 3 with episode
 * changes. Each listener stores the text under the player's lock, posts updateTitleRunnable to the
 * player's handler and loads the image. onMessage turns playback events into buffering state,
 * error dialog show or hide, and preroll locks that swap the shown text out and back. Every image
 * load tags the view with a random request id, so callbacks and retries from older loads are
 * ignored.
 */
package com.mirabex.tunekast3.ui.controls;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.auto.AutoHelper;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.atlas.MainScreenPlayerAtlasCache;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.verticalui.CurrentPlayingBlockController;
import com.mirabex.tunekast3.views.AutoScrollingTextView;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.RoboGuice;

public class NewRadioCurrentPlayingControl extends UiControl {

	/**
	 * Extra load attempts allowed after a null drawable; loadImage stores it on the view as the
	 * retry tag.
	 */
	private static final int MAX_COUNT_RETIES = 3;

	private ImageView currentPlayingImage;
	private AutoScrollingTextView titleTextView;
	private int imageSize;
	private String currentTitle = "";
	private String currentSubtitle = "";
	/**
	 * Latest metadata text, written even while a preroll lock is active; UNLOCK_FOR_PREROLL_AUDIO
	 * restores the display from these.
	 */
	private String lastUsedCurrentPlayingTitle;
	private String lastUsedCurrentPlayingSubtitle;

	/**
	 * Text saved when a video preroll lock starts; while locked, the listeners write new metadata
	 * here instead of currentTitle, so UNLOCK_FOR_PREROLL_VIDEO shows the newest text.
	 */
	private String titleBeforePrerollVideoLock;
	private String subtitleBeforePrerollVideoLock;

	private AtomicInteger currentImageCounter = new AtomicInteger();

	/**
	 * Buffering state read by updateTitle; -1 means buffering started with no progress known yet,
	 * and it is shown as 0%.
	 */
	private int bufferingPercent = 0;
	private boolean isBuffering = false;
	private boolean isPlayOrStop = false;
	private boolean playerLockForPrerollVideo = false;

	@Inject
	private ImageDecoder imageDecoder;

	@Inject
	private ImageLoader imageLoader;

	@Inject
	private MainScreenPlayerAtlasCache atlasCache;

	private AlertDialog errorDialog;

	/**
	 * Used for type 3 stations; an item whose episode title and description are both empty changes
	 * nothing, so the previous text and image stay.
	 */
	private RunnableWithParams<DownloadItem> sliderListener = new RunnableWithParams<DownloadItem>() {
		@Override
		public void run() {
			DownloadItem item = getParam();
			if (item != null) {
				if (!TextUtils.isEmpty(item.getEpisode().getEpisodeTitle())
						|| !TextUtils.isEmpty(item.getEpisode().getEpisodeDescription())) {
					synchronized (player) {
						lastUsedCurrentPlayingTitle = item.getEpisode().getEpisodeTitle();
						lastUsedCurrentPlayingSubtitle = item.getEpisode().getEpisodeDescription();

						// Text goes to the saved fields during a video preroll so the preroll
						// message is not overwritten.
						if (playerLockForPrerollVideo) {
							titleBeforePrerollVideoLock = item.getEpisode().getEpisodeTitle();
							subtitleBeforePrerollVideoLock = item.getEpisode().getEpisodeDescription();
						} else {
							currentTitle = item.getEpisode().getEpisodeTitle();
							currentSubtitle = item.getEpisode().getEpisodeDescription();
						}
					}
					loadImage(item.getPodcastImgUrl(), item.getPodcastImgMd5());
					player.getHandler().post(updateTitleRunnable);
				}

			}
		}
	};

	private RunnableWithParams<CurrentMaster> currentMasterListener = new RunnableWithParams<CurrentMaster>() {

		@Override
		public void run() {
			if (getParam() != null && getParam().getSize() > 0) {
				CurrentMasterItem masterItem = getParam().getCurrentMasterItem(0);
				if (!TextUtils.isEmpty(masterItem.getLine2()) || !TextUtils.isEmpty(masterItem.getLine3())) {
					synchronized (player) {
						lastUsedCurrentPlayingTitle = masterItem.getLine2();
						lastUsedCurrentPlayingSubtitle = masterItem.getLine3();

						if (playerLockForPrerollVideo) {
							titleBeforePrerollVideoLock = masterItem.getLine2();
							subtitleBeforePrerollVideoLock = masterItem.getLine3();
						} else {
							currentTitle = masterItem.getLine2();
							currentSubtitle = masterItem.getLine3();
						}
					}
				}
				player.getHandler().post(updateTitleRunnable);
				loadImage(masterItem.getCellImageUrl(), masterItem.getCellImageMd5());
			}
		}
	};

	/**
	 * Posted to the player's handler so updateTitle and the view changes run there, not on the
	 * caller's thread.
	 */
	private Runnable updateTitleRunnable = new Runnable() {

		@Override
		public void run() {
			updateTitle();
		}
	};

	/**
	 * Builds at most one dialog at a time and shows none in car mode. The OK button posts
	 * hideErrorRunnable. Dismissal clears the field, so a later ERROR can show a new dialog.
	 */
	private Runnable showErrorRunnable = new Runnable() {

		@Override
		public void run() {
			synchronized (this) {
				if (errorDialog == null) {
					if (!AutoHelper.isCarMode(((NewRadioPlayer) player).getActivity())) {
						errorDialog = new AlertDialog.Builder(((NewRadioPlayer) player).getActivity())
								.setTitle(R.string.stream_error_title)
								.setMessage(R.string.stream_error_message)
								.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										player.getHandler().post(hideErrorRunnable);
									}
								}).create();
						errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								synchronized (NewRadioCurrentPlayingControl.this) {
									errorDialog = null;
								}
							}
						});
						errorDialog.show();
					}
				} else {
					LogFactory
							.get()
							.e(NewRadioCurrentPlayingControl.class,
									"Need to show Stream connection error, but looks like dialog already on screen");
				}
			}
		}
	};

	private Runnable hideErrorRunnable = new Runnable() {

		@Override
		public void run() {
			synchronized (this) {
				if (errorDialog != null) {
					errorDialog.dismiss();
					errorDialog = null;
				}
			}
		}
	};

	/**
	 * Milliseconds between retries of a failed image load.
	 */
	private static final long RELOAD_DELAY = 1000;

	public NewRadioCurrentPlayingControl(UiController player, int controlId) {
		super(player, controlId);
	}

	@Override
	public void initialize() {
		super.initialize();
		// The injected decoder, loader and atlas cache are null until this runs, so loadImage
		// depends on initialize having been called first.
		RoboGuice.injectMembers(((NewRadioPlayer) player).getActivity(), this);
	}

	@Override
	public void setupView(UiCalculations calculations, View view) {
		super.setupView(calculations, view);

		ViewGroup textLayout = (ViewGroup) view.findViewById(R.id.text_layout);
		titleTextView = (AutoScrollingTextView) view.findViewById(R.id.text_view);
		titleTextView.setTextBold(true);
		titleTextView.setCenteredText(true);
		int backgroundColor = player.getUiManager().asColor(2102);
		int textColor = player.getUiManager().asColor(2101);
		textLayout.setBackgroundDrawable(new ColorDrawable(backgroundColor));
		titleTextView.setTextColor(textColor);

		currentPlayingImage = (ImageView) view.findViewById(R.id.station_logo);
		View stationLogo = view.findViewById(R.id.station_layout);

		// The station logo area is a square as tall as the player; the image inside it gets the
		// top margin as inset on both sides.
		int playerHeight = (int) calculations.scaledHeightDimen(R.dimen.p_new_player_height);

		int imageTopMargin = (int) calculations.scaledHeightDimen(R.dimen.p_new_player_station_logo_top_margin);
		RelativeLayout.LayoutParams stationLogoLayout = (RelativeLayout.LayoutParams) stationLogo
				.getLayoutParams();
		stationLogoLayout.height = playerHeight;
		stationLogoLayout.width = playerHeight;
		stationLogo.setLayoutParams(stationLogoLayout);

		// Example: player height 120 and top margin 10 give a 100 by 100 image inside the 120 by
		// 120 logo area.
		imageSize = playerHeight - 2 * imageTopMargin;

		RelativeLayout.LayoutParams imageLayout = (RelativeLayout.LayoutParams) currentPlayingImage.getLayoutParams();
		imageLayout.width = imageSize;
		imageLayout.height = imageSize;
		currentPlayingImage.setLayoutParams(imageLayout);

		int type = ((NewRadioPlayer) player).getStationProfile().getStationType();
		if (type == 0) {
			((NewRadioPlayer) player).getCurrentPlayingManager().registerListener(currentMasterListener);
		} else if (type == 3) {
			// Registration and the first-item lookup run on the handler; the first item to play
			// goes straight to sliderListener, so text appears before any episode change.
			player.getHandler().post(new Runnable() {

				@Override
				public void run() {
					((NewRadioPlayer) player).registerEpisodeChangedListener(sliderListener);
					DownloadItem item = player.getAudioController().podcastPlayerGetFirstItemToPlay();
					sliderListener.setAndRun(item);
				}
			});
		}

		// The size is fitted to the text layout's inner height, which is its height minus top and
		// bottom padding.
		float textSize = calculations.findTextSizeForHeight(
				textLayout.getLayoutParams().height - textLayout.getPaddingTop() - textLayout.getPaddingBottom(),
				player.getUiManager().getDefaultTypeface(), 0.3f);
		titleTextView.setTextSize(textSize);

		// The station type is read again at click time. Type 0 opens the first item of the last
		// loaded master; type 3 looks up the slider item for the current episode id.
		currentPlayingImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int type = ((NewRadioPlayer) player).getStationProfile().getStationType();
				if (type == 0) {
					CurrentMaster lastCurrentMaster = ((NewRadioPlayer) player).getCurrentPlayingManager()
							.getLastLoaded();
					if (lastCurrentMaster != null && lastCurrentMaster.getSize() > 0) {
						CurrentMasterItem masterElem = lastCurrentMaster.getCurrentMasterItem(0);
						CurrentPlayingBlockController.handlerCurrentPlayingClick(((NewRadioPlayer) player)
								.getActivity(), masterElem);
					}
				} else if (type == 3) {
					DownloadItem currentItem = player.getAudioController().getCurrentEpisode();
					if (currentItem != null) {
						NewRadioPlayer newRadioPlayer = ((NewRadioPlayer) player);
						SliderMasterItem sliderMasterItem = NewRadioPlayer.getSliderItemByIdOrFirst(
								((NewRadioPlayer) player).getSlider(), currentItem.getId());
						CurrentPlayingBlockController.handlerCurrentPlayingClick(((NewRadioPlayer) player)
								.getActivity(), sliderMasterItem);
					}
				}
			}
		});
		// Placeholder until the first image load replaces it.
		currentPlayingImage.setImageResource(R.drawable.loading);

		// Seeds the image and the last-used text from the last loaded master, but leaves
		// currentTitle unchanged; the shown text waits for a listener or an unlock event.
		if (((NewRadioPlayer) player).getCurrentPlayingManager() != null) {
			CurrentMaster lastCurrentMaster = ((NewRadioPlayer) player).getCurrentPlayingManager().getLastLoaded();
			if (lastCurrentMaster != null) {
				CurrentMasterItem masterElem = lastCurrentMaster.getCurrentMasterItem(0);
				if (masterElem != null) {
					loadImage(masterElem.getCellImageUrl(), masterElem.getCellImageMd5());
					lastUsedCurrentPlayingTitle = masterElem.getLine2();
					lastUsedCurrentPlayingSubtitle = masterElem.getLine3();
				}
			}
		}
	}

	/**
	 * Also sends the image to the notification. The new random id replaces the view's id tag, so
	 * pending callbacks and retries from earlier requests fail compareIdTag, and the retry count
	 * is reset to MAX_COUNT_RETIES.
	 */
	private void loadImage(String imageUrl, String imageMd5) {
		NotificationPlayer.updateNotificationImage(player.getAppContext(), imageUrl, imageMd5, null, 0);

		Random r = new Random();
		final int requestId = r.nextInt();

		// tag the view so that results of older requests are ignored
		setIdTag(currentPlayingImage, requestId);
		setCountsTag(currentPlayingImage, MAX_COUNT_RETIES);
		internalLoadImage(currentPlayingImage, imageUrl, imageMd5, requestId, player.getHandler());
	}

	/**
	 * Returns at once if the view's id tag no longer matches. On a null drawable it shows the
	 * atlas's empty drawable, lowers the view's retry tag and tries again after RELOAD_DELAY.
	 * Starting from 3, this makes at most four attempts in all. The callback is delivered on the
	 * handler wrapped by handlerWrapper.
	 */
	private void internalLoadImage(final ImageView view, final String imageUrl, final String imageMd5, final int id,
			final HandlerWrapper handlerWrapper) {
		if (compareIdTag(view, id)) {
			atlasCache.loadOrGetDrawable(imageUrl, "player_current_playing", imageMd5, null, null, true,
					null, new AtlasCache.LoadDrawableCallback() {
						@Override
						public void loaded(final Drawable drawable, Object arg) {
							if (compareIdTag(view, id)) {
								if (drawable != null) {
									view.setImageDrawable(drawable);
								} else {
									view.setImageDrawable(atlasCache.getEmptyDrawable());
									LogFactory.get()
											.e(NewRadioCurrentPlayingControl.class, "drawable is null, using empty");

									// A missing or non-Integer tag counts as 0, which ends the
									// retries.
									int retryCount = getCountsTag(view, 0);

									if (retryCount > 0) {
										LogFactory
												.get()
												.e(NewRadioCurrentPlayingControl.class,
														"drawable is null, using empty, retrying count = "
																+ retryCount);
										setCountsTag(view, retryCount - 1);

										if (handlerWrapper != null) {
											handlerWrapper.postDelayed(new Runnable() {
												@Override
												public void run() {
													internalLoadImage(view, imageUrl, imageMd5, id, handlerWrapper);
												}
											}, RELOAD_DELAY);
										}
									} else {
										LogFactory
												.get()
												.e(NewRadioCurrentPlayingControl.class,
														"drawable is null, using empty, retrying count = "
																+ retryCount);
									}
								}
							}
						}
					}, handlerWrapper.getHandler());
		}
	}

	/**
	 * Returns defValue when the view is null or the tag is missing or not an Integer.
	 */
	private int getCountsTag(View view, int defValue) {
		if (view != null) {
			Object tag = view.getTag(R.id.left_tries);
			if (tag != null && Integer.class.isAssignableFrom(tag.getClass())) {
				Integer integer = (Integer) tag;
				if (integer != null) {
					return integer;
				}
			}
		}
		return defValue;
	}

	private void setCountsTag(View view, int value) {
		if (view != null) {
			view.setTag(R.id.left_tries, value);
		}
	}

	private void setIdTag(View view, int value) {
		if (view != null) {
			view.setTag(R.id.random_number, value);
		}
	}

	/**
	 * False when the view is null or the tag is missing or not an Integer, so an untagged view
	 * drops every callback.
	 */
	private boolean compareIdTag(View view, int value) {
		if (view != null) {
			Object tag = view.getTag(R.id.random_number);
			if (tag != null && Integer.class.isAssignableFrom(tag.getClass())) {
				Integer integer = (Integer) tag;
				if (integer != null && integer.intValue() == value) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Shows the real text when playback has started or stopped, or when not buffering. Otherwise
	 * it shows the buffering message: the percent is clamped to 100 in the field itself, and a
	 * negative value is shown as 0. Example: START_BUFFERING sets -1, which shows 0%;
	 * PROGRESS_CHANGED with 40 then shows 40%.
	 */
	private void updateTitle() {
		if (isPlayOrStop || !isBuffering) {
			setText(currentTitle, currentSubtitle);
		} else {
			if (0 <= bufferingPercent) {
				if (bufferingPercent > 100) {
					bufferingPercent = 100;
				}
				setText(
						String.format(player.getAppContext().getString(R.string.buffering_with_percent_title),
								bufferingPercent) + "%", "");
			} else {
				setText(
						String.format(player.getAppContext().getString(R.string.buffering_with_percent_title), 0)
								+ "%", "");
			}
		}
	}

	@Override
	public void onMessage(int sender, int eventCode, Bundle params) {
		super.onMessage(sender, eventCode, params);
		switch (eventCode) {
		case UiController.Action.ERROR:
			player.getHandler().post(showErrorRunnable);
			break;
		case UiController.Action.START_PLAY:
		case UiController.Action.RESUME:
			player.getHandler().post(hideErrorRunnable);
			isPlayOrStop = true;
			isBuffering = false;
			player.getHandler().post(updateTitleRunnable);
			break;
		case UiController.Action.STOP:
			isPlayOrStop = true;
			isBuffering = false;
			player.getHandler().post(updateTitleRunnable);
			break;
		case UiController.Action.PROGRESS_CHANGED:
			// buffering progress
			bufferingPercent = params.getInt(MediaPlayerService.BUFFER_PERCENT);
			// PROGRESS_CHANGED leaves isPlayOrStop unchanged, so the percent is shown only after
			// START_BUFFERING has cleared it; a value of 100 or more ends buffering and brings
			// back the real text.
			if (bufferingPercent >= 100) {
				isBuffering = false;
			} else {
				isBuffering = true;
			}
			player.getHandler().post(updateTitleRunnable);
			break;
		case UiController.Action.START_BUFFERING:
			isPlayOrStop = false;
			isBuffering = true;
			bufferingPercent = -1;
			player.getHandler().post(updateTitleRunnable);
			break;

		case UiController.Action.ACTIVITY_PAUSE:
			player.getHandler().post(hideErrorRunnable);
			player.getHandler().post(new Runnable() {
				@Override
				public void run() {
					titleTextView.stopScrolling();
				}
			});
			break;
		case UiController.Action.ACTIVITY_RESUME:
			player.getHandler().post(hideErrorRunnable);
			player.getHandler().post(new Runnable() {
				@Override
				public void run() {
					titleTextView.startScrolling();
				}
			});
			break;
		// Audio preroll overwrites the text without saving it; unlock restores the last-used
		// values, which the listeners keep current. Here updateTitle runs directly on the calling
		// thread, not through the handler.
		case UiController.Action.LOCK_FOR_PREROLL_AUDIO: {
			synchronized (player) {
				currentTitle = player.getAppContext().getString(R.string.player_current_playing_load_preroll_text);
				currentSubtitle = "";
				updateTitle();
			}
			break;
		}
		case UiController.Action.UNLOCK_FOR_PREROLL_AUDIO: {
			synchronized (player) {
				currentTitle = lastUsedCurrentPlayingTitle;
				currentSubtitle = lastUsedCurrentPlayingSubtitle;
				updateTitle();
			}
			break;
		}
		// Video preroll saves the shown text first, and while the flag is set the listeners
		// redirect new metadata into the saved fields.
		case UiController.Action.LOCK_FOR_PREROLL_VIDEO: {
			synchronized (player) {
				playerLockForPrerollVideo = true;
				titleBeforePrerollVideoLock = currentTitle;
				subtitleBeforePrerollVideoLock = currentSubtitle;

				currentTitle = player.getAppContext().getString(R.string.player_current_playing_load_preroll_text);
				currentSubtitle = "";
				updateTitle();
			}
			break;
		}
		case UiController.Action.UNLOCK_FOR_PREROLL_VIDEO: {
			synchronized (player) {
				playerLockForPrerollVideo = false;
				currentTitle = titleBeforePrerollVideoLock;
				currentSubtitle = subtitleBeforePrerollVideoLock;
				updateTitle();
			}
			break;
		}
		}
	}

	public void setTitle(String title) {
		titleTextView.setText(title);
	}

	/**
	 * Example: "A" and "B" give "A - B"; an empty title gives just the subtitle; both empty give
	 * "".
	 */
	public static String concatTitleAndSubtitle(String title, String subTitle) {
		String text = "";
		if (TextUtils.isEmpty(title)) {
			if (!TextUtils.isEmpty(subTitle)) {
				text = subTitle;
			}
		} else {
			if (!StringUtils.isEmpty(subTitle)) {
				text = title + " - " + subTitle;
			} else {
				text = title;
			}
		}

		return text;
	}

	/**
	 * The same combined string goes to the on-screen view and to the notification.
	 */
	public void setText(String title, String subTitle) {
		String text = concatTitleAndSubtitle(title, subTitle);
		setTitle(text);
		NotificationPlayer.updateNotificationText(player.getAppContext(), text, null, 0);
	}

	@Override
	public String getName() {
		return "Current playing Text";
	}
}
