/*
 * Works out the UI's pixel sizes from the display metrics and the root layout's height, and
 * applies them to views. The constructor reads the screen before register() fills the SparseArray,
 * so the first clearCaches() runs over an empty array. Each registered rule is keyed by an R.id.
 * Rules built on TypedUiCalculation keep their values until Initialize or a changed root height
 * clears them. Other rules recompute on every setup. Rules reach back into this object through its
 * private helpers, so they see the current screen and root height whenever their cache is empty.
 */
package com.mirabex.tunekast3.utils.calculations;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMaster;

/**
 * The UI's sizes worked out from the screen. Each calculation is kept under a key (an R.id) and
 * applied with {@link #setup(int, View)}, or read with {@link #get(int, CalculationTypes)}.
 * Dimensions read through {@link #scaledHeightDimen(int)} grow and shrink with the height of the
 * root layout against a reference screen (R.dimen.uikit_reference_screen_height).
 */
@Singleton
public class UiCalculations {

	/**
	 * Fractions of a reference length. For example, with a 150 px player bar a button is 0.6 × 150
	 * = 90 px and its layout strip is 0.8 × 150 = 120 px.
	 */
	private static final float MAIN_MENU_WIDTH_PART = 0.8f;
	private static final float PLAYER_BUTTON_PART = 0.6f;
	private static final float PLAYER_LARGER_BUTTON_PART = 0.7f;
	private static final float PLAYER_BUTTON_LAYOUT_PART = 0.8f;
	private static final float PLAYER_LARGER_BUTTON_LAYOUT_PART = 0.9f;
	private static final float TOP_BAR_CONTROL_PART = 0.75f;

	private Context context;
	private int screenWidth;
	private int screenHeight;
	private int rootLayoutHeight;
	/**
	 * Keyed by R.id values; register() fills it once, and clearCaches() walks it.
	 */
	private final SparseArray<UiCalculation> calculations = new SparseArray<UiCalculation>();

	@Inject
	public UiCalculations(Context context) {
		Initialize(context);
		register();
	}

	/**
	 * Reads the screen size again and forgets every value worked out before.
	 */
	public synchronized void Initialize(Context context) {
		this.context = context.getApplicationContext();
		DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		// Until setRootLayoutHeight is called, scaled dimensions follow the full screen height.
		rootLayoutHeight = screenHeight;
		clearCaches();
		LogFactory.get().i(UiCalculations.class, "screen " + screenWidth + "x" + screenHeight);
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * Scaled dimensions follow the root layout's height from here on.
	 */
	public synchronized void setRootLayoutHeight(int height) {
		// Clearing only on a real change lets repeated layout passes with the same height keep
		// their cached values.
		if (height != rootLayoutHeight) {
			rootLayoutHeight = height;
			clearCaches();
		}
	}

	public UiCalculation getCalculation(int key) {
		UiCalculation calculation = calculations.get(key);
		if (calculation == null) {
			LogFactory.get().w(UiCalculations.class, "no calculation for key " + key);
		}
		return calculation;
	}

	/**
	 * Applies the key's calculation to the view; a view the layout lacks (null) is left alone.
	 */
	public void setup(int key, View view) {
		if (view == null) {
			return;
		}
		getCalculation(key).setupView(view, this);
	}

	/**
	 * Works the key's values out for the page (its ad size) before applying them.
	 */
	public void setupWithParams(int key, View view, PageMaster pageMaster) {
		((MainPlayerAdsCalculation) getCalculation(key)).cache(this, pageMaster);
		// cache() cleared the calculation's values, so this setup recomputes them with the new ad
		// height.
		setup(key, view);
	}

	public int get(int key, CalculationTypes type) {
		// Types the calculation does not give read as 0 rather than null.
		return ((TypedUiCalculation) getCalculation(key)).getCached(type);
	}

	public float dimen(int dimenId) {
		return context.getResources().getDimension(dimenId);
	}

	public int dimenInPixels(int dimenId) {
		return context.getResources().getDimensionPixelSize(dimenId);
	}

	public float scaledHeightDimen(int dimenId) {
		// The resource value is scaled by root height over reference height. For example, a 60 px
		// dimen with a 1600 px root and a 1280 px reference gives 60 × 1600 / 1280 = 75.
		return dimen(dimenId) * rootLayoutHeight / dimen(R.dimen.uikit_reference_screen_height);
	}

	/**
	 * The largest text size (px) whose line fits the height, leaving the given part of the height
	 * free around the text.
	 */
	public float findTextSizeForHeight(int height, Typeface typeface, float freePart) {
		// With a height of 100 and freePart 0.2, the text's ascent-to-descent span may use at most
		// 80 px.
		float target = height * (1f - freePart);
		Paint paint = new Paint();
		paint.setTypeface(typeface);
		float low = 1f;
		// The search runs between 1 px and the height. A height below 1 collapses the range to 1,
		// so the result is never below 1 px.
		float high = Math.max(low, height);
		// This is a bisection over 20 steps, which narrows the range to under (height − 1) / 2^20,
		// well below a pixel for any screen.
		for (int i = 0; i < 20; i++) {
			float middle = (low + high) / 2f;
			paint.setTextSize(middle);
			Paint.FontMetrics metrics = paint.getFontMetrics();
			if (metrics.descent - metrics.ascent <= target) {
				low = middle;
			} else {
				high = middle;
			}
		}
		// low only ever takes a size that fitted, so the result fits unless even 1 px did not.
		return low;
	}

	/**
	 * Sets one value of the view's layout params: a size, or a margin where the params have margins.
	 */
	public static void forRelativeLayoutSet(View view, int value, CalculationTypes type) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			// A view not yet attached has no params, so it gets wrap-content margin params that
			// the switch can then edit.
			params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		switch (type) {
		case Width:
			params.width = value;
			break;
		case Height:
			params.height = value;
			break;
		default:
			// Params without margins cannot hold a margin. In that case the view is left as it
			// was, and setLayoutParams is not called.
			if (!(params instanceof ViewGroup.MarginLayoutParams)) {
				return;
			}
			ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
			if (type == CalculationTypes.LeftMargin) {
				margins.leftMargin = value;
			} else if (type == CalculationTypes.TopMargin) {
				margins.topMargin = value;
			} else if (type == CalculationTypes.RightMargin) {
				margins.rightMargin = value;
			} else {
				// Any type not matched above lands here and sets the bottom margin.
				margins.bottomMargin = value;
			}
			break;
		}
		// The params are set back on the view so it lays itself out again with the new values.
		view.setLayoutParams(params);
	}

	/** Side of the square cells of the large images (current playing): the screen's short side. */
	public static int getLargeImagesSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The short side keeps the square fitting in either orientation. For example, 1080×1920
		// gives 1080, and the medium size is then 1080 / 3 = 360.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}

	/** Medium images (podcast playlist) show three to a row. */
	public static int getMediumImagesSize(Context context) {
		return getLargeImagesSize(context) / 3;
	}

	public static int getMenuImagesSize(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.uikit_menu_image_size);
	}

	private void clearCaches() {
		for (int i = 0; i < calculations.size(); i++) {
			UiCalculation calculation = calculations.valueAt(i);
			// Only typed calculations hold values; the other rules recompute whenever they are set
			// up.
			if (calculation instanceof TypedUiCalculation) {
				((TypedUiCalculation) calculation).clear();
			}
		}
	}

	private int playerHeight() {
		return (int) scaledHeightDimen(R.dimen.p_new_player_height);
	}

	private int topBarHeight() {
		return (int) scaledHeightDimen(R.dimen.uikit_top_bar_height);
	}

	private int margin() {
		return (int) scaledHeightDimen(R.dimen.default_margin);
	}

	private int playerButtonSize() {
		return (int) (playerHeight() * PLAYER_BUTTON_PART);
	}

	private int playerButtonLayoutWidth() {
		return (int) (playerHeight() * PLAYER_BUTTON_LAYOUT_PART);
	}

	private int mainMenuWidth() {
		return (int) (screenWidth * MAIN_MENU_WIDTH_PART);
	}

	private int textLineHeight(int textSizeDimenId) {
		Paint paint = new Paint();
		paint.setTextSize(dimen(textSizeDimenId));
		// The font spacing is rounded up to whole pixels, so 18.4 becomes 19.
		return (int) Math.ceil(paint.getFontSpacing());
	}

	private void register() {
		// top bar: menu button, traffic and weather buttons
		calculations.put(R.id.ui_top_bar_menu_control_size, new ValueCalculation(this, CalculationTypes.Width, CalculationTypes.Height) {
			@Override
			protected int value() {
				return topBarHeight();
			}
		});
		calculations.put(R.id.ui_top_bar_controls_size, new ValueCalculation(this, CalculationTypes.Width, CalculationTypes.Height) {
			@Override
			protected int value() {
				return (int) (topBarHeight() * TOP_BAR_CONTROL_PART);
			}
		});

		// the player bar
		calculations.put(R.id.ui_main_player_height, new ValueCalculation(this, CalculationTypes.Height) {
			@Override
			protected int value() {
				return playerHeight();
			}
		});
		calculations.put(R.id.ui_main_player_button_left_margin, new ValueCalculation(this, CalculationTypes.LeftMargin) {
			@Override
			protected int value() {
				return margin();
			}
		});
		calculations.put(R.id.ui_main_player_button_right_margin, new ValueCalculation(this, CalculationTypes.RightMargin) {
			@Override
			protected int value() {
				return margin();
			}
		});
		calculations.put(R.id.ui_main_player_button_size, new ValueCalculation(this, CalculationTypes.Width, CalculationTypes.Height) {
			@Override
			protected int value() {
				return playerButtonSize();
			}
		});
		calculations.put(R.id.ui_main_player_button_size_little_bit_larger, new ValueCalculation(this, CalculationTypes.Width, CalculationTypes.Height) {
			@Override
			protected int value() {
				return (int) (playerHeight() * PLAYER_LARGER_BUTTON_PART);
			}
		});
		calculations.put(R.id.ui_main_player_button_layout_width, new ValueCalculation(this, CalculationTypes.Width) {
			@Override
			protected int value() {
				return playerButtonLayoutWidth();
			}
		});
		calculations.put(R.id.ui_main_player_button_layout_width_little_bit_larger, new ValueCalculation(this, CalculationTypes.Width) {
			@Override
			protected int value() {
				return (int) (playerHeight() * PLAYER_LARGER_BUTTON_LAYOUT_PART);
			}
		});
		// a player button's layout is a button-layout wide strip of the bar; the button inside is square
		calculations.put(R.id.play_pause_button_layout, new UiCalculation() {
			@Override
			public void setupView(View view, UiCalculations calculations) {
				if (view instanceof ViewGroup) {
					forRelativeLayoutSet(view, playerButtonLayoutWidth(), CalculationTypes.Width);
					forRelativeLayoutSet(view, playerHeight(), CalculationTypes.Height);
				} else {
					forRelativeLayoutSet(view, playerButtonSize(), CalculationTypes.Width);
					forRelativeLayoutSet(view, playerButtonSize(), CalculationTypes.Height);
				}
			}
		});

		// the ad strip above the player bar
		calculations.put(R.id.admarvel_view_layout_background, new MainPlayerAdsCalculation(this));

		// main screen: vertical UI below the top bar, first-start hints, login overlay
		calculations.put(R.id.verticalLayout, new ValueCalculation(this, CalculationTypes.TopMargin) {
			@Override
			protected int value() {
				return topBarHeight();
			}
		});
		calculations.put(R.id.main_first_start_tap_to_continue, new ValueCalculation(this, CalculationTypes.BottomMargin) {
			@Override
			protected int value() {
				// This keeps the hint one margin clear above the player bar.
				return playerHeight() + margin();
			}
		});
		calculations.put(R.id.main_first_start_mute, new ValueCalculation(this, CalculationTypes.BottomMargin) {
			@Override
			protected int value() {
				return playerHeight();
			}
		});
		calculations.put(R.id.main_first_start_scroll_page, new ValueCalculation(this, CalculationTypes.TopMargin) {
			@Override
			protected int value() {
				// This value is a third of the root layout height. It is cleared with the other
				// values when that height changes.
				return rootLayoutHeight / 3;
			}
		});
		calculations.put(R.id.main_first_start_more_info_image, new ValueCalculation(this, CalculationTypes.TopMargin) {
			@Override
			protected int value() {
				return topBarHeight();
			}
		});
		calculations.put(R.id.main_gigya_station_logo, new ValueCalculation(this, CalculationTypes.Width, CalculationTypes.Height) {
			@Override
			protected int value() {
				return screenWidth / 2;
			}
		});
		calculations.put(R.id.main_gigya_overlay_text_title, new ValueCalculation(this, CalculationTypes.Width) {
			@Override
			protected int value() {
				// The screen width minus two margins on each side. For example, 1080 − 4 × 16 =
				// 1016.
				return screenWidth - 4 * margin();
			}
		});

		// menus
		calculations.put(R.id.main_menu, new ValueCalculation(this, CalculationTypes.Width) {
			@Override
			protected int value() {
				return mainMenuWidth();
			}
		});
		calculations.put(R.id.vertical_anti_scroll, new ValueCalculation(this, CalculationTypes.Width) {
			@Override
			protected int value() {
				// This fills the width the menu leaves. For example, 1080 − 864 = 216.
				return screenWidth - mainMenuWidth();
			}
		});
		final MenuHeaderItemCalculation menuHeaderItem = new MenuHeaderItemCalculation(this);
		calculations.put(R.id.ui_menu_header_sizes, menuHeaderItem);
		calculations.put(R.id.menu_header, new ValueCalculation(this, CalculationTypes.Height) {
			@Override
			protected int value() {
				// The header item's height is read through getCached. This result is then cached
				// on its own, so it changes only after this calculation's cache is cleared.
				return menuHeaderItem.getCached(CalculationTypes.Height) + 2 * margin();
			}
		});

		// episode screen
		calculations.put(R.id.episode_imageview, new ValueCalculation(this, CalculationTypes.Width, CalculationTypes.Height) {
			@Override
			protected int value() {
				return screenWidth / 2;
			}
		});

		// recorders
		calculations.put(R.id.player_audio_record_send_button, new ValueCalculation(this, CalculationTypes.Width, CalculationTypes.Height) {
			@Override
			protected int value() {
				return playerButtonSize();
			}
		});
		calculations.put(R.id.player_audio_record_progress_bar, new ValueCalculation(this, CalculationTypes.Width) {
			@Override
			protected int value() {
				// The bar sits between two button strips. For example, 1080 − 2 × 120 = 840.
				return screenWidth - 2 * playerButtonLayoutWidth();
			}
		});
		calculations.put(R.id.recorder_controls_layout, new ValueCalculation(this, CalculationTypes.Height) {
			@Override
			protected int value() {
				return rootLayoutHeight / 2;
			}
		});
		calculations.put(R.id.recorder_visualizer_view, new ValueCalculation(this, CalculationTypes.Height) {
			@Override
			protected int value() {
				return playerHeight();
			}
		});
		calculations.put(R.id.recorder_button_record_layout, new ValueCalculation(this, CalculationTypes.Width, CalculationTypes.Height) {
			@Override
			protected int value() {
				// This equals the animation button's size with a margin on each side, so the
				// animation fits inside the layout.
				return (int) scaledHeightDimen(R.dimen.n_recorder_animation_button_max_size) + 2 * margin();
			}
		});
		calculations.put(R.id.recorder_record_button_animation, new ValueCalculation(this, CalculationTypes.Width, CalculationTypes.Height) {
			@Override
			protected int value() {
				return (int) scaledHeightDimen(R.dimen.n_recorder_animation_button_max_size);
			}
		});
		calculations.put(R.id.recorder_play_button_play, new ValueCalculation(this, CalculationTypes.Width, CalculationTypes.Height) {
			@Override
			protected int value() {
				return playerButtonSize();
			}
		});

		// vertical UI cells
		final VerticalUiCellCalculation cell = new VerticalUiCellCalculation(this);
		calculations.put(R.id.n_vertical_cell_id, cell);
		calculations.put(R.id.block_id_cell, new UiCalculation() {
			@Override
			public void setupView(View view, UiCalculations calculations) {
				// Half the vertical cell margin goes on every side; it is read again on each
				// setup, not cached.
				int padding = cell.getMargin() / 2;
				view.setPadding(padding, padding, padding, padding);
			}
		});
		// The three cells share a text size but are separate instances, so each one caches its own
		// measured height.
		calculations.put(R.id.block_id_title_cell, new MeasuredCellCalculation(this, R.dimen.vui_item_more_text_size));
		calculations.put(R.id.block_id_more_cell, new MeasuredCellCalculation(this, R.dimen.vui_item_more_text_size));
		calculations.put(R.id.block_id_share_cell, new MeasuredCellCalculation(this, R.dimen.vui_item_more_text_size));
	}

	/**
	 * One value, given for every type and applied to the types named at construction.
	 */
	private abstract static class ValueCalculation extends TypedUiCalculation {

		/**
		 * These are the only layout params that setupView writes, even though calculate answers
		 * for every type.
		 */
		private final CalculationTypes[] appliedTo;

		ValueCalculation(UiCalculations calculations, CalculationTypes... appliedTo) {
			super(calculations);
			this.appliedTo = appliedTo;
		}

		protected abstract int value();

		@Override
		protected Integer calculate(CalculationTypes type) {
			// The type is ignored, so every type gets the same value.
			return value();
		}

		@Override
		public void setupView(View view, UiCalculations calculations) {
			for (CalculationTypes type : appliedTo) {
				// getCached computes the value once and reuses it until clear().
				forRelativeLayoutSet(view, getCached(type), type);
			}
		}
	}

	/**
	 * A vertical UI line whose height is the measured height of its view at screen width. Until a
	 * view is set up the height is estimated as one text line plus a margin above and below.
	 */
	private static class MeasuredCellCalculation extends TypedUiCalculation {

		private final int textSizeDimenId;

		MeasuredCellCalculation(UiCalculations calculations, int textSizeDimenId) {
			super(calculations);
			this.textSizeDimenId = textSizeDimenId;
		}

		@Override
		protected Integer calculate(CalculationTypes type) {
			// Only Height is given, so the base setupView would touch no other param.
			if (type != CalculationTypes.Height) {
				return null;
			}
			// Estimate example: a 19 px line plus two 16 px margins gives 51.
			return calculations.textLineHeight(textSizeDimenId) + 2 * calculations.dimenInPixels(R.dimen.default_margin);
		}

		@Override
		public void setupView(View view, UiCalculations calculations) {
			// Measuring at exactly screen width with an unbounded height lets wrapped text take
			// all the lines it needs.
			view.measure(View.MeasureSpec.makeMeasureSpec(calculations.getScreenWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			int height = view.getMeasuredHeight();
			// A zero height, as from an empty view, keeps the estimate. A stored height replaces
			// it until the next clear().
			if (height > 0) {
				putCached(CalculationTypes.Height, height);
			}
		}
	}

	/**
	 * The ad strip that sits on the player bar: screen wide, as tall as the page's ad scaled to the
	 * screen width (none when the page has no ad size), with the player's height below it.
	 */
	public static class MainPlayerAdsCalculation extends TypedUiCalculation {

		/**
		 * This value is held outside the cache, so clear() keeps it; only cache() changes it.
		 */
		private int adHeight;

		public MainPlayerAdsCalculation(UiCalculations calculations) {
			super(calculations);
		}

		public void cache(UiCalculations calculations, PageMaster pageMaster) {
			int width = parseSize(pageMaster == null ? null : pageMaster.getAdWidth());
			int height = parseSize(pageMaster == null ? null : pageMaster.getAdHeight());
			// For example, a 320×50 ad on a 1080 px screen gives 50 / 320 × 1080 = 168.75,
			// truncated to 168. A missing, zero or unreadable side gives 0.
			adHeight = width > 0 && height > 0 ? (int) ((float) height / width * calculations.getScreenWidth()) : 0;
			// Clearing makes the next read pick up the new adHeight and the current player height.
			clear();
		}

		@Override
		protected Integer calculate(CalculationTypes type) {
			switch (type) {
			case Width:
				return calculations.getScreenWidth();
			case Height:
				return adHeight;
			case BottomMargin:
				// A bottom margin equal to the player bar's height keeps the strip above the bar.
				return calculations.playerHeight();
			default:
				// With null, the base setupView leaves that param unchanged.
				return null;
			}
		}

		private static int parseSize(String size) {
			try {
				// Surrounding spaces are trimmed first. Null gives 0, and a non-number is caught
				// below and also gives 0.
				return size == null ? 0 : Integer.parseInt(size.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}
}
