/*
 * Lists topics one per row as selectable items in the item_tag layout, using only its first tag
 * slot. A tap on that slot flips the TopicData's choose flag and redraws the list. It then passes
 * the new state and the Topic to an optional OnChooseTagListener. setTagSelect sets flags by topic
 * name but does not redraw.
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
import com.jalvotra.expenser.data.TopicData;
import com.jalvotra.expenser.frame.data.Topic;

import java.util.ArrayList;

public class TopicsAdapter extends BaseAdapter {

	private ArrayList<TopicData> mTopics = new ArrayList<TopicData>();
	private OnChooseTagListener mOnChooseTagListener;
	private LayoutInflater mLayoutInflater;
	
	public TopicsAdapter(Context context) {
		this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ArrayList<TopicData> getTopics() {
		return mTopics;
	}

	/**
	 * Replaces the topic list by reference; the adapter is not notified, so call
	 * notifyDataSetChanged afterwards.
	 */
	public void setTags(ArrayList<TopicData> topics) {
		this.mTopics = topics;
	}

	public OnChooseTagListener getOnChooseTagListener() {
		return mOnChooseTagListener;
	}

	public void setOnChooseTagListener(OnChooseTagListener onChooseTagListener) {
		this.mOnChooseTagListener = onChooseTagListener;
	}

	@Override
	public int getCount() {
		return mTopics.size();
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
		final TopicData data = mTopics.get(position);
		ViewHolder viewHolder = null;
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.item_tag, null);
			viewHolder.imageViewTagIcon = (ImageView) convertView.findViewById(R.id.ImageView_Tag_Icon);
			viewHolder.textViewTagName = (TextView) convertView.findViewById(R.id.TextView_Tag_Name);
			viewHolder.linearLayoutTag = (LinearLayout) convertView.findViewById(R.id.LinearLayout_Tag);
			// The listener is attached once per inflated row; it gets the TopicData from the tag
			// reset on every bind.
			viewHolder.linearLayoutTag.setOnClickListener(mOnClickListener);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.textViewTagName.setText(data.getTopic().getName());
		viewHolder.linearLayoutTag.setTag(data);
		viewHolder.linearLayoutTag.setSelected(data.isChoose());
		return convertView;
	}
	
	/**
	 * Null or empty names are skipped. Every topic with that name gets the flag, and the caller
	 * must call notifyDataSetChanged to see the change.
	 */
	public void setTagSelect(String tagName,boolean isSelect){
		if(tagName!=null&&tagName.length()>0){
			for(TopicData tagData : mTopics){
				if(tagData.getTopic().getName().equals(tagName)){
					tagData.setChoose(isSelect);
				}
			}
		}
	}
	
	public static interface OnChooseTagListener{
		void onChooseTag(boolean isChoose,Topic tag);
	}
	
	public static class ViewHolder{
		public ImageView imageViewTagIcon;
		public TextView textViewTagName;
		public LinearLayout linearLayoutTag;
		public LinearLayout linearLayoutTagNext;
		public ImageView imageViewTagIconNext;
		public TextView textViewTagNameNext;
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Only LinearLayout_Tag is handled, and other ids do nothing. The flag is flipped
			// before notifying so the redraw and the listener see the new state.
			switch (v.getId()) {
			case R.id.LinearLayout_Tag:
				TopicData data = (TopicData) v.getTag();
				data.setChoose(!data.isChoose());
				notifyDataSetChanged();
				if(mOnChooseTagListener!=null){
					mOnChooseTagListener.onChooseTag(data.isChoose(),data.getTopic());
				}
				break;

			default:
				break;
			}
		}
	};

}
