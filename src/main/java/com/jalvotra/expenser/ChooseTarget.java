/*
 * Lets the user pick where a trade happened: from a paged list of nearby places with an optional
 * name filter, from the current address, or from a typed name. A list or typed pick builds a
 * TradeTarget, puts it into the launching intent under EXTRA_TARGET and finishes with RESULT_OK;
 * tapping the address returns RESULT_OK without that extra. Paging state (mPage, mHasMore,
 * mIsLoadingNear, mSearchFilter) is shared by the search button, the list's refresh callback and a
 * background task. The search button resets that state before loading again from page 0.
 */
package com.jalvotra.expenser;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalvotra.expenser.LocationService.AibangHelper;
import com.jalvotra.expenser.LocationService.JiepangHelper;
import com.jalvotra.expenser.LocationService.LocationCursor;
import com.jalvotra.expenser.LocationService.WacaiLocation;
import com.jalvotra.expenser.frame.data.PageInfo;
import com.jalvotra.expenser.frame.data.TradeTarget;
import com.jalvotra.expenser.util.NetBlockProgress;
import com.jalvotra.expenser.widget.AutoRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Hashtable;

public class ChooseTarget extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
	View.OnClickListener{
	private View mSearchBar;
	private EditText mSearchBox;
	private AutoRefreshListView mNearByListView;
	private int mPage = 0;//cursor的翻页游标，必须从0开始
	/**
	 * Written by nearByListCursor on the worker thread. It turns false once a page returns fewer
	 * than SEARCHNEARBYCONUT rows or nothing, and further loads are refused until a new search
	 * resets it.
	 */
	private boolean mHasMore = true;
	/**
	 * Each entry is a string map with the keys filled in nearByListCursor; the adapter and the
	 * item click handler read it by list position.
	 */
	private ArrayList<Hashtable<String , String>> mNearTargets = new ArrayList<Hashtable<String, String>>();	//附近目标列表
	/**
	 * Keeps updateNestest from starting a second page load while one is running; onPostExecute
	 * clears it.
	 */
	private boolean mIsLoadingNear;
	private RadioButton mBtnOnceUsed;
	private RadioButton mBtnNestest;
	private View mHintView;
	public static final String EXTRA_TARGET="target";
	private TextView mTargetView;
	private AutoRefreshListView mOnlineListView;
	private PageInfo mPageInfo= new PageInfo(-19, 20);
	private ArrayList<TradeTarget> mOnlineTargets = new ArrayList<TradeTarget>();
	/**
	 * Name filter captured when the search button is pressed. It is null until then and is passed
	 * unchanged to the location lookup.
	 */
	private String mSearchFilter;
	/**
	 * Kept so that a new search can cancel the page load still in flight.
	 */
	private AsyncTask<Integer, Integer, ArrayList<Hashtable<String, String>>> mSearchJPTask;

	public static final int TIMEOUTSECOND = 60;
	/**
	 * A page must have at least this many rows to count as full. For example, a page of 9 rows
	 * sets mHasMore to false.
	 */
	public static final int SEARCHNEARBYCONUT = 10;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_target);
		mHintView = findViewById(R.id.hint_view);
		initHeader();
		// No page is requested here; loading starts through updateNestest, either from the search
		// button or from the list's refresh callback.
		initAddress();
		initNearByListView();
		initSearchBar();
		initSearchBtn();
	}

	private void initAddress() {		
		mTargetView = (TextView) findViewById(R.id.sharingTarget);
		if (MyApp.s_addr != null && !MyApp.s_addr.equals("")){
			// Strips any literal "null" text from the stored address, so "nullMain St" is shown as
			// "Main St".
			String address = MyApp.s_addr.replace("null", "");
			mTargetView.setText(address);
		}
		mTargetView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns the launching intent as it is, so the caller gets RESULT_OK with no
				// EXTRA_TARGET.
				setResult(RESULT_OK, getIntent());
				finish();
			}
		});
	}
	
	private void initSearchBtn() {
		findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A cancelled AsyncTask does not deliver its result to onPostExecute, so rows for
				// the old filter are not appended. That callback therefore won't clear
				// mIsLoadingNear, which is why it is reset below.
				if (mSearchJPTask != null) {
					mSearchJPTask.cancel(true);
				}
				mSearchFilter = mSearchBox.getText().toString();
				mNearTargets.clear();
				mPage = 0;
				mIsLoadingNear = false;
				mHasMore = true;
				// With mPage at 0, the result replaces the list and scrolls back to the top (see
				// onPostExecute).
				updateNestest();
			}
		});
	}

	private void initSearchBar() {
		findViewById(R.id.btnClear).setOnClickListener(this);
		mSearchBar = findViewById(R.id.search_bar);	
		mSearchBox = (EditText)findViewById(R.id.etSearch);
		findViewById(R.id.btnAdd).setOnClickListener(this);
	}

	private void initNearByListView() {		
		mNearByListView = (AutoRefreshListView) findViewById(R.id.target_list);	
		mNearByListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (position < 0 || position >= mNearTargets.size()) {
					return;
				}
				Hashtable<String, String> item = mNearTargets.get(position);
				if (item != null){
					TradeTarget target = new TradeTarget();
					target.setName(item.get("name"));
					// Coordinates are stored as integer micro-degrees, so "31.2304" becomes
					// 31230400.
					target.setLatitude((long)(Double.parseDouble(item.get("lat")) * Math.pow(10, 6)));
					target.setLongitude((long)(Double.parseDouble(item.get("lon")) * Math.pow(10, 6)));
					target.setSourceType(Integer.valueOf(item.get("sourceType")));
					target.setSourceId(item.get("sourceId"));
					target.setCate(item.get("cate"));
					target.setAddr(item.get("address"));
					target.setTel(item.get("phone"));
					String cost = item.get("cost");
					// A missing or empty cost leaves the target's default value. Text that
					// Integer.parseInt rejects, such as "12.5", sets the cost to 0.
					if(cost != null &&!cost.equals("")){
						try{
							int icost = Integer.parseInt(cost);
							target.setCost(icost);
						}catch(Exception e){
							target.setCost(0);
						}
					}
					String rate = item.get("rate");
					// Handled the same way as cost: "4.5" fails Integer.parseInt and sets the rate
					// to 0.
					if(rate != null &&!rate.equals("")){
						try{
							int irate = Integer.parseInt(rate);
							target.setRate(irate);
						}catch(Exception e){
							target.setRate((float)0.0);
						}
					}
					// Reuses the launching intent, so any extras the caller supplied come back
					// together with the chosen target.
					Intent i = getIntent();
					i.putExtra(ChooseTarget.EXTRA_TARGET, target);
					setResult(RESULT_OK, i);
					finish();
				}
			}
		});
		mNearByListView.setOnRefreshListener(new AutoRefreshListView.OnRefreshListener() {	
			@Override
			public void notifyRefresh() {
				updateNestest();
			}
		});	
		mNearByListView.setAdapter(new NearbyTargetListAdapter(this,R.layout.item_nearby));
	}
	
	private void initHeader() {
		findViewById(R.id.btnBack).setOnClickListener(ChooseTarget.this);
		findViewById(R.id.btnOK).setVisibility(View.GONE);
		((TextView)findViewById(R.id.title)).setText(R.string.target);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	private void updateNestest(){
		// A call made while a load is running, or after the last page, only ends the list's
		// refresh indicator and starts nothing.
		if(mIsLoadingNear || !mHasMore){
			mIsLoadingNear = false;
			mNearByListView.onRefreshComplete();
			return;
		}
		
		mIsLoadingNear = true;
		mNearByListView.setRefresh(true);
    	// The page number is captured before mPage is incremented, so each task keeps its own
    	// copy. For example, the first call loads page 0 and leaves mPage at 1.
    	final int usedPage = mPage;
    	mPage++;
    	final String searchName = mSearchFilter;
    	mSearchJPTask = new AsyncTask<Integer, Integer, ArrayList<Hashtable<String,String>>>() {
    		protected void onPreExecute() {    			
    			// Only the first page shows the blocking progress dialog; later pages rely on the
    			// list's own refresh indicator.
    			if (usedPage < 1) {
    				NetBlockProgress.show(ChooseTarget.this,
    						getResources().getString(R.string.loading), null);
				}
    		}
    		protected ArrayList<Hashtable<String, String>> doInBackground(Integer... params) {   				
    			// Runs off the UI thread. It returns null when the lookup fails or yields no rows.
    			return nearByListCursor(usedPage, searchName);
    		}

			@Override
			protected void onPostExecute(
					ArrayList<Hashtable<String, String>> result) {
				NetBlockProgress.dismiss();
				mIsLoadingNear = false;
				mNearByListView.onRefreshComplete();
				// A null result leaves the list unchanged, but the hint and list visibility below
				// are still updated.
				if (!isCancelled() && result != null) {
					// Page 0 replaces earlier rows instead of appending to them.
					if (usedPage < 1) {
						mNearTargets.clear();
					}
					mNearTargets.addAll(result);
	    			mNearByListView.invalidateViews();
	    			if (usedPage < 1) {
		    			mNearByListView.setSelection(0);
					}
				}
				// The hint and the list are mutually exclusive: the hint shows only while no
				// targets are held.
				mHintView.setVisibility((!mNearTargets.isEmpty()) ? View.GONE : View.VISIBLE);
				mNearByListView.setVisibility((!mNearTargets.isEmpty()) ? View.VISIBLE : View.GONE);
			}
    	}.execute();
	}
	
	/**
	 * Converts one page from the location lookup into row maps, reading every column as a string.
	 * getColumnIndexOrThrow throws if any listed column is missing. The cursor is closed in
	 * finally, even when reading fails.
	 */
	private ArrayList<Hashtable<String, String>> nearByListCursor(int page, String name) {
		ArrayList<Hashtable<String, String>> datas = null;
		Cursor c = getJiePangLocationsNearBy(this, 10, page, name, TIMEOUTSECOND);
		try {
			if (c != null && c.moveToFirst()) {
				// For example, a page of 20 rows keeps mHasMore true, while a page of 3 rows sets
				// it to false.
				mHasMore = (c.getCount() >= SEARCHNEARBYCONUT);
				datas = new ArrayList<Hashtable<String, String>>();
				do {
					Hashtable<String, String> item = new Hashtable<String, String>();
					item.put("lat", c.getString(c.getColumnIndexOrThrow("lat")));
					item.put("lon", c.getString(c.getColumnIndexOrThrow("lon")));
					item.put("sourceType", c.getString(c.getColumnIndexOrThrow("source")));
					item.put("sourceId", c.getString(c.getColumnIndexOrThrow("uuid")));
					item.put("name", c.getString(c.getColumnIndexOrThrow("name")));
					item.put("address", c.getString(c.getColumnIndexOrThrow("address")));
					item.put("distance", c.getString(c.getColumnIndexOrThrow("distance")));
					item.put("itemid", c.getString(c.getColumnIndexOrThrow("_id")));
					item.put("cate", c.getString(c.getColumnIndexOrThrow("cate")));
					item.put("cost", c.getString(c.getColumnIndexOrThrow("cost")));
					item.put("phone", c.getString(c.getColumnIndexOrThrow("phone")));
					item.put("rate", c.getString(c.getColumnIndexOrThrow("rate")));
					datas.add(item);
				} while (c.moveToNext());
			} else {
				// A null cursor (lookup failed) and an empty cursor both end paging.
				mHasMore = false;
			}
		} finally {
			if(c != null) {
				c.close();				
			}
		}
		return datas;
	}
	
	/**
	 * Looks up places around the stored city and coordinates and wraps them in a LocationCursor.
	 * Any exception is printed and the method returns null.
	 */
	public static Cursor getLocationsNearBy(Context context, int size, int page, String name,
			int timeoutSecond) {		
		LocationCursor cursor;
		try {
			ArrayList<WacaiLocation> mDatas = AibangHelper.getLocationAround(MyApp.s_city, MyApp.s_lat,
					MyApp.s_lon, page, name);
			cursor = new LocationCursor(mDatas);
		} catch (Exception e) {
			e.printStackTrace();
			cursor = null;
		}
		return cursor;
	}
	
	/**
	 * Requests 20 places per page around the stored coordinates, filtered by name, and wraps them
	 * in a LocationCursor. Any exception is printed and yields null, which nearByListCursor treats
	 * as no more pages.
	 */
	public static Cursor getJiePangLocationsNearBy(Context context, int size, int page, String name,
			int timeoutSecond) {	
		Cursor cursor;
		try {
			ArrayList<WacaiLocation> mDatas = JiepangHelper.getLocationAround(MyApp.s_lat,
					MyApp.s_lon, 20, page, name);
			cursor = new LocationCursor(mDatas);
		} catch (Exception e) {
			e.printStackTrace();
			cursor = null;
		}
		return cursor;
	}
	
	/**
	 * Reads rows directly from mNearTargets, so the list view must be invalidated after that list
	 * changes, as onPostExecute does.
	 */
	private class NearbyTargetListAdapter extends BaseAdapter{
		private int mResource;
		private LayoutInflater mInflater;
		
		public NearbyTargetListAdapter(Context context, int resource) {
			mResource = resource;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mNearTargets.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused; only their name and address texts are overwritten.
			if (convertView == null) {
				convertView = mInflater.inflate(mResource, null);
			}
			if (position < mNearTargets.size()) {
				Hashtable<String, String> item = mNearTargets.get(position);
				if (item != null ) {
					TextView nameView = (TextView) convertView.findViewById(R.id.listitem1);
					if (nameView != null) {
						nameView.setText(item.get("name"));
					}	
					TextView addressView = (TextView) convertView.findViewById(R.id.listitem2);
					if (addressView != null) {
						addressView.setText(item.get("address"));
					}	
				} else {
					convertView = null;
				}
			} 
			return convertView;
		}
	}

	/**
	 * Single handler for the clear, add and back buttons registered in initSearchBar and
	 * initHeader.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnClear:
			mSearchBox.setText("");
			break;
		case R.id.btnAdd:
			onAdd();
			break;
		case R.id.btnBack:
			finish();
		}		
	}

	/**
	 * Turns the typed search text into a target at the current location; empty text does nothing.
	 * Coordinates are converted to micro-degrees as in the list click, and the address is copied
	 * only when it is non-empty.
	 */
	private void onAdd() {
		String text = mSearchBox.getText().toString();
		if(text.length() > 0){
			TradeTarget target = new TradeTarget();
			target.setName(text);
			target.setLatitude((long)(MyApp.s_lat * Math.pow(10, 6)));
			target.setLongitude((long)(MyApp.s_lon * Math.pow(10, 6)));
			if (MyApp.s_addr != null && !MyApp.s_addr.equals("") ){
				target.setAddr(MyApp.s_addr);
			}
			Intent i = getIntent();
			i.putExtra(ChooseTarget.EXTRA_TARGET, target);
			setResult(RESULT_OK, i);
			finish();
		}
	}

    /**
     * Keeps the analytics agent's pause and resume calls paired with the activity lifecycle.
     */
    @Override
    protected void onPause() {
            super.onPause();
            MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
            super.onResume();
            MobclickAgent.onResume(this);
    }
}
