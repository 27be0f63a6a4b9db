package com.mirabex.media;

public final class R {

	public static final class attr {
		public static final int font           = 0x7f0300c0;
		public static final int fontProviderAuthority = 0x7f0300c2;
		public static final int fontProviderCerts    = 0x7f0300c3;
		public static final int fontProviderFetchStrategy = 0x7f0300c4;
		public static final int fontProviderFetchTimeout = 0x7f0300c5;
		public static final int fontProviderPackage = 0x7f0300c6;
		public static final int fontProviderQuery    = 0x7f0300c7;
		public static final int fontStyle            = 0x7f0300c8;

		public static final int fontWeight           = 0x7f0300c9;
	}

	public static final class color {
		public static final int notification_action_color_filter = 0x7f06008b;
		public static final int notification_icon_bg_color = 0x7f06008c;
		public static final int notification_material_background_media_default_color = 0x7f06008d;
		public static final int primary_text_default_material_dark = 0x7f060099;
		public static final int ripple_material_light = 0x7f06009f;
		public static final int secondary_text_default_material_dark = 0x7f0600a0;
		public static final int secondary_text_default_material_light = 0x7f0600a1;
	}

	public static final class dimen {
		public static final int compat_button_inset_horizontal_material = 0x7f070088;
		public static final int compat_button_inset_vertical_material = 0x7f070089;
		public static final int compat_button_padding_horizontal_material = 0x7f07008a;
		public static final int compat_button_padding_vertical_material = 0x7f07008b;
		public static final int compat_control_corner_material = 0x7f07008c;
		public static final int notification_action_icon_size = 0x7f0701cc;
		public static final int notification_action_text_size = 0x7f0701cd;
		public static final int notification_big_circle_margin = 0x7f0701ce;
		public static final int notification_content_margin_start = 0x7f0701cf;
		public static final int notification_large_icon_height = 0x7f0701d0;
		public static final int notification_large_icon_width = 0x7f0701d1;
		public static final int notification_main_column_padding_top = 0x7f0701d2;
		public static final int notification_media_narrow_margin = 0x7f0701d3;
		public static final int notification_right_icon_size = 0x7f0701d7;
		public static final int notification_right_side_padding_top = 0x7f0701d8;
		public static final int notification_small_icon_background_padding = 0x7f0701d9;
		public static final int notification_small_icon_size_as_large = 0x7f0701da;
		public static final int notification_subtext_size = 0x7f0701db;
		public static final int notification_top_pad = 0x7f0701dc;
		public static final int notification_top_pad_large_text = 0x7f0701dd;
	}

	public static final class drawable {
		public static final int notification_action_background = 0x7f080188;
		public static final int notification_bg = 0x7f080189;
		public static final int notification_bg_low = 0x7f08018a;
		public static final int notification_bg_low_normal = 0x7f08018b;
		public static final int notification_bg_low_pressed = 0x7f08018c;
		public static final int notification_bg_normal = 0x7f08018d;
		public static final int notification_bg_normal_pressed = 0x7f08018e;
		public static final int notification_icon_background = 0x7f08018f;
		public static final int notification_template_icon_bg = 0x7f08019c;
		public static final int notification_template_icon_low_bg = 0x7f08019d;
		public static final int notification_tile_bg = 0x7f08019e;
		public static final int notify_panel_notification_icon_bg = 0x7f08019f;
	}

	public static final class integer {
		public static final int cancel_button_image_alpha = 0x7f0a0004;
		public static final int status_bar_notification_info_maxnum = 0x7f0a000a;
	}

	public static final class id {
		public static final int action0 = 0x7f09000a;
		public static final int action_container = 0x7f090012;
		public static final int action_divider = 0x7f090014;
		public static final int action_image = 0x7f090015;
		public static final int action_text = 0x7f09001b;
		public static final int actions = 0x7f09001c;
		public static final int async = 0x7f09006c;
		public static final int blocking = 0x7f09008e;
		public static final int cancel_action = 0x7f09009f;
		public static final int chronometer = 0x7f0900b5;
		public static final int end_padder = 0x7f0900f2;
		public static final int forever = 0x7f09010e;
		public static final int icon = 0x7f09011c;
		public static final int icon_group = 0x7f09011d;
		public static final int info = 0x7f090129;
		public static final int italic = 0x7f09012b;
		public static final int line1 = 0x7f09013f;
		public static final int line3 = 0x7f090140;
		public static final int media_actions = 0x7f09015c;
		public static final int normal = 0x7f09018e;
		public static final int notification_background = 0x7f09018f;
		public static final int notification_main_column = 0x7f090190;
		public static final int notification_main_column_container = 0x7f090191;
		public static final int right_icon = 0x7f090251;
		public static final int right_side = 0x7f090252;
		public static final int status_bar_latest_event_content = 0x7f0902e2;
		public static final int text = 0x7f0902f0;
		public static final int text2 = 0x7f0902f1;
		public static final int time = 0x7f090301;
		public static final int title = 0x7f090306;
	}

	public static final class layout {
		public static final int notification_action = 0x7f0b0059;
		public static final int notification_action_tombstone = 0x7f0b005a;
		public static final int notification_media_action = 0x7f0b005b;
		public static final int notification_media_cancel_action = 0x7f0b005c;
		public static final int notification_template_big_media = 0x7f0b005e;
		public static final int notification_template_big_media_custom = 0x7f0b005f;
		public static final int notification_template_big_media_narrow = 0x7f0b0060;
		public static final int notification_template_big_media_narrow_custom = 0x7f0b0061;
		public static final int notification_template_custom_big = 0x7f0b0062;
		public static final int notification_template_icon_group = 0x7f0b0063;
		public static final int notification_template_lines_media = 0x7f0b0064;
		public static final int notification_template_media = 0x7f0b0065;
		public static final int notification_template_media_custom = 0x7f0b0066;
		public static final int notification_template_part_chronometer = 0x7f0b0067;
		public static final int notification_template_part_time = 0x7f0b0068;
	}

	public static final class bool {
		public static final int abc_action_bar_embed_tabs = 0x7f050000;
	}

	public static final class string {
		public static final int status_bar_notification_info_overflow = 0x7f0f01e1;
		public static final int notification_category_name = 0x7f0f0132, notification_category_description = 0x7f0f0131;
	}

	public static final class styleable {
		public static final int FontFamilyFont_font = 0x00000000;
		public static final int FontFamilyFont_fontStyle = 0x00000001;
		public static final int FontFamilyFont_fontWeight = 0x00000002;
		public static final int FontFamily_fontProviderAuthority = 0x00000000;

		public static final int FontFamily_fontProviderCerts = 0x00000001;

		public static final int FontFamily_fontProviderFetchStrategy = 0x00000002;
		public static final int FontFamily_fontProviderFetchTimeout = 0x00000003;
		public static final int FontFamily_fontProviderPackage = 0x00000004;
		public static final int FontFamily_fontProviderQuery = 0x00000005;

		public static final int[] FontFamily = new int[]{
				0x7f0300c2, 0x7f0300c3, 0x7f0300c4,
				0x7f0300c5, 0x7f0300c6, 0x7f0300c7
		};

		public static final int[] FontFamilyFont = new int[]{
				0x7f0300c0, 0x7f0300c8, 0x7f0300c9
		};
	}

	public static final class style {
		public static final int TextAppearance_Compat_Notification = 0x7f100117;
		public static final int TextAppearance_Compat_Notification_Info = 0x7f100118;
		public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f100119;
		public static final int TextAppearance_Compat_Notification_Line2 = 0x7f10011a;
		public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f10011b;
		public static final int TextAppearance_Compat_Notification_Media = 0x7f10011c;
		public static final int TextAppearance_Compat_Notification_Time = 0x7f10011d;
		public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f10011e;
		public static final int TextAppearance_Compat_Notification_Title = 0x7f10011f;
		public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f100120;
		public static final int Widget_Compat_NotificationActionContainer = 0x7f100198;
		public static final int Widget_Compat_NotificationActionText = 0x7f100199;
	}
}
