/* Stand-in for the AMap SDK (com.amap.mapapi): only what this app calls, not the real library. */
package com.amap.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.amap.mapapi.core.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * A map without tiles: it keeps centre, zoom and overlays, draws the overlays, places child views
 * at their geo points (MapView.LayoutParams) and hands taps to the overlays. A tap no overlay
 * takes is an ordinary click.
 */
public class MapView extends ViewGroup {

	static final int MIN_ZOOM = 3;
	static final int MAX_ZOOM = 18;

	// 默认中心：北京
	private GeoPoint mCenter = new GeoPoint(39909230, 116397428);
	private int mZoom = 10;
	private List<Overlay> mOverlays = new ArrayList<Overlay>();
	private MapController mController = new MapController(this);
	private Projection mProjection = new Projection(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	void moveTo(GeoPoint center, int zoom) {
		// setFitView runs inside draw, so only a real change redraws
		if (center.getLatitudeE6() != mCenter.getLatitudeE6() || center.getLongitudeE6() != mCenter.getLongitudeE6()
				|| zoom != mZoom) {
			mCenter = center;
			mZoom = zoom;
			requestLayout();
			invalidate();
		}
	}

	// No zoom controls, street view, gestures or dragging: these settings change nothing here.
	public void setBuiltInZoomControls(boolean on) {
	}

	public void displayZoomControls(boolean takeFocus) {
	}

	public void setStreetView(boolean on) {
	}

	public void setDoubleClickZooming(boolean on) {
	}

	public void setMapMoveEnable(boolean on) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/** Each child sits at its point (the centre if it has none), placed by its alignment. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			Point p = mProjection.toPixels(lp.point != null ? lp.point : mCenter, null);
			Rect rect = new Rect();
			Gravity.apply(lp.alignment, child.getMeasuredWidth(), child.getMeasuredHeight(),
					new Rect(p.x, p.y, p.x, p.y), rect);
			child.layout(rect.left, rect.top, rect.right, rect.bottom);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	/** On a tap the overlays are asked first, the top one first; if one takes it, there is no click. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = mProjection.fromPixels((int) event.getX(), (int) event.getY());
			for (int i = mOverlays.size() - 1; i >= 0; i--) {
				if (mOverlays.get(i).onTap(p, this)) {
					// the view sees a cancel instead of the up, so no click follows
					event = MotionEvent.obtain(event);
					event.setAction(MotionEvent.ACTION_CANCEL);
					break;
				}
			}
		}
		super.onTouchEvent(event);
		return true;
	}

	/** Where a child view goes: at point, aligned by alignment (Gravity bits; 81 = BOTTOM_CENTER). */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
