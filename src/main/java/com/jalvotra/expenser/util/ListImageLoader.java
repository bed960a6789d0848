/*
 * Holds back list-row image downloads while the list is flinging and starts the held ones once
 * scrolling stops. Scroll states come in through either AutoRefreshListView's
 * OnScrollStateListener or AbsListView's OnScrollListener, and both go to scrollStateChanged,
 * which keeps mIsScrolling. While that flag is set, download() queues each request in
 * mDownloadWaitMap under its row position instead of passing it to the base ImageLoader. When a
 * fling ends in idle, refresh() fetches the queued requests for the visible rows through
 * MultimediaRepository and then empties the whole map. decodeAsync is overridden to get bitmaps
 * from the same repository.
 */
package com.jalvotra.expenser.util;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalvotra.expenser.frame.multimedia.FileStorage;
import com.jalvotra.expenser.frame.multimedia.MultimediaRepository;
import com.jalvotra.expenser.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

public class ListImageLoader extends ImageLoader implements
        AutoRefreshListView.OnScrollStateListener, AbsListView.OnScrollListener
{
    private static final String TAG = "ListImageLoader";

    private ListView mListView;
    private boolean mIsScrolling;
    /**
     * Maps a row position to every request made for it during a fling, since one row may ask for
     * several images before scrolling stops.
     */
    private HashMap<Integer, ArrayList<DownloadData>> mDownloadWaitMap;

    public ListImageLoader(Context ctx, ListView listView)
    {
        super(ctx);
        mListView = listView;
        mDownloadWaitMap = new HashMap<Integer, ArrayList<DownloadData>>();
        // Clears the inherited mDecodeSync flag for this loader.
        mDecodeSync = false;
    }

    @Override
    public void onScrollStateChanged(int scrollState)
    {
        // Both listener entry points go to the same handler, so this loader can be attached to
        // either kind of list.
        scrollStateChanged(scrollState);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        scrollStateChanged(scrollState);
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount)
    {
    }

    private void scrollStateChanged(int scrollState)
    {
        // Deferral starts on FLING only. A TOUCH_SCROLL state leaves the flag as it is, so
        // downloads during a slow drag go straight to the base loader.
        if(!mIsScrolling && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)  {
            mIsScrolling = true;
        } else if(mIsScrolling && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)  {
            mIsScrolling = false;
            // The visible range is read when the fling ends, so queued work is limited to the rows
            // that are on screen now.
            refresh(mListView.getFirstVisiblePosition(),  mListView.getLastVisiblePosition());
        }
    }

    private void refresh(int nStartPos, int nEndPos)
    {
        // The range is inclusive. With first visible 3 and last visible 7, positions 3, 4, 5, 6
        // and 7 are checked.
        for(int pos = nStartPos; pos <= nEndPos; ++pos) {
            if(mDownloadWaitMap.containsKey(pos)) {
                ArrayList<DownloadData> array = mDownloadWaitMap.get(pos);
                if(array != null && array.size() > 0) {
                    for(final DownloadData data : array) {
                        MultimediaRepository.getInstance().download(data.getUrl(),
                                data.getQuality(), new MultimediaRepository.GetMultimediaListener(){
                            public void onFinish(FileStorage file)
                            {
                                // The bitmap is set and the row updated only when the repository
                                // returns a file that exists. Otherwise the request ends silently.
                                if(file != null && file.isFileExist()) {
                                    data.setBitmap(file.getBitmap(true));
                                    updateImage(data);
                                }
                            }
                        });
                    }
                }  else  {
                    // download() adds an entry before it stores a new list, so this branch is only
                    // logged.
                    Log.e(TAG, "refresh empty array!!");
                }
            }
        }
        // Every entry is dropped here, including positions outside the visible range, so requests
        // for rows that scrolled away are not fetched.
        mDownloadWaitMap.clear();
    }

    @Override
    protected void download(ViewGroup parent, ImageView view, Object tag,
            int position, String url, int quality)
    {
        if(mIsScrolling) {
            // The queued record keeps the parent, tag, quality and url, but not the ImageView
            // passed in. The later update goes through updateImage(data).
            DownloadData downloadData = new ImageLoader.DownloadData(
                    parent,  tag, quality);
            downloadData.setUrl(url);
            ArrayList<DownloadData> dataLst;
            if(mDownloadWaitMap.containsKey(position)) {
                dataLst = mDownloadWaitMap.get(position);
            } else {
                dataLst = new ArrayList<DownloadData>();
                mDownloadWaitMap.put(position, dataLst);
            }
            dataLst.add(downloadData);
        } else {
            // When the list is not flinging, the request takes the base loader's normal path at
            // once.
            super.download(parent, view, tag, position, url, quality);
        }
    }

    @Override
    protected void decodeAsync(final ViewGroup parent, final ImageView view,
            final Object tag, final int position, String url, final int quality)
    {
        MultimediaRepository.getInstance().getBitmapAsync(url , quality,
                new MultimediaRepository.GetMultimediaListener(){
            public void onFinish(FileStorage file)
            {
                // Success requires a non-null bitmap from the returned file. A null file or bitmap
                // is only logged and the view is left as it was.
                if(file != null && file.getBitmap() != null) {
                    updateImage(parent, view, tag, file.getBitmap(), quality);
                } else {
                    Log.e(TAG, "decodeAsync failed without bitmap return");
                }
            }
        });
    }
}
