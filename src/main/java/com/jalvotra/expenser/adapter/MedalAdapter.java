/*
 * Lays out a list of medals as a grid of rows with three slots each, backing a ListView. getView
 * reuses or inflates a row layout and hands it to initImage. initImage maps the row position to
 * three consecutive medal indices and shows or hides each slot. For each filled slot it picks the
 * shadow drawable and its top margin, starts the image load and wires a click handler. Clicks go
 * to whatever OnClickMedalListener is set when the tap happens, so the listener may be set after
 * rows are built.
 */
package com.jalvotra.expenser.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvotra.expenser.R;
import com.jalvotra.expenser.frame.data.ImageFile;
import com.jalvotra.expenser.frame.data.Medal;
import com.jalvotra.expenser.util.ImageLoader;
import com.jalvotra.expenser.widget.AspectImageView;

import java.util.ArrayList;

public class MedalAdapter extends BaseAdapter {
	
	/**
	 * Callback receiving the medal whose slot was tapped.
	 */
	public static interface OnClickMedalListener {
		public void onClickMedal(Medal medal);
	}
	
	protected Context mContext;
	private ListView mListView;
	private ImageLoader mLoader;
	protected LayoutInflater mInflater;
	protected ArrayList<Medal> mData;
	/**
	 * Both drawables are loaded once in the constructor and shared by every row's shadow views.
	 */
	private Drawable mDrawableShadow;
	private Drawable mDrawableGet;
	private OnClickMedalListener mOnClickMedalListener;
	
	public MedalAdapter(Context context, ArrayList<Medal> data, ListView lv) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLoader = new ImageLoader(context);
		mData = data;
		mContext = context;
		mListView = lv;
		mDrawableShadow = context.getResources().getDrawable(R.drawable.ic_medal_shadow);
		mDrawableGet = context.getResources().getDrawable(R.drawable.btn_get_medal);
	}

	@Override
	public int getCount() {
		// three medals per row, at least three rows
		int count = (mData.size() + 2)/3;
		// Adding two before dividing rounds up: 7 medals give 9/3 = 3 rows and 10 give 12/3 = 4.
		// With 0 medals the floor still yields three rows whose slots are all hidden.
		if(count < 3)
			count = 3;
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Returns the row index itself rather than a medal, since each row holds up to three
		// medals.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		RelativeLayout ly;
		// A recycled row keeps the previous row's state, so initImage has to reset every slot it
		// does not fill.
		if (convertView == null) {
			ly = (RelativeLayout)mInflater.inflate(R.layout.item_medal, null);
		} else {
			ly = (RelativeLayout)convertView;			
		}
		
		initImage(mData, ly, position);
		
		return ly;
	}

	private void initImage(final ArrayList<Medal> medals, View view, int position) {

		AspectImageView[] ivImages = new AspectImageView[] {
				(AspectImageView)view.findViewById(R.id.ImageView_Medal1),
				(AspectImageView)view.findViewById(R.id.ImageView_Medal2),
				(AspectImageView)view.findViewById(R.id.ImageView_Medal3)
		};
		AspectImageView[] ivImageShadows = new AspectImageView[] {
				(AspectImageView)view.findViewById(R.id.ImageView_Medal_shadow1),
				(AspectImageView)view.findViewById(R.id.ImageView_Medal_shadow2),
				(AspectImageView)view.findViewById(R.id.ImageView_Medal_shadow3)
		};
		TextView[] tvMedalNames = new TextView[] {
				(TextView)view.findViewById(R.id.TextView_Medal1),
				(TextView)view.findViewById(R.id.TextView_Medal2),
				(TextView)view.findViewById(R.id.TextView_Medal3)
		};
		View[] lyMedals = new View[] {
				view.findViewById(R.id.Layout_Medal1),
				view.findViewById(R.id.Layout_Medal2),
				view.findViewById(R.id.Layout_Medal3)
		};
		
		for (int i=0; i<ivImages.length; i++) {
			// Slot i of a row shows medal position*3+i, so row 2, slot 1 is index 7. Slots past
			// the end are hidden and lose their click handler, so a recycled row cannot show or
			// open a stale medal.
			if ( position*3+i >= medals.size()) {
				ivImages[i].setVisibility(View.GONE);
				ivImageShadows[i].setVisibility(View.GONE);
				tvMedalNames[i].setText("");
				lyMedals[i].setOnClickListener(null);
				continue;
			}
			final Medal medal = medals.get(position*3+i);
			ivImages[i].setVisibility(View.VISIBLE);
			ivImageShadows[i].setVisibility(View.VISIBLE);
			
			// The alternate drawable with the nsize8 margin is used only when the flag is 1 and
			// the type is not 1; every other combination gets the plain shadow with nsize5. The
			// cast requires the shadow view to sit inside a LinearLayout.
			if (medal.getFlag() == 1 && medal.getType() != 1) {
				ivImageShadows[i].setImageDrawable(mDrawableGet);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ivImageShadows[i].getLayoutParams();
				params.topMargin = mContext.getResources().getDimensionPixelOffset(R.dimen.nsize8);
				ivImageShadows[i].setLayoutParams(params);
			} else {
				ivImageShadows[i].setImageDrawable(mDrawableShadow);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ivImageShadows[i].getLayoutParams();
				params.topMargin = mContext.getResources().getDimensionPixelOffset(R.dimen.nsize5);
				ivImageShadows[i].setLayoutParams(params);
			}
			tvMedalNames[i].setText(medal.getName());
			
			ImageFile imageFile = medal.getImg();
			if (imageFile != null) {
				mLoader.loadImage(mListView, ivImages[i], medal, imageFile.getUrl(), 16 * 60, null, position);
			}

			lyMedals[i].setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (mOnClickMedalListener != null) {
						mOnClickMedalListener.onClickMedal(medal);
					}
				}
			});
			
		}
	}

	public OnClickMedalListener getOnClickMedalListener() {
		return mOnClickMedalListener;
	}

	public void setOnClickMedalListener(OnClickMedalListener onClickMedalListener) {
		mOnClickMedalListener = onClickMedalListener;
	}

}
