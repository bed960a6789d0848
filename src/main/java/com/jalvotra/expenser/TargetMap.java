/*
 * Shows the trade target of the Sharing passed under StoreSharingCollection.EXTRA_SHARING on a
 * full-screen map with a centred marker and built-in zoom controls. onCreate reads the sharing,
 * then initView finds the map, wires the close button to finish and calls drawMap.
 */
package com.jalvotra.expenser;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.widget.OverItemT;

public class TargetMap extends MapActivity implements View.OnClickListener {

    private MapController mMapController;
    private MapView mMapView;
    private GeoPoint point;
    private Sharing mSharing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.base_acitivty_theme);
        setContentView(R.layout.target_map);
        super.onCreate(savedInstanceState);
        // The sharing and its trade target must both be present, since drawMap dereferences them
        // without checks.
        mSharing = getIntent().getParcelableExtra(StoreSharingCollection.EXTRA_SHARING);
        initView();
    }

    private void initView() {
        mMapView = (MapView) findViewById(R.id.bmapsView);
        mMapController = mMapView.getController();
        mMapView.setStreetView(true);

        View closeBtn = findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(this);
        drawMap();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.closeBtn:
                finish();
                break;
        }
    }

    /**
     * Uses the same microdegree conversion and positive-coordinate check as the header map, but
     * turns the built-in zoom controls on.
     */
    public void drawMap() {
        double lat = mSharing.getTradeTarget().getLatitude() / 1E6;
        double lon = mSharing.getTradeTarget().getLongitude() / 1E6;

        Drawable marker = getResources().getDrawable(R.drawable.red_markers_0);
        OverItemT overlay = new OverItemT(marker, this, null, false);
        if (lat > 0 && lon > 0) {
            point = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
            mMapView.setBuiltInZoomControls(true);
            mMapController = mMapView.getController();
            mMapController.setCenter(point);
            mMapController.setZoom(14);
            OverlayItem oi = new OverlayItem(point, "", "");
            // Anchors the bottom centre of the marker image on the target's point.
            marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth() / 2, 0);
            overlay.addOverlay(oi, marker);
            mMapView.getOverlays().add(overlay);

        }

    }
}
