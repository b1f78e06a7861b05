/*
 * Defines the integer event codes that tag conference notifications. ConfMessageEnumType passes
 * these codes to its constants' constructors, so that getMessageEnum can turn a received code into
 * a handler. Each code is event_base_index plus an offset, and offsets 1 through 88 are each used
 * exactly once, so the codes run from 1001 to 1088 with no duplicates. Declaration order does not
 * match numeric order in the later blocks. Because the fields are static final ints with constant
 * initializers, Java inlines them into the classes that read them, so changing a value means
 * recompiling those classes.
 */
package com.oblerex.acuconf9.util;

/**
 * The class has no methods; its only members are public static final int codes.
 */
public class ConfMessageConst {
	/**
	 * Every other code is an offset from this base, so changing it shifts all codes at once. With
	 * 1000, the first code below is 1001 and the highest assigned is 1088.
	 */
	public final static int event_base_index 				= 1000; 
	/**
	 * Mapped to MESSAGE_CHANNEL_CONNECTION, whose JSON payload reports the connection status of
	 * one channel at a time.
	 */
	public final static int event_channel_connn 			= event_base_index + 1;
	public final static int event_enter_conference  		= event_base_index + 2;
	public final static int event_exit_conference 			= event_base_index + 3;
	public final static int event_user_enter				= event_base_index + 4;
	public final static int event_user_exit					= event_base_index + 5;
	public final static int event_user_list_changed			= event_base_index + 6;
	public final static int event_user_status_changed		= event_base_index + 7;
	public final static int event_user_custom_status_changed= event_base_index + 8;
	public final static int event_attention                             = event_base_index + 9;
	public final static int event_synchronize_view                      = event_base_index + 10;
	public final static int event_get_view                              = event_base_index + 11;
	/**
	 * Mapped to MESSAGE_CONFERENCE_MODE_CHANGED, which reads the new mode from Message.arg1 and
	 * stores it before role checks use it.
	 */
	public final static int event_conference_mode_changed          		= event_base_index + 12;
	public final static int event_moderator_role_changed          		= event_base_index + 13;
	public final static int event_participant_role_changed         		= event_base_index + 14;
	public final static int event_presenter_role_changed         		= event_base_index + 15;
	public final static int event_speaker_role_changed         			= event_base_index + 16;
	public final static int event_monitor_role_changed                  = event_base_index + 17;
	public final static int event_been_monitored_status_changed         = event_base_index + 18;
	public final static int event_user_has_record_power                 = event_base_index + 19;
	public final static int event_user_record_status_changed            = event_base_index + 20;
	public final static int event_be_invited_presenter                  = event_base_index + 21;
	public final static int event_be_invited_speaker                    = event_base_index + 22;
	public final static int event_local_audio_status_changed            = event_base_index + 23;
	public final static int event_local_video_status_changed            = event_base_index + 24;
	public final static int event_conference_audio_status_changed       = event_base_index + 25;
	public final static int event_conference_video_status_changed       = event_base_index + 26;
	public final static int event_remote_user_audio_status_changed      = event_base_index + 27;
	public final static int event_remote_user_video_status_changed      = event_base_index + 28;
	public final static int event_update_user_audio_volume              = event_base_index + 29;
	public final static int event_update_user_kbps                      = event_base_index + 30;
	public final static int event_local_audio_test_result               = event_base_index + 31;
	/**
	 * Code 1032, mapped to MESSAGE_CHAT_MSG, whose JSON payload carries sender_id and message.
	 */
	public final static int event_user_chat_message                     = event_base_index + 32;
	public final static int event_active_speaker                        = event_base_index + 33;
	public final static int event_launch_screen_share                   = event_base_index + 34;
	public final static int event_begin_screen_share                    = event_base_index + 35;
	public final static int event_screen_share_stopped                  = event_base_index + 36;
	public final static int event_custom_command_notification            = event_base_index + 37;
	public final static int event_launch_file_transfer                  = event_base_index + 38;
	public final static int event_update_file_transfer_progress         = event_base_index + 39;
	public final static int event_cacel_file_transfer                   = event_base_index + 40;
	public final static int event_refresh_polling                       = event_base_index + 41;
	public final static int event_ask_user_start_screen_share           = event_base_index + 42;
	public final static int event_check_in_msg                          = event_base_index + 43;
	public final static int event_update_speaker_or_microphone_vol      = event_base_index + 44;
	public final static int event_audio_dev_mute_changed                = event_base_index + 45;
	public final static int event_launch_second_video                   = event_base_index + 46;
	public final static int event_begin_second_video                    = event_base_index + 47;
	public final static int event_update_second_video_playback_progress = event_base_index + 48;
	public final static int event_second_video_stopped                  = event_base_index + 49;
	/**
	 * From here the offsets are assigned out of declaration order (51, 52, 50, 55, 54, 53), so
	 * before adding a code, check every offset in use rather than taking the previous line's
	 * offset plus one.
	 */
	public final static int event_enable_second_video                   = event_base_index + 51;
	public final static int event_enable_second_audio                   = event_base_index + 52;
	public final static int event_update_second_audio_meter             = event_base_index + 50;
	public final static int event_show_video                            = event_base_index + 55;
	public final static int event_second_video_volume_changed           = event_base_index + 54;
	public final static int event_pause_second_video                    = event_base_index + 53;
	/**
	 * Code 1056, mapped to MESSAGE_LAYOUT_CHANGED, whose JSON payload supplies a view_id that
	 * ConfMessageContext.onLayoutChanged turns into a screen layout.
	 */
	public final static int event_follow_presenter_layout               = event_base_index + 56;
	public final static int event_presenter_table_item_changed          = event_base_index + 57;
	public final static int event_rotation_video                        = event_base_index + 58;
	public final static int event_lock_user_position                    = event_base_index + 59;
	/**
	 * Offsets 60 to 70 are also shuffled: this code is 1070, the next line is 1069 and the one
	 * after is 1060.
	 */
	public final static int event_monitor_view_changed                  = event_base_index + 70;
	public final static int event_screen_share_control_user_changed     = event_base_index + 69;
	public final static int event_login_info                            = event_base_index + 60;
	public final static int event_screen_share_remote_contrl_mouse      = event_base_index + 61;
	public final static int event_screen_share_remote_control_keyboard  = event_base_index + 62;
	public final static int event_open_app_share_status                 = event_base_index + 63;
	public final static int event_hardware_graphics_acces                 = event_base_index + 64;
	public final static int event_local_video_size_changed                = event_base_index + 67;
	/**
	 * Code 1065. Its handler reads the width from arg1 and the height from arg2, and maps five
	 * exact resolutions to quality levels.
	 */
	public final static int event_room_video_size_changed                = event_base_index + 65;
	public final static int event_update_saving_record_status            = event_base_index + 66;
	public final static int event_user_hand_up_changed            = event_base_index + 68;

	/**
	 * event_open_app_share_viewer is 1000 + 72 = 1072. This code and event_close_app_share_viewer
	 * (1073) drive MESSAGE_OPEN_APP_SHARE and MESSAGE_CLOSE_APP_SHARE, which switch between slide
	 * and video layouts.
	 */
	public final static int event_open_app_share_viewer = event_base_index + 72;
	public final static int event_close_app_share_viewer = event_base_index + 73;
	public final static int event_close_app_share_response = event_base_index + 75;
	public final static int event_show_app_share_viewer = event_base_index + 74;
	public final static int event_enable_starting_app_share = event_base_index + 71;
	public final static int event_user_banner_name_changed = event_base_index + 76;
	public final static int event_enable_banner = event_base_index + 77;
	public final static int event_resotre_user_raw_name = event_base_index + 78;
	public final static int event_main_stream_breaked = event_base_index + 79;
	public final static int event_launch_full_screen = event_base_index + 80;
	public final static int event_restor_share_encode_size = event_base_index + 81;
	public final static int event_live_monitor_info = event_base_index + 82;
	public final static int event_multicast_conn_info = event_base_index + 83;



	/**
	 * Offset 84, assigned on the last line of this block, fills the gap between
	 * event_multicast_conn_info (1083) and this code (1085).
	 */
	public final static int event_update_bandwidth_measure = event_base_index + 85;
	public final static int event_update_presenter_button_status = event_base_index + 86;
	/**
	 * event_retry_conn_error (1088) is handled like a control-channel disconnect: it shows a
	 * toast, sets result 100 and calls Exit(true).
	 */
	public final static int event_retry_conn_error = event_base_index + 88;
	public final static int event_enter_conference_failed = event_base_index + 87;
	public final static int event_co_modeartor_role_changed = event_base_index + 84;
	
}
