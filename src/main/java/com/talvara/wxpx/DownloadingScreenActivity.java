/*
 * Shows unfinished downloads from downloading.xml, adding to each row a preview, the size and
 * percent done, and a pause/resume toggle. Resuming saves the control state and starts
 * FileDownloadService. The base class's three-second refresh redraws the progress text.
 */
package com.talvara.wxpx;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class DownloadingScreenActivity extends DownloadScreenActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.create(savedInstanceState,R.layout.downloading,"正在下载","downloading.xml");
	}
	
	public void setViewInfo(ViewGroup vg,Utils.DownloadTaskInfo d) {
		super.setViewInfo(vg,d);
        ImageView previewiv=(ImageView)vg.findViewById(R.id.imageView1);
		m_imageLoader.DisplayImage(d.data.imageUrl,this,previewiv);	
        TextView tv = (TextView) vg.findViewById(R.id.textViewListItemInfo);
        String sizeStr="未知";
        long percent=0;
        if( d.totalSize > 0) {
        	sizeStr=Utils.formatSize(d.totalSize);
        	// Multiplying before the integer division keeps small fractions from falling to 0;
        	// 3,500,000 of 10,000,000 bytes gives 35.
        	percent = 100*(d.downloadedSize)/(d.totalSize);
        }
        // The literal "%]" is added after String.format so the percent sign is not read as a
        // conversion.
        tv.setText(String.format("%s"+(d.ifPause?" 暂停":" 进度")+"：[%d",sizeStr,percent)+"%]");
        ImageButton ibtn=(ImageButton)vg.findViewById(R.id.imageButtonPauseResume);
        if( d.ifPause )
        	ibtn.setBackgroundResource(R.drawable.download_resume);
        else
        	ibtn.setBackgroundResource(R.drawable.download_pause);
        ibtn.setTag(d);
		ibtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Utils.DownloadTaskInfo d=(Utils.DownloadTaskInfo)v.getTag();
				// The flag is flipped on the tagged object and handed to
				// updateDownloadTaskControlInfo; each refresh rebuilds rows from
				// getDownloadTaskList, not from these objects.
				d.ifPause=!d.ifPause;
				if( d.ifPause )
					v.setBackgroundResource(R.drawable.download_resume);
				else
					v.setBackgroundResource(R.drawable.download_pause);
				Utils.updateDownloadTaskControlInfo(DownloadingScreenActivity.this,d);
				// Only resuming starts the service; pausing just records the flag.
				if( !d.ifPause ) {	//启动下载
					Intent intent = new Intent(DownloadingScreenActivity.this, FileDownloadService.class);
					startService(intent);					
				}
			}
		});
	}
}
