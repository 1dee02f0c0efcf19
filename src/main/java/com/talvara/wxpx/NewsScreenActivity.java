/*
 * Configures the shared VOD/news screen for news through overrides. These supply the title,
 * layout, footer tab, three tab labels and an adapter. getScreenData copies the news lists, advert
 * and classifications from WSLHApplication. onCreate also initialises ShareSDK, starts
 * FileDownloadService, checks for updates and hands advert image URLs to AdvertiseImageLoader.
 * Back asks for confirmation and then ends the app's process.
 */
package com.talvara.wxpx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import cn.sharesdk.framework.ShareSDK;

public class NewsScreenActivity extends VodNewsScreenActivity {
	/**
	 * Assigned only in getScreenData, so onCreate can read it only after that method has run.
	 */
	private WSLHApplication m_app;
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShareSDK.initSDK(this);
		Intent intent = new Intent(this, FileDownloadService.class);
		startService(intent);
		
		new UpdateManager(this).checkUpdate();
		// Both the app info and its image list may be null; the advert images are refreshed only
		// when both exist.
		if (m_app.m_info != null && m_app.m_info.advertiseImages != null) {
			AdvertiseImageLoader ad_loader = new AdvertiseImageLoader("index_ad", this);
			ad_loader.UpdateImageUrl(m_app.m_info.advertiseImages);
		}
	}

	@Override
	public int getTitleResourceId() {
		return R.string.btn_news;
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public int getFooterSelection() {
		return FooterComponent.ACTIVITY_NEWS;
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.vod;
	}

	@Override
	public int getMainItemIndex() {
		return MenuButton.NEWS_INDEX;
	}

	@Override
	public String[] getButtonTexts() {
		// Labels follow the order latest, hot, top, the same order as the lists set in
		// getScreenData.
		final String[] ret = new String[3];
		
		Resources res = getResources();
		ret[0] = res.getString(R.string.button_latest_news);
		ret[1] = res.getString(R.string.button_hot_news);
		ret[2] = res.getString(R.string.button_top_news);
		
		return ret;
	}
	
	
	@Override
	public VodNewsScreenData getScreenData() {
		m_app = (WSLHApplication) getApplication();
		VodNewsScreenData data = new VodNewsScreenData();
		// With no m_adnb both advert fields are empty strings; otherwise only the first entry's
		// image and link are used.
		data.adImageUrl = m_app.m_adnb == null ? "" : m_app.m_adnb[0].adImageUrl;
		data.adTargetLink = m_app.m_adnb == null ? "" : m_app.m_adnb[0].url;
		
		data.latest = m_app.m_newsToday;
		data.hot = m_app.m_news_hot;
		data.top = m_app.m_news_top;
		
		ClassificationData.ClassificationDataItem[] timeData = m_app.m_vodTime;
		ClassificationData.ClassificationDataItem[] lanMuData = m_app.m_newsLeiXing;
		
		// Two search groups: subtype 0 searches by time using m_vodTime, and subtype 1 searches by
		// column using m_newsLeiXing.
		data.classification = 
			new ClassificationData(new ClassificationData.ClassificationSubTypeData[]{
					new ClassificationData.ClassificationSubTypeData(0, "按时间检索", timeData),
					new ClassificationData.ClassificationSubTypeData(1, "按栏目检索", lanMuData)
				});
		
		return data;
	}

	@Override
	public boolean isVideo() {
		return false;
	}

	@Override
	public VodNewsListAdapter getAdapter(Activity activity, ImageLoader imageLoader, ListItemData[] data, boolean isdisplay, View headview) {
		return new NewsListAdapter(activity, imageLoader, data, isdisplay,headview);
	}

	@Override
	public ListItemData[] getMoreData(final int type, ListItemData[] oldData) {
		if (oldData != null) {
			// Up to five items from the start are appended again.
			final ListItemData[] result = new ListItemData[oldData.length + Math.min(5, oldData.length)];
			int i = 0;
			for(; i<oldData.length; i++) {
				result[i] = oldData[i];
			}
			for (; i<result.length; i++) {
				result[i] = oldData[i - oldData.length];
			}
			return result;
		}
		
		// A null oldData gives null, not an empty array.
		return null;
	}

	@Override
	public boolean isAppJump() {
		return false;
	}
	
	@Override
    public void onBackPressed() {
	String stAlert = String.format(this.getString(R.string.confirm_exit), this.getString(R.string.app_name));
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	// setCancelable(false) keeps Back and outside touches from closing the dialog, so only one of
	// the two buttons does.
	builder.setMessage(stAlert).setTitle(R.string.alert_title).setCancelable(false)
		.setPositiveButton(R.string.st_ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
			// OK ends the app's process, not only this activity.
			NewsScreenActivity.this.finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
		    }
		}).setNegativeButton(R.string.st_cancel, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
			// Cancel only closes the dialog and the screen stays open.
			dialog.cancel();
		    }
		});
	AlertDialog dlg = builder.create();
	dlg.show();
    }
}
