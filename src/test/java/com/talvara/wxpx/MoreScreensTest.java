/*
 * Drives the More screen and the screens reached from it, checking which activity each tap starts
 * and what text each screen shows. It also covers the start-to-guide flow, opened push
 * notifications, the slide menu and the column list. Most tests begin with more(), which launches
 * the news screen through AppTestSupport.launch and follows the More button with
 * AppTestSupport.next. Helpers that read the next started intent remove it from the queue, so each
 * assertion reads the intent produced by the tap just before it. Some tests start the server first
 * and keep the returned ContentServer to change what it serves.
 */
package com.talvara.wxpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {

    /**
     * Reaches the More screen the way a user does: launch lands on the news screen, the More
     * button starts the next activity, and AppTestSupport.next turns that started intent into a
     * live activity. The instanceof check fails early if the button routes elsewhere, so later
     * findViewById calls do not fail with an unrelated null.
     */
    static Activity more() throws Exception {
        Activity news = AppTestSupport.launch();
        news.findViewById(R.id.buttonMore).performClick();
        Activity more = AppTestSupport.next(news);
        assertTrue(more instanceof MoreScreenActivity);
        return more;
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so calling this twice
     * after one click reads a different or null intent, and getComponent would then throw.
     */
    static String opened(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void moreRowsOpenTheirScreensAndTheArrowChangesWhilePressed() throws Exception {
        Activity more = more();
        // rows and screens are parallel arrays, so index i of one must match index i of the other;
        // both bookmark rows map to BookmarkScreenActivity, and only the extra tells them apart.
        int[] rows = { R.id.buttonAbout, R.id.buttonGuide, R.id.buttonHelp, R.id.buttonBookmark, R.id.buttonNewsBookmark,
                R.id.buttonDownloaded, R.id.buttonDownloading, R.id.buttonAuth };
        Class<?>[] screens = { AboutWyolActivity.class, UserGuideActivity.class, HelpScreenActivity.class,
                BookmarkScreenActivity.class, BookmarkScreenActivity.class, DownloadActivity.class,
                DownloadingScreenActivity.class, AuthScreenActivity.class };
        // Each click pushes one intent, and reading it right away keeps the queue in step with the
        // loop index; a row that started nothing would leave intent null and fail at getComponent.
        for (int i = 0; i < rows.length; i++) {
            more.findViewById(rows[i]).performClick();
            Intent intent = shadowOf(more).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Only the video bookmark row is checked for the type extra VOD; the news bookmark
            // row's extra is not asserted.
            if (rows[i] == R.id.buttonBookmark)
                assertEquals("VOD", intent.getStringExtra("type"));
        }
        // The share row starts a SENDTO intent rather than an activity class, so the check is on
        // the action and on the sms_body extra, which must equal the message_share string
        // resource.
        more.findViewById(R.id.buttonMsgShare).performClick();
        Intent sms = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(more.getString(R.string.message_share), sms.getStringExtra("sms_body"));

        Button about = (Button) more.findViewById(R.id.buttonAbout);
        // A synthetic ACTION_DOWN at (5,5), with its down time and event time both set to now,
        // makes the row swap its right-hand compound drawable. The check compares references, so
        // any new drawable object passes, whatever image it holds.
        long t = SystemClock.uptimeMillis();
        android.graphics.drawable.Drawable before = about.getCompoundDrawables()[2];
        about.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(before != about.getCompoundDrawables()[2]);
    }

    @Test
    public void aboutShowsVersionDevelopmentAboutAndContactAndOffersTheUpdate() throws Exception {
        // The server handle is kept so the test can change the APK version the server reports.
        ContentServer server = AppTestSupport.startServer();
        Activity more = more();
        more.findViewById(R.id.buttonAbout).performClick();
        Activity about = AppTestSupport.next(more);
        // Each entry holds the button id name on the About screen, the expected title and the
        // expected detail text. The ids are resolved by name through getIdentifier, which returns
        // 0 for an unknown name, so renaming a layout id leaves no view to click.
        String[][] pages = { { "buttonDevelop", "程序开发", more.getString(R.string.develop_info) },
                { "buttonAbout", "关于我们", "塔瓦拉电视台是本地的综合电视台。" }, { "buttonContact", "联系我们", "电话：0000-12345678" } };
        for (String[] page : pages) {
            about.findViewById(about.getResources().getIdentifier(page[0], "id", about.getPackageName())).performClick();
            Activity detail = AppTestSupport.next(about);
            assertEquals(page[1], ((TextView) detail.findViewById(R.id.textViewTitle)).getText().toString());
            assertEquals(page[2], ((TextView) detail.findViewById(R.id.textViewDetail)).getText().toString());
        }
        // While the server and the app's info report the same version, the version screen shows
        // the logo and the button reads as already up to date.
        about.findViewById(R.id.buttonVersion).performClick();
        Activity version = AppTestSupport.next(about);
        assertEquals(more.getString(R.string.version_info), ((TextView) version.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals(View.VISIBLE, version.findViewById(R.id.logo).getVisibility());
        assertEquals("已是最新版本", ((Button) version.findViewById(R.id.updateButton)).getText().toString());

        // Both the server's apkversion and the application's m_info.apkversion are set to 2.0
        // before the version screen is reopened, and the button then offers an immediate update.
        server.apkversion = "2.0";
        ((WSLHApplication) more.getApplication()).m_info.apkversion = "2.0";
        about.findViewById(R.id.buttonVersion).performClick();
        Activity newer = AppTestSupport.next(about);
        assertEquals("立即更新", ((Button) newer.findViewById(R.id.updateButton)).getText().toString());
        server.apkversion = "1.0";

        // Building AboutScreenActivity directly, with an explicit intent and no clicks, shows that
        // the contact and about texts are filled in on creation, not only after navigating from
        // More.
        Activity plain = Robolectric.buildActivity(AboutScreenActivity.class, new Intent(more, AboutScreenActivity.class)).setup().get();
        assertEquals("电话：0000-12345678", ((TextView) plain.findViewById(R.id.textViewContactText)).getText().toString());
        assertEquals("塔瓦拉电视台是本地的综合电视台。", ((TextView) plain.findViewById(R.id.textViewAboutText)).getText().toString());
    }

    @Test
    public void helpListsEachQuestionAndAnswer() throws Exception {
        Activity more = more();
        more.findViewById(R.id.buttonHelp).performClick();
        Activity help = AppTestSupport.next(more);
        // The help layout is expected to hold exactly two children, and the second one (index 1)
        // carries the download question in textView1 and its answer in textView2.
        ViewGroup pairs = (ViewGroup) help.findViewById(R.id.linearLayout2);
        assertEquals(2, pairs.getChildCount());
        assertEquals("如何下载视频？", ((TextView) pairs.getChildAt(1).findViewById(R.id.textView1)).getText().toString());
        assertEquals("在视频详情页点击下载按钮。", ((TextView) pairs.getChildAt(1).findViewById(R.id.textView2)).getText().toString());
    }

    @Test
    public void theGuideShowsItsPagesOnceAndThenTheStartGoesStraightToTheNews() throws Exception {
        // StartScreenActivity loads from the server before it routes, so the server must be
        // running. waitFor polls until an activity has been started, and peek leaves that intent
        // queued for next to consume.
        AppTestSupport.startServer();
        StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        AppTestSupport.waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        Activity guide = AppTestSupport.next(start);
        assertTrue(guide instanceof UserGuideActivity);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewPager);
        // The guide pager has five pages. The test moves to the last one (index 4) and settles the
        // looper for 100 ms before clicking the start button.
        assertEquals(5, pager.getAdapter().getCount());
        pager.setCurrentItem(4);
        AppTestSupport.settle(100);
        guide.findViewById(R.id.startButton).performClick();
        // Opened from the start screen, the guide's start button goes to the news screen, finishes
        // the guide and sets isFirstIn in app_pref to false (the read defaults to true when the
        // key is unset).
        assertEquals(NewsScreenActivity.class.getName(), opened(guide));
        assertTrue(guide.isFinishing());
        assertTrue(!RuntimeEnvironment.getApplication().getSharedPreferences("app_pref", Context.MODE_PRIVATE).getBoolean("isFirstIn", true));

        // A guide built directly, with no start screen before it, only finishes when start is
        // pressed and starts nothing.
        Activity fromMore = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
        ((ViewPager) fromMore.findViewById(R.id.viewPager)).setCurrentItem(4);
        AppTestSupport.settle(100);
        fromMore.findViewById(R.id.startButton).performClick();
        assertTrue(fromMore.isFinishing());
        assertEquals(null, shadowOf(fromMore).getNextStartedActivity());
    }

    @Test
    public void accountBindingListsThePlatformsAsNotBound() throws Exception {
        Activity more = more();
        more.findViewById(R.id.buttonAuth).performClick();
        Activity auth = AppTestSupport.next(more);
        ListView plats = (ListView) auth.findViewById(R.id.lvPlats);
        // The binding list holds four platforms. Row 1 is rendered through the adapter with a null
        // convertView, and its name view joins the platform name with the not-bound label.
        assertEquals(4, plats.getAdapter().getCount());
        assertEquals("腾讯微博 未绑定", ((TextView) plats.getAdapter().getView(1, null, plats).findViewById(R.id.ctvName)).getText().toString());
    }

    @Test
    public void anOpenedPushNotificationOpensTheArticleOrTheVideoOrTheLink() throws Exception {
        AppTestSupport.launch();
        Context app = RuntimeEnvironment.getApplication();
        // Each push row gives the type, the url and the activity class expected to open. A null
        // class marks the LINK case, where the url itself must be the started intent's data.
        String[][] pushes = { { "NEWS", "http://127.0.0.1:18080/index.php?m=mobile&a=show&catid=1&id=100&typeid=1&siteid=1", NewsDetails.class.getName() },
                { "VOD", "http://127.0.0.1:18080/index.php?m=mobile&a=show&catid=11&id=201&typeid=11&siteid=1", VideoDetails.class.getName() },
                { "LINK", "http://www.tv-station.example/notice", null } };
        for (String[] push : pushes) {
            // The broadcast uses the push library's notification-opened action with the app's
            // package name as its category; the extra is JSON built from the row's type and url.
            Intent opened = new Intent(cn.jpush.android.api.JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(app.getPackageName())
                    .putExtra(cn.jpush.android.api.JPushInterface.EXTRA_NOTIFICATION_TITLE, "推送标题")
                    .putExtra(cn.jpush.android.api.JPushInterface.EXTRA_EXTRA, "{\"type\":\"" + push[0] + "\",\"url\":\"" + push[1] + "\"}");
            // Exactly one receiver must match. With none, the broadcast would be dropped without
            // error and the later getNextStartedActivity would return null.
            assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(opened).size());
            // The receiver's work runs on the looper, so the test settles 50 ms and then reads the
            // started activity from the application's shadow, since no activity is the sender.
            app.sendBroadcast(opened);
            AppTestSupport.settle(50);
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (push[2] != null)
                assertEquals(push[2], started.getComponent().getClassName());
            else
                assertEquals(push[1], started.getDataString());
            // For the VOD push the opened intent also carries the title and the playable file url
            // of the article with id 201 named in the push url.
            if (push[0].equals("VOD")) {
                assertEquals("周末欢乐秀", started.getStringExtra("title"));
                assertEquals("http://127.0.0.1:18080/videos/video201.mp4", started.getStringExtra("videoUrl"));
            }
        }
    }

    @Test
    public void slideMenuOpensScreensAndReloadsTheOpenListInPlace() throws Exception {
        Activity news = AppTestSupport.launch();
        RefreshListView list = (RefreshListView) news.findViewById(R.id.listView1);
        // Waits for the first page of six rows before the menu is touched, so the later column
        // switch shows up as a change to an already loaded list.
        AppTestSupport.waitFor(() -> AppTestSupport.rowTitles(list).size() == 6);
        assertEquals(View.GONE, news.findViewById(R.id.imageView1).getVisibility());
        news.findViewById(R.id.buttonMenu).performClick();
        ListView left = (ListView) news.findViewById(R.id.leftList);
        ListView right = (ListView) news.findViewById(R.id.rightList);
        assertTrue(left.isShown());
        // Left menu row 1 is the news entry, and the right list holds the news columns in a fixed
        // order, beginning with the all-columns entry.
        assertEquals("资讯", ((TextView) left.getAdapter().getView(1, null, left).findViewById(R.id.menubuttontext)).getText().toString());
        List<String> columns = Arrays.asList("全部", "时政", "民生", "体育", "文化");
        for (int i = 0; i < columns.size(); i++)
            assertEquals(columns.get(i), ((TextView) right.getAdapter().getView(i, null, right).findViewById(R.id.itemText)).getText().toString());
        // Clicking right-hand column 3 reloads the same RefreshListView in place with that
        // column's two rows and hides the left menu.
        right.getAdapter().getView(3, null, right).performClick();
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.rowTitles(list).equals(Arrays.asList("马拉松比赛圆满落幕", "本市球队晋级决赛"))));
        assertTrue(!left.isShown());

        // Left entries 0 and 4 start the home and share screens. After entry 3 is clicked, right
        // row 2 starts VodScreenActivity with typeid 12.
        left.getAdapter().getView(0, null, left).findViewById(R.id.menubutton).performClick();
        assertEquals(HomeScreenActivity.class.getName(), opened(news));
        left.getAdapter().getView(4, null, left).findViewById(R.id.menubutton).performClick();
        assertEquals(ShareActivity.class.getName(), opened(news));
        left.getAdapter().getView(3, null, left).findViewById(R.id.menubutton).performClick();
        right.getAdapter().getView(2, null, right).performClick();
        Intent vod = shadowOf(news).getNextStartedActivity();
        assertEquals(VodScreenActivity.class.getName(), vod.getComponent().getClassName());
        assertEquals(12, vod.getIntExtra("typeid", 0));
    }

    @Test
    public void columnListShowsEveryVideoColumnAndARowOpensItsList() throws Exception {
        Activity news = AppTestSupport.launch();
        // The column screen is built directly from an intent, after launch has prepared the app's
        // data.
        Activity columns = Robolectric.buildActivity(ColumnScreenActivity.class, new Intent(news, ColumnScreenActivity.class)).setup().get();
        ListView list = (ListView) columns.findViewById(R.id.listView1);
        List<String> titles = new java.util.ArrayList<String>();
        View row = null;
        // Every adapter row is rendered with a null convertView to read its title, and the
        // documentary row's view is kept so the click below lands on a fully bound row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) v.findViewById(R.id.columnItemTitle)).getText().toString());
            if (titles.get(i).equals("纪录片"))
                row = v;
        }
        assertEquals(Arrays.asList("全部", "新闻视频", "综艺", "纪录片"), titles);
        // The row's left image starts VodScreenActivity with that column's typeid, 13. Building
        // the activity from that same intent shows the list loads only that column's two videos.
        row.findViewById(R.id.imageViewLeftBtn).performClick();
        Intent open = shadowOf(columns).getNextStartedActivity();
        assertEquals(13, open.getIntExtra("typeid", 0));
        Activity vod = Robolectric.buildActivity(VodScreenActivity.class, open).setup().get();
        RefreshListView rows = (RefreshListView) vod.findViewById(R.id.listView1);
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.rowTitles(rows).equals(Arrays.asList("江河纪行", "老街记忆"))));
    }
}
