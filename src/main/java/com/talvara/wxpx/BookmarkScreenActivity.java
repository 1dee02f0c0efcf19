/*
 * Shows saved bookmarks: news by default, or video-on-demand when the launching intent's type
 * extra is VOD, each read from its own file. The list is reloaded from that file on every resume.
 * The image loader thread is resumed and paused with the activity, and its cache is cleared on
 * destroy.
 */
package com.talvara.wxpx;

import android.os.Bundle;

public class BookmarkScreenActivity extends BaseActivity
{
	private ImageLoader m_imageLoader = null;

	private String bookmark_type = null;
	private String bookmark_file = null;

	public void onCreate(Bundle savedInstanceState)
	{
		super.create(savedInstanceState, R.layout.bookmark);

		super.setTitle("我的收藏");

		Bundle bundle = getIntent().getExtras();

		bookmark_type = "NEWS";
		bookmark_file = "newsbookmarks.xml";

		// Case-insensitive match; a missing bundle or any other type keeps the news defaults.
		if (bundle != null
				&& "VOD".equalsIgnoreCase(bundle.getString("type")))
		{
			bookmark_type = "VOD";
			bookmark_file = "bookmarks.xml";
		}

		m_imageLoader = new ImageLoader(this);
	}

	public void onResume()
	{
		super.onResume();

		FooterComponent footerComponent = (FooterComponent) findViewById(R.id.footerMore);
		footerComponent.setCurrentActivity(FooterComponent.ACTIVITY_MORE);

		m_imageLoader.resumeThread();

		FixedListView lv = (FixedListView) findViewById(R.id.linearLayoutFLV);
		// Reading the file on each resume, not once in onCreate, means changes made while the
		// screen was away are shown.
		lv.setViewInfo(this, m_imageLoader, bookmark_type, Utils
				.unserializeData(this, bookmark_file));
	}

	public void onPause()
	{
		super.onPause();
		m_imageLoader.pauseThread();
	}

	public void onDestroy()
	{
		// The cache is cleared before super.onDestroy runs.
		m_imageLoader.clearCache(true);
		super.onDestroy();
	}
}
