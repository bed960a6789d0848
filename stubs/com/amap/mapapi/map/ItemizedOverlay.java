/* Stand-in for the AMap SDK (com.amap.mapapi): only what this app calls, not the real library. */
package com.amap.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of markers. The subclass supplies the items (createItem/size) and calls populate after
 * each change; each item is drawn with its own marker, or the default one, at its point.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private Drawable mDefaultMarker;
	private List<Item> mItems = new ArrayList<Item>();
	private Item mFocus;

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/** Puts the bottom centre of the drawable on the point. */
	protected static Drawable boundCenterBottom(Drawable d) {
		if (d != null) {
			d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight(), d.getIntrinsicWidth() / 2, 0);
		}
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	public final Item getItem(int i) {
		return mItems.get(i);
	}

	/** Rebuilds the items through createItem. */
	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++) {
			mItems.add(createItem(i));
		}
	}

	public void setFocus(Item item) {
		mFocus = item;
	}

	/** Called when item i is tapped. */
	protected boolean onTap(int i) {
		return false;
	}

	/** Hands a tap on a marker to onTap(int), the top marker first. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		for (int i = mItems.size() - 1; i >= 0; i--) {
			Drawable marker = markerOf(mItems.get(i));
			Point pt = projection.toPixels(mItems.get(i).getPoint(), null);
			if (marker != null && marker.getBounds().contains(tap.x - pt.x, tap.y - pt.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		for (Item item : mItems) {
			Drawable marker = markerOf(item);
			if (marker != null) {
				Point pt = projection.toPixels(item.getPoint(), null);
				canvas.save();
				canvas.translate(pt.x, pt.y);
				marker.draw(canvas);
				canvas.restore();
			}
		}
	}

	private Drawable markerOf(Item item) {
		return item.getMarker() != null ? item.getMarker() : mDefaultMarker;
	}
}
