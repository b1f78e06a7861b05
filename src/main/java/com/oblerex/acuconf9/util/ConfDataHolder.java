package com.oblerex.acuconf9.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Session data shared by the mediator and the screen: the raised-hand count, the local speaking
 * state and the screen's handler that events are broadcast to.
 */
public class ConfDataHolder {
	private Handler m_event_handler = null;
	private Handler m_broadcast_handler = null;
	private int mHandUpNumber = 0;
	private boolean mIsSpeaking = false;

	/**
	 * handler is the mediator's event handler; every broadcast is posted through it.
	 */
	public ConfDataHolder(Handler handler) {
		m_event_handler = handler;
	}

	public void setHandUpNumber(int number) {
		mHandUpNumber = number;
	}

	public int getHandUpNumber() {
		return mHandUpNumber;
	}

	public void setSpeaking(boolean speaking) {
		mIsSpeaking = speaking;
	}

	public boolean isSpeaking() {
		return mIsSpeaking;
	}

	public void SetBroadcastHandler(Handler handler) {
		m_broadcast_handler = handler;
	}

	/**
	 * Posts on the event handler a message with what = 1000 + event_id and the value string in the
	 * bundle under "value". The broadcast handler is read when the runnable runs, so one attached
	 * after the post still receives it.
	 */
	public void BroadcastEvent(final int event_id, final String value) {
		m_event_handler.post(new Runnable() {
			@Override
			public void run() {
				Bundle bundle = new Bundle();
				bundle.putString("value", value);
				Message message = m_broadcast_handler.obtainMessage();
				message.setData(bundle);
				message.what = ConfMessageConst.event_base_index + event_id;
				m_broadcast_handler.sendMessage(message);
			}
		});
	}
}
