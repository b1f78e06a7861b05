package com.oblerex.acuconf9.util;

/**
 * Engine events that the mediator hands on without processing. Each is broadcast to the screen as
 * 1000 plus its id, where ConfMessageEnumType handles it.
 */
public enum ConfEventEnum {
	EVENT_BEGIN_SECOND_VIDEO(47),
	EVENT_SECOND_VIDEO_STOPPED(49),
	EVENT_OPEN_APP_SHARE_VIEWER(72),
	EVENT_CLOSE_APP_SHARE_VIEWER(73);

	private final int mEventId;

	ConfEventEnum(int eventId) {
		mEventId = eventId;
	}

	public void onEvent(ConfDataHolder holder, String value) {
		holder.BroadcastEvent(mEventId, value);
	}

	/**
	 * Returns null for ids with no constant here; the mediator's own switch handles those.
	 */
	public static ConfEventEnum getConfEvent(int eventId) {
		for (ConfEventEnum event : values()) {
			if (event.mEventId == eventId)
				return event;
		}
		return null;
	}
}
