package com.oblerex.acuconf9.stubs;

import com.oblerex.acuconf9.service.ConferenceMediator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the conference engine (libconfcore, the native methods of ConferenceMediator): a
 * Robolectric shadow, wired in robolectric.properties. It keeps one room in memory and answers from
 * what the app hands it: StartConference logs the local user in and raises the login, enter and
 * participant events from a thread of its own, SendCommand records each command and raises the
 * events the engine raises for it, audio loops back from SendAudio to GetAudioData, and video
 * loops back from the send natives to LoadVideoData. AddParticipant plays the server's part when
 * somebody else joins. Frames use the callers' form (data, length, width, height, format, ...).
 */
@Implements(value = ConferenceMediator.class, isInAndroidSdk = false)
public class ConfEngineShadow {
	public static final int CSP_I420 = 7, CSP_YV12 = 8, CSP_NV12 = 9, CSP_NV21 = 10;

	/** One participant of the room. */
	public static class Participant {
		public int id, type;
		public String name;
		public boolean speaker, presenter, handUp, audio = true, video = true, locked;
	}

	/** A command the app sent, as it sent it. */
	public static class Command {
		public final int id;
		public final String json;

		Command(int id, String json) {
			this.id = id;
			this.json = json;
		}
	}

	/** A frame as the engine keeps it. */
	public static class Frame {
		public final byte[] data;
		public final int width, height, format, userId;
		public final boolean key;

		Frame(byte[] data, int width, int height, int format, int userId, boolean key) {
			this.data = data;
			this.width = width;
			this.height = height;
			this.format = format;
			this.userId = userId;
			this.key = key;
		}
	}

	@RealObject
	private ConferenceMediator m_mediator;
	private final ExecutorService m_thread = Executors.newSingleThreadExecutor();
	private final List<Participant> m_room = new ArrayList<Participant>();
	private int m_nextId = 1;
	private Participant m_me;

	public final List<Command> commands = new CopyOnWriteArrayList<Command>();
	public JSONObject config;
	public float[] audioParams;
	public boolean aec, hardwareDecoding;
	public int inputRate, outputRate;
	public final ArrayBlockingQueue<byte[]> audio = new ArrayBlockingQueue<byte[]>(64);
	public volatile int audioSentBytes, audioPlayedBytes;
	/** The last raw frame sent, the last encoded frame sent, and the last frame the app decoded. */
	public volatile Frame sentFrame, encodedFrame, decodedFrame;
	/** The last SendVideoWithResize call: capture width, height, resize width, height. */
	public volatile int[] lastResize;

	@Implementation
	protected boolean InitializeConference() {
		return true;
	}

	/**
	 * Refuses a config without session_id, user_name, stream_ip or remote_port; else logs the user
	 * in, as the moderator and a speaker when is_author is 1.
	 */
	@Implementation
	protected boolean StartConference(String param) {
		JSONObject cfg = (JSONObject) JSONValue.parse(param);
		if (cfg == null)
			return false;
		for (String key : new String[] { "session_id", "user_name", "stream_ip", "remote_port" }) {
			if (cfg.get(key) == null || cfg.get(key).toString().isEmpty())
				return false;
		}
		config = cfg;
		boolean author = "1".equals(String.valueOf(cfg.get("is_author")));
		String name = cfg.get("user_name").toString();
		synchronized (m_room) {
			m_me = new Participant();
			m_me.id = m_nextId++;
			m_me.name = name.contains("||") ? name.substring(name.indexOf("||") + 2) : name;
			m_me.type = author ? 1 : 2;
			m_me.speaker = author;
			m_room.add(m_me);
		}
		int size = Integer.parseInt(String.valueOf(cfg.getOrDefault("video_max_size", "0")));
		int[][] sizes = { { 640, 480 }, { 800, 600 }, { 960, 720 }, { 1280, 720 }, { 1920, 1080 } };
		int[] max = sizes[Math.max(0, Math.min(size, 4))];
		Raise(60, Json("user_id", m_me.id, "coference_mode", cfg.get("conf_mode"), "video_max_width", max[0],
				"video_max_height", max[1], "is_room_starter", author, "view_id", cfg.get("view_id")));
		if (author)
			Raise(16, Json("user_id", m_me.id, "status", 1));
		Raise(2, "{}");
		Raise(6, "{}");
		return true;
	}

	/** Ends the session: the local user leaves the room. */
	@Implementation
	protected boolean ExitConference(boolean bForceExit) {
		synchronized (m_room) {
			m_room.remove(m_me);
			m_me = null;
		}
		audio.clear();
		return true;
	}

	/** The server's part: another participant joins the running session. */
	public int AddParticipant(String name) {
		Participant p = new Participant();
		synchronized (m_room) {
			p.id = m_nextId++;
			p.name = name;
			p.type = 2;
			m_room.add(p);
		}
		Raise(4, Json("user_id", p.id));
		Raise(6, "{}");
		return p.id;
	}

	public Participant Find(int id) {
		synchronized (m_room) {
			for (Participant p : m_room) {
				if (p.id == id)
					return p;
			}
		}
		return null;
	}

	@Implementation
	@SuppressWarnings("unchecked")
	protected String GetUserList() {
		JSONArray list = new JSONArray();
		synchronized (m_room) {
			List<Participant> room = new ArrayList<Participant>(m_room);
			// the others in the order they joined, then the local user
			if (room.remove(m_me))
				room.add(m_me);
			for (Participant p : room) {
				list.add(Obj("user_id", p.id, "user_name", p.name, "user_type", p.type, "has_audio", true,
						"has_video", true, "audio_running", p.audio, "video_running", p.video, "is_speaker", p.speaker,
						"is_presenter", p.presenter, "is_screener", false, "is_screen_controller", false,
						"hand_up_speaking", p.handUp, "hand_up_presenter", false, "hand_up_screen_control", false,
						"local_audio", p.audio, "local_video", p.video, "remote_audio", true, "remote_video", true,
						"is_monitor", false, "is_locked", p.locked, "is_monitored", false,
						// indexes into the status icon series: none, moderator, participant, speaker,
						// hand up, presenter, audio on, audio off, video on, video off, locked
						"image_col_1", p.type == 1 ? 1 : 2, "image_col_2", p.speaker ? 3 : (p.handUp ? 4 : 0),
						"image_col_3", p.presenter ? 5 : 0, "image_col_4", p.audio ? 6 : 7,
						"image_col_5", p.video ? 8 : 9, "image_col_6", p.locked ? 10 : 0));
			}
		}
		return list.toJSONString();
	}

	/** A moderator gets set-as-host (command 1) and lock position (command 9) for anybody else. */
	@Implementation
	protected String GetMenuOption(int menu_id) {
		if (m_me == null || m_me.type != 1 || menu_id == m_me.id || Find(menu_id) == null)
			return "";
		return "[{\"menu_comm_id\":1,\"menu_res_id\":2},{\"menu_comm_id\":9,\"menu_res_id\":12}]";
	}

	@Implementation
	protected boolean SendCommand(int command_id, String param) {
		commands.add(new Command(command_id, param));
		JSONObject json = param.isEmpty() ? new JSONObject() : (JSONObject) JSONValue.parse(param);
		Participant me = m_me;
		if (me == null)
			return true;
		switch (command_id) {
		case 40:
			me.audio = Boolean.parseBoolean(String.valueOf(json.get("enable")));
			Raise(23, Json("user_id", me.id, "channel", 0, "enable", me.audio));
			break;
		case 41:
			me.video = Boolean.parseBoolean(String.valueOf(json.get("enable")));
			Raise(28, Json("user_id", me.id, "channel", 0, "enable", me.video));
			break;
		case 12:
		case 15:
			me.handUp = command_id == 12;
			if (command_id == 15 && me.speaker) {
				me.speaker = false;
				Raise(16, Json("user_id", me.id, "status", 0));
			}
			Raise(68, Json("user_id", me.id, "is_handing_up", me.handUp));
			Raise(6, "{}");
			break;
		case 21:
			Raise(12, Json("conf_mode", json.get("mode")));
			break;
		case 63:
			Raise(65, Json("video_width", json.get("video_width"), "video_height", json.get("video_height")));
			break;
		case 57:
			Raise(9, Json("enable", json.get("start")));
			break;
		case 1:
			Participant host = Find(Integer.parseInt(String.valueOf(json.get("user_id"))));
			if (host != null) {
				host.type = 1;
				me.type = 2;
				Raise(13, Json("user_id", host.id, "status", 1));
				Raise(6, "{}");
			}
			break;
		case 14:
			me.speaker = true;
			me.handUp = false;
			Raise(16, Json("user_id", me.id, "status", 1));
			Raise(6, "{}");
			break;
		case 11:
			me.presenter = true;
			Raise(15, Json("user_id", me.id, "status", 1));
			Raise(6, "{}");
			break;
		default:
			break;
		}
		return true;
	}

	@Implementation
	protected void SetAudioConfParam(float agc_gain, float agc_default, int delay, float aec_ratio) {
		audioParams = new float[] { agc_gain, agc_default, delay, aec_ratio };
	}

	@Implementation
	protected String GetAudioConfParam() {
		float[] p = audioParams;
		if (p == null)
			return "";
		return Json("agc_gain", p[0], "agc_default", p[1], "delay", (int) p[2], "aec_ratio", p[3]);
	}

	@Implementation
	protected void EnableAEC(boolean enable) {
		aec = enable;
	}

	@Implementation
	protected void SetInputSampleRate(int sample_rate) {
		inputRate = sample_rate;
	}

	@Implementation
	protected void SetOutputSampleRate(int sample_rate) {
		outputRate = sample_rate;
	}

	/** Captured PCM goes into the loop; when the loop is full the chunk is dropped. */
	@Implementation
	protected void SendAudio(byte[] buffer, int length) {
		byte[] chunk = new byte[length];
		System.arraycopy(buffer, 0, chunk, 0, length);
		if (audio.offer(chunk))
			audioSentBytes += length;
	}

	/** Hands back looped PCM, waiting up to one 40 ms frame for it; 0 when there is none. */
	@Implementation
	protected int GetAudioData(byte[] buffer, int length) {
		try {
			byte[] chunk = audio.poll(40, TimeUnit.MILLISECONDS);
			if (chunk == null)
				return 0;
			int n = Math.min(length, chunk.length);
			System.arraycopy(chunk, 0, buffer, 0, n);
			audioPlayedBytes += n;
			return n;
		} catch (InterruptedException e) {
			return 0;
		}
	}

	@Implementation
	protected void SetHardwareAcceleration(boolean enabled, int mimetype_in, int mimetype_out) {
		hardwareDecoding = enabled;
	}

	@Implementation
	protected void SendVideoWithResize(byte[] buffer, int data_len, int capture_width, int capture_height, int fmt,
			int resize_width, int resize_height) {
		sentFrame = new Frame(ResizeVideo(buffer, data_len, capture_width, capture_height, fmt, resize_width,
				resize_height), resize_width, resize_height, fmt, 0, false);
		lastResize = new int[] { capture_width, capture_height, resize_width, resize_height };
	}

	@Implementation
	protected void SendEncodedVideo(byte[] buffer, int start_position, int width, int height, int data_len,
			boolean is_key) {
		byte[] data = new byte[data_len];
		System.arraycopy(buffer, start_position, data, 0, data_len);
		encodedFrame = new Frame(data, width, height, 0, 0, is_key);
	}

	@Implementation
	protected void CommitHardwareDecodeResult(byte[] data, int length, int width, int height, int fmt, int user_id,
			int mirror_normal_ratio) {
		byte[] frame = new byte[length];
		System.arraycopy(data, 0, frame, 0, length);
		decodedFrame = new Frame(frame, width, height, fmt, user_id, false);
	}

	/**
	 * The app asks for the frames to show: an encoded frame goes to DecodeVideo when hardware
	 * decoding is on, and the newest raw or decoded frame comes back through AddVideoData as the
	 * local user's video in slot 0.
	 */
	@Implementation
	protected void LoadVideoData() {
		Participant me = m_me;
		Frame encoded = encodedFrame;
		if (hardwareDecoding && encoded != null) {
			encodedFrame = null;
			m_mediator.DecodeVideo(encoded.data, encoded.data.length, encoded.width, encoded.height, encoded.key,
					me == null ? 0 : me.id, 0, encoded.width, encoded.height);
		}
		Frame frame = decodedFrame != null ? decodedFrame : sentFrame;
		if (frame != null) {
			m_mediator.AddVideoData(0, me == null ? 0 : me.id, frame.data, frame.width, frame.height,
					frame.data.length, frame.format, frame.key);
		}
	}

	/** Nearest-neighbour scaling of a YUV 4:2:0 frame (I420, YV12, NV12 or NV21). */
	@Implementation
	protected byte[] ResizeVideo(byte[] data_in, int length, int w_in, int h_in, int fmt, int w_out, int h_out) {
		byte[] out = new byte[w_out * h_out * 3 / 2];
		Scale(data_in, 0, w_in, h_in, 1, out, 0, w_out, h_out);
		int in = w_in * h_in, o = w_out * h_out;
		if (fmt == CSP_NV12 || fmt == CSP_NV21) {
			Scale(data_in, in, w_in / 2, h_in / 2, 2, out, o, w_out / 2, h_out / 2);
		} else {
			Scale(data_in, in, w_in / 2, h_in / 2, 1, out, o, w_out / 2, h_out / 2);
			Scale(data_in, in + in / 4, w_in / 2, h_in / 2, 1, out, o + o / 4, w_out / 2, h_out / 2);
		}
		return out;
	}

	/** Turns the frame clockwise by the rotation and hands it back through UpdatePreviewVideoFrame. */
	@Implementation
	protected boolean RotateVideoFrame(byte[] data, int length, int width, int height, int fmt, int rotation) {
		byte[] out = new byte[width * height * 3 / 2];
		Turn(data, 0, width, height, 1, out, 0, rotation);
		int n = width * height;
		if (fmt == CSP_NV12 || fmt == CSP_NV21) {
			Turn(data, n, width / 2, height / 2, 2, out, n, rotation);
		} else {
			Turn(data, n, width / 2, height / 2, 1, out, n, rotation);
			Turn(data, n + n / 4, width / 2, height / 2, 1, out, n + n / 4, rotation);
		}
		boolean side = rotation == 90 || rotation == 270;
		int w = side ? height : width;
		m_mediator.UpdatePreviewVideoFrame(out, out.length, w, side ? width : height, w);
		return true;
	}

	/** Scales one plane of px-byte pixels. */
	private static void Scale(byte[] src, int so, int sw, int sh, int px, byte[] dst, int dof, int dw, int dh) {
		for (int y = 0; y < dh; y++) {
			for (int x = 0; x < dw; x++) {
				System.arraycopy(src, so + ((y * sh / dh) * sw + x * sw / dw) * px, dst, dof + (y * dw + x) * px, px);
			}
		}
	}

	/** Turns one plane of px-byte pixels by 0, 90, 180 or 270 degrees clockwise. */
	private static void Turn(byte[] src, int so, int sw, int sh, int px, byte[] dst, int dof, int rotation) {
		for (int y = 0; y < sh; y++) {
			for (int x = 0; x < sw; x++) {
				int d;
				if (rotation == 90)
					d = x * sh + (sh - 1 - y);
				else if (rotation == 180)
					d = (sh - 1 - y) * sw + (sw - 1 - x);
				else if (rotation == 270)
					d = (sw - 1 - x) * sh + y;
				else
					d = y * sw + x;
				System.arraycopy(src, so + (y * sw + x) * px, dst, dof + d * px, px);
			}
		}
	}

	/** Waits until the events raised so far have left the engine's thread. */
	public void Drain() throws Exception {
		m_thread.submit(() -> {}).get();
	}

	/** Raises an event from the engine's own thread, as the engine does. */
	private void Raise(final int event_id, final String value) {
		m_thread.execute(new Runnable() {
			@Override
			public void run() {
				m_mediator.OnUserEvent(event_id, value);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static JSONObject Obj(Object... pairs) {
		JSONObject json = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2)
			json.put(pairs[i], pairs[i + 1]);
		return json;
	}

	private static String Json(Object... pairs) {
		return Obj(pairs).toJSONString();
	}
}
