/*
 * Shows one channel's program guide for one day, chosen from the channelProgram data held by the
 * application, with buttons that step back or forward a day. Time objects in the data are matched
 * by year, month and day of month. The viewed day lives in a static field that getData updates,
 * and the buttons step from it. Tapping a program row plays it through EPGListAdapter. An optional
 * banner ad and a text switcher are shown, and the text switcher and image loader run only between
 * onResume and onPause.
 */
package com.talvara.wxpx;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.TimeZone;

public class EPGScreenActivity extends BaseActivity {
	private WSLHApplication m_app;
	private MultiTextViewSwitcher m_ads=null;
	private ImageLoader m_imageLoader=null;
	private EPGListAdapter m_adapter = null;
	private String m_itemId = null;
	private String m_itemUrl = null;
	private String m_title = null;
	private TextView m_tvTitle = null;
	
	/**
	 * One channel's guide: its id plus one DateProgram per day.
	 */
	public static class ChannelProgram{
		public String channelId;
		public DateProgram [] dateProgram;
		public ChannelProgram() {
			channelId=null;
			dateProgram=null;
		}
		public ChannelProgram(String channelId,DateProgram[] dateProgram) {
			this.channelId=channelId;
			this.dateProgram=dateProgram;
		}
	}
	
	/**
	 * One day's programs; only year, month and monthDay of date are used for matching.
	 */
	public static class DateProgram {
		public Time date;
		public Program[] program;
		public DateProgram() {
			date=null;
			program=null;
		}
		public DateProgram(Time date,Program[] program) {
			this.date=date;
			this.program=program;
		}
	}
	
	/**
	 * A single guide entry; start supplies both the shown time and the playback key.
	 */
	public static class Program {
		public String file;
		public String program;
		public int duration;
		public Time start;

		public Program() {
			file=null;
			program=null;
			duration=0;
			start=null;
		}
		public Program(String program,int duration,Time start,String file) {
			this.program=program;
			this.duration=duration;
			this.start=start;
			this.file=file;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.create(savedInstanceState, R.layout.epg);
		super.setTitle("直播回看");
		m_app = (WSLHApplication) getApplication();
		m_ads=new MultiTextViewSwitcher(R.id.multiTextSwitcher2,this,m_app.m_adlt);
		Bundle bundle=getIntent().getExtras();
		m_title = bundle.getString("title");
		m_itemId = bundle.getString("itemId");
		String bundleDateStr = bundle.getString("date");
		Time bundleDate = new Time(TimeZone.getDefault().getID());
		// Without a date in the bundle the local Time is set to now, but only a bundle date is
		// passed on to getData.
		if( bundleDateStr != null )
			bundleDate.parse3339(bundleDateStr);
		else
			bundleDate.setToNow();
		m_tvTitle = (TextView)findViewById(R.id.textViewTitle);
		// getData rewrites this title from the stored day, so the shown day follows that day
		// rather than this local value.
		m_tvTitle.setText(String.format("%s[%02d/%02d]", m_title, bundleDate.month+1,bundleDate.monthDay));
		m_imageLoader=new ImageLoader(this);

		ListView lv = (ListView) findViewById(R.id.listView1);
		ChannelProgram channelData[] = m_app.channelProgram;
		// m_tvTitle is assigned above, before this call, because getData writes to it; passing
		// null keeps the stored day instead of resetting it to now.
		m_adapter = new EPGListAdapter(this,getData(bundleDateStr != null ? bundleDate : null,m_itemUrl,m_itemId,channelData),m_itemId);
		lv.setAdapter(m_adapter);	// 添加并且显示
		// With no ad list both values become empty, and the check below then hides the ad image.
		String adImageUrl=(m_app.m_adlb==null)?"":m_app.m_adlb[0].adImageUrl;
		String adLink=(m_app.m_adlb==null)?"":m_app.m_adlb[0].url;
		ImageView iv=(ImageView)findViewById(R.id.imageViewAD);
		if( adImageUrl !=null && adImageUrl.length()>0 && adLink != null && adLink.length()>0) {
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			m_imageLoader.DisplayImage(adImageUrl, this, iv, R.drawable.ad_wait);
			iv.setTag(adLink);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String)v.getTag()));
						startActivity(browserIntent);
					} catch (Exception e) {
						// A link that no activity can open is caught here, so the tap does
						// nothing.
						e.printStackTrace();
					} 
				}
			});
		}else
			iv.setVisibility(View.GONE);							
		Button prevBtn = (Button)findViewById(R.id.buttonPrev);
		prevBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Steps a fixed 86,400,000 ms back from a copy of the stored day; getData then
				// stores the result as the new day.
				Time tPrev=new Time(s_date);
				tPrev.set(tPrev.toMillis(true)-24*3600*1000L);
				ChannelProgram channelData[] = m_app.channelProgram;
				m_adapter.updateData(getData(tPrev,m_itemUrl,m_itemId,channelData));
				m_tvTitle.setText(String.format("%s[%02d/%02d]", m_title, tPrev.month+1,tPrev.monthDay));
			}
		});
		Button nextBtn = (Button)findViewById(R.id.buttonNext);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Time timenow=new Time();
				timenow.setToNow();
				Time tNext=new Time(s_date);
				tNext.set(tNext.toMillis(true)+24*3600*1000L);
				// Refuses to move when the next day's same time of day is still in the future;
				// from today that is always so, from yesterday it holds only if now is earlier in
				// the day than the stored time.
				if( timenow.before(tNext) )
					return;
				ChannelProgram channelData[] = m_app.channelProgram;
				m_adapter.updateData(getData(tNext,m_itemUrl,m_itemId,channelData));
				m_tvTitle.setText(String.format("%s[%02d/%02d]", m_title, tNext.month+1,tNext.monthDay));
			}
		});
	}

	/**
	 * Static, so the viewed day survives across instances of this screen. It starts as now on
	 * first use; a bundle date moves it to that day.
	 */
	private static Time s_date = null;
	/**
	 * Set once, from the first stored day, and unchanged afterwards.
	 */
	private static Time s_dateStart = null;
	private Program[] getData(Time dIn,String itemUrl,String itemId,ChannelProgram[] channelProgram) {
		Program data[]=null;
		if( s_date == null ) {	//初始化
			s_date = new Time(TimeZone.getDefault().getID());
			s_date.setToNow();
			s_dateStart = new Time(s_date);
		}
		// A non-null day replaces the stored one; null keeps the last day shown.
		if( dIn != null)
			s_date = dIn;
		Time d=new Time(s_date);
		d.set(d.toMillis(true) + (d.toMillis(true)-s_dateStart.toMillis(true))/24);
		m_tvTitle.setText(String.format("%s[%02d/%02d]", m_title, s_date.month+1,s_date.monthDay));
		// A null channel array acts as empty, so the method returns null and the list shows no
		// rows.
		int channelLenth=(channelProgram==null)?0:channelProgram.length;
		if( channelLenth > 0){
			for(int i=0;i<channelLenth;i++) {
				// Every match is checked with no early exit, so if two days share a date the later
				// entry wins.
				if( itemId.equals(channelProgram[i].channelId) ) {
					for(int j=0;j<channelProgram[i].dateProgram.length;j++) {
						if( s_date.year == channelProgram[i].dateProgram[j].date.year &&
							s_date.month == channelProgram[i].dateProgram[j].date.month && 
							s_date.monthDay == channelProgram[i].dateProgram[j].date.monthDay ) {
							data = channelProgram[i].dateProgram[j].program;
						}
					}
				}
			}
		}
		return data;
	}
	
    public void onResume() {
        super.onResume();
        // The text switcher animates and images load only while the screen is in front.
        m_ads.startAnimation();
        m_imageLoader.resumeThread();
    }
	
    public void onPause() {
    	super.onPause();
        m_ads.stopAnimation();
        m_imageLoader.pauseThread();
    }

}
