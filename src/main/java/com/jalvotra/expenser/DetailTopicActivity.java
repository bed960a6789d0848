/*
 * Shows one topic: a map header with store markers parsed from a tag-delimited string passed in
 * the launching intent, a lettered legend of store names, and a paged list of sharings. onCreate
 * runs initViews, which reads the intent extras and builds the list, header map and adapter, then
 * loadDatas, which sets the title, draws the stores and requests the first page. Each page request
 * fills mSharingContainer in a task whose finish is posted through MyTaskCallback to mHandler,
 * which appends the page to mSharings and rebuilds the legend. Results from the sharing detail
 * screen replace or remove the edited row.
 */
package com.jalvotra.expenser;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapView;
import com.jalvotra.expenser.adapter.SharingDetailAdapter;
import com.jalvotra.expenser.frame.data.PageInfo;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.data.TradeTarget;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.util.DateUtil;
import com.jalvotra.expenser.util.NetBlockProgress;
import com.jalvotra.expenser.widget.AutoRefreshListView;
import com.jalvotra.expenser.widget.OverItemT;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class DetailTopicActivity extends MapActivity {

	public static final String TOPIC_ID = "topic_id";

	public static final String TOPIC_NAME = "topic_name";

	public static final String TOPIC_STORES = "topic_stores";

	/**
	 * Rows per request; with 20 rows already loaded, the next request starts at 21.
	 */
	private static final int PAGE_SIZE = 10;

	private static final int SHARING_DETAIL_REQUEST = 1;

	/**
	 * Message code whose handler clears mIsLoadInfoRunning and re-parses the stores.
	 */
	private static final int LOAD_TOPIC_INFO = 3;

	private static final int LOAD_TOPIC_SHARING = 4;

	private AutoRefreshListView mListView;

	private View mHeadView;

	private LayoutInflater mLayoutInflater;

	private MapView mMapView;

	/**
	 * Holds only the page the running task fills; cleared before each request and copied into
	 * mSharings by the handler.
	 */
	private ArrayList<Sharing> mSharingContainer = new ArrayList<Sharing>();

	/**
	 * Rows shown by the adapter; index i here is list position i + 1 because the header takes
	 * position 0.
	 */
	private ArrayList<Sharing> mSharings = new ArrayList<Sharing>();

	/**
	 * Last page requested; null until the first load, and its total size decides whether more
	 * pages remain.
	 */
	private PageInfo mSharingPageInfo;

	/**
	 * Stores with a non-zero latitude, in the order parsed; that order picks each marker image and
	 * legend label.
	 */
	private ArrayList<TradeTarget> mTradeTgts = new ArrayList<TradeTarget>();

	private String mTopicId;

	private String mTopicName;

	private String mTopicStores;

	private SharingDetailAdapter mSharingAdapter;

	/**
	 * While true, dismissDialog leaves the progress dialog showing.
	 */
	private boolean mIsLoadInfoRunning;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies when the window is built.
		setTheme(R.style.base_acitivty_theme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_topic);

		// Must run before loadDatas, which uses the extras, list, map and adapter set up here.
		initViews();
		loadDatas();
	}

	private void initViews() {
		mTopicId = this.getIntent().getStringExtra(TOPIC_ID);
		mTopicName = this.getIntent().getStringExtra(TOPIC_NAME);
		mTopicStores = this.getIntent().getStringExtra(TOPIC_STORES);

		mLayoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = this.findViewById(R.id.btnBack);
		view.setOnClickListener(mOnClickListener);

		this.findViewById(R.id.btnOK).setVisibility(View.GONE);

		mListView = (AutoRefreshListView) this
				.findViewById(R.id.AutoRefreshListView_Topic_Sharing);
		mHeadView = mLayoutInflater.inflate(R.layout.item_home_topic, null);
		mListView.addHeaderView(mHeadView);

		mMapView = (MapView) mHeadView.findViewById(R.id.bmapsView);
		mMapView.setDoubleClickZooming(false);

		mListView
				.setOnRefreshListener(new AutoRefreshListView.OnRefreshListener() {

					@Override
					public void notifyRefresh() {
						// Load-more asks for the next page; loadSharings ends the spinner at once
						// when every row is already loaded.
						loadSharings(false);
					}
				});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent(DetailTopicActivity.this,
						SharingDetailActivity.class);
				// A header added with addHeaderView(View) has null item data, so tapping the map
				// header yields null and opens nothing.
				Sharing sharing = (Sharing) parent.getItemAtPosition(position);
				if (sharing != null) {
					i.putExtra("sharing", sharing);
					// the list header occupies position 0
					i.putExtra("extra_position", position - 1);
					startActivityForResult(i, SHARING_DETAIL_REQUEST);
				}

			}
		});

		// The adapter is given mSharings, which the handler and onActivityResult change before
		// notifying or invalidating the list.
		mSharingAdapter = new SharingDetailAdapter(this, mSharings, mListView,
				false);
		mSharingAdapter.setIsFromTipic(true);
		mListView.setAdapter(mSharingAdapter);
	}

	private void loadDatas() {
		TextView v = (TextView) this.findViewById(R.id.title);
		v.setText(mTopicName);

		freshTopicInfo();
		loadSharings(true);
	}

	private void loadSharings(boolean isfresh) {
		// A load-more with no page yet or with all totalSize rows loaded only stops the spinner;
		// e.g. total 25 with 25 held sends no request.
		if (!isfresh
				&& (mSharingPageInfo == null || mSharings.size() >= mSharingPageInfo
						.getTotalSize())) {
			mListView.onRefreshComplete();
		} else {
			mListView.setRefresh(true);

			// Emptied so the handler appends only this request's rows.
			mSharingContainer.clear();
			// A refresh restarts at 1 and empties the list, notifying the adapter so old rows
			// vanish before new ones arrive.
			if (isfresh) {
				mSharingPageInfo = new PageInfo(1, PAGE_SIZE);
				mSharings.clear();
				mSharingAdapter.notifyDataSetChanged();
			} else {
				mSharingPageInfo = new PageInfo(mSharings.size() + 1, PAGE_SIZE);
			}
			TaskFactory factory = TaskFactory.getInstance();
			// Start id 0 posts nothing on start; finishing posts LOAD_TOPIC_SHARING carrying the
			// Response.
			factory.creatGetTopicSharingTask(mTopicId, mSharingPageInfo,
					mSharingContainer, new MyTaskCallback(0, LOAD_TOPIC_SHARING));
			factory.run();
		}
	}

	/**
	 * Rebuilds mTradeTgts from mTopicStores, whose records each end with </loc> and hold name,
	 * addr, lat and lon tags, then redraws the map markers.
	 */
	private void freshTopicInfo() {
		mTradeTgts.clear();
		if (mTopicStores != null) {
			String[] storeArray = mTopicStores.split("</loc>");
			for (int i = 0; i < storeArray.length; i++) {
				String strStore = storeArray[i];
				String name = getFieldValue("<name>", "</name>", strStore);
				String addr = getFieldValue("<addr>", "</addr>", strStore);
				String lat = getFieldValue("<lat>", "</lat>", strStore);
				String lon = getFieldValue("<lon>", "</lon>", strStore);

				TradeTarget tt = new TradeTarget();
				tt.setName(name);
				tt.setAddr(addr);
				long latitude = 0;
				long longitude = 0;
				// Coordinates are whole numbers; a value that fails to parse stays 0.
				try {
					latitude = Long.parseLong(lat);
					longitude = Long.parseLong(lon);
				} catch (Exception e) {
				}
				// Only latitude decides whether a record is kept, so a piece with no lat tag, such
				// as text after the last </loc>, is dropped.
				if (latitude != 0) {
					tt.setLatitude(latitude);
					tt.setLongitude(longitude);
					mTradeTgts.add(tt);
				}
			}
		}

		setTopicLocationMapInfo();
	}

	/**
	 * Returns the text between the first start tag and the next end tag after it, or "" when the
	 * input is null or empty or either tag is absent; e.g. "<lat>39</lat>" gives "39".
	 */
	private static String getFieldValue(String startIndex, String endIndex,
			String originStr) {
		String s = "";
		if (originStr != null && !originStr.equals("")) {
			int i = originStr.indexOf(startIndex);
			if (i < 0) {
				return s;
			}
			String afterStart = originStr.substring(i + startIndex.length(),
					originStr.length());

			int j = afterStart.indexOf(endIndex);
			if (j >= 0) {
				s = afterStart.substring(0, j);
			}
		}
		return s;
	}

	/**
	 * 设置地图上的覆盖物
	 */
	private void setTopicLocationMapInfo() {
		List<OverlayItem> GeoList = new ArrayList<OverlayItem>();
		List<String> storeNames = new ArrayList<String>();
		mMapView.removeAllViews();
		Drawable marker = getResources().getDrawable(R.drawable.red_markers_99);
		// One overlay holds every store's item, each added with its own marker image.
		OverItemT overlay = new OverItemT(marker, this, null, true);
		int i = 0;

		for (TradeTarget tt : mTradeTgts) {
			storeNames.add(tt.getName());
			// The long coordinates are narrowed to int, the type GeoPoint takes.
			GeoPoint p = new GeoPoint((int) tt.getLatitude(),
					(int) tt.getLongitude());
			OverlayItem oi = new OverlayItem(p, "", "");
			GeoList.add(oi);

			// Stores at index 0 to 25 take the image at that index of DateUtil.marksList; any
			// later store gets the plain red marker.
			if (i <= 25) {
				marker = getResources().getDrawable(DateUtil.marksList[i]);
			} else {
				marker = getResources().getDrawable(R.drawable.red_markers_99);
			}
			// Puts the image's bottom centre on the point; a 20 by 30 marker gets bounds (-10,
			// -30, 10, 0).
			marker.setBounds(-marker.getIntrinsicWidth() / 2,
					-marker.getIntrinsicHeight(),
					marker.getIntrinsicWidth() / 2, 0);
			overlay.addOverlay(oi, marker);
			i++;
		}
		mMapView.getOverlays().add(overlay);
		// Centres on the middle store in list order, e.g. index 2 of 5.
		if (GeoList != null && GeoList.size() > 0) {
			mMapView.getController().setCenter(
					GeoList.get(GeoList.size() / 2).getPoint());
		}
		// Tapping the map opens the full map with every store and the current zoom and centre.
		mMapView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TradeTarget[] tradesArray = new TradeTarget[mTradeTgts.size()];
				mTradeTgts.toArray(tradesArray);
				Intent intent = new Intent(DetailTopicActivity.this,
						TopicMapActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(TopicMapActivity.TRADETGT_LIST, tradesArray);
				intent.putExtra(TopicMapActivity.ZOOM_LEVEL,
						mMapView.getZoomLevel());
				intent.putExtra(TopicMapActivity.POINT_CENTER,
						mMapView.getMapCenter());
				startActivity(intent);
			}
		});

	}

	/**
	 * Rebuilt after every page of sharings loads; the legend opens the same full map as the header
	 * map.
	 */
	private void setTopicLocationNameInfo() {
		LinearLayout stlLayout = (LinearLayout) this
				.findViewById(R.id.storeTargetLocations);
		stlLayout.removeAllViews();
		stlLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TradeTarget[] tradesArray = new TradeTarget[mTradeTgts.size()];
				mTradeTgts.toArray(tradesArray);
				Intent intent = new Intent(DetailTopicActivity.this,
						TopicMapActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(TopicMapActivity.TRADETGT_LIST, tradesArray);
				intent.putExtra(TopicMapActivity.ZOOM_LEVEL,
						mMapView.getZoomLevel());
				intent.putExtra(TopicMapActivity.POINT_CENTER,
						mMapView.getMapCenter());
				startActivity(intent);
			}
		});

		// two store names per row, at most 20 stores
		for (int i = 0; i < (mTradeTgts.size() > 20 ? 20 : mTradeTgts.size()); i++) {
			LinearLayout ll = new LinearLayout(this);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			ll.setLayoutParams(params);

			TextView tv = new TextView(this);
			// Each cell takes half the legend's current width.
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
					stlLayout.getWidth() / 2,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			tv.setPadding(15, 0, 10, 0);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			tv.setSingleLine(true);
			tv.setLayoutParams(params2);
			tv.setTextColor(getResources().getColor(R.color.black));
			tv.setText(DateUtil.toLetterString(i) + ": "
					+ mTradeTgts.get(i).getName());
			ll.addView(tv);

			// The loop index advances here and again in the for update, so 5 stores fill rows
			// (0,1), (2,3) and (4).
			i++;
			if (i < mTradeTgts.size()) {
				TextView tv2 = new TextView(this);
				RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
						stlLayout.getWidth() / 2,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params3.leftMargin = 10;
				tv2.setPadding(10, 0, 10, 0);
				tv2.setTextColor(getResources().getColor(R.color.black));
				tv2.setLayoutParams(params3);
				tv2.setText(DateUtil.toLetterString(i) + ": "
						+ mTradeTgts.get(i).getName());
				tv2.setEllipsize(TextUtils.TruncateAt.END);
				tv2.setSingleLine(true);
				ll.addView(tv2);
			}
			stlLayout.addView(ll);
		}

		// Raises the legend above its siblings so it draws on top.
		stlLayout.bringToFront();
	}

	/**
	 * The progress dialog is hidden only when no info load is running, so a finished sharing load
	 * cannot hide it early.
	 */
	private void dismissDialog() {
		if (!mIsLoadInfoRunning) {
			NetBlockProgress.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == SHARING_DETAIL_REQUEST) {
				// The detail screen gets back list position minus one, so this indexes mSharings
				// directly; tapping position 3 edits the third sharing.
				int position = data.getIntExtra("extra_position", 0);
				if (position >= 0 && position < mSharings.size()) {
					Sharing sharing = (Sharing) data.getParcelableExtra("sharing");
					// A sharing marked deleted leaves the list; otherwise the returned copy
					// replaces the old one.
					if (sharing.isDelete()) {
						mSharings.remove(position);
					} else {
						mSharings.set(position, sharing);
					}
					mSharingAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so results posted here can touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Response res;
			switch (msg.what) {
			case LOAD_TOPIC_INFO: {
				mIsLoadInfoRunning = false;
				dismissDialog();
				res = (Response) msg.obj;
				if (res.isSucceeded()) {
					freshTopicInfo();
				} else {
					Toast.makeText(DetailTopicActivity.this, res.note,
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case LOAD_TOPIC_SHARING: {
				// The spinner stops whether the request succeeded or failed.
				mListView.onRefreshComplete();
				dismissDialog();
				res = (Response) msg.obj;
				if (res.isSucceeded()) {
					Sharing sharing;
					// Appends this page after the rows already held, then redraws the visible
					// rows.
					for (int i = 0; i < mSharingContainer.size(); i++) {
						sharing = mSharingContainer.get(i);
						mSharings.add(sharing);
					}
					mListView.invalidateViews();
					setTopicLocationNameInfo();
				} else {
					Toast.makeText(DetailTopicActivity.this, res.note,
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Turns task start and finish into handler messages; an id of 0 means that event posts
	 * nothing.
	 */
	private class MyTaskCallback implements ITaskCallback {
		int mStartMsgID;
		int mFinishMsgID;

		MyTaskCallback(int nStartMsgID, int nFinishMsgID) {
			mStartMsgID = nStartMsgID;
			mFinishMsgID = nFinishMsgID;
		}

		@Override
		public void onStart(Task task) {
			if (mStartMsgID != 0)
				mHandler.sendEmptyMessage(mStartMsgID);
		}

		@Override
		public boolean onFinish(Task task, Response res) {
			if (mFinishMsgID != 0)
				mHandler.sendMessage(mHandler
						.obtainMessage(mFinishMsgID, res));
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The analytics session calls are paired in onPause and onResume.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Only the back button is wired to this listener; it closes the screen.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;
			default:
				break;
			}

		}
	};

}
