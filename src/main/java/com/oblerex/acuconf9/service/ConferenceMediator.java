/*
 * Connects a native conference engine to an Android UI. The native side reports each event as an
 * id plus a JSON string through OnUserEvent, and the native methods declared here carry commands,
 * audio and video the other way. Most events are parsed on the thread of m_user_event_handl, which
 * then sends a Message to the UI handler that AttachHandler sets. Events that arrive before the
 * room is entered, or while the handler captured at entry is still attached, are cached by id and
 * replayed by AttachHandler once the UI is bound. Participants are kept both as a list handed to
 * the UI and as an id-keyed map with its own lock, and both are rebuilt from the native user list.
 */
package com.oblerex.acuconf9.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;

import com.oblerex.acuconf9.audio.AudioCommon;
import com.oblerex.acuconf9.util.ConfDataHolder;
import com.oblerex.acuconf9.util.ConfEventEnum;
import com.oblerex.acuconf9.util.ConfMessageConst;
import com.oblerex.acuconf9.util.ParticipantEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

//conference service, handle conference events
public class ConferenceMediator {
	 //---------------------------------------------------------------------------------
	 // conference event IDs
	 private static final int event_network_interruption = 1;
	 final int event_enter_conference = 2;
	 final int event_exit_conference = 3;
	 private static final int event_user_enter = 4;
	 private static final int event_user_exit = 5;
	 private static final int event_participant = 6;
	 private static final int event_attention = 9;
	 private static final int event_conf_mode_changed = 12;
	 private static final int event_moderator_role_changed = 13;
	 private static final int event_presenter_role_changed = 15;
	 private static final int event_speaker_role_changed = 16;
	 private static final int event_be_invited_presenter = 21;
	 private static final int event_be_invited_speaker = 22;
	 private static final int event_local_audio_status_changed = 23;
	 private static final int event_local_video_status_changed = 24;
	 private static final int event_remote_user_audio_status_changed = 27;
	 private static final int event_video_status_changed = 28;
	 private static final int event_user_chat_message = 32;
	 private static final int event_active_speaker_changed = 33;
	 private static final int event_custom_command_notification = 37;
	 private static final int event_follow_presenter_layout = 56;
	 private static final int event_login_info = 60;
	 private static final int event_room_video_size_changed = 65;
	 private static final int event_notify_raise_hand = 68;
	 private static final int event_update_bandwidth_measure = 85;
	 private static final int event_update_presenter_button_status = 86;
	 private static final int event_enter_conference_failed = 87;
	 private static final int event_retry_conn_error = 88;
	 
	//***************************************************
	
	public AudioProfile GetAudioProfile() {
		// profile is created only after the JSON parses, so a ParseException returns null to the
		// caller. If a key is absent, get returns null and toString throws a NullPointerException,
		// which is not caught here.
		AudioProfile profile = null;
		String audio_conf_str = this.GetAudioConfParam();
		JSONParser parser = new JSONParser();
		try {
			JSONObject objMap = (JSONObject) parser.parse(audio_conf_str);
			profile = new AudioProfile();
			// Each value goes through toString and is parsed again, so a float field accepts
			// either 3 or 3.5. The delay field uses Integer.parseInt, so a value written as 40.0
			// throws NumberFormatException.
			profile.agc_gain = Float.parseFloat(objMap.get("agc_gain").toString());
			profile.agc_default = Float.parseFloat(objMap.get("agc_default").toString());
			profile.delay = Integer.parseInt(objMap.get("delay").toString());
			profile.aec_ratio = Float.parseFloat(objMap.get("aec_ratio").toString());
		} catch (ParseException e) {
			Log.e("GetAudioProfile", "parse error");
		}
		
		return profile;
	};
	
	/**
	 * Inner, non-static class, so each instance needs an enclosing mediator. All four fields start
	 * at 0; aec_ratio gets that value from Java's default. They are in the same order as the
	 * arguments of SetAudioConfParam.
	 */
	public class AudioProfile {
		public float agc_gain = 0;
		public float agc_default = 0;
		public int delay = 0;
		public float aec_ratio;
	};
	
	/**
	 * Null from construction until AttachHandler runs. Every posted runnable calls obtainMessage
	 * on it when it runs, so a handler must be attached before those runnables execute.
	 */
	private Handler m_handler;
	
	/**
	 * Created in the constructor with no Looper argument, so it posts to the Looper of the
	 * constructing thread. Runnables run there one at a time, in posting order.
	 */
	private Handler m_user_event_handl;
	/**
	 * The key is the user id for positive ids, and 5000 plus the slot index otherwise (see
	 * AddVideoData). Access is guarded by locking the map itself, and only the latest frame per
	 * key is kept.
	 */
	private HashMap<Integer /* user id */, VideoData> m_video_data_map = new HashMap<Integer, VideoData>();
	
	// user id -> participant
	private SparseArray<ParticipantEntity> m_user_entyties =
		new SparseArray<ParticipantEntity>(100);
	/**
	 * Holds the same participants as m_user_entyties, in list order. The list object itself is
	 * sent as Message.obj, so the UI holds a live reference that later rebuilds clear and refill.
	 */
	private ArrayList<ParticipantEntity> m_participant_list = new ArrayList<ParticipantEntity>();
	
	/**
	 * The UI handler captured when the enter event arrived. While it is still the attached
	 * handler, incoming events are cached. Once a different handler is attached, the next
	 * non-interruption event resets this field to null and ends that caching.
	 */
	private Handler old_handler = null;
	
	//login json string
	private String m_login_json_str;

	/**
	 * Keyed by event id, so only the last value per id survives, because append replaces an
	 * existing key. Iteration runs in ascending id order, which is the replay order. For example,
	 * two chat messages (32) arriving before binding leave only the second one.
	 */
	private SparseArray<String /*value*/> m_cached_events = new SparseArray<String>();
	
	private final int VIDEO_COUNT = 4;
	
	
	/**
	 * Set only inside the enter runnable. Events that come after the enter event but before that
	 * runnable runs are therefore still cached by the second branch of OnUserEvent.
	 */
	boolean m_enter_conference_room = false;
	/**
	 * Set by the enter and follow-layout events and cleared by AttachHandler. It tells the next
	 * AttachHandler to run the post-entry setup and the replay.
	 */
	boolean m_WaitingBindHandle = false;
	
	/**
	 * Stays 0 until the login info event arrives. The self-filtering events compare incoming user
	 * ids against it through GetMyId.
	 */
	int m_myId = 0;
	int m_active_speaker_id = 0;
	int m_conference_mode = 0;
	
	/**
	 * These defaults of 640x480 hold until the login info or room video size event overwrites
	 * them.
	 */
	int m_video_max_width = 640;
	int m_video_max_height = 480;
	int m_video_quality = 0;
	
	boolean m_is_auto_accept_invitation = false;
	
	AudioCommon m_audio_media = new AudioCommon(this);
	/**
	 * Both strings start empty. GetVideoQuality uses the company value only when it is non-empty.
	 */
	private String mCompanyVideoQuality = "";
	private String mRoomVideoQuality = "";
	private boolean m_isExit = false;
	/**
	 * Uptime in milliseconds of the most recent GetVideoCount call.
	 */
	private long m_last_get_video_time = 0;
	/**
	 * DecodeVideo feeds this manager and StopDecode releases it.
	 */
	private ThreadDecoderMgr mDecoderMgr = new ThreadDecoderMgr(this);
	
	public int GetConfMode() {
		return m_conference_mode;
	}
	
	/**
	 * Written both from login info, on the caller's thread, and from the mode-change runnable, on
	 * the handler thread.
	 */
	public void UpdateConfMode(int mode) {
		m_conference_mode = mode;
	}
	
	/**
	 * Built in the constructor around the event handler. Events that ConfEventEnum recognises are
	 * applied to it, and AttachHandler gives it the UI handler for broadcasts.
	 */
	private ConfDataHolder mDataHolder;
	public ConfDataHolder getConfDataHolder() {
		return mDataHolder;
	}
	
	public boolean IsAutoAcceptInviting() {
		return m_is_auto_accept_invitation;
	}
	
	public void SetAutoAcceptInvitation(boolean is_auto) {
		m_is_auto_accept_invitation = is_auto;
	}
	
	public int GetConfVideoWidth() {
		return m_video_max_width;
	}
	
	public int GetConfVideoHeight() {
		return m_video_max_height;
	}
	
	public int GetVideoQuality() {
		int quality = m_video_quality;
		// A non-empty company string overrides m_video_quality; for example "2" returns 2. A
		// non-numeric string throws NumberFormatException. The room quality string is never
		// consulted here.
		if (!getCompanyVideoQuality().isEmpty()) {
			quality = Integer.parseInt(getCompanyVideoQuality());
		}
		
		return quality;
	}

	/**
	 * Receives every conference event, on whatever thread calls it. Ids handled by ConfEventEnum
	 * stop after the caching step; the rest go through the switch. Most cases post to
	 * m_user_event_handl and then send a UI message to m_handler whose what is 1000 plus the event
	 * id (1006 for the participant list, 1065 for the room video size). The exceptions are enter
	 * (63) and enter failed (64). Synchronized with AttachHandler, so replayed events cannot
	 * interleave with live ones.
	 */
	public synchronized void OnUserEvent(int event_id, final String value) {
		// Caching does not stop dispatch: a cached event is also handled immediately below. The
		// interruption event (1) is excluded from both branches. Example: after entry with handler
		// H attached, a chat event is cached. Once AttachHandler installs handler K, the next
		// event finds old_handler different from m_handler and clears it.
		if (old_handler != null && event_network_interruption != event_id) {
			if (old_handler == m_handler) {
				m_cached_events.append(event_id, value);
			} else {
				old_handler = null;
			}
		} else if (!m_enter_conference_room && event_network_interruption != event_id ) {
			
			// Before the room is entered, enter and enter-failed events are never recorded, so a
			// replay cannot re-enter the conference or fail the entry again.
			if (event_enter_conference != event_id 
					&& event_enter_conference_failed != event_id) {
			m_cached_events.append(event_id, value);
			}
		}
		// This lookup happens after caching, so ids it handles are also cached and later replayed
		// into the data holder.
		ConfEventEnum confEvent = ConfEventEnum.getConfEvent(event_id);
		if (confEvent != null) {
			confEvent.onEvent(mDataHolder, value);
			return;
		}
		switch (event_id) {
		case event_network_interruption:  {
			// The raw JSON string is forwarded under the bundle key "value"; parsing is left to
			// the receiver.
			m_user_event_handl.post(new Runnable() {
				@Override
				public void run() {
					Bundle bundle = new Bundle();
					bundle.putString("value", value);	
					Message message = m_handler.obtainMessage();
					message.setData(bundle);
					message.what = ConfMessageConst.event_channel_connn;
					m_handler.sendMessage(message);
				}

			});
			break;
		}
				
		case event_enter_conference: {
			// Captured synchronously on the calling thread, before the runnable runs, which opens
			// the caching window of the first branch. If no handler is attached yet, old_handler
			// stays null and that branch is skipped.
			old_handler = m_handler;
			m_user_event_handl.post(new Runnable() {
				@Override
				public void run() {
					// Both flags are set on the handler thread, so the next AttachHandler performs
					// the setup and replay. Message 63 carries no data.
					m_enter_conference_room = true;
					m_WaitingBindHandle = true;
					Message message = m_handler.obtainMessage();
					message.what = 63;
					m_handler.sendMessage(message);
				}
			});
			break;
		}
		case event_exit_conference: {
			m_user_event_handl.post(new Runnable() {
				@Override
				public void run() {
					// Audio stops before the UI is told. StopAudio then calls Stop again on the
					// same AudioCommon object.
					m_audio_media.Stop();
					Bundle bundle = new Bundle();
					bundle.putString("value", value);
					Message message = m_handler.obtainMessage();	
					message.setData(bundle);
					message.what = ConfMessageConst.event_exit_conference;
					m_handler.sendMessage(message);
					
					StopAudio();
				}
			});
			break;
		}
		
		case event_user_enter: {
			m_user_event_handl.post(new Runnable() {
				@Override
				public void run() {
					JSONParser parser = new JSONParser();
					try {
						JSONObject objMap = (JSONObject) parser.parse(value);
						// Only the user id is forwarded, as arg1. The participant list and map are
						// left as they are, since only the participant event rebuilds them.
						int user_id = Integer.parseInt(objMap.get("user_id").toString());
						
						Message message = m_handler.obtainMessage();	
						message.arg1 = user_id;
						message.what = ConfMessageConst.event_user_enter;
						m_handler.sendMessage(message);
				
					} catch (ParseException e) {
						Log.e("event_user_enter", "parse error");
					}
				}
			});
			break;
		}
		case event_user_exit: {
			m_user_event_handl.post(new Runnable() {
				@Override
				public void run() {
					JSONParser parser = new JSONParser();
					try {
						JSONObject objMap = (JSONObject) parser.parse(value);
						int user_id = Integer.parseInt(objMap.get("user_id").toString());
						
						//remove from participants
						boolean is_remove = false;
						// Removes the first list entry with a matching id. The map still holds
						// that user, so name and role lookups keep finding them until the next
						// participant event. An unknown id produces no message.
						for(int index=0; index<m_participant_list.size(); ++index) {
							if(m_participant_list.get(index).id == user_id) {
								m_participant_list.remove(index);
								is_remove = true;
								break;
							}
						}
						if(is_remove) {
							Message message = m_handler.obtainMessage();	
							message.what = ConfMessageConst.event_user_list_changed;
							message.obj = m_participant_list;
							m_handler.sendMessage(message);
						}
				
					} catch (ParseException e) {
						Log.e("event_user_enter", "parse error");
					}
					
				}
			});
			break;
		}
		case event_participant: {
			m_user_event_handl.post(new Runnable() {
				@Override
				public void run() {
					// The list is fetched fresh from native code instead of using value, so a
					// replayed participant event reflects the current state.
					String user_list = GetUserList();
					if(!user_list.isEmpty()) {
						JSONParser parser = new JSONParser();
						try {
							// Both the map and the list are rebuilt from scratch. If parsing fails
							// partway, they hold only the users parsed before the failure, and no
							// 1006 message is sent. Readers of the map take its lock, so none of them sees it
							// while it is rebuilt.
							synchronized (m_user_entyties) {
								m_user_entyties.clear();
								
								JSONArray users = (JSONArray) parser.parse(user_list);
								int count = users.size();
								m_participant_list.clear();
								int count_for_hand_up = 0;
								for (int i=0; i<count; ++i) {
									final ParticipantEntity participant = new ParticipantEntity();
									final JSONObject objMap = (JSONObject) users.get(i);
									
									// Every key read below must be present. A missing one throws a
									// NullPointerException out of the runnable, because only
									// ParseException is caught.
									participant.id = Integer.valueOf(objMap.get("user_id").toString());

									
									participant.name = objMap.get("user_name").toString();
									participant.type = Integer.valueOf(objMap.get("user_type").toString());
									
									
									//parse user status
									participant.has_audio_device = Boolean.parseBoolean(objMap.get("has_audio").toString());
									participant.has_video_device = Boolean.parseBoolean(objMap.get("has_video").toString());
									participant.audio_is_running = Boolean.parseBoolean(objMap.get("audio_running").toString());
									participant.video_is_running = Boolean.parseBoolean(objMap.get("video_running").toString());
									
									participant.is_speaker = Boolean.parseBoolean(objMap.get("is_speaker").toString());
									participant.is_presenter = Boolean.parseBoolean(objMap.get("is_presenter").toString());
									participant.is_screener = Boolean.parseBoolean(objMap.get("is_screener").toString());
									participant.is_screen_controller = Boolean.parseBoolean(objMap.get("is_screen_controller").toString());
									participant.hand_up_speaking = Boolean.parseBoolean(objMap.get("hand_up_speaking").toString());
									
									// Example: three users, two of them with hand_up_speaking
									// true, give setHandUpNumber(2).
									if(participant.hand_up_speaking) {
										count_for_hand_up += 1;
									}
									
									participant.is_request_presenter = Boolean.parseBoolean(objMap.get("hand_up_presenter").toString());
									participant.is_request_screen_control = Boolean.parseBoolean(objMap.get("hand_up_screen_control").toString());
									
									
									participant.is_local_audio_enabled = Boolean.parseBoolean(objMap.get("local_audio").toString());
									participant.is_local_video_enabled = Boolean.parseBoolean(objMap.get("local_video").toString());
									participant.is_remote_audio_enabled = Boolean.parseBoolean(objMap.get("remote_audio").toString());
									participant.is_remote_video_enabled = Boolean.parseBoolean(objMap.get("remote_video").toString());
									
									participant.is_monitor= Boolean.parseBoolean(objMap.get("is_monitor").toString());
									participant.is_locked= Boolean.parseBoolean(objMap.get("is_locked").toString());
									participant.is_monitored = Boolean.parseBoolean(objMap.get("is_monitored").toString());
									
									participant.image_col_1 = Integer.parseInt(objMap.get("image_col_1").toString());
									participant.image_col_2 = Integer.parseInt(objMap.get("image_col_2").toString());
									participant.image_col_3 = Integer.parseInt(objMap.get("image_col_3").toString());
									participant.image_col_4 = Integer.parseInt(objMap.get("image_col_4").toString());
									participant.image_col_5 = Integer.parseInt(objMap.get("image_col_5").toString());
									participant.image_col_6 = Integer.parseInt(objMap.get("image_col_6").toString());
									
									m_participant_list.add(participant);
									// A duplicate user_id replaces the earlier entry in the map,
									// while the list keeps both entries.
									m_user_entyties.put(participant.id, participant);
								}
								// The hand-up count reaches the holder before the UI message is
								// sent.
								mDataHolder.setHandUpNumber(count_for_hand_up);
								// msg
								Message message = m_handler.obtainMessage();	
								message.what = ConfMessageConst.event_user_list_changed;
								
								message.obj = m_participant_list;
								m_handler.sendMessage(message);
							}
						} catch (ParseException e) {
							Log.e("conference", "parse error");
						}
					}
				}
			});
			break;
		}
		
		case event_attention: {
			m_user_event_handl.post(new Runnable() {
				@Override
				public void run() {
					JSONParser parser = new JSONParser();

					try {
						JSONObject objMap = (JSONObject)parser.parse(value);
						
						boolean is_attention = Boolean.parseBoolean(objMap.get("enable").toString());
						
						// The boolean enable flag is carried as arg1, 1 for true and 0 for false.
						int status = is_attention ? 1 : 0;
						Message message = m_handler.obtainMessage();	
						message.arg1 = status;
						message.what = ConfMessageConst.event_attention;
						
						m_handler.sendMessage(message);
					} catch (ParseException e) {
						Log.e("conference", "parse error");
					}
				}
			});
			break;
		}
		
		case event_conf_mode_changed: {
			m_user_event_handl.post(new Runnable() {
				@Override
				public void run() {
					JSONParser parser = new JSONParser();
					
					try {
						JSONObject objMap = (JSONObject)parser.parse(value);
						
						int conf_mode = Integer.parseInt(objMap.get("conf_mode").toString());
						Message message = m_handler.obtainMessage();	
						message.arg1 = conf_mode;
						// The mode is stored before the message is sent, so GetConfMode already
						// returns the new mode when the UI handles it.
						UpdateConfMode(conf_mode);
						message.what = ConfMessageConst.event_conference_mode_changed;
						
						m_handler.sendMessage(message);
				
					} catch (ParseException e) {
						Log.e("conference", "parse error");
					}
				}
			});
			break;
		}
		case event_moderator_role_changed: {
			m_user_event_handl.post(new Runnable() {
				@Override
				public void run() {
					JSONParser parser = new JSONParser();

					try {
						Message message = m_handler.obtainMessage();	
						JSONObject objMap = (JSONObject)parser.parse(value);
						
						// Not filtered to the local user. Any user's id and status go out as arg1
						// and arg2.
						int user_id = Integer.parseInt(objMap.get("user_id").toString());
						int status = Integer.parseInt(objMap.get("status").toString());
						
						message.arg1 = user_id;
						message.arg2 = status;
						message.what = ConfMessageConst.event_moderator_role_changed;
						
						m_handler.sendMessage(message);
				
					} catch (ParseException e) {
						Log.e("event_user_enter", "parse error");
					}
				}
			});
			break;
		}
		case event_presenter_role_changed: {
			m_user_event_handl.post(new Runnable() {
				@Override
				public void run() {
					
					// The presenter and speaker changes pass the raw JSON in the bundle without
					// parsing it here.
					Bundle bundle = new Bundle();
					bundle.putString("value", value);	
					Message message = m_handler.obtainMessage();
					message.setData(bundle);
					message.what = ConfMessageConst.event_presenter_role_changed;
					m_handler.sendMessage(message);
				}
			});
			break;
		}
		case event_speaker_role_changed: {
			m_user_event_handl.post(new Runnable() {
				@Override
				public void run() {
					
					Bundle bundle = new Bundle();
					bundle.putString("value", value);	
					Message message = m_handler.obtainMessage();
					message.setData(bundle);
					message.what = ConfMessageConst.event_speaker_role_changed;
					m_handler.sendMessage(message);
				}
			});
			break;
		}
		case event_be_invited_presenter: {
			m_user_event_handl.post(new Runnable() {
				@Override
				public void run() {
					// Carries no data. The auto-accept flag is not consulted at this point.
					Message message = m_handler.obtainMessage();
					message.what = ConfMessageConst.event_be_invited_presenter;
					m_handler.sendMessage(message);
				}
			});
			break;
		}
		case event_be_invited_speaker: {
			m_user_event_handl.post(new Runnable() {
				@Override
				public void run() {
					Message message = m_handler.obtainMessage();
					message.what = ConfMessageConst.event_be_invited_speaker;
					m_handler.sendMessage(message);
				}
			});
			break;
		}
		case event_local_audio_status_changed: {
			m_user_event_handl.post(new Runnable() {
				@Override
				public void run() {
					JSONParser parser = new JSONParser();

					try {
						JSONObject objMap = (JSONObject)parser.parse(value);
						
						int user_id = Integer.parseInt(objMap.get("user_id").toString());
						
						// Events for other users are dropped. The id goes in arg1 and the enable
						// flag, as 1 or 0, in arg2.
						if(user_id == GetMyId()) {
							int channel = Integer.parseInt(objMap.get("channel").toString());
							boolean switch_on = Boolean.parseBoolean(objMap.get("enable").toString());
							int status = switch_on ? 1:0;
							
							Message message = m_handler.obtainMessage();	
							message.arg1 = user_id;
							message.arg2 = status;
							message.what = ConfMessageConst.event_local_audio_status_changed;
							
							m_handler.sendMessage(message);
						}
				
					} catch (ParseException e) {
						Log.e("conf_event", "local audio status parse error");
					}
				}
			});
			break;
		}
		
		case event_video_status_changed: {
			m_user_event_handl.post(new Runnable() {
				@Override
				public void run() {
					JSONParser parser = new JSONParser();

					try {
						JSONObject objMap = (JSONObject)parser.parse(value);
						
						int user_id = Integer.parseInt(objMap.get("user_id").toString());
						
						// Filtered to the local user like the audio case, but sent with the
						// remote-user video message code.
						if(user_id == GetMyId()) {
							int channel = Integer.parseInt(objMap.get("channel").toString());
							boolean switch_on = Boolean.parseBoolean(objMap.get("enable").toString());
							int status = switch_on ? 1:0;
							
							Message message = m_handler.obtainMessage();	
							message.arg1 = user_id;
							message.arg2 = status;
							message.what = ConfMessageConst.event_remote_user_video_status_changed;
							
							m_handler.sendMessage(message);
						}
				
					} catch (ParseException e) {
						Log.e("conf_event", "video status changed parse error");
					}
				}
			});
			break;
		}
		case event_user_chat_message: {
			m_user_event_handl.post(new Runnable() {
				@Override
				public void run() {
					Bundle bundle = new Bundle();
					bundle.putString("value", value);	
					Message message = m_handler.obtainMessage();
					message.setData(bundle);
					message.what = ConfMessageConst.event_user_chat_message;
					m_handler.sendMessage(message);
				}
			});
			break;
		}
		case event_active_speaker_changed: {
			m_user_event_handl.post(new Runnable() {
				@Override
				public void run() {
					JSONParser parser = new JSONParser();
					try {
						JSONObject objMap = (JSONObject)parser.parse(value);
						
						Message message = m_handler.obtainMessage();	
						message.arg1 = Integer.parseInt(objMap.get("user_id").toString());
						message.what = ConfMessageConst.event_active_speaker;
						m_handler.sendMessage(message);
						
						// The id is recorded on the handler thread after the message has been
						// sent.
						m_active_speaker_id = message.arg1;
					} catch (ParseException e) {
						Log.e("event_user_enter", "parse error");
					}
				}
			});
			break;
		}
		case event_notify_raise_hand: {
			m_user_event_handl.post(new Runnable() {
				@Override
				public void run() {
					JSONParser parser = new JSONParser();

					try {
						JSONObject objMap = (JSONObject)parser.parse(value);
						
						int user_id = Integer.parseInt(objMap.get("user_id").toString());
						
						// Only the local user's hand state is reported: arg1 is 1 when
						// is_handing_up is true.
						if(user_id == GetMyId()) {
							int is_raising = Boolean.parseBoolean(objMap.get("is_handing_up").toString()) ? 1 : 0;
							
							Message message = m_handler.obtainMessage();
							message.arg1 = is_raising;
							message.what = ConfMessageConst.event_user_hand_up_changed;
							
							m_handler.sendMessage(message);
						}
				
					} catch (ParseException e) {
						Log.e("conference", "parse error");
					}
				}
			});
			
			break;
		}
		
		case event_custom_command_notification: {
			m_user_event_handl.post(new Runnable() {
				@Override
				public void run() {	
					Bundle bundle = new Bundle();
					bundle.putString("value", value);	
					Message message = m_handler.obtainMessage();
					message.setData(bundle);
					message.what = ConfMessageConst.event_custom_command_notification;
					m_handler.sendMessage(message);	
				}
			});
			break;
		}
		
		case event_follow_presenter_layout: {
			// Set synchronously on the calling thread, so an AttachHandler that runs before this
			// runnable still repeats the default-view setup and replay.
			m_WaitingBindHandle = true;
			m_user_event_handl.post(new Runnable() {
				@Override
				public void run() {
					Bundle bundle = new Bundle();
					bundle.putString("value", value);
					Message message = m_handler.obtainMessage();
					message.setData(bundle);
					message.what = ConfMessageConst.event_follow_presenter_layout;
					m_handler.sendMessage(message);
				}
			});
			break;
		}
		
		
	    //Store login info JSON for parsing after conf attach to activity
		case event_login_info: {
			// Handled synchronously, with no posted runnable and no UI message. The whole string
			// is kept for AttachHandler. If it fails to parse, the raw string is still stored, so
			// AttachHandler fails too and only logs.
			m_login_json_str = value;
			
			try {
				JSONParser parser = new JSONParser();
				JSONObject objMap = (JSONObject)parser.parse(m_login_json_str);
				
				m_myId = Integer.parseInt(objMap.get("user_id").toString());
				// The key is spelled "coference_mode" exactly as it is read here.
				int conf_mode = Integer.parseInt(objMap.get("coference_mode").toString());
				
				UpdateConfMode(conf_mode);
				m_video_max_width =  Integer.parseInt(objMap.get("video_max_width").toString());
				m_video_max_height =  Integer.parseInt(objMap.get("video_max_height").toString());
			} catch (ParseException e) {
				Log.e("event_login_info", "parse error");
			}
			break;
		}
		
		
		case event_room_video_size_changed: {
			m_user_event_handl.post(new Runnable() {
				@Override
				public void run() {
					JSONParser parser = new JSONParser();
					try {
						JSONObject objMap = (JSONObject)parser.parse(value);
						
						int width = Integer.parseInt(objMap.get("video_width").toString());
						int height = Integer.parseInt(objMap.get("video_height").toString());
						
						// These become the values GetConfVideoWidth and GetConfVideoHeight return,
						// and they are set before the UI message.
						m_video_max_width = width;
						m_video_max_height = height;
						Message message = m_handler.obtainMessage();	
						message.arg1 = width;
						message.arg2 = height;
						message.what = ConfMessageConst.event_room_video_size_changed;
						m_handler.sendMessage(message);
					} catch (ParseException e) {
						Log.e("conference", "parse error");
					}
				}
			});
			break;
		}
		
		case event_local_video_status_changed: {
			m_user_event_handl.post(new Runnable() {
				@Override
				public void run() {
					JSONParser parser = new JSONParser();

					try {
						JSONObject objMap = (JSONObject)parser.parse(value);
						
						int user_id = Integer.parseInt(objMap.get("user_id").toString());
						
						if(user_id == GetMyId()) {
							int channel = Integer.parseInt(objMap.get("channel").toString());
							boolean switch_on = Boolean.parseBoolean(objMap.get("enable").toString());
							int status = switch_on ? 1:0;
							
							// Only channel 0 is reported. For example, the local user with channel
							// 1 and enable true sends nothing.
							if(channel == 0 ) {
								Message message = m_handler.obtainMessage();	
								message.arg1 = user_id;
								message.arg2 = status;
								message.what = ConfMessageConst.event_local_video_status_changed;
								
								m_handler.sendMessage(message);
							}
						}
				
					} catch (ParseException e) {
						Log.e("remote_user", "parse error");
					}
				}
			});
			
			break;
		}
		case event_remote_user_audio_status_changed: { 
			m_user_event_handl.post(new Runnable() {
				@Override
				public void run() {
					JSONParser parser = new JSONParser();

					try {
						JSONObject objMap = (JSONObject)parser.parse(value);
						
						int user_id = Integer.parseInt(objMap.get("user_id").toString());
						
						if(user_id == GetMyId()) {
							int channel = Integer.parseInt(objMap.get("channel").toString());
							boolean switch_on = Boolean.parseBoolean(objMap.get("enable").toString());
							int status = switch_on ? 1:0;
							
							// As with local video, only the local user's channel 0 produces a
							// message.
							if(channel == 0 ) {
								Message message = m_handler.obtainMessage();	
								message.arg1 = user_id;
								message.arg2 = status;
								message.what = ConfMessageConst.event_remote_user_audio_status_changed;
								
								m_handler.sendMessage(message);
							}
						}
				
					} catch (ParseException e) {
						Log.e("remote_user", "parse error");
					}
				}
			});
			break;
		}
		
		case event_retry_conn_error:
            m_user_event_handl.post(new Runnable() {
                @Override
                public void run() {
                    // Retry errors carry no payload.
                    Message message = m_handler.obtainMessage();
                    message.what = ConfMessageConst.event_retry_conn_error;
                    
                    m_handler.sendMessage(message);
                }
            });
            break;
        
        case event_update_bandwidth_measure:
            m_user_event_handl.post(new Runnable() {
                @Override
                public void run() {
                    JSONParser parser = new JSONParser();
                    try {
                        JSONObject objMap = (JSONObject)parser.parse(value);
                        
                        // The integer status is passed to the UI unchanged in arg1.
                        int network_status = Integer.parseInt(objMap.get("status").toString());
                        
                        Message message = m_handler.obtainMessage();
                        message.arg1 = network_status;
                        message.what = ConfMessageConst.event_update_bandwidth_measure;
                        
                        m_handler.sendMessage(message);
                    } catch (ParseException e) {
                        Log.e("conference", "parse error");
                    }
                }
            });
            break;
        
        case event_update_presenter_button_status:
            m_user_event_handl.post(new Runnable() {
                @Override
                public void run() {
                    JSONParser parser = new JSONParser();
                    
                    try {
                        JSONObject objMap = (JSONObject)parser.parse(value);
                        
                        int status = Integer.parseInt(objMap.get("status").toString());
                        
                        Message message = m_handler.obtainMessage();
                        message.arg1 = status;
                        message.what = ConfMessageConst.event_update_presenter_button_status;
                        
                        m_handler.sendMessage(message);
                    } catch (ParseException e) {
                        Log.e("conference", "parse error");
                    }
                }
            });
            break;
        
        case event_enter_conference_failed:
            m_user_event_handl.post(new Runnable() {
                @Override
                public void run() {
                    JSONParser parser = new JSONParser();
                    try {
                        JSONObject objMap = (JSONObject)parser.parse(value);
                        
                        // The error code travels as arg1 with message code 64.
                        int errno = Integer.parseInt(objMap.get("error_code").toString());
                        
                        Message message = m_handler.obtainMessage();
                        message.what = 64;
                        message.arg1 = errno;
                        m_handler.sendMessage(message);
                    } catch (ParseException e) {
                        Log.e("conference", "parse error");
                    }
                    
                }
		});
		break;
		}
	}
	
	public native boolean StartConference(final String param);
	
	
	public native boolean ExitConference(boolean bForceExit);
	/**
	 * AttachHandler uses command id 19 with a view_id parameter.
	 */
	public native boolean SendCommand(int command_id, String param);
	
	public native void SetInputSampleRate(int sample_rate);
	public native void SetOutputSampleRate(int sample_rate);
	
	public native void SendAudio(byte buffer[], int length);
	public native int GetAudioData(byte buffer[], int length);
	public native String GetMenuOption(int menu_id); 
	
	public native String GetUserList();
	
	public native void SetAudioConfParam(final float agc_gain, final float agc_default, 
								final int delay, final float aec_ratio);
	
	public native String GetAudioConfParam();
	
	public native void EnableAEC(boolean enable);
	public native void EnableAGC(boolean enable);
	
	/**
	 * GetVideoCount calls this right after clearing the video map.
	 */
	public native void LoadVideoData();
	
	/////////////////////////////////////////video///////////
	public native void SetVideoParam(final int camera_id, final int frame_rate, final int video_level);
	
	public native boolean InitializeConference();
	

	
	public static native boolean RenderVideo(Surface surface1, Surface surface2, Surface surface3, Surface surface4);
	
	public native void SendVideoWithResize(byte buffer[], int data_len, int capture_width, int capture_height, int fmt, int resize_width, int resize_height);
	public native void SendVideo(byte buffer[], int capture_width, int capture_height, int start_position, int length);
	public native void SendEncodedVideo(byte buffer[], final int start_position, final int width, final int height, final int data_len, boolean is_key);
	
	public native void FilterUserVideo(int user_id, boolean filter);
	
	public native byte[] ResizeVideo(byte[] data_in, int length, int w_in, int h_in, int fmt, int w_out, int h_out);
	
	public native boolean RotateVideoFrame(byte[] data, int length, int width, int height, int fmt, int rotation);
		
	
	public class PreviewVideoFrame {
		/**
		 * A buffer of this size is allocated for each instance. The constructor creates one, so
		 * the memory stays held for the mediator's lifetime.
		 */
		public static final int DATA_BUFFER_SIZE = 24883200;
		private int mWidth = 0;
		private int mHeight = 0;
		private int mDataLen = 0;
		private byte[] mDataBuff = new byte[DATA_BUFFER_SIZE];
		
		//!data will be copied
		public void Set(byte[] data, int data_len, int width, int height) {
			// Copies data_len bytes. A length larger than the buffer or than data throws
			// IndexOutOfBoundsException. Width and height are stored as given and are not checked
			// against the length.
			System.arraycopy(data, 0, mDataBuff, 0, data_len);		
			mWidth = width;
			mHeight = height;
			mDataLen = data_len;
		}

		public int getWidth() {
			return mWidth;
		}

		public int getHeight() {
			return mHeight;
		}

		public byte[] getData() {
			// Returns the internal buffer itself. Only its first getDataLen bytes belong to the
			// latest frame, and the next Set overwrites them.
			return mDataBuff;
		}
		
		public int getDataLen() {
			return mDataLen;
		}
		
		void reset() {
			// Only the length is zeroed; the buffer contents stay.
			mDataLen = 0;
		}
	}

	/**
	 * Converts the colour format and size of a frame and returns the converted buffer.
	 */
	public native byte[] ColorFmtConvert(byte[] data_in, int w_in, int h_in, int w_out, int h_out,
			int fmt_in, int fmt_out, int hardware_type_decoder);
	
	public native void SetHardwareAcceleration(boolean enabled, int mimetype_in,
			int mimetype_out);
	
	public native void CommitHardwareDecodeEx(byte[] data, int width, int height, int out_width,
			int out_height, int user_id, int mirror, int normal,  int ratio);
	
	public native void CommitHardwareDecodeResult(byte[] data, int length, int width, int height,
			int fmt, int user_id, int mirror_normal_ratio);
	
	public native void ForwardLocalRawVideo(byte[] data, int count, int width, int height, int pix_fmt);
	
	public void AddVideoData(int index, int user_id, byte[] data, final int width, final int height, 
			final int data_len, int pix_format, boolean is_key_frame) {
		VideoData new_data = new VideoData();
		//filter local video
		if(user_id > 0) {
			new_data.Set(index, user_id, data, data_len, width, height, pix_format, is_key_frame);
		} else {
			new_data.Set(index, user_id, data, data_len, width, height, pix_format, false);
		}
		
		int real_user_id = 0;
		if(user_id > 0) {
			real_user_id = user_id;
		} else {
			// Example: index 2 with user_id 0 gives key 5002. The name lookup uses that same key,
			// so such an entry gets a name only if a participant has id 5002.
			real_user_id = 5000+index;
		}
		
		//get name by user id
		synchronized (m_user_entyties) {
			ParticipantEntity participant = m_user_entyties.get(real_user_id, null);
			if(participant != null) {
				new_data.SetUserName(participant.name);
			}
		}
		
		
		synchronized(m_video_data_map){
			// Replaces any earlier entry for the key. The participant lock and the map lock are
			// taken one after the other, never nested.
			m_video_data_map.put(real_user_id, new_data);
		}
	}
	
	//---------------------------------------------------------------
	private PreviewVideoFrame mVideoFrameData;
	
	static {
		// Runs when the class loads. No native method works before this, and a missing library
		// throws UnsatisfiedLinkError.
		System.loadLibrary("confcore");
	}
	
	public ConferenceMediator() {
		m_handler = null;
		
		//get user_event handler
		m_user_event_handl = new Handler();

		mCompanyVideoQuality = "";
		mRoomVideoQuality = "";
		
		mVideoFrameData = new PreviewVideoFrame();
		// The holder gets the event handler now; AttachHandler later supplies the UI handler.
		mDataHolder = new ConfDataHolder(m_user_event_handl);
		
	}
	
	public void DecodeVideo(byte[] data, int end_pos, int frame_width, 
			int frame_height, boolean is_key_frame, int user_id, int entry_id, int width, int height) {
		mDecoderMgr.Decode(data, frame_width, frame_height, 
				is_key_frame, user_id, entry_id, width, height);
	}
	
	public void StartAudio(Context parent) {
		m_audio_media.StartEx(parent);
	}
	
	public void SwitchToInCallMode(boolean playing_sound) {
		m_audio_media.SetAudioInCallMode(playing_sound);
	}
	
	public int GetVideoCount() {
		// Both branches store the same uptime, so the effect is just recording the time of each
		// call.
		if(m_last_get_video_time > 0) {
			m_last_get_video_time = SystemClock.uptimeMillis();
		} else {
			m_last_get_video_time = SystemClock.uptimeMillis();
		}
		
		synchronized (m_video_data_map) {
			// Cleared before the native load, so GetVideoData afterwards sees only entries added
			// since this point.
			m_video_data_map.clear();
		}
		
		LoadVideoData();// get all video data
			
		// The count is fixed at 5 rather than taken from the map size. GetVideoData returns null
		// for any index with no entry.
		return 5;
	}
	
	public VideoData GetVideoData(int index) {
		synchronized (m_video_data_map) {
			// Linear scan that returns the first entry with a matching index. HashMap order is
			// unspecified, so if two entries share an index, which one is returned is not defined.
			Iterator priterator = m_video_data_map.keySet().iterator();
			
			while (priterator.hasNext()) {
				int user_id = (Integer) priterator.next();
				
				//find video data
				VideoData video = m_video_data_map.get(user_id);
				//find out by index
				if(video.GetIndex() == index) {
					// Changes the stored object itself, so later callers also see user id 0 for
					// that entry.
					if(video.GetUserId() > 5000) {
						video.SetUserId(0);
					}
					return video;					
				}
			}
			return null;
		}
	}
	
	public synchronized void AttachHandler(Handler handler) {
		// The handler and the broadcast target are updated on every call, even when no setup is
		// pending.
		m_handler = handler;
		mDataHolder.SetBroadcastHandler(handler);
		
		if (!m_WaitingBindHandle)
		{
			return;
		}
		m_WaitingBindHandle = false;
		int default_view_id = -1;
		//---- the following is called after activity interface is ready
		try {
			JSONParser parser = new JSONParser();
			JSONObject objMap = (JSONObject)parser.parse(m_login_json_str);
			
			//is room starter? if not set default view
			boolean is_room_starter = Boolean.parseBoolean(objMap.get("is_room_starter").toString());
			// Example: a non-starter whose login has view_id 2 gets a message carrying
			// {"view_id":2}. A room starter sends command 19 with view 3 and then uses 3 as its
			// own view.
			if(!is_room_starter) {
				default_view_id = Integer.parseInt(objMap.get("view_id").toString());
			}
			
			//room starter switches to view 3
			if(is_room_starter) {
				JSONObject json = new JSONObject();
				json.put("view_id", 3);
				String param = JSONValue.toJSONString(json);
				SendCommand(19 , param);
				
				default_view_id = 3;
			}
			
			// A negative view_id from the login JSON sends no default-view message.
			if(default_view_id >= 0) {
				//enable default video view
				JSONObject json = new JSONObject();
				json.put("view_id", default_view_id);
				String param = JSONValue.toJSONString(json);
				
				Bundle bundle = new Bundle();
				bundle.putString("value", param);
				
				Message message = m_handler.obtainMessage();
				message.setData(bundle);
				// Same code as the follow-presenter layout event, so the UI handles a default view
				// like that event.
				message.what = ConfMessageConst.event_follow_presenter_layout;
				m_handler.sendMessage(message);
			}
			
		} catch (ParseException e) {
			Log.e("event_user_enter", "parse error");
		}
		
		//participants list
		if(m_participant_list.size() > 0) {
			Message message = m_handler.obtainMessage();	
			message.what = ConfMessageConst.event_user_list_changed;
			message.obj = m_participant_list;
			
			m_handler.sendMessage(message);
		}
		
		//cached events
		if (m_cached_events.size() > 0) {
			// Replay re-enters OnUserEvent while holding this same reentrant lock, in ascending
			// event-id order. The handler differs from the one captured at entry, so the first
			// replayed event clears old_handler.
			for (int i = 0; i < m_cached_events.size(); ++i) {
				int event_id = m_cached_events.keyAt(i);
				String value = m_cached_events.get(event_id);
				OnUserEvent(event_id, value);
			}
			// Cleared only after the loop, so replayed events are not kept for a later attach.
			m_cached_events.clear();
		}
		
	}
	
	public int GetMyId() {
		return m_myId;
	}
	
	public boolean IsModerator() {
		// Returns false when the local id is not yet in the map, such as before the first
		// participant list. Moderator means type 1.
		ParticipantEntity user = GetUserById(GetMyId());
		if(user != null) {
			return user.type == 1;
		}
		return false;
	}
	
	public boolean IsPresenter() {
		ParticipantEntity user = GetUserById(GetMyId());
		if(user != null) {
			return user.is_presenter;
		}
		return false;
	}
	
	public boolean IsSpeaker() {
		ParticipantEntity user = GetUserById(GetMyId());
		if(user != null) {
			return user.is_speaker;
		}
		return false;
	}
	
	public void StopAudio() {
		if (null != m_audio_media) {
			m_audio_media.Stop();
		}
	}
	
	public void StopDecode() {
		mDecoderMgr.Release();
	}
	
	/**
	 * Takes the lock that the participant list update holds while it rebuilds the map.
	 */
	private ParticipantEntity GetUserById(int user_id) {
		synchronized (m_user_entyties) {
			return m_user_entyties.get(user_id, null);
		}
	}
	
	public String GetUserNameById(int user_id) {
		// Returns an empty string for an id not in the map.
		String user_name = "";
		ParticipantEntity user = GetUserById(user_id);
		if(user != null) {
			user_name = user.name;
		}
		return user_name;
	}

	public String getCompanyVideoQuality() {
		return mCompanyVideoQuality;
	}

	public void setCompanyVideoQuality(String mCompanyVideoQuality) {
		this.mCompanyVideoQuality = mCompanyVideoQuality;
	}
	
	public String getRoomVideoQuality() {
		return mRoomVideoQuality;
	}
	
	public void setRoomVideoQuality(String roomQuality) {
		mRoomVideoQuality = roomQuality;
	}

	public void Stop() {
		// Audio stops first, then the decoder is released, then the exit flag is set.
		StopAudio();
		StopDecode();
		m_isExit = true;
	}

	public void UpdatePreviewVideoFrame(final byte[] data, final int length,
			final int width, final int height, int desired_width) {
		// Copies into the single shared frame, so each call overwrites the previous one.
		mVideoFrameData.Set(data, length, width, height);
	}

	public PreviewVideoFrame getPreviewVideoFramAfterRotation() {
		// Returns the same shared frame object that UpdatePreviewVideoFrame writes into, not a
		// copy.
		return mVideoFrameData;
	}

}
