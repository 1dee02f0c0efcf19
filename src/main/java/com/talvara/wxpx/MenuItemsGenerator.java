/*
 * Builds the SlideMenuItem array that MenuButton shows once per generator instance and caches it,
 * drawing news categories, streams, VOD columns and configured app items from WSLHApplication. It
 * also answers index lookups on that cached array. GetAppMenuData must run before the lookups, and
 * until then GetSubMenuItemIndex returns -1 and getActivityIndex has no array to scan.
 */
package com.talvara.wxpx;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.talvara.wxpx.AppsComponent.AppItem;
import com.talvara.wxpx.SlideMenuItem.Subitem;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuItemsGenerator
{
	private SlideMenuItem[] menudata;

	private WSLHApplication app;

	public SlideMenuItem[] GetAppMenuData(Activity activity)
	{

		// Later calls ignore their activity and return the same objects, which MenuButton then
		// mutates.
		if (menudata == null) {

			app = (WSLHApplication) activity.getApplication();

			// There are six fixed entries plus one per app item. With 3 app items the array has 9
			// slots, with apps at 5 to 7 and More at 8.
			menudata = new SlideMenuItem[app.appItems.length + 6];

			SlideMenuItem item = new SlideMenuItem(R.drawable.main_home,R.drawable.main_home, null,null, "首页", HomeScreenActivity.class, null,null);
			menudata[0] = item;
			SlideMenuItem.Subitem[] subitems;

			ArrayList<Subitem> subitems_al = new ArrayList<Subitem>();

			// news is at index 1

			for (int i = 0; i < app.m_newsLeiXing.length; i++) {
				HashMap<String, String> subitem_params = new HashMap<String, String>();
				subitem_params.put("typeid", String.valueOf(app.m_newsLeiXing[i].id));

				// Positive ids are appended in order, and a non-positive id becomes the "all"
				// entry inserted at the front. For example, ids 3, 0, 5 give all, 3, 5.
				if (app.m_newsLeiXing[i].id > 0) {
					Subitem subitem = item.new Subitem(app.m_newsLeiXing[i].label, subitem_params);
					subitems_al.add(subitem);

				} else {
					Subitem subitem = item.new Subitem(activity.getString(R.string.alltag),subitem_params);
					subitems_al.add(0, subitem);

				}

			}

			subitems = subitems_al.toArray(new Subitem[0]);
			subitems_al.removeAll(subitems_al);

			item = new SlideMenuItem(R.drawable.main_news,R.drawable.main_news_on, null,null, "资讯", NewsScreenActivity.class,
					subitems,null);
			menudata[1] = item;

			// streaming is at index 2
			subitems = new SlideMenuItem.Subitem[app.m_stream.length];

			for (int i = 0; i < app.m_stream.length; i++) {
				Subitem subitem = item.new Subitem(app.m_stream[i].title, null);

				// The adapter exists only for getStreamingUrls. Its first URL becomes the url
				// parameter, so each stream must yield at least one.
				StreamingListAdapter adapter = new StreamingListAdapter(activity,
						null, null);

				String[] rateUrls = adapter.getStreamingUrls(app.m_stream[i]);

				subitem.sub_activity = VideoScreenActivity.class;
				HashMap<String, String> subitem_params = new HashMap<String, String>();
				subitem_params.put("url", rateUrls[0]);

				subitem.params = subitem_params;

				subitems[i] = subitem;

			}

			item = new SlideMenuItem(R.drawable.main_live,R.drawable.main_live_on, null,null, "直播", StreamingScreenActivity.class,
					subitems,null);
			menudata[2] = item;

			// VOD is at index 3

			subitems = new Subitem[app.m_vodLanMu.length];

			for (int i = 0; i < app.m_vodLanMu.length; i++) {
				HashMap<String, String> subitem_params = new HashMap<String, String>();
				subitem_params.put("typeid", String.valueOf(app.m_vodLanMu[i].id));

				if (app.m_vodLanMu[i].id > 0) {
					Subitem subitem = item.new Subitem(app.m_vodLanMu[i].label, subitem_params);
					subitems_al.add(subitem);

				} else {
					Subitem subitem = item.new Subitem(activity.getString(R.string.alltag),subitem_params);
					subitems_al.add(0, subitem);

				}

			}

			subitems = subitems_al.toArray(new Subitem[0]);
			subitems_al.removeAll(subitems_al);

			SlideMenuItem item1 = new SlideMenuItem(R.drawable.main_video_icon,R.drawable.main_video_icon_on, null,null, "点播", VodScreenActivity.class,
					subitems,null);
			menudata[3] = item1;

			// Bao liao is at index 4

			SlideMenuItem item2 = new SlideMenuItem(R.drawable.main_baoliao_icon,R.drawable.main_baoliao_icon_on, null,null, "爆料", ShareActivity.class,
					null,null);
			menudata[4] = item2;

			// application item is at from index 5

			int index = 5;

			// Types are matched case-insensitively, and any other type keeps the activity already
			// set on the AppItem.
			for (AppItem appitem : app.appItems) {

				if (appitem.appitemtype.equalsIgnoreCase("WEBVIEW")) {
					appitem.activity = WebViewActivity.class;
				} else if (appitem.appitemtype
						.equalsIgnoreCase("PLAYVIDEO")) {
					appitem.activity = VideoScreenActivity.class;
				} else if (appitem.appitemtype.equalsIgnoreCase("vod_list")) {
					appitem.activity = VodScreenActivity.class;
				} else if (appitem.appitemtype
						.equalsIgnoreCase("news_list")) {
					appitem.activity = NewsScreenActivity.class;
				}

				HashMap<String, String> item_params = new HashMap<String, String>();
				if (appitem.appDirName != null) {
					item_params.put("appDirName", appitem.appDirName);

				}

				if (appitem.appDirName != null) {
					item_params.put("appName", appitem.appName);

				}

				if (appitem.appDirName != null) {
					item_params.put("url", appitem.extLink);

				}
				if (appitem.appDirName != null) {
					item_params.put("moduleRoot", appitem.moduleRoot);

				}

				if (appitem.typeid != 0) {
					item_params.put("typeid", String.valueOf(appitem.typeid));

				}

				// background_src -1 makes the left list load these icons by URL. Every ".png" in
				// the names becomes "_3.png", so a.png becomes a_3.png.
				item2 = new SlideMenuItem(-1,-1,appitem.ico.replace(".png", "_3.png"),appitem.icoPress.replace(".png", "_3.png"),
						appitem.appName, appitem.activity, null, item_params);

				menudata[index] = item2;

				index++;

			}

			// more is the last item, after the application items

			item2 = new SlideMenuItem(R.drawable.main_more,R.drawable.main_more_press, null,null, "更多", MoreScreenActivity.class,
					GetMoreData(item2), null);
			// index is now 5 plus the app count, which is the last slot.
			menudata[index] = item2;
		}

		return menudata;

	}

	/**
	 * Every sub entry of main_id must carry a numeric typeid, as news and VOD entries do. Stream
	 * entries hold only url, which would make parseInt fail.
	 */
	public int GetSubMenuItemIndex(int main_id, int typeid) {

		if (menudata == null) {
			return -1;
		}
		SlideMenuItem item = menudata[main_id];

		if (item.subitems != null) {

			for (int i = 0; i < item.subitems.length; i++) {

				if (typeid == Integer.parseInt(item.subitems[i].params
						.get("typeid"))) {
					return i;
				}

			}

		}

		return -1;
	}

	/**
	 * This reads the app field, so it must run after GetAppMenuData sets it. Video bookmarks go to
	 * slot 1 and news bookmarks to slot 2.
	 */
	public SlideMenuItem.Subitem[] GetMoreData(SlideMenuItem menuitem) {

		SlideMenuItem.Subitem[] subitems = new Subitem[9];

		SlideMenuItem.Subitem item = menuitem.new Subitem("短信分享客户端", null);
		// With an Intent set, MenuButton sends this intent with sms_body as an extra instead of
		// starting an activity class.
		item.intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		item.params = new HashMap<String, String>();// Do not null it, we will
													// set sms_body parameter
													// into this
		item.params
				.put("sms_body", app.getString(R.string.message_share));

		subitems[0] = item;

		item = menuitem.new Subitem("资讯收藏", null);
		item.sub_activity = BookmarkScreenActivity.class;
		subitems[2] = item;

		item = menuitem.new Subitem("视频收藏", null);
		HashMap<String, String> subitem_params = new HashMap<String, String>();
		subitem_params.put("type", "VOD");
		item.params = subitem_params;
		item.sub_activity = BookmarkScreenActivity.class;
		subitems[1] = item;

		item = menuitem.new Subitem("下载完成", null);
		item.sub_activity = DownloadedScreenActivity.class;
		subitems[3] = item;

		item = menuitem.new Subitem("正在下载", null);
		item.sub_activity = DownloadingScreenActivity.class;
		subitems[4] = item;

		item = menuitem.new Subitem("帐号绑定", null);
		item.sub_activity = AuthScreenActivity.class;
		subitems[5] = item;

		item = menuitem.new Subitem("软件介绍", null);
		item.sub_activity = UserGuideActivity.class;
		subitems[6] = item;

		item = menuitem.new Subitem("使用帮助", null);
		item.sub_activity = HelpScreenActivity.class;
		subitems[7] = item;

		item = menuitem.new Subitem("关于我们", null);
		item.sub_activity = AboutWyolActivity.class;
		subitems[8] = item;
		return subitems;
	}

	/**
	 * Returns the first main position with exactly this class, or -1. An app item mapped to
	 * NewsScreenActivity therefore yields 1.
	 */
	public int getActivityIndex(Class<?> activityclass) {

		for (int i = 0; i < menudata.length; i++) {
			SlideMenuItem menuitem = menudata[i];

			if ((menuitem.response_activity != null)
					&& (menuitem.response_activity == activityclass))
				return i;

		}

		return -1;

	}

}
