package com.oblerex.acuconf9.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONObject;

/**
 * Stand-in for the conference server (a small HTTP server on loopback, JDK com.sun.net.httpserver).
 * It serves the web portal page with a link per room, the CI script that answers the protocol type,
 * the gateway check and the OPR request, and the room script that answers start_conf. Rooms are
 * kept in memory; the links are encrypted the way util/PasswordEncryption decrypts them.
 */
public class ConferenceServer {
	private static final String CI_SCRIPT = "/oblerex-idm/v7/ci/default.asp";
	private static final String ROOM_SCRIPT = "/arc/ci/default.php";
	private static final byte[] KEY = "acuconf9-portal!".getBytes(StandardCharsets.US_ASCII);

	/** One room: its session id, its type (conference, studio or live) and who joins it. */
	public static class Room {
		public String sid, type, title, hostId, guestId, gateway;
		public int isModerator;

		public Room(String sid, String type, String title, int isModerator, String gateway) {
			this.sid = sid;
			this.type = type;
			this.title = title;
			this.isModerator = isModerator;
			this.gateway = gateway;
			hostId = "host" + sid;
			guestId = "guest" + sid;
		}
	}

	private final HttpServer m_server;
	private final Map<String, Room> m_rooms = new LinkedHashMap<String, Room>();
	private final String m_loopback = InetAddress.getLoopbackAddress().getHostAddress();

	/**
	 * Binds to the loopback address on the given port (0 picks a free one) and holds a conference
	 * room where the user is moderator, one where the user is a guest, and a studio.
	 */
	public ConferenceServer(int port) throws IOException {
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		AddRoom(new Room("1001", "conference", "Weekly meeting", 1, m_loopback));
		AddRoom(new Room("1002", "conference", "Open lecture", 0, m_loopback));
		AddRoom(new Room("2001", "studio", "Studio broadcast", 0, m_loopback));
		m_server.createContext("/", this::Handle);
	}

	public void AddRoom(Room room) {
		m_rooms.put(room.sid, room);
	}

	public void Start() {
		m_server.start();
	}

	public void Stop() {
		m_server.stop(0);
	}

	/** The address a user types into the cover screen: host:port. */
	public String GetAddress() {
		return m_loopback + ":" + m_server.getAddress().getPort();
	}

	/** The portal link of a session: acustart:// and the encrypted "server/type/uid/sid/gid/domain". */
	public String LinkFor(String type, String sid, String hostId, String guestId) {
		return "acustart://" + Encrypt(GetAddress() + "/" + type + "/" + hostId + "/" + sid + "/" + guestId + "/oblerex");
	}

	private void Handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = Query(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath();
		String body;
		String contentType = "text/xml";
		if (path.equals(CI_SCRIPT)) {
			body = AnswerCI(query);
		} else if (path.equals(ROOM_SCRIPT) && "start_conf".equals(query.get("functionid"))) {
			body = AnswerRoom(m_rooms.get(query.get("modulename")));
			contentType = "application/json";
		} else if (path.equals("/meeting/index.php")) {
			body = Portal();
			contentType = "text/html";
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String AnswerCI(Map<String, String> query) {
		String function = String.valueOf(query.get("functionid"));
		if (function.equals("get_protocol_type"))
			return "<Result><RetCode>1</RetCode></Result>";    // 1: http; 3 would be https
		if (function.equals("check_gateway"))
			return "<Result><RetCode>1</RetCode></Result>";
		if (function.equals("get_opr"))
			return AnswerOPR(m_rooms.get(query.get("modulename")));
		return "<Result><RetCode>0</RetCode></Result>";
	}

	/** The servers that carry a session; an unknown session gets RetCode 0 and no gateway. */
	private String AnswerOPR(Room room) {
		if (room == null)
			return "<OPR><RetCode>0</RetCode></OPR>";
		String web = GetAddress();
		String server = " iisip=\"" + web + "\" gwip=\"" + room.gateway + "\" waittime=\"0\" delaytime=\"0\" priority=\"1\"";
		return "<OPR><RetCode>1</RetCode><Session>" + room.sid + "</Session><SessionStatus>1</SessionStatus>"
				+ "<AMStatus>1</AMStatus><Prefix>-</Prefix><MGWIP>" + room.gateway + "</MGWIP><MIISIP>" + web
				+ "</MIISIP><GWParam></GWParam><MyStream></MyStream><AM type=\"am\"" + server + "/><MAS type=\"mas\""
				+ server + "/><AS type=\"as\"" + server + "/></OPR>";
	}

	@SuppressWarnings("unchecked")
	private String AnswerRoom(Room room) {
		JSONObject answer = new JSONObject();
		if (room == null) {
			answer.put("RetCode", 0);
			return answer.toJSONString();
		}
		JSONObject fields = new JSONObject();
		fields.put("Title", room.title);
		fields.put("Description", room.title);
		fields.put("UserName", room.hostId);
		fields.put("CompanyID", "oblerex");
		fields.put("Version", "8");
		fields.put("GatewayPort", "7350");
		fields.put("MaxUser", "16");
		fields.put("MaxSpeaker", "4");
		fields.put("MaxSpeed", "2048");
		fields.put("ConfMode", "0");
		fields.put("StartMode", "1");
		fields.put("ConfQuality", "1");
		fields.put("QualityPower", "3");
		fields.put("AllowAllRecord", "0");
		fields.put("AuthType", "public");
		fields.put("AuthValue", "");
		fields.put("AlreadyStarted", 1);
		fields.put("HDMode", "0");
		fields.put("FrameRatePower", "0");
		fields.put("EncryptAV", 0);
		fields.put("AutoAccept", "0");
		fields.put("StudioID", room.type.equals("conference") ? "" : room.title);
		fields.put("IsModerator", room.isModerator);
		answer.put("RetCode", 1);
		answer.put("Room", fields);
		return answer.toJSONString();
	}

	private String Portal() {
		StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><title>Meetings</title></head><body><h1>Meetings</h1><ul>");
		for (Room room : m_rooms.values()) {
			page.append("<li><a href=\"").append(LinkFor(room.type, room.sid, room.hostId, room.guestId)).append("\">")
					.append(room.title).append("</a> (").append(room.type).append(")</li>");
		}
		return page.append("</ul></body></html>").toString();
	}

	/** AES/CBC/PKCS5Padding under the portal key, a random IV in front, URL-safe Base64 without padding. */
	private static String Encrypt(String text) {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
			byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] all = new byte[iv.length + data.length];
			System.arraycopy(iv, 0, all, 0, iv.length);
			System.arraycopy(data, 0, all, iv.length, data.length);
			return Base64.getUrlEncoder().withoutPadding().encodeToString(all);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> Query(String raw) {
		Map<String, String> query = new HashMap<String, String>();
		if (raw == null)
			return query;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return query;
	}
}
