/*
 * Shows a short list as plain child views of a vertical LinearLayout, with no scrolling or view
 * recycling. setViewInfo builds every row once through a VodListAdapter or NewsListAdapter, puts a
 * divider image after each row and keeps the ImageLoader. startLoadingImages then starts that
 * loader's thread and forgets the loader.
 */
package com.talvara.wxpx;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class FixedListView extends LinearLayout {
    
    private ImageLoader m_loader = null;
    
    public FixedListView(Context context) {
        super(context);
    }
    
    public FixedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setViewInfo(Context context, ImageLoader loader, String type, ListItemData[] data) {
        // Null or empty data returns early and keeps any rows already shown.
        if (data == null || data.length <= 0) {
            return;
        }
        
        // Generate the adapter first
        Activity activity = (Activity)context;
        VodNewsListAdapter adapter;
        // Only the exact, case-sensitive type "VOD" picks the video adapter; any other value, null
        // included, builds news rows.
        if ("VOD".equals(type)) {
            adapter = new VodListAdapter(activity, loader, data);
        }
        else {
            adapter = new NewsListAdapter(activity, loader, data, false);
        }
        
        m_loader = loader;
        
        removeAllViews();
        
        if (data != null) {
            for (int i=0; i<data.length; i++) {
                // Passing no convertView and no parent makes the adapter build a fresh view for
                // each row.
                View view = adapter.getView(i, null, null);
                addView(view);
                
                // add a divider as well
                ImageView divider = new ImageView(context);
                divider.setImageResource(R.drawable.list_item_divide_operate);
                divider.setScaleType(ImageView.ScaleType.FIT_XY);
                addView(divider, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }
    
    public void startLoadingImages() {
        if (m_loader != null) {
            m_loader.startThread();
        }
        
        // Cleared so a second call starts nothing until setViewInfo supplies a loader again.
        m_loader = null;
    }
}
