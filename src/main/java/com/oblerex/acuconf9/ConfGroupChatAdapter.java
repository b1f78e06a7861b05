package com.oblerex.acuconf9;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblerex.acuconf9.util.ChatEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the received group chat messages, oldest first, and shows each as one row
 * "name time: text" in the framework's simple list item.
 */
public class ConfGroupChatAdapter extends BaseAdapter {
	private List<ChatEntity> mList = new ArrayList<ChatEntity>();
	private LayoutInflater mInflater;

	public ConfGroupChatAdapter(Context c) {
		mInflater = LayoutInflater.from(c);
	}

	/**
	 * Appends a message and refreshes any list that shows this adapter, such as an open message
	 * dialog.
	 */
	public void Add(ChatEntity e) {
		mList.add(e);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		if (itemView == null) {
			itemView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}

		ChatEntity entity = mList.get(position);
		TextView tv = (TextView) itemView.findViewById(android.R.id.text1);
		tv.setText(entity.mName + " " + entity.mTime + ": " + entity.mText);

		return itemView;
	}
}
