/*
 * Checks the start screen's two routes. With the server up, it loads the site data into
 * WSLHApplication and then starts the user guide on the first run, or the news screen once
 * isFirstIn is false. With the server stopped, it shows a network-error alert whose positive
 * button leads to the news screen. Both tests poll with waitFor, since loading has not finished
 * when setup returns.
 */
package com.talvara.wxpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartScreenActivityTest {

    @Test
    public void loadsTheSiteThenOpensTheGuideOnTheFirstRunAndTheNewsAfterIt() throws Exception {
        AppTestSupport.startServer();
        // By the time an activity has been started, the progress text reads 14/14.
        StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        assertTrue(AppTestSupport.waitFor(() -> shadowOf(start).peekNextStartedActivity() != null));
        assertEquals("14/14", ((TextView) start.findViewById(R.id.tvProgress)).getText().toString());
        assertEquals(UserGuideActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        // The loaded data lands in application fields: site info, two help entries, the stream
        // list, today's news ordered newest first, and the ad texts.
        WSLHApplication app = (WSLHApplication) start.getApplication();
        assertEquals("塔瓦拉电视台", app.m_info.siteName);
        assertEquals(6, app.m_info.firstCount);
        assertEquals(2, app.m_helps.length);
        assertEquals("1", app.m_stream[0].videoUrl);
        assertTrue(app.m_newsToday[0].date.toMillis(false) > app.m_newsToday[1].date.toMillis(false));
        assertEquals("今晚八点直播跨年晚会", app.m_adlt[0].text);

        // commit writes isFirstIn=false before the second start screen reads it, so that run skips
        // the guide, starts the news screen and finishes itself.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_pref", Context.MODE_PRIVATE).edit()
                .putBoolean("isFirstIn", false).commit();
        StartScreenActivity again = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        assertTrue(AppTestSupport.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null));
        assertEquals(NewsScreenActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void withTheServerDownTheAlertOffersTheNewsOrQuits() throws Exception {
        // With the server stopped the load fails, and the alert's message must be net_error_desc.
        // Its positive button finishes the start screen and still starts the news screen.
        AppTestSupport.stopServer();
        StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        assertTrue(AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(start.getString(R.string.net_error_desc), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> start.isFinishing());
        assertEquals(NewsScreenActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
