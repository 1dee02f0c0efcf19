/*
 * Base list adapter that holds the item array and an optional header view for the video screens.
 * getCount adds one row for the header, and getView returns null, so subclasses must supply the
 * rows.
 */
package com.talvara.wxpx;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class VodNewsListAdapter extends BaseAdapter {
	protected Activity activity;
    protected ListItemData[] data;      
    public ImageLoader imageLoader;  
    protected View headView = null;
    protected ReadNewsManager manager;
    public VodNewsListAdapter(Activity activity, ImageLoader imageLoader, ListItemData[] data) {
        this.activity = activity;
        this.data = data;        
        this.imageLoader = imageLoader;
        manager = new ReadNewsManager(activity);
    }
    
    @Override
    public int getCount() {
    	// A header with 10 items gives 11 rows; with neither it gives 0.
    	return (headView == null ? 0 : 1) + (data == null ? 0 : data.length);
    }

    @Override
    public Object getItem(int position) {
    	return position;
    }

    @Override
    public long getItemId(int position) {
    	return position;
    }
     
    public ListItemData[] getData()
    {
    	return data;
    }

	public void updateData(ListItemData[] newData) {  
        // Only a different array reference triggers a refresh; changing the current array in place
        // does not.
        if(data != newData) {
            data = newData;  
            notifyDataSetChanged();
        }
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
}
