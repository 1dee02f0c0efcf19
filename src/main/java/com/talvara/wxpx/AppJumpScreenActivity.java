/*
 * Configures the shared VodNewsScreenActivity news screen through its hook methods: layout, title,
 * footer tab, three list button labels, adapter, and data. Most data is read from the application,
 * while the column categories are fetched from the network. onCreate runs the base setup first,
 * then initialises ShareSDK, starts FileDownloadService, checks for an update and refreshes the
 * home advertisement image.
 */
package com.talvara.wxpx;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import cn.sharesdk.framework.ShareSDK;

public class AppJumpScreenActivity extends VodNewsScreenActivity { 
	private WSLHApplication m_app; 
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    
    	super.onCreate(savedInstanceState);		

        ShareSDK.initSDK(this);
        Intent intent = new Intent(this, FileDownloadService.class);
        startService(intent);
        
    	UpdateManager updateManager = new UpdateManager(this);
		// 检查软件更新
		updateManager.checkUpdate();	
		
		    //加载主页广告
		   if(m_app.m_info != null && m_app.m_info.advertiseImages != null){
			   // m_app is assigned only in getScreenData, so the check above reads it after the
			   // base onCreate. The "index_ad" key selects the preference entry that records the
			   // home advertisement.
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
		return FooterComponent.ACTIVITY_HOME;
	}

	@Override
	public int getLayoutId() {
		return R.layout.vod;
	}

	@Override
	public String[] getButtonTexts() {
		String[] ret = new String[3];
        Resources res = getResources();
		ret[0] =  res.getString(R.string.button_latest_news); 
		ret[1] =  res.getString(R.string.button_hot_news);
		ret[2] =  res.getString(R.string.button_top_news);
		return ret;
	}

	@Override
	public VodNewsScreenActivity.VodNewsScreenData getScreenData() {
		
	    m_app = (WSLHApplication) getApplication();
		VodNewsScreenActivity.VodNewsScreenData data = new VodNewsScreenActivity.VodNewsScreenData();
		// A null m_adnb gives empty strings. Otherwise only the first entry is used, so a non-null
		// array needs at least one element.
		data.adImageUrl = m_app.m_adnb == null? "" : m_app.m_adnb[0].adImageUrl;
		data.adTargetLink = m_app.m_adnb == null? "" : m_app.m_adnb[0].url;
		data.latest = m_app.m_newsToday;
		data.hot = m_app.m_news_hot;
		data.top = m_app.m_news_top;
		ClassificationData.ClassificationDataItem[] timeData = m_app.m_vodTime;
		ClassificationData.ClassificationDataItem[] lanMuData = getLanMuData();
        // Two search groups are built: index 0 searches by time using the application's cached
        // data, and index 1 searches by column using a network request.
        data.classification = new ClassificationData(new ClassificationData.ClassificationSubTypeData[] {
				new ClassificationData.ClassificationSubTypeData(0, "按时间检索", timeData),
				new ClassificationData.ClassificationSubTypeData(1, "按栏目检索", lanMuData) });
		return data;
	}

	@Override
	public VodNewsListAdapter getAdapter(Activity a,  ImageLoader il,
			ListItemData[] d, boolean isdisplay, View headview) {
		// When noGallery is set, the header view is replaced by null, so the list has no gallery
		// header.
		return noGallery ? new NewsListAdapter(a,il,d,isdisplay,null,no_displayThumbnail)
		    :new NewsListAdapter(a,il,d,isdisplay,headview,no_displayThumbnail);
	}

	@Override
	public ListItemData[] getMoreData(int type, ListItemData[] oldData) {
		// Returns the old items followed by a repeat of the first five, e.g. 7 items become 12
		// with items 0 to 4 appended again; fewer than five are all repeated. Null input gives
		// null.
		if(oldData != null) {
			ListItemData[] result = new ListItemData[oldData.length + Math.min(5, oldData.length)];
			int i;
			for(i = 0; i < oldData.length; i ++) {
				result[i] = oldData[i];
			}
			for(; i < result.length; i ++) {
				result[i] = oldData[i - oldData.length];
			}
			return result;
		}
		return null;
	}

	@Override
	public boolean isVideo() {
		return false;
	}
	
	@Override
	public boolean getIsGallery() {
		return noGallery;
	}
	
	@Override
	public boolean isAppJump() {
		// Tells the base screen that this is the app-jump variant of the news screen.
		return true;
	}
	
	//获取栏目数据
		public ClassificationData.ClassificationDataItem[] getLanMuData() {
		  		
			// Requests the column list for appID over the network and parses each "fenlei" element
			// into an item. A null result would throw at the loop below.
			ClassificationData.ClassificationDataItem[] lanMuData = (ClassificationData.ClassificationDataItem[]) Utils.getObjectsFromXml(
		    			Utils.getNetXml(" http://www.tv-station.example/index.php?m=mobile&siteid=1&a=mobile_type&parentid=" + appID
		    					, true, this, null),
		    			
		    			
						"com.talvara.wxpx.ClassificationData::ClassificationDataItem",
						"fenlei");
			
			// Only logs each column's label and id.
			for (int i = 0; i < lanMuData.length; i++) {
				
		        	System.out.println("--****erji--" + lanMuData[i].label +"  id" +lanMuData[i].id);				
			}

			return lanMuData;
		}
}
