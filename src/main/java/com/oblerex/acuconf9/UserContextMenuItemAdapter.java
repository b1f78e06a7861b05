/*
 * Supplies the rows of a user context menu list, one row per UserOperationItem. Each row's text is
 * the localized label that UserOperationItem.getLableById gives for the item's mId, and the item
 * ID is simply the position.
 */
package com.oblerex.acuconf9;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class UserContextMenuItemAdapter extends BaseAdapter {
	private ArrayList<UserOperationItem> mItems;
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	
	public UserContextMenuItemAdapter(Context context, ArrayList<UserOperationItem> items) {
		mContext = context;
		mItems = items;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is not reused.
		View itemView = mInflater.inflate(R.layout.menu_list_item, parent, false);
		TextView txt = (TextView) itemView.findViewById(R.id.menu_text_item);
		txt.setText(UserOperationItem.getLableById(mItems.get(position).mId, mContext));
				
		return itemView;
	}

}
