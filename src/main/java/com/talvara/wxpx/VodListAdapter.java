/*
 * Builds rows for a video list in which an optional header view occupies position 0 and shifts
 * each item down by one. Each row shows a thumbnail, title, score with a rating bar, trimmed
 * description, and length with date. Two buttons act on the bound item, read from their tag: one
 * opens VideoDetails, the other picks a bit-rate stream and plays it in VideoScreenActivity. On
 * the mobile network the play path first shows a BlockedDialog and stops if it returns CANCEL.
 * rateStrs and rateUrls are filled on each play tap and read by the chooser dialog it opens.
 */
package com.talvara.wxpx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.net.URLDecoder;
import java.util.TimeZone;

public class VodListAdapter extends VodNewsListAdapter {
	private WSLHApplication m_app;
	 /**
	  * Labels shown in the rate chooser, aligned by index with rateUrls.
	  */
	 private String[] rateStrs;
	 private String[] rateUrls;

    public VodListAdapter(Activity activity, ImageLoader imageLoader, ListItemData[] data) {
    	super(activity, imageLoader, data);

    	m_app = (WSLHApplication)activity.getApplication();
    }
    
    /**
     * Storing headview makes the base getCount count one extra row.
     */
    public VodListAdapter(Activity activity, ImageLoader imageLoader, ListItemData[] data, boolean displayread, View headview) {
    	super(activity, imageLoader, data);
    	m_app = (WSLHApplication)activity.getApplication();
    	this.headView = headview;
    }

    private class ViewInfoHolder {
        ImageView image;
        TextView title;
        TextView score;
        TextView description;
        RatingBar rating;
        TextView videoInfo;  
    	ImageButton btnLeftView;
    	ImageButton btnPlay;
    };
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		// With a header, position 0 returns it and position 3 binds data[2]; without one,
		// positions map straight to data.
		int change = 0;
		if(headView != null)
		{
			if(position == 0) {
				return headView;
			}
			change = 1;
		}
    
        ListItemData item = data[position - change];
        // A recycled GalleryComponent cannot serve as this row layout, so it is dropped and a
        // fresh row is inflated.
        if(convertView instanceof GalleryComponent) {
        	convertView = null;
        }
        LinearLayout vi = (LinearLayout)convertView;
        ViewInfoHolder holder;
        if(convertView==null){
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = (LinearLayout)inflater.inflate(R.layout.listitembg, null);
            holder = new ViewInfoHolder();
            holder.image = (ImageView)vi.findViewById(R.id.imageViewListItemPicture);
            holder.title = (TextView)vi.findViewById(R.id.textViewListItemTitle);            
            holder.score = (TextView)vi.findViewById(R.id.textViewListItemScore);
            holder.description = (TextView)vi.findViewById(R.id.textViewDescription2);
            holder.rating = (RatingBar)vi.findViewById(R.id.ratingBarListItem);
            holder.videoInfo = (TextView)vi.findViewById(R.id.textViewVideoInfo);
            holder.btnLeftView = (ImageButton)vi.findViewById(R.id.imageViewLeftBtn);
            holder.btnPlay = (ImageButton)vi.findViewById(R.id.imageViewPlayBtn);
            vi.setTag(holder);           
        }
        else{
        	holder = (ViewInfoHolder)vi.getTag();
        }
        
        // The click reads its item from the tag, so a recycled row acts on the item bound last.
        holder.btnLeftView.setTag(item);
	
        holder.btnLeftView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ListItemData item = (ListItemData)v.getTag();
				
				Intent myInt = new Intent(activity, VideoDetails.class);
				Bundle bundle = new Bundle();			
				bundle.putString("type", "VOD");
				bundle.putString("itemUrl", URLDecoder.decode(item.itemUrl));
				if(item.videoUrl != null && item.videoUrl.length() > 0)
					bundle.putString("videoUrl", item.videoUrl);
				bundle.putString("title", item.title);
				bundle.putString("description", item.description);
				bundle.putString("imageUrl", item.imageUrl);
				bundle.putString("date", item.date.format3339(false));
				bundle.putFloat("score", item.score);
				bundle.putInt("length", item.length);
				myInt.putExtras(bundle);		
				activity.startActivity(myInt);								
			}
		});
        
        holder.btnPlay.setTag(item);
        holder.btnPlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ListItemData item = (ListItemData)v.getTag();
				String path = item.videoUrl;				
				String vodRate = m_app.m_info.vodrate;
				// Index 0 holds the labels and index 1 the matching URLs, so the dialog's index
				// picks the URL for the chosen label.
				String[][] temps = Utils.getVodRateItems(path, vodRate);				
	    		rateStrs = temps[0];
	    		rateUrls = temps[1];
	    		
	    		final Intent inte = new Intent(activity, VideoScreenActivity.class);
				final Bundle bundle = new Bundle();
				if(Utils.isMobileNetworkUsed(activity))
				{
					BlockedDialog dialog = new BlockedDialog(activity);
					// The result of showDialog is checked at once, so the chooser opens only when
					// it is not CANCEL.
					if(dialog.showDialog() == BlockedDialog.CANCEL)
						return;
				}
				
				new AlertDialog.Builder(activity)
	    		.setTitle("请选择码流")
	    		.setItems(rateStrs, new DialogInterface.OnClickListener() {		
					@Override
					public void onClick(DialogInterface dialog, int which) {
					   // The URL handed to the player is what Utils.getVideoPathWithDownload
					   // returns for the chosen stream URL.
					   bundle.putString("url", Utils.getVideoPathWithDownload(activity, rateUrls[which]));		
					   inte.putExtras(bundle);
		        	   activity.startActivity(inte);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
				})
				.show();
				
				

			}
		});
        
        DisplayImageOptions options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.video_logo)		// 设置图片下载期间显示的图片
        .showImageForEmptyUri(R.drawable.video_logo)	// 设置图片Uri为空或是错误的时候显示的图片
        .showImageOnFail(R.drawable.video_logo)		// 设置图片加载或解码过程中发生错误显示的图片
        .cacheInMemory(true)					// 设置下载的图片是否缓存在内存中
        .cacheOnDisc(true)						// 设置下载的图片是否缓存在SD卡中
        .build();     
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(item.imageUrl, holder.image,options);
        
        
        // One decimal place: a score of 8.56 shows as "8.6".
        String scoreStr = String.format("%1.1f", item.score);
        holder.score.setText(scoreStr);
        holder.title.setText(item.title);
        // Removes full-width spaces anywhere in the text as well as ordinary whitespace at the
        // ends.
        String trimstr = item.description.trim().replace("　", "");
        holder.description.setText(trimstr);
        holder.rating.setRating(item.score);
        // INVISIBLE keeps the space these views take, so the row layout does not shift. A
        // recycled row is made visible again for an item that shows its score.
        if(!item.showScore) {
        	holder.rating.setVisibility(View.INVISIBLE);
        	holder.score.setVisibility(View.INVISIBLE);
        } else {
        	holder.rating.setVisibility(View.VISIBLE);
        	holder.score.setVisibility(View.VISIBLE);
        }
        // A length of 125 seconds gives 2 minutes and 5 seconds, shown as "2分5秒".
        int fen = item.length / 60;
        int miao = item.length % 60;
        // A missing date is replaced with the current time and saved in the item, so later binds
        // and taps use the same value.
        if(item.date == null)
        {
        	item.date = new Time(TimeZone.getDefault().getID());
        	item.date.setToNow();
        }
        String info = String.format("%d分%d秒 %02d/%02d %02d:%02d", fen, miao, item.date.month+1, item.date.monthDay, item.date.hour, item.date.minute);
        holder.videoInfo.setText(info);        
       
        return vi;
	}
}
