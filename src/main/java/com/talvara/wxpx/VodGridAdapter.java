/*
 * Binds an array of video items to grid cells, each showing a thumbnail and the title with its
 * date beneath. Cells are recycled through a holder kept in the view tag, and each bind attaches a
 * click listener that opens VideoDetails with the item's fields in a Bundle. Thumbnails load
 * through the Universal Image Loader singleton, with video_logo shown while loading, for an empty
 * URI and on failure.
 */
package com.talvara.wxpx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.net.URLDecoder;

public class VodGridAdapter extends BaseAdapter {

	protected Activity activity;
    protected ListItemData[] data;      
    public ImageLoader imageLoader;  
    private String column;
   
    public VodGridAdapter(Activity activity, ImageLoader imageLoader, ListItemData[] data, String column) {
    	this.activity = activity;
        this.data = data;        
        this.imageLoader = imageLoader;
        this.column = column;
     
    }
    
    @Override
    public int getCount() {
    	// A null array counts as an empty grid, so getView is only reached once data is set.
    	return data == null ? 0 : data.length;
    }

    @Override
    public Object getItem(int position) {
    	// Returns the position, not the item; the row data comes from getData or data directly.
    	return position;
    }

    @Override
    public long getItemId(int position) {
    	return position;
    }
    
    private class ViewInfoHolder {
        ImageView image;
        TextView title;
    };
     
    public ListItemData[] getData()
    {
    	return data;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// position is within 0..getCount()-1, so data is non-null here.
		ListItemData item = data[position];
		LinearLayout vi = (LinearLayout)convertView;	
        ViewInfoHolder holder;                       
        
        // A new cell is inflated and its child views are looked up once; recycled cells reuse the
        // holder from the tag.
        if(convertView==null) {
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = (LinearLayout)inflater.inflate(R.layout.vodgriditem, null);
            holder = new ViewInfoHolder();
            holder.image = (ImageView)vi.findViewById(R.id.vodItemIco);            
            holder.title = (TextView)vi.findViewById(R.id.vodItemName); 
            vi.setTag(holder);  
        } else {
        	holder = (ViewInfoHolder)vi.getTag();
        }
        
        DisplayImageOptions options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.video_logo)		// 设置图片下载期间显示的图片
        .showImageForEmptyUri(R.drawable.video_logo)	// 设置图片Uri为空或是错误的时候显示的图片
        .showImageOnFail(R.drawable.video_logo)		// 设置图片加载或解码过程中发生错误显示的图片
        .cacheInMemory(true)					// 设置下载的图片是否缓存在内存中
        .cacheOnDisc(true)						// 设置下载的图片是否缓存在SD卡中
        .build();     
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(item.imageUrl, holder.image,options);
        // Time months start at 0, so month 0 prints as "01"; day 5 prints as "05".
        String datestr = String.format("%04d-%02d-%02d",item.date.year, item.date.month + 1, item.date.monthDay);
        holder.title.setText(item.title+"\r\n"+datestr);
       
        // The listener is replaced on every bind so a recycled cell opens the item it shows now.
        vi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent myInt = new Intent(activity, VideoDetails.class);
				Bundle bundle = new Bundle();			
				bundle.putString("type", "VOD");
				// itemUrl is percent-decoded before it is passed on.
				bundle.putString("itemUrl", URLDecoder.decode(item.itemUrl));
				if(item.videoUrl != null && item.videoUrl.length() > 0)
					bundle.putString("videoUrl", item.videoUrl);
				bundle.putString("title", item.title);
				bundle.putString("description", item.description);
				bundle.putString("imageUrl", item.imageUrl);
				// The date travels as an RFC 3339 string that includes the time of day.
				bundle.putString("date", item.date.format3339(false));
				bundle.putFloat("score", item.score);
				bundle.putInt("length", item.length);
				myInt.putExtras(bundle);		
				activity.startActivity(myInt);								
			}
		});
        
        return vi;
	}
	/**
	 * Notifies the grid only when a different array is passed; changing the current array in place
	 * does not refresh it.
	 */
	public void updateData(ListItemData[] newData, String column) {  
        this.column = column;
        if(data != newData) {
            data = newData;  
            notifyDataSetChanged();
        }
    }
}
