/*
 * Shows one trade target's header (title, cost, first phone number, star rating and a small map)
 * above a paged list of sharings posted for it. onCreate reads the Sharing passed in the intent
 * and takes the target id from it, then builds the views and calls loadData. loadData fills the
 * header and starts a fresh first-page load; scrolling the list asks loadSharings for the next
 * page, and pull-to-refresh reloads from page one. Each page is fetched into mSharingContainer by
 * a task and appended to mSharings, the list handed to the adapter, on the UI thread. Tapping a
 * row opens the detail screen, whose result replaces or removes that row; tapping the map opens
 * TargetMap.
 */
package com.jalvotra.expenser;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.jalvotra.expenser.adapter.SharingDetailAdapter;
import com.jalvotra.expenser.frame.data.PageInfo;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.data.TradeTarget;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.util.NetBlockProgress;
import com.jalvotra.expenser.widget.AutoRefreshListView;
import com.jalvotra.expenser.widget.OverItemT;
import com.jalvotra.expenser.widget.PullToRefreshLinearLayout;

import java.util.ArrayList;

public class StoreSharingCollection extends MapActivity implements View.OnClickListener {


    /**
     * Request code that onActivityResult checks before applying a detail screen's result.
     */
    private static final int SHARING_DETAIL_REQUEST = 1;
    /**
     * Key for the row index sent to the detail screen, read back from its result and echoed to
     * this screen's own caller in finish.
     */
    public static final String EXTRA_POSITION = "extra_position";
    public static final String EXTRA_SHARING = "sharing";
    private LayoutInflater mLayoutInflater;
    private MapController mMapController;
    private View mHeadView;
    /**
     * Starts as an empty target and is replaced in loadData when the sharing carries one.
     */
    private TradeTarget mTradeTarget = new TradeTarget();
    private MapView mMapView;
    private GeoPoint point;
    private AutoRefreshListView mListView;
    private SharingDetailAdapter mSharingAdapter;
    private PageInfo mSharingPageInfo;
    /**
     * Set while a fetch is in flight; dismissDialog hides the progress only when it is false, so
     * the callback clears it before calling dismissDialog.
     */
    private boolean mIsLoadInfoRunning;
    /**
     * Scratch list the task fills with one page; it is cleared before each request, and its size
     * decides whether another page is worth asking for.
     */
    private ArrayList<Sharing> mSharingContainer = new ArrayList<Sharing>();
    private ArrayList<Sharing> mSharings = new ArrayList<Sharing>();
    /**
     * Cleared when a page comes back empty and set again on a fresh load, so paging stops at the
     * end of the data.
     */
    private boolean hasMoreData = true;
    /**
     * Stays 0 when the sharing has no trade target, and loadSharings then does nothing.
     */
    private long mTargetId;
    private PullToRefreshLinearLayout refreshLayout;
    private Sharing mSharing;
    private static final int PAGE_SIZE = 10;

    /**
     * Pull-to-refresh reruns loadData, so the header is redrawn and the list restarts from page
     * one.
     */
    private PullToRefreshLinearLayout.OnRefreshingListener mOnRefreshingListener = new PullToRefreshLinearLayout.OnRefreshingListener() {
		public void onRefreshing() {
			 loadData();
		}
	};
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.base_acitivty_theme);
        setContentView(R.layout.activity_detail_amap_target);
        super.onCreate(savedInstanceState);
        // The intent must carry a Sharing under EXTRA_SHARING, since it is dereferenced at once.
        mSharing = getIntent().getParcelableExtra(EXTRA_SHARING);
        if (mSharing.getTradeTarget() != null)
            mTargetId = mSharing.getTradeTarget().getId();

        initView();
        loadData();
    }

    private void initView() {
        mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        refreshLayout = (PullToRefreshLinearLayout)findViewById(R.id.Refresh_Store_Sharing);
        refreshLayout.setOnRefreshingListener(mOnRefreshingListener);
        
        mListView = (AutoRefreshListView) findViewById(R.id.AutoRefreshListView_Store_Sharing);

        // The header is inflated with no parent and added to the list, which moves every row's
        // list position up by one.
        mHeadView = mLayoutInflater.inflate(R.layout.detail_target_header, null);
        mListView.addHeaderView(mHeadView);
        mMapView = (MapView) mHeadView.findViewById(R.id.bmapsView);
        mMapController = mMapView.getController();
        mMapView.setOnClickListener(this);

        View backBtn = findViewById(R.id.btnBack);
        backBtn.setOnClickListener(this);

        View bookmarkBtn = findViewById(R.id.btnOK);
        bookmarkBtn.setVisibility(View.INVISIBLE);

        mSharingAdapter = new SharingDetailAdapter(this, mSharings, mListView, false);
        mListView.setAdapter(mSharingAdapter);
        // Reaching the end of the list asks for the next page rather than a reload.
        mListView.setOnRefreshListener(new AutoRefreshListView.OnRefreshListener() {
            @Override
            public void notifyRefresh() {
                loadSharings(false);
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(StoreSharingCollection.this, SharingDetailActivity.class);
                Sharing sharing = (Sharing) parent.getItemAtPosition(position);
                // Rows with no item, such as the header, are ignored.
                if (sharing != null) {
                    i.putExtra(EXTRA_SHARING, sharing);
                    // position is shifted by one because of the header view
                    i.putExtra(EXTRA_POSITION, position - 1);
                    startActivityForResult(i, SHARING_DETAIL_REQUEST);
                }
            }
        });
    }

    /**
     * The header is refreshed only when the sharing has a trade target, but a fresh list load
     * always follows.
     */
    private void loadData() {
        if (mSharing != null && mSharing.getTradeTarget() != null) {
            mTradeTarget = mSharing.getTradeTarget();
            initUI();
        }
        loadSharings(true);
    }

    private void loadSharings(boolean isfresh) {
        if (mTargetId > 0) {
            // A fresh load always runs; a next page runs only if the previous page was full.
            // Example: 10 rows come back, so the container size 10 lets the next scroll fetch
            // again; if the next page brings only 7, size 7 is below PAGE_SIZE and later scrolls
            // just stop the spinners.
            if (isfresh || (hasMoreData && mSharingContainer.size() >= PAGE_SIZE)) {
                mIsLoadInfoRunning = true;
                mListView.setRefresh(true);
                // Cleared after the size check above, because that check reads the previous page's
                // count.
                mSharingContainer.clear();

                if (isfresh) {
                    hasMoreData = true;
                    mSharings.clear();
                    mSharingAdapter.notifyDataSetChanged();
                    mSharingPageInfo = new PageInfo(1, PAGE_SIZE);
                } else {
                    // The first argument is one more than the rows already loaded, so after 20
                    // rows it is 21; a fresh load uses 1.
                    mSharingPageInfo = new PageInfo(mSharings.size() + 1, PAGE_SIZE);
                }

                TaskFactory factory = TaskFactory.getInstance();
                factory.creatGetTradeTgtSharingTask((int) mTargetId, "1", mSharingPageInfo, mSharingContainer, new ITaskCallback() {
                    @Override
                    public void onStart(Task task) {
                    }

                    @Override
                    public boolean onFinish(final Task task, final Response res) {

                        // The list, the adapter and the views are only changed inside this
                        // runnable on the UI thread.
                        StoreSharingCollection.this.runOnUiThread(new Runnable() {
                            public void run() {
                                refreshLayout.refreshComplete();
                                mListView.onRefreshComplete();
                                mIsLoadInfoRunning = false;
                                dismissDialog();

                                if (res.isSucceeded()) {

                                    for (int i = 0; i < mSharingContainer.size(); i++) {
                                        Sharing sharing = mSharingContainer.get(i);
                                        mSharings.add(sharing);
                                    }
                                    mSharingAdapter.notifyDataSetChanged();

                                } else {
                                    Toast.makeText(StoreSharingCollection.this, res.note, Toast.LENGTH_SHORT).show();
                                }
                                // An empty container ends paging; on failure this also happens if
                                // the task left the container empty.
                                if (mSharingContainer.size() == 0) {
                                    hasMoreData = false;
                                }
                            }
                        });
                        return res.isSucceeded();
                    }
                });
                factory.run();
            } else {
            	refreshLayout.refreshComplete();
                mListView.onRefreshComplete();
            }
        }
    }

    /**
     * Hands the caller back the sharing and position it sent in, with position 0 if none was sent,
     * always as RESULT_OK.
     */
    @Override
    public void finish() {

        Intent i = getIntent();
        i.putExtra(EXTRA_SHARING, (Parcelable) getIntent().getParcelableExtra(EXTRA_SHARING));
        i.putExtra(EXTRA_POSITION, getIntent().getIntExtra(EXTRA_POSITION, 0));

        setResult(RESULT_OK, i);

        super.finish();
    }

    private void dismissDialog() {
        if (!mIsLoadInfoRunning) {
            NetBlockProgress.dismiss();
        }
    }

    /**
     * Applies an edit or deletion from the detail screen. Example: tapping the third row gives
     * list position 3 with the header at 0, so the detail screen gets 2, and index 2 of mSharings
     * is replaced or removed here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == SHARING_DETAIL_REQUEST) {
            int position = data.getIntExtra(EXTRA_POSITION, 0);
            // Out-of-range positions are ignored, so a result for a row that is no longer loaded
            // changes nothing.
            if (position >= 0 && position < mSharings.size()) {
                Sharing sharing = (Sharing) data.getParcelableExtra(EXTRA_SHARING);
                if (sharing.isDelete()) {
                    mSharings.remove(position);
                } else {
                    mSharings.set(position, sharing);
                }
                mSharingAdapter.notifyDataSetChanged();
            }
        }
    }

    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(mTradeTarget.getName());
    }

    /**
     * Cost, phone and rating are each shown or hidden; if none is shown, the whole store-info
     * block is hidden and the bottom divider line is shown in its place.
     */
    private void initUI() {

        initTitle();
        boolean isExistStoreInfo = false;
        TextView view = (TextView) mHeadView.findViewById(R.id.tv_cost);
        if (mTradeTarget.getCost() > 0) {
            view.setText(getString(R.string.txt_tradetarget_cost, mTradeTarget.getCost()));
            isExistStoreInfo = true;
        } else {
            view.setVisibility(View.GONE);
        }

        if (mTradeTarget.getTel() != null && !mTradeTarget.getTel().equals("")) {
            view = (TextView) mHeadView.findViewById(R.id.tv_phone);
            // The phone string is trimmed and split on spaces, and only the first part is shown,
            // so a field holding two numbers separated by a space displays just the first.
            String telphone = mTradeTarget.getTel().trim();
            String[] telArray = null;
            if (telphone != null)
                telArray = telphone.split("\\ ");

            view.setText(getString(R.string.txt_tradetarget_phone, telArray[0]));
            isExistStoreInfo = true;
        } else {
            mHeadView.findViewById(R.id.tv_phone).setVisibility(View.GONE);
        }

        if (mTradeTarget.getRate() > 0) {
            ViewGroup star = (ViewGroup) mHeadView.findViewById(R.id.targetSatisfaction);
            // The cast drops any fractional part of the rating before stars are drawn.
            initStatView(star, (int) mTradeTarget.getRate());
            isExistStoreInfo = true;
        } else {
            mHeadView.findViewById(R.id.targetSatisfaction).setVisibility(View.GONE);
        }

        if (!isExistStoreInfo) {
            mHeadView.findViewById(R.id.storeInfoLayout).setVisibility(View.GONE);
            mHeadView.findViewById(R.id.LinearLayout_bottomspliteLine).setVisibility(View.VISIBLE);
        } else {
            mHeadView.findViewById(R.id.storeInfoLayout).setVisibility(View.VISIBLE);
            mHeadView.findViewById(R.id.LinearLayout_bottomspliteLine).setVisibility(View.GONE);
        }

        drawMap();

    }

    /**
     * Draws satis filled stars followed by empty stars up to five; for example 3 gives three
     * filled and two empty, while 7 gives seven filled and no empty ones.
     */
    private void initStatView(ViewGroup parentView, int satis) {

        parentView.removeAllViews();
        for (int i = 0; i < satis; i++) {
            ImageView iv = new ImageView(this);
            iv.setBackgroundResource(R.drawable.star_select);
            parentView.addView(iv);
        }
        for (int i = satis; i < 5; i++) {
            ImageView iv = new ImageView(this);
            iv.setBackgroundResource(R.drawable.star_normal);
            parentView.addView(iv);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.bmapsView:

                // Opens the full map for the same sharing; FLAG_ACTIVITY_CLEAR_TOP is added to the
                // intent.
                Intent i = new Intent(this, TargetMap.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra(EXTRA_SHARING, mSharing);
                startActivity(i);
                break;
            default:
                break;
        }
    }

    /**
     * Coordinates are stored as integer microdegrees, divided by 1E6 and multiplied back for the
     * GeoPoint; for example 39900000 becomes 39.9 and then 39900000 again.
     */
    public void drawMap() {
        double lat = mTradeTarget.getLatitude() / 1E6;
        double lon = mTradeTarget.getLongitude() / 1E6;

        Drawable marker = getResources().getDrawable(R.drawable.red_markers_0);
        OverItemT overlay = new OverItemT(marker, this, null, false);
        // Both values must be positive, so a zero, southern or western coordinate leaves the map
        // uncentred and without a marker.
        if (lat > 0 && lon > 0) {
            point = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
            mMapController = mMapView.getController();
            mMapController.setCenter(point);
            mMapController.setZoom(14);
            // The header map has no zoom controls or double-tap zoom; a tap opens TargetMap
            // instead.
            mMapView.setBuiltInZoomControls(false);
            mMapView.displayZoomControls(false);
            mMapView.setDoubleClickZooming(false);
            mMapView.setStreetView(true);
            OverlayItem oi = new OverlayItem(point, "", "");
            // These bounds put the bottom centre of the marker image on the target's point.
            marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth() / 2, 0);
            overlay.addOverlay(oi, marker);
            mMapView.getOverlays().add(overlay);

        }
    }
}
