/*
 * Configures the shared video/news screen for on-demand video: title, footer tab, layout, main
 * menu index and three tab labels. Its screen data comes from lists already held by the
 * application object: the ad, latest, hot and top lists, and two classification groups. Rows are
 * built by VodListAdapter, and getMoreData makes a longer list from the one already shown.
 */
package com.talvara.wxpx;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

public class VodScreenActivity extends VodNewsScreenActivity {
	private WSLHApplication m_app;
	@Override
    public int getTitleResourceId() { return R.string.btn_vod; }
    
    @Override
    public int getFooterSelection() { return FooterComponent.ACTIVITY_VOD; }	

	@Override
	public int getLayoutId() {
		return R.layout.vod;
	}
	
	@Override
    public Activity getActivity() { return this; }

	@Override
	public int getMainItemIndex() {
		return MenuButton.VOD_INDEX;
	}

	@Override
	public String[] getButtonTexts() {
		// Labels are ordered latest, hot, top, matching data.latest, data.hot and data.top.
		String[] ret = new String[3];
		Resources res = getResources();
		ret[0] = res.getString(R.string.button_latest_video);
		ret[1] = res.getString(R.string.button_hot_video);
		ret[2] = res.getString(R.string.button_top_video);
		return ret;
	}

	@Override
	public VodNewsScreenData getScreenData() {
		VodNewsScreenData data = new VodNewsScreenData();
		m_app = (WSLHApplication)getApplication();
		// Uses the first ad entry; when the application has no ad array, both ad fields are empty
		// strings.
		data.adImageUrl = m_app.m_advb == null ? "" : m_app.m_advb[0].adImageUrl;
		data.adTargetLink = m_app.m_advb == null ? "" : m_app.m_advb[0].url;
        data.latest = m_app.m_vodNew;
        data.hot = m_app.m_vodHot;
        data.top = m_app.m_vodScore;
        ClassificationData.ClassificationDataItem[] timeData = m_app.m_vodTime;
        ClassificationData.ClassificationDataItem[] lanMuData = m_app.m_vodLanMu;
        // Two search groups: id 0 filters by time and id 1 by column, each backed by its list from
        // the application.
        data.classification = new ClassificationData(new ClassificationData.ClassificationSubTypeData[] {
            new ClassificationData.ClassificationSubTypeData(0, "按时间检索", timeData),
            new ClassificationData.ClassificationSubTypeData(1, "按栏目检索", lanMuData)
            });
		return data;
	}

	@Override
	public VodNewsListAdapter getAdapter(Activity a, ImageLoader b, ListItemData[] d, boolean displayread, View headview)
	{
		// displayread and the header are passed through, so the list gets its header row.
		return new VodListAdapter(a, b, d, displayread, headview);
	}

	@Override
	public boolean isAppJump() {
		return false;
	}

	@Override
	public ListItemData[] getMoreData(int type, ListItemData[] oldData) {
		
		// With no current list there is nothing to extend, and null is returned.
		if(oldData == null)
        	return null;
        // Appends up to 5 items copied from the start of oldData. Length 10 gives 15, with
        // result[10..14] equal to oldData[0..4]; length 3 gives 6.
        ListItemData[] result = new ListItemData[oldData.length + Math.min(5, oldData.length)];
        int i = 0;
        for(i = 0; i < oldData.length; i++)
        	result[i] = oldData[i];
        // Here i - oldData.length starts again from 0, so the tail repeats the start of oldData.
        for(; i < result.length; i++)
        	result[i] = oldData[i - oldData.length];
        return result;
	}

	@Override
	public boolean isVideo() {
		return true;
	}    
}
