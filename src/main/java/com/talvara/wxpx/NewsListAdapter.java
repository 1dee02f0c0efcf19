/*
 * Adapts news ListItemData rows for a list, building on VodNewsListAdapter's data, activity,
 * headView and read-state manager. getView returns the optional header at position 0 and shifts
 * data indexes by one after it. Otherwise it inflates or reuses a row through a ViewInfoHolder,
 * shows a video tag, and loads the thumbnail with Universal Image Loader. The left button opens
 * VideoDetails or NewsDetails with the whole list and the item's index. When displayread is true,
 * titles whose decoded itemUrl is found in manager are shown grey, and clicking an item records it
 * there.
 */
package com.talvara.wxpx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.net.URLDecoder;
import java.util.TimeZone;

public class NewsListAdapter extends VodNewsListAdapter {
	/**
	 * Row layout inflated for each new row; only the constructor taking a layout id replaces this
	 * default.
	 */
	private int layout = R.layout.newsitem;
	
	public NewsListAdapter(Activity activity, ImageLoader imageLoader, ListItemData[] data) {
		super(activity, imageLoader, data);
		displayread = true;
	}
	
	public NewsListAdapter(Activity activity, ImageLoader imageLoader, ListItemData[] data, int layout) {
		super(activity, imageLoader, data);
		displayread = true;
		this.layout=layout;
	}
	
	public NewsListAdapter(Activity activity, ImageLoader imageLoader, ListItemData[] data, boolean displayread){
		super(activity, imageLoader, data);
		this.displayread = displayread;
	}
	
	public NewsListAdapter(Activity activity, ImageLoader imageLoader, ListItemData[] data, boolean displayread, View headView){
		super(activity,imageLoader,data);
		this.displayread = true;
		this.headView = headView;
		
	}
	
	public NewsListAdapter(Activity activity, ImageLoader imageLoader, ListItemData[] data, boolean displayread, View headView,boolean noDisplayThumbnail){
		super(activity,imageLoader,data);
		this.displayread = true;
		this.headView = headView;
		// True hides the thumbnail.
		this.noDisplayThumbnail=noDisplayThumbnail;
		
	}

	/**
	 * When true, read items get a grey title and clicking an item records it in manager; when
	 * false, title colour is left as the layout sets it.
	 */
	private boolean displayread;
	private boolean noDisplayThumbnail = false;
	
	/**
	 * Caches a row's child views, stored as the row's tag, so a reused row skips repeated
	 * findViewById lookups.
	 */
	private class ViewInfoHolder {
        ImageView image;
        ImageView videotag;
        TextView  title;
        TextView  description;        
        ImageButton btnLeftView;
    }
	
	@Override 
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Offset between list position and data index: with a header, position 3 maps to data[2].
		int change = 0;
		if (headView != null) {
			if (position == 0) return headView;
			else change = 1;
		}
		final ListItemData d = data[position - change];
				
		// A recycled GalleryComponent is not a news row and has no ViewInfoHolder tag, so it is
		// dropped and a fresh row inflated.
		if(convertView instanceof GalleryComponent)
			convertView = null;
		
		LinearLayout layout = (LinearLayout) convertView;
		View view = layout;
		ViewInfoHolder holder;
		if (layout == null) {
			
			LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (LinearLayout)inflater.inflate(this.layout, null);
			view = layout;
			
			holder = new ViewInfoHolder();
			holder.image = (ImageView) layout.findViewById(R.id.imageViewListItemPicture);
			holder.title = (TextView) layout.findViewById(R.id.textViewListItemTitle);
			holder.description = (TextView) layout.findViewById(R.id.textViewDescription);
			holder.videotag = (ImageView)layout.findViewById(R.id.videotag);
			holder.btnLeftView = (ImageButton) layout.findViewById(R.id.imageViewLeftBtn);
			
			layout.setTag(holder);
		} else {
			holder = (ViewInfoHolder)layout.getTag();
		}
		
		if (holder.videotag != null) {
			// A videoUrl longer than one character marks a video item; the same test picks
			// VideoDetails on click, so a one-character value counts as no video.
			if (d.videoUrl.length() > 1) holder.videotag.setVisibility(View.VISIBLE);
			else holder.videotag.setVisibility(View.GONE);
		}
		
		// The item rides on the button's tag, and the listener reads it back from the view, so a
		// recycled row always opens the item it currently shows.
		holder.btnLeftView.setTag(d);
		final ViewInfoHolder capturedHolder = holder;
		holder.btnLeftView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ListItemData d = (ListItemData) v.getTag();
				final Bundle bundle = new Bundle();
				
				Intent myInt;
				if (d.videoUrl.length() > 1) {
					myInt = new Intent(activity, VideoDetails.class);
					bundle.putString("videoUrl", d.videoUrl);
				}
				else myInt = new Intent(activity, NewsDetails.class);
				
				// The whole data array is passed with the item's data index, so position 1 with a
				// header sends index 0.
				bundle.putParcelableArray("listdata", data);
				if (headView == null) bundle.putInt("index", position);
				else bundle.putInt("index", position-1);
				bundle.putString("type", "VOD");
				// itemUrl is URL-decoded here and for manager insert and find, so the key recorded
				// on click matches the one looked up when colouring titles.
				bundle.putString("itemUrl", URLDecoder.decode(d.itemUrl));
				bundle.putString("title", d.title);
				bundle.putString("description", d.description);
				bundle.putString("imageUrl", d.imageUrl);
				// d.date is non-null by the time the row can be clicked, because getView fills in
				// a missing date below before returning the row.
				bundle.putString("date", d.date.format3339(false));
				myInt.putExtras(bundle);
				if(displayread) {
					// Greys the title at once, without waiting for the list to rebind the row.
					capturedHolder.title.setTextColor(Color.rgb(0x77, 0x77, 0x77));
					manager.insert(URLDecoder.decode(d.itemUrl));
				}
				activity.startActivityForResult(myInt, 1);
			}
		});
		
		DisplayImageOptions options;
		// news_icon appears while loading, for an empty URL and on failure; results are cached in
		// memory and on disc.
		options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.news_icon)
			.showImageForEmptyUri(R.drawable.news_icon)
			.showImageOnFail(R.drawable.news_icon)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.build();
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(d.imageUrl, holder.image, options);
		if (noDisplayThumbnail) {
			holder.image.setVisibility(View.GONE);
		}
		if(d.date == null) {
			// A missing date is set to the current time in the default time zone, which also gives
			// the click handler a date to format.
			d.date = new Time(TimeZone.getDefault().getID());
			d.date.setToNow();
		}
		holder.title.setText(d.title);
		String trimstr=d.description.trim().replace("　", "");
		holder.description.setText(trimstr);
		
		if(displayread) {
			// find returning a non-negative index means the item was opened before; unread titles
			// are set to dark blue explicitly so a recycled grey row is reset.
			if(manager.find(URLDecoder.decode(d.itemUrl)) >=0 ) {
				holder.title.setTextColor(Color.rgb(0x77,0x77,0x77));
			}
			else {
				holder.title.setTextColor(Color.rgb(1,42,74));
			}
		}
		
		return view;
	}

}
