/*
 * Adapts one day's program array to list rows, each showing a start time and a title. Tapping a
 * row builds a playback URL for this channel from the row's start time and opens
 * VideoScreenActivity. Rows are recycled through a holder stored in the row tag, and updateData
 * swaps in another day's array.
 */
package com.talvara.wxpx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.TimeZone;

public class EPGListAdapter extends BaseAdapter {
	private WSLHApplication m_app;
	private Activity activity;
	private EPGScreenActivity.Program[] data=null;
	private String itemId=null;

	private class ViewInfoHolder {
		TextView time;
		TextView title;		
		FrameLayout itemLayout;
	}
	
	/**
	 * Id is the channel id placed into every playback URL; programs may be null, which shows an
	 * empty list.
	 */
	public EPGListAdapter(Activity act, EPGScreenActivity.Program[] programs,String Id) {
		activity = act;
		m_app=(WSLHApplication) act.getApplication();
		data = programs;
		itemId=Id;
	}

	@Override
	public int getCount() {
		// A null array counts as zero rows.
		return data == null ? 0 : data.length ;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Replaces the whole array and tells the list to redraw.
	 */
	public void updateData(EPGScreenActivity.Program[] d){
		data=d;
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewInfoHolder holder;
		LinearLayout rl = (LinearLayout) convertView;
		// The click listener is attached only when a row is first inflated. It reads the
		// start-time key from the tag at click time, so recycled rows play their current program.
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rl = (LinearLayout) inflater.inflate(R.layout.epgitem, null);
			holder = new ViewInfoHolder();
			holder.time = (TextView) rl.findViewById(R.id.textViewTime);
			holder.title = (TextView) rl
					.findViewById(R.id.textViewTitle);
			holder.itemLayout = (FrameLayout) rl.findViewById(R.id.frameLayout1);
			rl.setTag(holder);
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					String ts=(String)v.getTag();
					String vodUrl;
					// API level 10 and up gets an HLS index.m3u8 path; older systems get an .f4v
					// file.
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 )
						vodUrl=m_app.m_info.zbDomain+"vod/pindao_"+itemId+"_500_"+ts+"/index.m3u8";
					else
						vodUrl=m_app.m_info.zbDomain+"vod/pindao_"+itemId+"_500_"+ts+".f4v";
					Intent myInt = new Intent(activity, VideoScreenActivity.class);
					Bundle bundle=new Bundle();
					bundle.putString("url", vodUrl);
					myInt.putExtras(bundle);
					activity.startActivity(myInt);					
				}
			});
		}
		else {
			rl = (LinearLayout) convertView;
			holder = (ViewInfoHolder) rl.getTag();
		}
		
		EPGScreenActivity.Program d = data[position];
		if( d != null ) {
			// A program with no start time is given the current time; this writes into the shared
			// array, so later draws keep that value.
			if( d.start == null ) {
				d.start = new Time(TimeZone.getDefault().getID());
				d.start.setToNow();
			}
			String str=String.format("%02d:%02d:%02d", d.start.hour,d.start.minute,d.start.second);
			holder.time.setText(str);	
			// The key is the year in a width of four, the 1-based month, then day, hour, minute
			// and second, joined by underscores and not zero-padded; Time months are 0-based,
			// hence the +1.
			str=String.format("%4d_%d_%d_%d_%d_%d",d.start.year,d.start.month+1,d.start.monthDay,d.start.hour,d.start.minute, d.start.second);
			holder.itemLayout.setTag(str);
			if( d.program.length()>=30) {
			}
			holder.title.setText(d.program);
		}
		return rl;
	}

}
