/*
 * Shows an image from a URL in an ImageView, taking it from MultimediaRepository's cache, its
 * stored file or a download, in that order. loadImage sets the default drawable while a miss is
 * resolved. Every bitmap found goes through updateImage, which wraps it in a DownloadData and
 * posts it to mHandler. When a parent and tag are given, the handler looks the view up by tag at
 * display time, so a container row reused under a different tag does not get the stale image.
 */
package com.jalvotra.expenser.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvotra.expenser.frame.multimedia.FileStorage;
import com.jalvotra.expenser.frame.multimedia.MultimediaRepository;

/**
 * 图片下载、更新
 */
public class ImageLoader
{
    private static final String TAG = "ImageLoader";
    
    public static final int HANDLE_DOWNLOAD_IMAGE = 1; // 下载图片
    
    /**
     * Passed to the repository's getBitmap as its sync flag; true by default.
     */
    protected boolean mDecodeSync = true; // 解码是否为同步方式
    
    /**
     * The context is not kept.
     */
    public ImageLoader(Context context)
    {
    }
    
    public void setDecodeSync(boolean isSync)
    {
        mDecodeSync = isSync;
    }
    
    /**
     * One pending display: the target view, or the parent and tag that find it, plus the bitmap
     * and its drawable.
     */
    public class DownloadData
    {
        private ImageView mView; // 待显示图片的view
        
        private ViewGroup mParent; // view的parent，为View容器（如ListView、GridView、ViewPager等）
        private Object mTag; // view所绑定的tag值，用于容器中偏移计算
        
        private Bitmap mBitmap; // 图片
        private Drawable mDrawable; // 图片，android专用
        
        private String mUrl; // 图片连接地址
        private int mQuality; // 图片清晰度
        
        public DownloadData(ViewGroup parent, Object tag, int quality)
        {
            mParent = parent;
            mTag = tag;
            mQuality = quality;
        }
        
        public void setView(ImageView view)
        {
            mView = view;
        }
        
        /**
         * With both parent and tag, returns the parent's descendant currently carrying an equal
         * tag, or null if none; otherwise returns the view set directly.
         */
        public ImageView getView()
        {
            if (mParent != null && mTag != null)
            {
                return (ImageView)mParent.findViewWithTag(mTag);
            }
            
            return mView;
        }
        
        public void setUrl(String url)
        {
            mUrl = url;
        }
        
        public String getUrl()
        {
            return mUrl;
        }
        
        public int getQuality()
        {
            return mQuality;
        }
        
        /**
         * A null bitmap leaves the drawable unset, and the handler draws only a non-null drawable.
         */
        public void setBitmap(Bitmap bmp)
        {
            mBitmap = bmp;
            if (mBitmap != null)
            {
                mDrawable = new BitmapDrawable(mBitmap);
            }
        }
        
        public Drawable getDrawable()
        {
            return mDrawable;
        }
    }
    
    /**
     * 载入图片
     */
    public void loadImage(ImageView view, String url, int quality, Drawable defDrawable)
    {
        // Passes a null tag, so the loader clears any tag the view already had.
        loadImage(null, view, null, url, quality, defDrawable);
    }
    
    /**
     * 下载图片，并加载图片
     */
    public void loadImage(ViewGroup parent,
        ImageView view,
        Object tag,
        String url,
        int quality,
        Drawable defDrawable)
    {
        loadImage(parent, view, tag, url, quality, defDrawable, 0);
    }
    
    /**
     * 下载图片，并加载图片
     */
    public void loadImage(ViewGroup parent,
        ImageView view,
        Object tag,
        String url,
        int quality,
        Drawable defDrawable,
        int position)
    {
        // A null view or URL is logged and ignored; the default drawable is not applied.
        if (view == null || url == null)
        {
            Log.e(TAG, "loadImage illeagal params!");
            return;
        }
        
        // Tagging happens before any async work so the handler's lookup by tag can find this view.
        view.setTag(tag);
        MultimediaRepository rep = MultimediaRepository.getInstance();
        
        // A cache hit is shown through the handler; a miss shows the default, then decodes the
        // stored file or downloads it.
        Bitmap bmp = rep.getBitmap(url, quality, mDecodeSync);
        if (bmp == null)
        {
            if (defDrawable != null)
            {
                view.setImageDrawable(defDrawable);
            }
            
            if (rep.hasFile(url, quality))
            { // 文件已经下载方法解码流程
                decodeAsync(parent, view, tag, position, url, quality);
            }
            else
            { // 图片尚未下载，则下载图片
                download(parent, view, tag, position, url, quality);
            }
        }
        else
        {
            updateImage(parent, view, tag, bmp, quality);
        }
    }
    
    protected void decodeAsync(final ViewGroup parent,
        final ImageView view,
        final Object tag,
        int position,
        String url,
        final int quality)
    {
        // Decode failures are only logged; the view keeps the default drawable.
        MultimediaRepository.getInstance().getBitmapAsync(url, quality, new MultimediaRepository.GetMultimediaListener() {
            
            @Override
            public void onFinish(FileStorage file)
            {
                if (file == null || file.getBitmap() == null)
                {
                    Log.e(TAG, "decodeAsync failed without bitmap return");
                    return;
                }
                
                updateImage(parent, view, tag, file.getBitmap(), quality);
            }
        });
    }
    

    
    protected void download(final ViewGroup parent,
        final ImageView view,
        final Object tag,
        int position,
        String url,
        final int quality)
    {
        MultimediaRepository.getInstance().download(url, quality, new MultimediaRepository.GetMultimediaListener() {
            
            @Override
            public void onFinish(FileStorage file)
            {
                // A failed download is dropped without a log, leaving the default drawable.
                if (file == null || !file.isFileExist())
                {
                    return;
                }
                
                // After a download the bitmap is read from the new file through getBitmap(true),
                // unlike the plain getBitmap used by decodeAsync.
                updateImage(parent, view, tag, file.getBitmap(true), quality);
            }
        });
    }
    

    
    /**
     * Applies posted images on the looper of the thread that created this loader; exceptions, such
     * as a message whose obj is not a DownloadData, are logged.
     */
    private Handler mHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case HANDLE_DOWNLOAD_IMAGE:
                    try
                    {
                        DownloadData obj = (DownloadData)msg.obj;
                        if (obj != null)
                        {
                            ImageView v = obj.getView();
                            Drawable d = obj.getDrawable();
                            // Skipped when the tagged view has left the parent or no bitmap was
                            // set.
                            if (v != null && d != null)
                            {
                                v.setImageDrawable(d);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    
                    break;
                
                default:
                    break;
            }
        }
    };
    
    protected void updateImage(DownloadData data)
    {
        // obtainMessage takes a Message from the pool instead of allocating one.
        Message msg = mHandler.obtainMessage(HANDLE_DOWNLOAD_IMAGE);
        msg.obj = data;
        mHandler.sendMessage(msg);
    }
    
    protected void updateImage(ViewGroup parentView, ImageView view, Object tag, Bitmap bmp, int quality)
    {
        DownloadData obj = new DownloadData(parentView, tag, quality);
        // The view is stored directly only without a parent; with a parent the handler relies on
        // the tag lookup.
        if (parentView == null)
        {
            obj.setView(view);
        }
        
        obj.setBitmap(bmp);
        updateImage(obj);
    }
    
}
