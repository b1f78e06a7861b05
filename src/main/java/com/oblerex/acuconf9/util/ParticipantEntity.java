package com.oblerex.acuconf9.util;

/**
 * One conference participant, filled by ConferenceMediator from the engine's user list. The
 * image_col_1 to image_col_6 values are offsets into the status icon series that the participant
 * list shows.
 */
public class ParticipantEntity {
	public int id = 0;
	public String name = "";
	public int type = 0;

	public boolean has_audio_device = false;
	public boolean has_video_device = false;
	public boolean audio_is_running = false;
	public boolean video_is_running = false;

	public boolean is_speaker = false;
	public boolean is_presenter = false;
	public boolean is_screener = false;
	public boolean is_screen_controller = false;
	public boolean hand_up_speaking = false;
	public boolean is_request_presenter = false;
	public boolean is_request_screen_control = false;

	public boolean is_local_audio_enabled = false;
	public boolean is_local_video_enabled = false;
	public boolean is_remote_audio_enabled = false;
	public boolean is_remote_video_enabled = false;

	public boolean is_monitor = false;
	public boolean is_locked = false;
	public boolean is_monitored = false;

	public int image_col_1 = 0;
	public int image_col_2 = 0;
	public int image_col_3 = 0;
	public int image_col_4 = 0;
	public int image_col_5 = 0;
	public int image_col_6 = 0;
}
