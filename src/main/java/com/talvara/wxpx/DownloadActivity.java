/*
 * Hosts two tabs, downloads in progress and finished downloads, each backed by its own activity
 * inside a TabHost. The tabs are switched by a pair of radio buttons, not by the tab widgets.
 * Checking the first button selects tab 0 and colours it red. Unchecking it selects tab 1 and
 * swaps the colours.
 */
package com.talvara.wxpx;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;

public class DownloadActivity extends TabActivity
{

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.download);
		final TabHost tabHost = getTabHost();
		final RadioButton downloadingbtn = (RadioButton) findViewById(R.id.radio_button0);
		final RadioButton downloadedbtn = (RadioButton) findViewById(R.id.radio_button1);
		// Only the first button has a listener; its else branch treats unchecking it as choosing
		// the second tab.
		downloadingbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				if (isChecked)
				{
					downloadingbtn.setTextColor(Color.RED);
					downloadedbtn.setTextColor(Color.GRAY);
					tabHost.setCurrentTab(0);
				} else
				{
					downloadingbtn.setTextColor(Color.GRAY);
					downloadedbtn.setTextColor(Color.RED);
					tabHost.setCurrentTab(1);
				}
			}

		});
		Intent intent = null;
		TabHost.TabSpec spec = null;
		// “正在下载”标签设置
		intent = new Intent().setClass(this, DownloadingScreenActivity.class);
		// Each tab's tag doubles as its indicator label.
		spec = tabHost.newTabSpec("下载中").setIndicator("下载中", null)
				.setContent(intent);
		tabHost.addTab(spec);
		// “已下载”标签设置
		intent = new Intent().setClass(this, DownloadedScreenActivity.class);
		spec = tabHost.newTabSpec("已下载").setIndicator("已下载", null)
				.setContent(intent);
		tabHost.addTab(spec);
		// 设置当前的tab
		tabHost.setCurrentTab(0);
	}
}
