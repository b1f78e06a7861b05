/*
 * Backs a participant list view. The constructor copies the given list, and each row is inflated
 * from one of two alternating layouts, with five status icons and a name filled from the entity at
 * that position.
 */
package com.oblerex.acuconf9.util;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblerex.acuconf9.R;

import java.util.ArrayList;
import java.util.List;

public class ParticipantAdapter extends BaseAdapter {
	
	/**
	 * A private copy, so later changes to the caller's list do not appear here; Add appends to
	 * this copy without notifying observers.
	 */
	private List<ParticipantEntity> mList = new ArrayList<ParticipantEntity>();
	
	private LayoutInflater mInflater;
	
	public ParticipantAdapter(Context c, List<ParticipantEntity> list) {
		mList.clear();
		mList.addAll(list);
		mInflater = LayoutInflater.from(c);
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}
	
	public void Add(ParticipantEntity e) {
		mList.add(e);
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so a row's id changes when items are inserted before it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = null;
		// A new row is inflated on every call and convertView is not reused; even positions use
		// layout item0, odd ones item1.
		if (position % 2 == 0) {
			itemView = mInflater.inflate(com.oblerex.acuconf9.R.layout.main_participant_list_item0, parent, false);
		} else {
			itemView = mInflater.inflate(com.oblerex.acuconf9.R.layout.main_participant_list_item1, parent, false);
		}
		
		ParticipantEntity entity = mList.get(position);
		
		// Column values are offsets from the first drawable of the status icon series.
		ImageView iv = (ImageView) itemView.findViewById(R.id.pl_iv1);
		// For example, image_col_1 = 3 selects the resource id three past the base.
		iv.setImageResource(2131099810 + entity.image_col_1);
		iv = (ImageView) itemView.findViewById(R.id.pl_iv2);
		iv.setImageResource(2131099810 + entity.image_col_2);
		iv = (ImageView) itemView.findViewById(R.id.pl_iv3);
		iv.setImageResource(2131099810 + entity.image_col_3);
		iv = (ImageView) itemView.findViewById(R.id.pl_iv4);
		iv.setImageResource(2131099810 + entity.image_col_4);
		iv = (ImageView) itemView.findViewById(R.id.pl_iv5);
		iv.setImageResource(2131099810 + entity.image_col_5);
		
		TextView tv = (TextView) itemView.findViewById(R.id.pl_name);
		tv.setText(entity.name);
		
		Log.w("list_view", "index = " + position + " name = " + entity.name);
		
		return itemView;
	}
}
