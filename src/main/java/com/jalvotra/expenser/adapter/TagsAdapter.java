/*
 * Lays out selectable tags two per list row: the left one at index 2*position and the right one at
 * 2*position+1. Tapping either half flips that TagData's choose flag, then redraws the list so the
 * selected state shows. It then reports the new state and the Tag to an optional
 * OnChooseTagListener. setTagSelect changes flags by name but does not redraw.
 */
package com.jalvotra.expenser.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotra.expenser.R;
import com.jalvotra.expenser.data.TagData;
import com.jalvotra.expenser.frame.data.Tag;

import java.util.ArrayList;

public class TagsAdapter extends BaseAdapter {

	private ArrayList<TagData> mTags = new ArrayList<TagData>();
	private OnChooseTagListener mOnChooseTagListener;
	private LayoutInflater mLayoutInflater;
	
	public TagsAdapter(Context context) {
		this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ArrayList<TagData> getTags() {
		return mTags;
	}

	/**
	 * Replaces the list by reference; the adapter is not notified, so the caller must call
	 * notifyDataSetChanged.
	 */
	public void setTags(ArrayList<TagData> tags) {
		this.mTags = tags;
	}

	public OnChooseTagListener getOnChooseTagListener() {
		return mOnChooseTagListener;
	}

	public void setOnChooseTagListener(OnChooseTagListener onChooseTagListener) {
		this.mOnChooseTagListener = onChooseTagListener;
	}

	/**
	 * With 5 tags this gives (5+1)/2 = 3 rows, and the last row holds only index 4; with 0 tags it
	 * gives 0 rows.
	 */
	@Override
	public int getCount() {
		// 一行两个标签
		return (mTags.size() + 1) / 2;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final TagData data = mTags.get(position * 2);
		ViewHolder viewHolder = null;
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.item_tag, null);
			viewHolder.imageViewTagIcon = (ImageView) convertView.findViewById(R.id.ImageView_Tag_Icon);
			viewHolder.textViewTagName = (TextView) convertView.findViewById(R.id.TextView_Tag_Name);
			viewHolder.linearLayoutTag = (LinearLayout) convertView.findViewById(R.id.LinearLayout_Tag);
			// Both halves share one listener, which finds its TagData through the view tag set on
			// each bind.
			viewHolder.linearLayoutTag.setOnClickListener(mOnClickListener);
			viewHolder.linearLayoutTagNext = (LinearLayout) convertView.findViewById(R.id.LinearLayout_Tag_1);
			viewHolder.textViewTagNameNext = (TextView) convertView.findViewById(R.id.TextView_Tag_Name_1);
			viewHolder.linearLayoutTagNext.setOnClickListener(mOnClickListener);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.textViewTagName.setText(data.getTag().getName());
		viewHolder.linearLayoutTag.setTag(data);
		viewHolder.linearLayoutTag.setSelected(data.isChoose());
		// The right half is shown only when a second tag exists. For example, with 5 tags at
		// position 2 the check is 5 > 5, which fails, so the right half is hidden and its tag
		// cleared.
		if(mTags.size() > position * 2 + 1){
			viewHolder.linearLayoutTagNext.setVisibility(View.VISIBLE);
			final TagData data2 = mTags.get(position * 2 + 1);
			viewHolder.textViewTagNameNext.setText(data2.getTag().getName());
			viewHolder.linearLayoutTagNext.setTag(data2);
			viewHolder.linearLayoutTagNext.setSelected(data2.isChoose());
		}else{
			viewHolder.linearLayoutTagNext.setVisibility(View.INVISIBLE);
			viewHolder.linearLayoutTagNext.setTag(null);
		}
		return convertView;
	}
	
	/**
	 * Null or empty names are ignored. Every tag with an equal name is updated, and nothing is
	 * redrawn here, so call notifyDataSetChanged afterwards.
	 */
	public void setTagSelect(String tagName,boolean isSelect){
		if(tagName!=null&&tagName.length()>0){
			for(TagData tagData : mTags){
				if(tagData.getTag().getName().equals(tagName)){
					tagData.setChoose(isSelect);
				}
			}
		}
	}
	
	public static interface OnChooseTagListener{
		void onChooseTag(boolean isChoose,Tag tag);
	}
	
	public static class ViewHolder{
		public ImageView imageViewTagIcon;
		public TextView textViewTagName;
		public LinearLayout linearLayoutTag;
		public LinearLayout linearLayoutTagNext;
		public ImageView imageViewTagIconNext;
		public TextView textViewTagNameNext;
	}
	
	// 点一个标签切换选中，并告诉监听者
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			TagData data = (TagData) v.getTag();
			// Flip the flag before notifying so both the redraw and the listener see the new
			// state.
			data.setChoose(!data.isChoose());
			notifyDataSetChanged();
			if(mOnChooseTagListener!=null){
				mOnChooseTagListener.onChooseTag(data.isChoose(),data.getTag());
			}
		}
	};

}
