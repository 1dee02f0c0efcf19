/*
 * Shows a list of download tasks read from a per-screen list file, along with a free/total storage
 * line, and lets the user open or delete each entry. Subclasses call create from their own
 * onCreate, passing a layout and list file name, and override setViewInfo to add their own row
 * widgets. Each onResume rebuilds every row from Utils.getDownloadTaskList. While any task is
 * unpaused and not yet finished, the list re-runs itself every three seconds through one shared
 * Handler/Runnable pair, and onPause removes that pair.
 */
package com.talvara.wxpx;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.InstrumentedActivity;

import java.io.File;

public class DownloadScreenActivity extends InstrumentedActivity {
	public ImageLoader m_imageLoader=null;
	private String m_fileName = null;
	private AlertDialog m_dialog=null;
	private Handler m_refreshHandler = null;
	private Runnable m_refreshRunnable = null;
	
	/**
	 * Calls super.onCreate itself, so subclasses call this from onCreate instead of
	 * super.onCreate; fn becomes the list file that every later load and delete uses.
	 */
	public void create(Bundle savedInstanceState,int viewId,String title,String fn) {
		super.onCreate(savedInstanceState);
		setContentView(viewId);
		m_imageLoader=new ImageLoader(this);
		m_fileName = fn;
		// space
    	File path = Environment.getExternalStorageDirectory(); 
    	// Byte counts are block counts times the block size.
    	StatFs stat = new StatFs(path.getPath()); 
    	long blockSize = stat.getBlockSize(); 
    	long totalBlocks = stat.getBlockCount(); 
    	long availableBlocks = stat.getAvailableBlocks();
    	float total,available;
    	String unit="B";
    	float divider=1;
    	total=totalBlocks * blockSize;
    	// Up to three scalings by 1024 with a threshold of 1000, so 1010 bytes shows as 1.0K; for
    	// 8,000,000,000 bytes total goes 7,812,500K, then about 7629.4M, then about 7.45G, with
    	// divider ending at 1024^3.
    	if( total >= 1000f ) {
    		unit="K";
    		total /= 1024f;
    		divider *= 1024f;
    	}
    	if( total >= 1000f ) {
    		unit="M";
    		total /=  1024f;
    		divider *= 1024f;
    	}
    	if( total >= 1000f ) {
    		unit="G";
    		total /=  1024f;
    		divider *= 1024f;
    	}
    	// Available space is divided by the same divider so both figures share the unit chosen
    	// from the total.
    	available = availableBlocks * blockSize / divider;
    	TextView tv = (TextView)findViewById(R.id.textViewSpace);
    	tv.setText(String.format("容量：%1.1f%s/%1.1f%s",available,unit,total,unit));
	}

	public void onResume() {
		super.onResume();
		FooterComponent fc=(FooterComponent) findViewById(R.id.footerMore);
		fc.setCurrentActivity(FooterComponent.ACTIVITY_MORE);
		m_imageLoader.resumeThread();
		// Rows are rebuilt on every resume, so changes made on other screens appear on return.
		refreshContentView();
	}
	
    public void onPause() {
        super.onPause();
        m_imageLoader.pauseThread();
        // Stops a pending periodic refresh; onResume starts the chain again only if some task
        // still needs it.
        if( m_refreshHandler != null )
        	m_refreshHandler.removeCallbacks(m_refreshRunnable);
    }
	
	public void onStop() {
		super.onStop();
        // Cancels the most recent delete dialog, if any, when the screen leaves view.
        if( m_dialog != null )
        	m_dialog.cancel();
	}
	
    public void onDestroy() {
    	// Clears the image cache before the base class tears the activity down.
    	m_imageLoader.clearCache(true);
    	super.onDestroy();
	}
    
	/**
	 * Fills the parts shared by every subclass; the open and delete buttons carry the task object
	 * as their tag, and the click handlers read it from there.
	 */
	public void setViewInfo(ViewGroup vg,Utils.DownloadTaskInfo d) {
        TextView tv = (TextView) vg.findViewById(R.id.textViewListItemTitle);
        int len=d.data.title.length();
        // Titles are cut to at most 12 characters; shorter titles are shown whole.
        if( len>=12)
        	len=12;
        tv.setText(d.data.title.substring(0,len));
        ImageButton ibtn=(ImageButton)vg.findViewById(R.id.imageButtonLeft);
        ibtn.setTag(d);
		ibtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				ListItemData d=((Utils.DownloadTaskInfo)v.getTag()).data;
				Intent myInt = new Intent(DownloadScreenActivity.this, VideoDetails.class);
				Bundle bundle=new Bundle();
				bundle.putString("type", "VOD");
				bundle.putString("itemUrl",d.itemUrl);
				// videoUrl is passed only when it is non-empty, so an empty one is left out of the
				// bundle.
				if( d.videoUrl != null && d.videoUrl.length()>0 )
					bundle.putString("videoUrl",d.videoUrl);
				bundle.putString("title",d.title);
				bundle.putString("description",d.description);
				bundle.putString("imageUrl",d.imageUrl);
				// format3339(false) writes a full date-time string, not a date-only one.
				bundle.putString("date",d.date.format3339(false));
				bundle.putFloat("score",d.score);
				bundle.putInt("length",d.length);
				myInt.putExtras(bundle);
				startActivity(myInt);					
			}
		});
        ImageButton ibtn1=(ImageButton)vg.findViewById(R.id.imageButtonDelete);
        ibtn1.setTag(d);
		ibtn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				String stAlert = String.format("你确认要删除已缓存的视频吗？",getString(R.string.app_name));					
				AlertDialog.Builder builder = new AlertDialog.Builder(DownloadScreenActivity.this);
				DownloadDeleteClickHandler handler = new DownloadDeleteClickHandler(DownloadScreenActivity.this,((Utils.DownloadTaskInfo)v.getTag()).data,v);
				// Not cancelable, so only the two buttons close the dialog.
				builder.setMessage(stAlert)
					.setTitle(R.string.alert_title)
					.setCancelable(false)
					.setPositiveButton(R.string.st_ok,handler)
					.setNegativeButton(R.string.st_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				// Only the latest dialog is kept, which is the one onStop cancels.
				m_dialog=builder.create();
				m_dialog.show();
			}
		});
	}

	/**
	 * Removes the task through Utils; the screen is changed only when an item comes back. It then
	 * drops the first row whose tagged itemUrl equals the deleted one.
	 */
	public void DeleteDownload(ListItemData d,View clickBtn) {
		ListItemData d1=Utils.removeTaskAndReturnItem(this,d.itemUrl,m_fileName,true);
		if( d1 != null ) {
			LinearLayout lv = (LinearLayout)findViewById(R.id.linearLayoutFLV);
		    for(int j=0;j<lv.getChildCount();j++){
		    	ViewGroup vg=(ViewGroup)lv.getChildAt(j);
		    	if( ((Utils.DownloadTaskInfo)vg.getTag()).data.itemUrl.compareTo(d.itemUrl) == 0 ) {
		    		lv.removeViewAt(j);	
		    		// Stops at the first match because removing a view shifts later indexes.
		    		break;
		    	}
		    }		
		}
	}
	
	protected void refreshContentView() {
		boolean needFurtherRefresh=false;
        LinearLayout lv = (LinearLayout)findViewById(R.id.linearLayoutFLV);
        // All rows are discarded and inflated again from the list file each time.
        lv.removeAllViews();
	    LayoutInflater inflater = getLayoutInflater();
	    Utils.DownloadTaskInfo data[]=Utils.getDownloadTaskList(this,m_fileName);
	    if( data != null ) {
	    	for(Utils.DownloadTaskInfo d : data){
				ViewGroup vg=(ViewGroup) inflater.inflate(R.layout.downloaditem,null);
				// The row tag is what DeleteDownload uses to find this row by itemUrl.
				vg.setTag(d);
				setViewInfo(vg,d);
				lv.addView(vg);
				// Another refresh is needed when an unpaused task has state 0, or has state 1 with
				// fewer bytes downloaded than its total size.
				if( !d.ifPause &&
					(	d.downloadState == 0	//未开始
						|| ( d.downloadState == 1 && d.totalSize > d.downloadedSize )	//未下完
					)
				)
					needFurtherRefresh=true;
		    }
	    }
	    if( needFurtherRefresh ) {	//如果有下载未完毕或未开始的任务，定时刷新
	    	// The Runnable is created once and reused, so removeCallbacks in onPause matches what
	    	// was posted.
	    	if( m_refreshRunnable == null ) {
				m_refreshHandler = new Handler();
	    		m_refreshRunnable = new Runnable() {
					@Override
					public void run() {
						refreshContentView();
					}
	    		};
	    	}
	    	// Each pass posts at most one further pass, so the three-second chain ends once no
	    	// task needs watching.
	    	m_refreshHandler.postDelayed(m_refreshRunnable, 3000);
	    }		
	}
}
