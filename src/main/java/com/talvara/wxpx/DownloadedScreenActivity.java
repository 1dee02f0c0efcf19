/*
 * Shows finished downloads from downloaded.xml, adding to each row a preview image, the file size
 * and a play button that opens the downloaded file in VideoScreenActivity.
 */
package com.talvara.wxpx;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class DownloadedScreenActivity extends DownloadScreenActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.create(savedInstanceState,R.layout.downloaded,"已下载","downloaded.xml");
	}
	
	public void setViewInfo(ViewGroup vg,Utils.DownloadTaskInfo d) {
		super.setViewInfo(vg,d);
        ImageView previewiv=(ImageView)vg.findViewById(R.id.imageView1);
		// The preview comes through the base class's loader, which its onResume and onPause resume
		// and pause.
		m_imageLoader.DisplayImage(d.data.imageUrl,this,previewiv);	
        TextView tv = (TextView) vg.findViewById(R.id.textViewListItemInfo);
        String sizeStr="未知";
        // A size of zero or less is shown as the unknown text instead of a formatted size.
        if( d.totalSize > 0)
        	sizeStr=Utils.formatSize(d.totalSize);
        tv.setText(String.format("文件大小：%s",sizeStr));
        ImageButton ibtn=(ImageButton)vg.findViewById(R.id.imageButtonPauseResume);
        ibtn.setBackgroundResource(R.drawable.download_play);
        ibtn.setTag(d);
		ibtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Utils.DownloadTaskInfo d=(Utils.DownloadTaskInfo)v.getTag();
				Intent inte = new Intent(DownloadedScreenActivity.this,VideoScreenActivity.class);
				Bundle bundle=new Bundle();
				// Utils.getVideoPathWithDownload turns the item's videoUrl into the path handed to
				// the player as "url".
				bundle.putString("url", Utils.getVideoPathWithDownload(DownloadedScreenActivity.this,d.data.videoUrl));
				inte.putExtras(bundle);
				startActivity(inte);			
			}
		});
	}
}
