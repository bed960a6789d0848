/*
 * A base wheel adapter that makes item views in one of three ways, chosen by resource id:
 * TEXT_VIEW_ITEM_RESOURCE creates a bare TextView, NO_RESOURCE gives no view, and any other id is
 * inflated. getItem goes through loadTextView. With a positive layout id, filling the view is left
 * to the onConfigView hook. With any other id, the item's getItemText value is put into a
 * TextView. getEmptyItem does the same for filler slots and passes index -1 to the hook.
 * Subclasses supply getItemsCount and getItemText.
 */
package com.jalvotra.expenser.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public abstract class AbstractWheelAdapter implements WheelViewAdapter {

    /**
     * Marks a TextView created in code instead of an inflated layout.
     */
    public static final int TEXT_VIEW_ITEM_RESOURCE = -1;

    /**
     * Means no view: getView returns null for it.
     */
    protected static final int NO_RESOURCE = 0;

    public static final int DEFAULT_TEXT_COLOR = Color.BLACK;

    public static final int DEFAULT_TEXT_SIZE = 22;

    protected Context mContext;

    protected LayoutInflater mInflater;

    protected int mItemResourceId;

    protected int mItemTextResourceId;

    protected int mEmptyItemResourceId;

    private int mTextColor = DEFAULT_TEXT_COLOR;
    private int mTextSize = DEFAULT_TEXT_SIZE;

    protected AbstractWheelAdapter(Context context, int itemResource,
            int emptyItemResource) {
        mItemResourceId = itemResource;
        mEmptyItemResourceId = emptyItemResource;

        mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    protected AbstractWheelAdapter(Context context) {
        // Both items and empty slots become plain TextViews styled by configureTextView.
        this(context, TEXT_VIEW_ITEM_RESOURCE, TEXT_VIEW_ITEM_RESOURCE);
    }

    protected AbstractWheelAdapter(Context context, int itemResource) {
        // Empty slots have no resource, so they are null unless a cached view is passed in.
        this(context, itemResource, NO_RESOURCE);
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int textColor) {
        this.mTextColor = textColor;
    }

    public int getTextSize() {
        return mTextSize;
    }

    public void setTextSize(int textSize) {
        this.mTextSize = textSize;
    }

    public void setTextStyle() {

    }

    public int getItemResource() {
        return mItemResourceId;
    }

    public void setItemResource(int itemResourceId) {
        mItemResourceId = itemResourceId;
    }

    public int getItemTextResource() {
        return mItemTextResourceId;
    }

    public void setItemTextResource(int itemTextResourceId) {
        mItemTextResourceId = itemTextResourceId;
    }

    public int getEmptyItemResource() {
        return mEmptyItemResourceId;
    }

    public void setEmptyItemResource(int emptyItemResourceId) {
        mEmptyItemResourceId = emptyItemResourceId;
    }

    /**
     * Does nothing by default. Subclasses override it to fill inflated layouts. index is -1 for
     * empty items.
     */
    protected void onConfigView(View view, int index) {
    }

    @Override
    public int getCenterItemInitIndex() {
        // By default the wheel starts centered on the first item.
        return 0;
    }

    @Override
    public View getItem(int index, View cachedView) {
        View view = null;
        // An index outside 0 to getItemsCount() - 1 returns null.
        if (index >= 0 && index < getItemsCount()) {
            view = loadTextView(index, cachedView, mItemResourceId,
                    mItemTextResourceId);
        }

        return view;
    }

    @Override
    public View getEmptyItem(View cachedView) {
        View view = getEmptyView(cachedView, mEmptyItemResourceId);
        return view;
    }

    private View getEmptyView(View cachedView, int emptyItemResourceId) {
        View view = null;
        // A recycled view is reused as is. A new one is made only when none is given.
        view = cachedView != null ? cachedView : getView(emptyItemResourceId);

        if ((emptyItemResourceId == TEXT_VIEW_ITEM_RESOURCE)
                && (view instanceof TextView)) {
            configureTextView((TextView) view);
        }

        // Only positive, inflated layout ids get the hook, with index -1.
        if (emptyItemResourceId > 0) {
            onConfigView(view, -1);
        }

        return view;
    }

    protected void configureTextView(TextView textView) {
        textView.setTextColor(mTextColor);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(mTextSize);
        textView.setLines(1);
    }

    private View loadTextView(int index, View cachedView, int itemResourceId,
            int itemTextResourceId) {
        View view = null;
        view = cachedView != null ? cachedView : getView(itemResourceId);

        // Negative ids such as TEXT_VIEW_ITEM_RESOURCE take the text path. An id of 0 gets a null
        // view, so nothing is set.
        if (itemResourceId > 0) {
            onConfigView(view, index);
        } else {
            CharSequence text = getItemText(index);
            if (view != null && view instanceof TextView) {
                TextView textView = getTextView(view, itemTextResourceId);
                if (textView != null) {
                    // A null text leaves whatever text a recycled view already had.
                    if (text != null) {
                        textView.setText(text);
                    }
                    // Default styling is applied only to TextViews this adapter created in code.
                    if (itemResourceId == TEXT_VIEW_ITEM_RESOURCE) {
                        configureTextView(textView);
                    }
                }
            }
        }

        return view;
    }

    private TextView getTextView(View view, int itemTextResourceId) {
        TextView text = null;

        try {
            // An id of 0 means the root view itself is the text view.
            if (itemTextResourceId == 0 && view instanceof TextView) {
                text = (TextView) view;
            } else if (itemTextResourceId != 0) {
                text = (TextView) view.findViewById(itemTextResourceId);
            }
        } catch (ClassCastException e) {
            // A found view that is not a TextView is reported as an IllegalStateException that
            // wraps the cast failure.
            throw new IllegalStateException(
                    "AbstractWheelAdapter requires the resource ID to be a TextView",
                    e);
        }

        return text;
    }

    public View getView(int itemResource) {
        View view = null;
        switch (itemResource) {
        case TEXT_VIEW_ITEM_RESOURCE:
            view = new TextView(mContext);
            break;

        case NO_RESOURCE:
            break;

        default:
            // Inflated without a parent, so layout parameters from the root tag are not applied
            // against a container.
            view = mInflater.inflate(itemResource, null, false);
            break;
        }

        return view;
    }

    protected abstract CharSequence getItemText(int index);
}
