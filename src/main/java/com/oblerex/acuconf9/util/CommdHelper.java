package com.oblerex.acuconf9.util;

import com.oblerex.acuconf9.MainActivity;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Builds and sends engine commands shared by several screens.
 */
public class CommdHelper {
	/**
	 * Command 40 carries the local microphone enable flag, the pair of camera command 41;
	 * is_send_status is always true.
	 */
	public static void enableAudioCommand(boolean enable, MainActivity activity) {
		JSONObject obj = new JSONObject();
		obj.put("enable", enable);
		obj.put("is_send_status", true);
		activity.SendCommand(40, JSONValue.toJSONString(obj));
	}
}
