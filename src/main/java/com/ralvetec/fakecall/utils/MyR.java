/*
 * Re-exports resource ids from the generated R class of the pro package, grouped into nested
 * classes named after R's own groups, so callers write MyR.string.x in place of R.string.x. That
 * package is named only in this file's import, so pointing every group at another R means changing
 * that one line. Each field copies one R constant.
 */
package com.ralvetec.fakecall.utils;

import com.ralvetec.fakecall.pro.R;

/**
 * Mirrors the nested groups of com.ralvetec.fakecall.pro.R under the same field names, so
 * resource lookups go through one class. Renaming or removing a resource breaks compilation here
 * rather than at the call site.
 */
public class MyR {
	/**
	 * Ids of files under res/raw. The int is only an id; the bytes are read through Resources, for
	 * example with openRawResource.
	 */
	public static final class raw {
		public static final int knockknock = R.raw.knockknock;
		public static final int nigeria = R.raw.nigeria;
		public static final int pizza = R.raw.pizza;
		public static final int rudolph = R.raw.rudolph;
		public static final int santa_cheer = R.raw.santa_cheer;
		public static final int santa_gifting = R.raw.santa_gifting;
		public static final int travel = R.raw.travel;
	}

	/**
	 * Mixes two kinds of members: two String fields whose value is the quoted text itself, and int
	 * ids from R.string that must go through getString to become text.
	 */
	public static final class string {		
		/**
		 * A literal String, not a resource id, so it cannot be passed to getString; its value is
		 * exactly the quoted characters.
		 */
		public static final String pro_version_flurry_key = "FLURRY_PRO_API_KEY";
		public static final String free_version_flurry_key = "FLURRY_FREE_API_KEY";
		public static final int answer_notice = R.string.answer_notice;
		public static final int decline_notice = R.string.decline_notice;
		public static final int gmail = R.string.gmail;
		public static final int on = R.string.on;
		public static final int off = R.string.off;
		public static final int home_label = R.string.home_label;
		public static final int work_label = R.string.work_label;
		public static final int mobile_label = R.string.mobile_label;
		public static final int fax_label = R.string.fax_label;
		public static final int other_label = R.string.other_label;
		public static final int instructions = R.string.instructions;
		public static final int instructions_content = R.string.instructions_content;
		public static final int ready_to_go = R.string.ready_to_go;
		public static final int ready_be_free = R.string.ready_be_free;
		public static final int email_subject = R.string.email_subject;
		public static final int email_content = R.string.email_content;
		public static final int sms = R.string.sms;
		public static final int sms_content = R.string.sms_content;
		public static final int message_sent = R.string.message_sent;
		public static final int notification_title = R.string.notification_title;
		public static final int silent = R.string.silent;
		public static final int twidroid = R.string.twidroid;
		public static final int feedback = R.string.feedback;
		public static final int feedback_url = R.string.feedback_url;
		/**
		 * "final static" and "static final" are the same modifiers in Java.
		 */
		public final static int current_time_text = R.string.current_time_text;		
		public final static int menu_settings = R.string.menu_settings;
		public final static int share_app = R.string.share_app;
		public static final int menu_share = R.string.menu_share;
		public static final int menu_revert = R.string.menu_revert;
		public static final int menu_about = R.string.menu_about;
		public static final int menu_news = R.string.menu_news;
		public static final int menu_save =R.string.menu_save;
		public static final int menu_proversion = R.string.menu_proversion;
		public static final int menu_help = R.string.menu_help;
		public static final int menu_scheduled_calls = R.string.menu_scheduled_calls;
		public static final int twitte_content = R.string.twitte_content;
		public static final int app_description = R.string.app_description;
		public static final int proversion_desc = R.string.proversion_desc;
		public static final int app_name_pro = R.string.app_name_pro;
		public static final int app_name_free = R.string.app_name_free;
		public static final int get_proversion = R.string.get_proversion;
		public static final int get_pro_version_link = R.string.get_pro_version_link;
		public static final int proversion_market_url = R.string.proversion_market_url;
		public static final int proversion_shorten_url = R.string.proversion_shorten_url;
		public static final int icon_select_label = R.string.icon_select_label;
		public static final int icon_default_setting = R.string.icon_default_setting;
		public static final int icon_customize = R.string.icon_customize;
		public static final int fake_caller_name = R.string.fake_caller_name;
		public static final int fake_caller_number = R.string.fake_caller_number;
		public static final int caller_name = R.string.caller_name;
		public static final int caller_number = R.string.caller_number;
		public static final int delay = R.string.delay;
		public static final int twidroid_not_install = R.string.twidroid_not_install;
		public static final int android_market_not_install = R.string.android_market_not_install;
		public static final int customize = R.string.customize;
		public static final int conform_text = R.string.conform_text;
		public static final int cancel_text = R.string.cancel_text;
		public static final int alert_using_customize_setting = R.string.alert_using_customize_setting;
		public static final int schedule_call = R.string.schedule_call;
		public static final int five_secs = R.string.five_secs;
		/**
		 * The name on the right must match the resource name exactly as declared in the string
		 * resources.
		 */
		public static final int thirdteen_secs = R.string.thirdteen_secs;
		public static final int fifteen_secs = R.string.fifteen_secs;
		public static final int one_min = R.string.one_min;
		public static final int five_mins = R.string.five_mins;
		public static final int freeversion_market_url = R.string.freeversion_market_url;
		public static final int freeversion_shorten_url = R.string.freeversion_shorten_url;
		public static final int call_ended = R.string.call_ended;
		public static final int settings_saved = R.string.settings_saved;
		public static final int app_name_free_fake = R.string.app_name_free_fake;
		public static final int app_name_pro_fake = R.string.app_name_pro_fake;
		public static final int app_name_pro_shortcut = R.string.app_name_pro_shortcut;
		public static final int app_description_paid = R.string.app_description_paid;
		public static final int cancel_call = R.string.cancel_call;
		public static final int active_call = R.string.active_call;
		public static final int caller_info = R.string.caller_info;
		public static final int should_choose_timer_type = R.string.should_choose_timer_type;
		public static final int should_input_caller_info = R.string.should_input_caller_info;
		public static final int delete_all = R.string.delete_all;
		public static final int delete_selected = R.string.delete_selected;
		public static final int time_picker_title = R.string.time_picker_title;
		public static final int contact_select_title = R.string.contact_select_title;
		public static final int drm_failure = R.string.drm_failure;
		/**
		 * An id, not the URL text; it must be resolved with getString before it can be handed to
		 * RssParser or HttpSession.
		 */
		public static final int rss_url = R.string.rss_url;

	}

	/**
	 * Ids of array resources, read through Resources methods such as getStringArray. Each *_values
	 * entry sits next to the entry of the same base name.
	 */
	public static final class array {

		public static final int voice_playback_type = R.array.voice_playback_type;
		public static final int voice_playback_type_values = R.array.voice_playback_type_values;
		public static final int voice_playback_bundled = R.array.voice_playback_bundled;
		public static final int voice_playback_bundled_values = R.array.voice_playback_bundled_values;
		/**
		 * Unlike the other fields in this file, this one lacks final. It is not a constant
		 * variable, cannot label a switch case, and can be reassigned.
		 */
		public static int hang_off_sms = R.array.hang_off_sms;

	}

	/**
	 * Ids from R.drawable. They resolve to images through Resources or view methods that take a
	 * drawable id, such as setImageResource.
	 */
	public static final class drawable {
		public static final int htc_robot = R.drawable.htc_robot;
		public static final int ic_in_call_touch_handle_normal = R.drawable.ic_in_call_touch_handle_normal;
		public static final int ic_in_call_touch_handle_pressed = R.drawable.ic_in_call_touch_handle_pressed;
		public static final int ic_in_call_touch_handle_selected = R.drawable.ic_in_call_touch_handle_selected;
		public static final int user_icon = R.drawable.user_icon;
		public static final int user_icon_bg = R.drawable.user_icon_bg;
		public static final int call_in_progress_icon = R.drawable.call_in_progress_icon;
		public static final int fake_calling_on_bg = R.drawable.fake_calling_on_bg;
		public static final int fake_calling_off_bg = R.drawable.fake_calling_off_bg;
		public static final int fake_calling_bg = R.drawable.fake_calling_bg;
		public static final int fake_calling_widget_off = R.drawable.fake_calling_widget_off;
		public static final int fake_calling_widget_on = R.drawable.fake_calling_widget_on;
		public static final int ic_expired_call = R.drawable.ic_expired_call;
		public static final int ic_launcher_email = R.drawable.ic_launcher_email;
		public static final int ic_launcher_sms_mms = R.drawable.ic_launcher_sms_mms;
		public static final int android_contacts = R.drawable.android_contacts;
		public static final int v6call_btn = R.drawable.v6call_btn;
		public static final int v6call_long_btn = R.drawable.v6call_long_btn;
		public static final int v6endcall_btn = R.drawable.v6endcall_btn;
		public static final int v6endcall_long_btn = R.drawable.v6endcall_long_btn;
		public static final int bg_speaker_normal = R.drawable.bg_speaker_normal;
		public static final int bg_speaker_pressed = R.drawable.bg_speaker_pressed;
		public static final int bg_quiet_normal = R.drawable.bg_quiet_normal;
		public static final int bg_quiet_pressed = R.drawable.bg_quiet_pressed;
		public static final int cliq_icon = R.drawable.cliq_icon;
		public static final int ic_twidroid = R.drawable.ic_twidroid;
		public static final int icon = R.drawable.icon;
		public static final int setting_bg = R.drawable.setting_bg;
		public static final int right_btn_on = R.drawable.right_btn_on;
		public static final int right_btn_off = R.drawable.right_btn_off;
		public static final int left_btn_on = R.drawable.left_btn_on;
		public static final int left_btn_off = R.drawable.left_btn_off;
		public static final int apple_button = R.drawable.apple_button;
		public static final int apple_button_on = R.drawable.apple_button_on;
		public static final int apple_btn_style = R.drawable.apple_btn_style;

	}

	/**
	 * A single color id; its value is read with getColor.
	 */
	public static final class color {
		public static final int fake = R.color.fake;
	}

	/**
	 * Ids of layout XML files, passed to setContentView or a LayoutInflater to build a view tree.
	 */
	public static final class layout {

		/**
		 * Each calling* entry is a separate layout file. The ids in the id group below are found
		 * only in the layouts that declare them.
		 */
		public static final int calling = R.layout.calling;
		public static final int calling_for_droid = R.layout.calling_for_droid;
		public static final int calling_for_defy = R.layout.calling_for_defy;
		public static final int calling_for_cliq = R.layout.calling_for_cliq;
		public static final int calling_for_hero = R.layout.calling_for_hero;
		public static final int calling_for_v14 = R.layout.calling_for_v14;
		public static final int calling_v6 = R.layout.calling_v6;
		public static final int main = R.layout.main;
		public static final int share = R.layout.share;
		public static final int news = R.layout.news;
		public static final int scheduled_calls = R.layout.scheduled_calls;
		public static final int time_picker = R.layout.time_picker;
		public static final int fakecall_row = R.layout.fakecall_row;
		public static final int fakecall_widget_layout = R.layout.fakecall_widget_layout;
		public static final int about = R.layout.about;
		public static final int toast = R.layout.toast;
	}

	/**
	 * Id of a file under res/xml, read through Resources.getXml or any API that takes an xml
	 * resource id.
	 */
	public static final class xml {
		public static final int fakecall_preferences = R.xml.fakecall_preferences;
	}

	/**
	 * View ids declared with android:id in the layouts. findViewById returns null when the current
	 * layout has no view with the given id.
	 */
	public static final class id {

		public static final int caller_info_container = R.id.caller_info_container;
		public static final int caller_number_text = R.id.caller_number_text;
		public static final int arc_bundle = R.id.arc_bundle;
		public static final int arc_container = R.id.arc_container;
		public static final int call_key = R.id.call_key;
		public static final int call_key_image = R.id.call_key_image;
		public static final int call_arrow_container = R.id.call_arrow_container;
		public static final int call_touch_handler = R.id.call_touch_handler;
		public static final int call_touch_end = R.id.call_touch_end;
		public static final int call_touch_sms = R.id.call_touch_sms;
		public static final int call_touch_up = R.id.call_touch_up;
		public static final int calling_action_panel = R.id.calling_action_panel;
		public static final int incoming_call_text = R.id.incoming_call_text;
		public static final int dialpad_container = R.id.dialpad_container;
		public static final int calling_title = R.id.calling_title;
		public static final int answer_key_imageview = R.id.answer_key_imageview;
		public static final int end_call_key = R.id.end_call_key;
		public static final int end_call_key_image = R.id.end_call_key_image;
		public static final int end_call_arrow_container = R.id.end_call_arrow_container;
		public static final int dialer_container = R.id.dialer_container;
		public static final int htc_action_panel = R.id.htc_action_panel;
		public static final int htc_quiet = R.id.htc_quiet;
		public static final int htc_speaker = R.id.htc_speaker;
		public static final int dialpad_end_call_key = R.id.dialpad_end_call_key;
		public static final int response_container = R.id.response_container;
		public static final int end_key_imageview = R.id.end_key_imageview;
		public static final int options_container = R.id.options_container;
		/**
		 * The only field here whose name differs from its R entry: callers use MyR.id.carrier for
		 * R.id.carrier_text.
		 */
		public static final int carrier = R.id.carrier_text;
		public static final int calling_container = R.id.calling_container;
		public static final int decline_key_imageview = R.id.decline_key_imageview;
		public static final int options_key_imageview = R.id.options_key_imageview;
		public static final int clock_text = R.id.clock_text;
		public static final int caller_name_text = R.id.caller_name_text;
		public static final int caller_icon_imageview = R.id.caller_icon_imageview;
		public static final int call_touch_bg = R.id.call_touch_bg;
		public static final int end_button = R.id.end_button;
		public static final int notice_text = R.id.notice_text;
		public static final int call_long_key = R.id.call_long_key;
		public static final int call_long_key_bundle = R.id.call_long_key_bundle;
		public static final int endcall_long_key = R.id.endcall_long_key;
		public static final int endcall_long_key_bundle = R.id.endcall_long_key_bundle;
		public static final int scheduled_calls_empty_text = R.id.scheduled_calls_empty_text;
		public static final int fakecall_about_text = R.id.fakecall_about_text;
		public static final int fakecall_list_icon = R.id.fakecall_list_icon;
		public static final int fakecall_caller_desc = R.id.fakecall_caller_desc;
		public static final int fakecall_row_desc = R.id.fakecall_row_desc;
		public static final int delete_chb = R.id.delete_chb;
		public static final int fakecall_widget_button = R.id.fakecall_widget_button;
		public static final int mask_container = R.id.mask_container;
		public static final int assets_container = R.id.assets_container;
		public static final int caller_setting = R.id.caller_setting;
		public static final int caller_name_input = R.id.caller_name_input;
		public static final int contact_select_btn = R.id.contact_select_btn;
		public static final int caller_number_input = R.id.caller_number_input;
		public static final int icon_select = R.id.icon_select;
		public static final int delay_text = R.id.delay_text;
		/**
		 * The delay buttons share one layout with delay_text above.
		 */
		public static final int five_secs_btn = R.id.five_secs_btn;
		public static final int fifteen_secs_btn = R.id.fifteen_secs_btn;
		public static final int thirdteen_secs_btn = R.id.thirdteen_secs_btn;
		public static final int one_min_btn = R.id.one_min_btn;
		public static final int five_mins_btn = R.id.five_mins_btn;
		public static final int go_pro_btn = R.id.go_pro_btn;
		public static final int customize_btn = R.id.customize_btn;
		public static final int schedule_call_btn = R.id.schedule_call_btn;
		public static final int autoclose_container = R.id.autoclose_container;
		public static final int autoclose_text = R.id.autoclose_text;
		public static final int autoclose_chk_btn = R.id.autoclose_chk_btn;
		public static final int moPubAdView = R.id.moPubAdView;
		public static final int ralvetec_rate = R.id.ralvetec_rate;
		public static final int ralvetec_tos = R.id.ralvetec_tos;
		public static final int ralvetec_update = R.id.ralvetec_update;
		public static final int about_container = R.id.about_container;
		public static final int news_webview = R.id.news_webview;
		public static final int news_confirm_button = R.id.news_confirm_button;
		public static final int scheduled_calls_list = R.id.scheduled_calls_list;
		public static final int share_by_gmail = R.id.share_by_gmail;
		public static final int share_by_sms = R.id.share_by_sms;
		public static final int share_by_twidroid = R.id.share_by_twidroid;
		public static final int time_picker_layout = R.id.time_picker_layout;
		public static final int time_picker = R.id.time_picker;
		public static final int current_btn = R.id.current_btn;
		public static final int time_set_btn = R.id.time_set_btn;
		public static final int cancel_btn = R.id.cancel_btn;
		/**
		 * The last id in the group. A new view id needs its own line here before callers can reach
		 * it through MyR.
		 */
		public static final int toast_text = R.id.toast_text;
	}
}
