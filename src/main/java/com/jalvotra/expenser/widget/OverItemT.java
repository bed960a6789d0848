/*
 * Map overlay that draws a list of marker items, each with its own drawable, and shows a bubble
 * view over a tapped item. addOverlay appends the item, its point and its marker to three parallel
 * lists at the same index, then calls populate so the base overlay rebuilds its items through
 * createItem and size. On each draw every item is given its marker from the list, and when
 * isFitView is set the map is asked to fit all added points. Tapping an item moves popView to that
 * item's point and shows its title, while any map tap first hides popView.
 */
package com.jalvotra.expenser.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Projection;
import com.jalvotra.expenser.R;

import java.util.ArrayList;
import java.util.List;

public class OverItemT extends ItemizedOverlay<OverlayItem> {

	/**
	 * Items, their points and their markers share one index; addOverlay is the only place that
	 * adds to any of them.
	 */
	private List<OverlayItem> GeoList = new ArrayList<OverlayItem>();
	private List<GeoPoint> points = new ArrayList<GeoPoint>();
	private List<Drawable> marksList = new ArrayList<Drawable>();
	private Drawable marker;
	private Context mContext;
	private MapView mMapView;
	private View popView;
	private boolean isFitView;

	public OverItemT(Drawable marker, Context context, View popView, boolean isFitView) {
		super(boundCenterBottom(marker));
		mContext = context;
		this.popView = popView;
		this.isFitView = isFitView;
	}

	public void draw(Canvas canvas, MapView mapView,
			boolean shadow) {

		// The map view is stored only here, so onTap(int) needs a draw to have run before it can
		// reposition the bubble.
		mMapView = mapView;

		Projection projection = mapView.getProjection();
		// 遍历GeoList
		for (int index = size() - 1; index >= 0; index--) { // 遍历GeoList

			OverlayItem overLayItem = getItem(index); // 得到给定索引的item
			overLayItem.getTitle();
			// 把经纬度变为本地坐标
			projection.toPixels(overLayItem.getPoint(), null);
			overLayItem.setMarker(marksList.get(index));
		}
		if (isFitView) {
			// Runs on every draw, so the map keeps being fitted around all added points.
			mMapView.getController().setFitView(points);
		}
		super.draw(canvas, mapView, shadow); // 调用ItemizedOverlay的绘制
		boundCenterBottom(marker);
	}

	@Override
	protected OverlayItem createItem(int i) {
		return GeoList.get(i);
	}

	@Override
	public int size() {
		return GeoList.size();
	}

	// 处理当点击事件
	protected boolean onTap(int i) {
		// The bubble is hidden before it is moved, and it is shown again only when there is both a
		// bubble view and an item.
		setFocus(GeoList.get(i));
		if (null != popView) {
			popView.setVisibility(View.GONE);// 先将泡泡隐藏
		}
		OverlayItem item = GeoList.get(i);
		if (null != popView && null != item) {
			// 初始化泡泡显示坐标
			MapView.LayoutParams geoLP = (MapView.LayoutParams) popView
					.getLayoutParams();
			geoLP.point = item.getPoint();// 提获取标记的地点
			// 初始化泡泡文字显示
			TextView textMapInfoTitle = (TextView) (popView
					.findViewById(R.id.map_bubbleTitle));
			textMapInfoTitle.setText(item.getTitle());// 设置气泡标题
			mMapView.updateViewLayout(popView, geoLP);
			popView.setVisibility(View.VISIBLE);
		}
		return true;
	}

	public boolean onTap(GeoPoint pt, MapView mapView) {
		// 处理MapView的点击事件
		if (null != popView) {
			popView.setVisibility(View.GONE);// 先将泡泡隐藏
		}
		// After hiding the bubble, the tap is passed on to the base overlay's own tap handling.
		return super.onTap(pt, mapView);
	}

	public void addOverlay(OverlayItem overLayItem, Drawable marker) {
		GeoList.add(overLayItem);
		points.add(overLayItem.getPoint());
		marksList.add(marker);
		// The shared marker field always holds the most recently added marker.
		this.marker = marker;
		populate(); // createItem(int)方法构造item。一旦有了数据，在调用其它方法前，首先调用这个方法
	}
}
