/*
 * Exercises the list screens: the news list with its columns, orders, search, paging, filter panel
 * and pull-to-refresh, plus the video list, the app-jump list, the footer tabs and the banner
 * gallery. Row titles come from AppTestSupport.rowTitles on the RefreshListView. rowsAfter
 * snapshots the rows, runs an action and polls until the rows change, so each refetch is awaited
 * without a fixed sleep. Every test starts from launch(), which opens NewsScreenActivity, and
 * waits for its first six rows.
 */
package com.talvara.wxpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    private static List<String> rowsOf(Activity screen) {
        return AppTestSupport.rowTitles((RefreshListView) screen.findViewById(R.id.listView1));
    }

    /** Does action, then waits until the list shows other rows than before; returns them. */
    private static List<String> rowsAfter(Activity screen, Runnable action) {
        // The snapshot is taken before the action runs, and the rows are read again after the
        // wait, so the caller gets whatever the list shows at that point.
        List<String> before = rowsOf(screen);
        action.run();
        AppTestSupport.waitFor(() -> !rowsOf(screen).equals(before));
        return rowsOf(screen);
    }

    private static Activity newsScreen() throws Exception {
        Activity news = AppTestSupport.launch();
        assertTrue(news instanceof NewsScreenActivity);
        // Six rows is the first page the server returns for the default list.
        AppTestSupport.waitFor(() -> rowsOf(news).size() == 6);
        return news;
    }

    @Test
    public void newsListRefetchesForColumnOrderSearchAndMore() throws Exception {
        Activity news = newsScreen();
        RadioGroup columns = (RadioGroup) news.findViewById(R.id.group1);
        assertEquals("全部", ((TextView) columns.getChildAt(0)).getText().toString());
        assertTrue(((SegmentedControlButton) columns.getChildAt(0)).isChecked());
        assertEquals("市政府召开常务会议", rowsOf(news).get(0));

        // Clicking the third column refetches its rows, and the first three must be that column's
        // articles.
        assertEquals(Arrays.asList("地铁新线今日开通", "菜价平稳供应充足", "冬季供暖全面启动"),
                rowsAfter(news, () -> columns.getChildAt(2).performClick()).subList(0, 3));
        assertTrue(((SegmentedControlButton) columns.getChildAt(2)).isChecked());

        // Returning to the first column and waiting for six rows makes the next snapshot the full
        // list, so the hot-order change is what rowsAfter detects.
        columns.getChildAt(0).performClick();
        AppTestSupport.waitFor(() -> rowsOf(news).size() == 6);
        assertEquals("人大代表调研社区养老",
                rowsAfter(news, () -> news.findViewById(R.id.buttonHot).performClick()).get(0));

        EditText search = (EditText) news.findViewById(R.id.editText1);
        search.requestFocus();
        // The shadow's current focus is set as well, so code that reads the activity's current
        // focus finds the search box.
        shadowOf(news).setCurrentFocus(search);
        search.setText("供暖");
        assertEquals(Arrays.asList("冬季供暖全面启动"),
                rowsAfter(news, () -> news.findViewById(R.id.button1).performClick()));

        // Restores the newest order and waits for its six rows before paging.
        news.findViewById(R.id.buttonNew).performClick();
        AppTestSupport.waitFor(() -> rowsOf(news).size() == 6);
        RefreshListView list = (RefreshListView) news.findViewById(R.id.listView1);
        // The last adapter position is the load-more button, not an article. Clicking it appends
        // the next page, growing the list from 6 to 10 rows.
        Button more = (Button) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals(10, rowsAfter(news, () -> more.performClick()).size());
    }

    @Test
    public void filterPanelPicksTheTimeAndPullToRefreshShowsNewArticles() throws Exception {
        Activity news = newsScreen();
        news.findViewById(R.id.buttonShowTypes).performClick();
        // Gives the filter panel time to open and fill before its table is read.
        AppTestSupport.settle(1500);
        // The first child of the category container holds the table of time choices, and its first
        // cell is the one-day option.
        TableLayout times = (TableLayout) ((ViewGroup) news.findViewById(R.id.linearLayoutCategoryContainer))
                .getChildAt(0).findViewById(R.id.tableLayout1);
        Button oneDay = (Button) ((TableRow) times.getChildAt(0)).getChildAt(0);
        assertEquals("一天内", oneDay.getText().toString());
        assertEquals(Arrays.asList("市政府召开常务会议", "地铁新线今日开通"), rowsAfter(news, () -> oneDay.performClick()));

        AppTestSupport.startServer().articles.add(new standin.ContentServer.Article(999, "n", 1, "刚刚发布的新闻",
                "本台记者", "时政", 1, 1, java.time.OffsetDateTime.now(), "<p>刚刚</p>"));
        RefreshListView list = (RefreshListView) news.findViewById(R.id.listView1);
        // The pull starts at y=10 and moves from 30 to 490 in 20 px steps before lifting at 500.
        // This drags the list far enough down to trigger a refresh, which must bring the new
        // article to the top.
        List<String> refreshed = rowsAfter(news, () -> {
            long t = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
            for (int y = 30; y <= 500; y += 20)
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 520, MotionEvent.ACTION_UP, 50, 500, 0));
        });
        assertEquals("刚刚发布的新闻", refreshed.get(0));
        AppTestSupport.startServer().articles.removeIf(a -> a.id == 999);
    }

    @Test
    public void videoListPlaysTheChosenRateAndTheMobileWarningCanStopIt() throws Exception {
        Activity news = newsScreen();
        news.findViewById(R.id.buttonVod).performClick();
        Activity vod = AppTestSupport.next(news);
        assertTrue(vod instanceof VodScreenActivity);
        AppTestSupport.waitFor(() -> rowsOf(vod).size() == 6);
        assertEquals("晚间新闻", rowsOf(vod).get(0));
        RefreshListView list = (RefreshListView) vod.findViewById(R.id.listView1);
        ViewGroup row = (ViewGroup) list.getAdapter().getView(2, null, list);

        ConnectivityManager cm = (ConnectivityManager) vod.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With Wi-Fi active, the play button offers the rate list directly. Choosing item 1 starts
        // the player on that video's 1000 file.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        row.findViewById(R.id.imageViewPlayBtn).performClick();
        AlertDialog rates = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("高清", rates.getListView().getAdapter().getItem(1));
        shadowOf(rates).clickOnItem(1);
        Intent play = shadowOf(vod).getNextStartedActivity();
        assertEquals(VideoScreenActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/videos/video200_1000.mp4", play.getStringExtra("url"));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() ->
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick());
        row.findViewById(R.id.imageViewPlayBtn).performClick();
        assertEquals(null, shadowOf(vod).getNextStartedActivity());
    }

    @Test
    public void appJumpListShowsTheAppsColumnsAndGoesBackHome() throws Exception {
        Activity news = newsScreen();
        Activity jump = AppTestSupport.openApp(news, "本地资讯");
        assertTrue(jump instanceof AppJumpScreenActivity);
        assertEquals("本地资讯", ((TextView) jump.findViewById(R.id.tvname)).getText().toString());
        RadioGroup columns = (RadioGroup) jump.findViewById(R.id.group1);
        // The column labels are found by their position after "全部" among all the screen's texts,
        // so other texts before them do not matter.
        List<String> texts = AppTestSupport.texts(jump);
        assertEquals(Arrays.asList("全部", "时政", "体育", "文化"), texts.subList(texts.indexOf("全部"), texts.indexOf("全部") + 4));
        AppTestSupport.waitFor(() -> rowsOf(jump).size() == 6);
        assertEquals(Arrays.asList("市政府召开常务会议", "马拉松比赛圆满落幕", "博物馆推出冬季特展", "新一轮城市规划公布",
                "本市球队晋级决赛", "非遗传承人走进校园"), rowsOf(jump));
        // The third column narrows the six rows to its two articles.
        assertEquals(Arrays.asList("马拉松比赛圆满落幕", "本市球队晋级决赛"), rowsAfter(jump, () -> columns.getChildAt(2).performClick()));
        jump.findViewById(R.id.footback2).performClick();
        assertEquals(HomeScreenActivity.class.getName(), shadowOf(jump).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void footerTabsOpenTheirScreensAndMarkTheCurrentOne() throws Exception {
        Activity news = newsScreen();
        assertTrue(news.findViewById(R.id.buttonNews).isSelected());
        // The current tab is marked both by its selected state and by red text.
        assertEquals(android.graphics.Color.RED, ((Button) news.findViewById(R.id.buttonNews)).getCurrentTextColor());
        int[] tabs = { R.id.buttonHome, R.id.buttonVod, R.id.buttonMore };
        Class<?>[] screens = { HomeScreenActivity.class, VodScreenActivity.class, MoreScreenActivity.class };
        // Each tab click starts its own screen and moves the selected state away from the news
        // tab.
        for (int i = 0; i < tabs.length; i++) {
            news.findViewById(tabs[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
            assertTrue(news.findViewById(tabs[i]).isSelected());
            assertTrue(!news.findViewById(R.id.buttonNews).isSelected());
        }
    }

    @Test
    public void bannerGalleryAdvancesByItselfAndOpensTheTappedItem() throws Exception {
        Activity news = newsScreen();
        TextView title = (TextView) news.findViewById(R.id.textViewTitle);
        String first = title.getText().toString();
        // Waits long enough for the gallery to advance by itself, so the title must have changed.
        AppTestSupport.settle(3500);
        assertNotEquals(first, title.getText().toString());
        SlideOnePageGallery gallery = (SlideOnePageGallery) news.findViewById(R.id.gallery);
        // Tapping position 0 opens details for the first item, whose title is the one shown before
        // the gallery advanced.
        gallery.performItemClick(null, 0, 0);
        Intent details = shadowOf(news).getNextStartedActivity();
        assertEquals(NewsDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(first, details.getStringExtra("title"));
    }
}
