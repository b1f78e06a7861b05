package com.oblerex.acuconf9;

import android.app.AlertDialog;
import android.view.View;

import com.oblerex.acuconf9.util.ChatEntity;

/**
 * Drives the incoming chat indicator. Received messages go into the adapter and raise the unread
 * count; tapping the indicator lists them in a dialog, clears the count and hides the indicator
 * until MainActivity.ReceiveChat shows it again.
 */
public class ConfChatTips {
	private MainActivity mActivity = null;
	private ConfGroupChatAdapter mAdapter = null;
	private View mIncomingView = null;
	private int mUnreadCount = 0;

	public ConfChatTips(MainActivity activity, ConfGroupChatAdapter adapter) {
		mActivity = activity;
		mAdapter = adapter;
	}

	/**
	 * Must run after the activity's content view is set. The indicator starts hidden as
	 * INVISIBLE, the state ReceiveChat checks before showing it.
	 */
	public void Load() {
		mIncomingView = mActivity.findViewById(R.id.incoming_chat_msg);
		mIncomingView.setVisibility(View.INVISIBLE);
		mIncomingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowReceiptMessages();
			}
		});
	}

	private void ShowReceiptMessages() {
		// No item listener: the rows are only read. The button dismisses the dialog by itself.
		new AlertDialog.Builder(mActivity)
				.setAdapter(mAdapter, null)
				.setPositiveButton(android.R.string.ok, null)
				.show();
		mUnreadCount = 0;
		mIncomingView.setVisibility(View.INVISIBLE);
	}

	public void AddReceiptMessage(ChatEntity e) {
		mAdapter.Add(e);
	}

	public void UpdateReceiptMsgCout(int n) {
		mUnreadCount += n;
	}
}
