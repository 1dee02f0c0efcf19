/*
 * Tests the live channel list, its turning ticker, the rate choice that starts the player, and the
 * catch-up programme screen with its day navigation. liveList() sets a Wi-Fi network, launches the
 * app and then builds StreamingScreenActivity directly with an intent from the news activity.
 * ticker() reads the text of the switcher's current view.
 */
package com.talvara.wxpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.format.Time;
import android.view.View;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    static Activity liveList() throws Exception {
        // Set before launch so the screens see a Wi-Fi connection when they start.
        AppTestSupport.network(ConnectivityManager.TYPE_WIFI);
        Activity news = AppTestSupport.launch();
        // The activity is built directly rather than through a footer button, and setup() takes it
        // through create, start and resume.
        return Robolectric.buildActivity(StreamingScreenActivity.class, new Intent(news, StreamingScreenActivity.class))
                .setup().get();
    }

    static String ticker(Activity live) {
        return ((TextView) ((TextSwitcher) live.findViewById(R.id.multiTextSwitcher2)).getCurrentView()).getText().toString();
    }

    @Test
    public void liveListShowsTheChannelsAndATickerThatTurnsAndOpensItsLink() throws Exception {
        Activity live = liveList();
        assertEquals("塔瓦拉 - 直播回看", ((TextView) live.findViewById(R.id.titleText)).getText().toString());
        ListView channels = (ListView) live.findViewById(R.id.listView1);
        assertEquals(3, channels.getAdapter().getCount());
        assertEquals("新闻频道", ((TextView) channels.getAdapter().getView(1, null, channels)
                .findViewById(R.id.textViewTitle)).getText().toString());
        // The ticker starts on its first entry.
        assertEquals("今晚八点直播跨年晚会", ticker(live));
        AppTestSupport.settle(3100);
        TextSwitcher switcher = (TextSwitcher) live.findViewById(R.id.multiTextSwitcher2);
        TextView second = (TextView) switcher.getChildAt(0);
        // After the wait the switcher has turned, but which of its two children holds the new text
        // depends on how many switches ran, so both children are checked.
        if (!second.getText().toString().equals("新闻频道全天直播"))
            second = (TextView) switcher.getChildAt(1);
        assertEquals("新闻频道全天直播", second.getText().toString());
        second.performClick();
        // Tapping a ticker entry opens its link as a view intent.
        assertEquals("http://www.tv-station.example/livetext/1", shadowOf(live).getNextStartedActivity().getDataString());
        assertEquals(View.VISIBLE, live.findViewById(R.id.imageViewAD).getVisibility());
    }

    @Test
    public void aChannelsRateChoiceOpensThePlayerOnItsStream() throws Exception {
        Activity live = liveList();
        ListView channels = (ListView) live.findViewById(R.id.listView1);
        // The channel at position 1 with rate item 1 must start the player on that channel's 1000
        // stream.
        channels.getAdapter().getView(1, null, channels).findViewById(R.id.buttonPlay).performClick();
        AlertDialog rates = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("高清", rates.getListView().getAdapter().getItem(1));
        shadowOf(rates).clickOnItem(1);
        Intent play = shadowOf(live).getNextStartedActivity();
        assertEquals(VideoScreenActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://live.tv-station.example/hls-live/livepkgr/_definst_/wslhevent/hls_pindao_2_1000.m3u8",
                play.getStringExtra("url"));
    }

    @Test
    public void catchUpOpensForAChannelAndMovesBetweenDaysNotPastToday() throws Exception {
        Activity live = liveList();
        ListView channels = (ListView) live.findViewById(R.id.listView1);
        channels.getAdapter().getView(0, null, channels).findViewById(R.id.buttonPlayRecorded).performClick();
        Activity epg = AppTestSupport.next(live);
        assertTrue(epg instanceof EPGScreenActivity);
        TextView title = (TextView) epg.findViewById(R.id.textViewTitle);
        Time today = new Time();
        today.setToNow();
        // Time.month is zero-based, hence the +1, and both parts are zero-padded: March 5 gives
        // "[03/05]".
        String todayTitle = String.format("综合频道[%02d/%02d]", today.month + 1, today.monthDay);
        assertEquals(todayTitle, title.getText().toString());
        assertEquals(0, ((ListView) epg.findViewById(R.id.listView1)).getAdapter().getCount());
        // Next on today's page leaves the title unchanged, because the screen does not move past
        // today.
        epg.findViewById(R.id.buttonNext).performClick();
        assertEquals(todayTitle, title.getText().toString());
        epg.findViewById(R.id.buttonPrev).performClick();
        Time yesterday = new Time();
        // Yesterday is computed as exactly 24 hours before now. Prev must show that date, and Next
        // at 488 must return to today.
        yesterday.set(today.toMillis(true) - 24 * 3600 * 1000L);
        assertEquals(String.format("综合频道[%02d/%02d]", yesterday.month + 1, yesterday.monthDay), title.getText().toString());
        epg.findViewById(R.id.buttonNext).performClick();
        assertEquals(todayTitle, title.getText().toString());
    }
}
