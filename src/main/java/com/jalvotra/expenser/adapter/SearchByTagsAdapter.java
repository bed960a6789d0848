/*
 * Shows selectable tags three per row in a list and tracks which are chosen. Each row's three slot
 * layouts carry their TagData in the view tag. The shared click handler reads it back, toggles its
 * chosen flag, redraws the list and reports the new state to the OnChooseTagListener. setTagSelect
 * changes the flags by name from outside without redrawing.
 */
package com.jalvotra.expenser.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotra.expenser.R;
import com.jalvotra.expenser.data.TagData;
import com.jalvotra.expenser.frame.data.Tag;

import java.util.ArrayList;

public class SearchByTagsAdapter extends BaseAdapter {

	public interface OnChooseTagListener {
		/**
		 * Receives the tag's new chosen state along with the underlying Tag after each toggle.
		 */
		public void onChooseTag(boolean isChoose, Tag tag);
	}

	private LayoutInflater mLayoutInflater;
	private ArrayList<TagData> mTags = new ArrayList<TagData>();
	private OnChooseTagListener mOnChooseTagListener;

	public SearchByTagsAdapter(Context context) {
		mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public static class ViewHolder {

		public TextView textViewTagName1;
		public TextView textViewTagName2;
		public TextView textViewTagName3;
		public LinearLayout linearLayoutTag1;
		public LinearLayout linearLayoutTag2;
		public LinearLayout linearLayoutTag3;
	}

	public ArrayList<TagData> getTags() {
		return mTags;
	}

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
	 * One listener instance serves every slot of every row. It is attached once, when a row is
	 * inflated, and relies on the TagData stored in the slot's tag at bind time.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.LinearLayout_Tag_1:
				case R.id.LinearLayout_Tag_2:
				case R.id.LinearLayout_Tag_3:
					final TagData tag = (TagData)v.getTag();
					// The flag is flipped before notifyDataSetChanged so the redraw shows the new
					// selected state, and the listener then receives that same state.
					tag.setChoose(!tag.isChoose());
					notifyDataSetChanged();
					if(mOnChooseTagListener != null) mOnChooseTagListener.onChooseTag(tag.isChoose(), tag.getTag());
					break;
			}
		}
	};

	/**
	 * Rounds up: 7 tags give 9/3 = 3 rows, the last holding only tag 6, and an empty list gives 0
	 * rows.
	 */
	@Override
	public int getCount() {
		// three tags per row
		return (mTags.size() + 2) / 3;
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
	public View getView(int position, View convertView, ViewGroup parent) {

		// The first slot index is position*3, which is always below the list size for any position
		// below getCount, so the first slot is never empty.
		int nFirstIndex = position * 3;
		final TagData tag1 = mTags.get(nFirstIndex);
		ViewHolder viewHolder;


		if(convertView == null) {
			viewHolder = new ViewHolder();

			convertView = mLayoutInflater.inflate(R.layout.item_tag_search, null);

			viewHolder.textViewTagName1 = (TextView)convertView.findViewById(R.id.TextView_Tag_Name_1);
			viewHolder.textViewTagName2 = (TextView)convertView.findViewById(R.id.TextView_Tag_Name_2);
			viewHolder.textViewTagName3 = (TextView)convertView.findViewById(R.id.TextView_Tag_Name_3);

			viewHolder.linearLayoutTag1 = (LinearLayout)convertView.findViewById(R.id.LinearLayout_Tag_1);
			viewHolder.linearLayoutTag1.setOnClickListener(mOnClickListener);
			viewHolder.linearLayoutTag2 = (LinearLayout)convertView.findViewById(R.id.LinearLayout_Tag_2);
			viewHolder.linearLayoutTag2.setOnClickListener(mOnClickListener);
			viewHolder.linearLayoutTag3 = (LinearLayout)convertView.findViewById(R.id.LinearLayout_Tag_3);
			viewHolder.linearLayoutTag3.setOnClickListener(mOnClickListener);


			convertView.setTag(viewHolder);
		}
		viewHolder = (ViewHolder)convertView.getTag();

		viewHolder.textViewTagName1.setText(tag1.getTag().getName());
		viewHolder.linearLayoutTag1.setTag(tag1);
		viewHolder.linearLayoutTag1.setSelected(tag1.isChoose());


		// A missing second or third tag makes its slot INVISIBLE rather than GONE, so the slot
		// keeps its space in the row. Its tag is also cleared, dropping the stale TagData.
		if(mTags.size() > nFirstIndex + 1) {
			viewHolder.linearLayoutTag2.setVisibility(View.VISIBLE);
			final TagData tag2 = mTags.get(nFirstIndex + 1);
			viewHolder.textViewTagName2.setText(tag2.getTag().getName());
			viewHolder.linearLayoutTag2.setTag(tag2);
			viewHolder.linearLayoutTag2.setSelected(tag2.isChoose());

			if(mTags.size() > nFirstIndex + 2) {
				viewHolder.linearLayoutTag3.setVisibility(View.VISIBLE);
				final TagData tag3 = mTags.get(nFirstIndex + 2);
				viewHolder.textViewTagName3.setText(tag3.getTag().getName());
				viewHolder.linearLayoutTag3.setTag(tag3);
				viewHolder.linearLayoutTag3.setSelected(tag3.isChoose());
			} else {
				viewHolder.linearLayoutTag3.setVisibility(View.INVISIBLE);
				viewHolder.linearLayoutTag3.setTag(null);
			}

		} else {
			viewHolder.linearLayoutTag2.setVisibility(View.INVISIBLE);
			viewHolder.linearLayoutTag2.setTag(null);

			viewHolder.linearLayoutTag3.setVisibility(View.INVISIBLE);
			viewHolder.linearLayoutTag3.setTag(null);

		}
		return convertView;
	}

	public void setTagSelect(String tagName, boolean isSelect) {
		// Null or empty names are ignored. Every tag with a matching name is updated, and the
		// caller must refresh the list to show the change.
		if(tagName == null || tagName.length() <= 0) return;

		for(TagData tag : mTags) {
			if(tag.getTag().getName().equals(tagName)) tag.setChoose(isSelect);
		}
	}
}
