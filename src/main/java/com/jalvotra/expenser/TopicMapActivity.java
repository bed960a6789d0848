/*
 * Map screen that plots trade targets passed in the launching Intent as markers, with its zoom and
 * centre also taken from the Intent. onCreate reads the extras, configures the map with a hidden
 * pop view anchored at the bottom, and then setTopicLocationMapInfo puts all targets on one
 * overlay, using marker drawables taken in order from DateUtil.marksList. Pause and resume are
 * reported to MobclickAgent.
 */
package com.jalvotra.expenser;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapView;
import com.jalvotra.expenser.frame.data.TradeTarget;
import com.jalvotra.expenser.util.DateUtil;
import com.jalvotra.expenser.widget.OverItemT;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class TopicMapActivity extends MapActivity {


	/**
	 * Intent extra keys: a Parcelable array of TradeTarget, an int zoom level and a GeoPoint
	 * centre.
	 */
	public static String TRADETGT_LIST = "tradetgts";
	public static String ZOOM_LEVEL = "zoom";
	public static String POINT_CENTER = "cpoint";	
	
	private MapView mMapView;

	private View popView;
	private ArrayList<TradeTarget> mTradetgts;

	/**
	 * The list is created in the constructor so onCreate can fill it.
	 */
	public TopicMapActivity(){
		mTradetgts = new ArrayList<TradeTarget>();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the views inflated afterwards use it.
		setTheme(R.style.base_acitivty_theme);

		super.onCreate(savedInstanceState);
		
		popView = View.inflate(this, R.layout.popview, null);
		setContentView(R.layout.topic_map);

		//地标列表
		Parcelable[] tradesArray = getIntent().getParcelableArrayExtra(TRADETGT_LIST);
		// The array extra is required, and every element must be a TradeTarget.
		for(int i = 0; i < tradesArray.length; ++i){
			mTradetgts.add((TradeTarget)tradesArray[i]);
		}

		//缩放级别
		int zoom = getIntent().getIntExtra(ZOOM_LEVEL,10);
		
		//中心点
		GeoPoint point = (GeoPoint) getIntent().getParcelableExtra(POINT_CENTER);
		mMapView = (MapView) findViewById(R.id.bmapsView);
		// 81: bottom, horizontally centered
		mMapView.addView(popView, new MapView.LayoutParams( MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, null, 81));
		// The pop view starts hidden; it is also handed to the overlay.
		popView.setVisibility(View.GONE);
		mMapView.getController().setZoom(zoom);
		mMapView.displayZoomControls(true);
		mMapView.setBuiltInZoomControls(true);
		mMapView.setStreetView(true);
		mMapView.setDoubleClickZooming(true);
		mMapView.setMapMoveEnable(true);
		mMapView.setClickable(true);
		mMapView.setEnabled(true);

		mMapView.getController().setCenter(point);
		
		View view = findViewById( R.id.closeBtn);
		view.setOnClickListener(mOnClickListener);

		setTopicLocationMapInfo();
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.closeBtn:
				finish();
				break;
			}
		}
	};

	/**
	 * 设置地图
	 * */
	private void setTopicLocationMapInfo(){
		//定位list
		List<OverlayItem> GeoList = new ArrayList<OverlayItem>();

		Drawable drawable=getResources().getDrawable(R.drawable.red_markers_99);
		OverItemT overlay = new OverItemT(drawable, this , popView,false);


		int i = 0;
		for(TradeTarget tt : mTradetgts){
			// Latitude and longitude are cast to int, so any fractional part is dropped; they must
			// already be in the units GeoPoint expects.
			GeoPoint p = new GeoPoint((int)(tt.getLatitude()), (int)(tt.getLongitude()));		
			OverlayItem oi = new OverlayItem(p, tt.getName(), "");
			GeoList.add(oi);

			// Only the first 26 targets (i from 0 to 25) get their own drawable. With 30 targets,
			// items 26 to 29 reuse the drawable from marksList[25]. red_markers_99 only goes to
			// the overlay constructor.
			if(i <= 25)
				drawable=getResources().getDrawable(DateUtil.marksList[i]);
			// Centres the marker horizontally and puts its bottom edge on the point, so the tip
			// sits on the location.
			drawable.setBounds(-drawable.getIntrinsicWidth()/2, -drawable.getIntrinsicHeight(), 
					drawable.getIntrinsicWidth()/2, 0);
			overlay.addOverlay(oi,drawable);
			i++;
		}
		
		// A single overlay carrying every item is added once, after the loop.
		mMapView.getOverlays().add(overlay);
	}
	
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
