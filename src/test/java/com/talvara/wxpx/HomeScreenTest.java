/*
 * Drives the home screen in Robolectric. Each test launches the app, presses the home footer
 * button and works on the HomeScreenActivity that opens. Helpers find app icons across the
 * flipper's grid pages and build a horizontal swipe from three touch events. Tests that need the
 * backend share the server object returned by AppTestSupport.startServer(): they read its latest
 * captcha or set its apkversion. Asynchronous results are polled with AppTestSupport.waitFor or
 * given time with settle.
 */
package com.talvara.wxpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Runs after every test, so each test starts with the site advertising "1.0". The update test
     * raises it to "1.1", and without this reset every later home launch would also show the
     * update offer.
     */
    @After
    public void noUpdate() throws Exception {
        AppTestSupport.startServer().apkversion = "1.0";
    }

    /**
     * launch() opens the news screen first, so the home screen is reached through its footer
     * button. AppTestSupport.next returns the activity that click started, and the instanceof
     * check fails early if that button opens some other screen.
     */
    private static Activity home() throws Exception {
        Activity news = AppTestSupport.launch();
        news.findViewById(R.id.buttonHome).performClick();
        Activity home = AppTestSupport.next(news);
        assertTrue(home instanceof HomeScreenActivity);
        return home;
    }

    /** The app icon of the grid's page that shows appName. */
    private static View appIcon(Activity home, String appName) {
        // Walks every flipper page and asks each adapter for a fresh cell (null convertView) at
        // every position, matching on the label text. It returns the icon view because the icon
        // carries the click handler the tests use, and it throws instead of returning null so a
        // missing app fails with its name.
        ViewFlipper flipper = (ViewFlipper) home.findViewById(R.id.viewFlipper);
        for (int p = 0; p < flipper.getChildCount(); p++) {
            GridView grid = (GridView) flipper.getChildAt(p);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                View cell = grid.getAdapter().getView(i, null, grid);
                if (((TextView) cell.findViewById(R.id.appItemName)).getText().toString().equals(appName))
                    return cell.findViewById(R.id.appItemIco);
            }
        }
        throw new AssertionError("no app " + appName);
    }

    /**
     * A DOWN, a MOVE at the midpoint and an UP spread over 40 ms, all sharing the downTime t. The
     * y value only drifts from 50 to 54, so the gesture is almost purely horizontal; fling(grid,
     * 300, 50) moves 250 px to the left.
     */
    private static void fling(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 52, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 54, 0));
    }

    @Test
    public void homeShowsTheTitleAndTheAppGridInPagesThatAFlingTurns() throws Exception {
        Activity home = home();
        assertEquals("塔瓦拉 - 资讯", ((TextView) home.findViewById(R.id.titleText)).getText().toString());
        assertTrue(home.findViewById(R.id.buttonHome).isSelected());
        ViewFlipper flipper = (ViewFlipper) home.findViewById(R.id.viewFlipper);
        assertEquals(2, flipper.getChildCount());
        // The first page is full at 12 apps, and the rest spill onto the second page.
        assertEquals(12, ((GridView) flipper.getChildAt(0)).getAdapter().getCount());
        android.widget.ListAdapter apps = ((GridView) flipper.getChildAt(0)).getAdapter();
        View first = apps.getView(0, null, null);
        assertEquals("时政新闻", ((TextView) first.findViewById(R.id.appItemName)).getText().toString());
        // A cell recycled for another position shows that position's app.
        assertEquals(((TextView) apps.getView(1, null, null).findViewById(R.id.appItemName)).getText().toString(),
                ((TextView) apps.getView(1, first, null).findViewById(R.id.appItemName)).getText().toString());
        View grid = home.findViewById(R.id.appListView);
        // A leftward swipe advances to page 1. The identical swipe at 85 shows the flipper does
        // not wrap past its last page, and the rightward swipe at 87 returns to page 0.
        fling(grid, 300, 50);
        assertEquals(1, flipper.getDisplayedChild());
        fling(grid, 300, 50);
        assertEquals(1, flipper.getDisplayedChild());
        fling(grid, 50, 300);
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void eachKindOfAppItemOpensItsScreen() throws Exception {
        Activity home = home();
        // Pairs each app label with the activity class its icon must start, covering the news,
        // VOD, app-jump, share, web-view and video kinds of item.
        String[][] apps = { { "时政新闻", NewsScreenActivity.class.getName() }, { "综艺节目", VodScreenActivity.class.getName() },
                { "本地资讯", AppJumpScreenActivity.class.getName() }, { "随手拍", ViewShareActivity2.class.getName() },
                { "社区论坛", WebViewActivity.class.getName() }, { "直播晚会", VideoScreenActivity.class.getName() } };
        for (String[] app : apps) {
            appIcon(home, app[0]).performClick();
            // getNextStartedActivity removes the intent it returns, so each iteration sees only
            // the start caused by its own click.
            Intent opened = shadowOf(home).getNextStartedActivity();
            // The app label is the assertion message, so a failure names the entry that failed.
            assertEquals(app[0], app[1], opened.getComponent().getClassName());
            // Only these two kinds of item pass extras, so only they are checked for them.
            if (app[0].equals("综艺节目"))
                assertEquals(12, opened.getIntExtra("typeid", 0));
            if (app[0].equals("社区论坛"))
                assertEquals("bbs", opened.getStringExtra("appDirName"));
        }
        // A link item starts an ACTION_VIEW intent on its address instead of an app screen.
        appIcon(home, "台网首页").performClick();
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.tv-station.example/", link.getDataString());
    }

    private static View loginDialogView() {
        return AppTestSupport.loginDialogView();
    }

    private static void fillLogin(View dialog, String user, String password, String code) {
        AppTestSupport.fillLogin(dialog, user, password, code);
    }

    @Test
    public void loginChecksTheFieldsAndTheCodeThenLogsInAndOut() throws Exception {
        ContentServer server = AppTestSupport.startServer();
        Activity home = home();
        Button user = (Button) home.findViewById(R.id.functionBtn);
        user.performClick();
        View dialog = loginDialogView();
        ImageView captcha = (ImageView) dialog.findViewById(R.id.vericode);
        // The captcha image loads asynchronously. Waiting for it makes sure the server has issued
        // a code before server.lastCaptcha() is read at 136.
        assertTrue(AppTestSupport.waitFor(() -> captcha.getDrawable() != null));

        // With the form empty, the username check fails first. Filling user and password at 132
        // then moves the failure to the code, which shows the order the fields are checked in.
        dialog.findViewById(R.id.loginsub).performClick();
        assertEquals("请输入用户名！", ShadowToast.getTextOfLatestToast());
        fillLogin(dialog, "demo", "demo123", "");
        dialog.findViewById(R.id.loginsub).performClick();
        assertEquals("请输入验证码！", ShadowToast.getTextOfLatestToast());

        String code = server.lastCaptcha();
        // Picks "1111" when the real code is "0000" and "0000" otherwise, so the code entered
        // always differs from the issued one. A wrong code shows the inline error view rather than
        // a toast.
        fillLogin(dialog, "demo", "demo123", code.equals("0000") ? "1111" : "0000");
        dialog.findViewById(R.id.loginsub).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.txt_loginerror).getVisibility());

        captcha.performClick();
        AppTestSupport.waitFor(() -> !code.equals(server.lastCaptcha()));
        fillLogin(dialog, "demo", "demo123", server.lastCaptcha());
        dialog.findViewById(R.id.loginsub).performClick();
        assertEquals("退出demo登录", user.getText().toString());
        assertTrue(android.webkit.CookieManager.getInstance().getCookie("http://127.0.0.1:18080/bbs/").contains("bbs_auth=demo"));

        // Clicking the same button while logged in asks for confirmation before logging out.
        user.performClick();
        AlertDialog logout = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定注销demo账户吗？", shadowOf(logout).getMessage().toString());
        logout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Logout finishes asynchronously, so the test polls until a new PhpcmsLogin's IsLoginIn()
        // turns false.
        assertTrue(AppTestSupport.waitFor(() -> !new PhpcmsLogin("http://127.0.0.1:18080/", "").IsLoginIn()));
    }

    @Test
    public void registerChecksTheFormAndLogsTheNewMemberIn() throws Exception {
        ContentServer server = AppTestSupport.startServer();
        Activity home = home();
        home.findViewById(R.id.functionBtn).performClick();
        loginDialogView().findViewById(R.id.txt_toregister).performClick();
        Activity register = AppTestSupport.next(home);
        assertTrue(register instanceof RegisterActivity);
        // Waits until a captcha has been issued for the register form.
        AppTestSupport.waitFor(() -> server.lastCaptcha() != null);
        // fields and good are parallel arrays. The code entry is left empty in good, and each bad
        // case sets it to "1" so the code is never the failing check.
        int[] fields = { R.id.register_username, R.id.register_password, R.id.register_password_confirm,
                R.id.register_nickname, R.id.register_email, R.id.register_vericode_text };
        String[] good = { "newuser", "pw1", "pw1", "新人", "new@example.com", "" };
        // Each row gives the id suffix of one field, the bad value to put in it and the toast that
        // value must produce.
        String[][] bad = { { "username", "", "请输入用户名！" }, { "password_confirm", "pw2", "两次输入的密码不一致！" },
                { "nickname", " ", "请输入用户昵称！" }, { "email", "not-an-email", "邮箱格式不正确！" } };
        // Every pass resets all fields to good values first, so exactly one field is bad and the
        // toast shown belongs to that field.
        for (String[] b : bad) {
            for (int i = 0; i < fields.length; i++)
                ((EditText) register.findViewById(fields[i])).setText(good[i]);
            ((EditText) register.findViewById(R.id.register_vericode_text)).setText("1");
            // Builds the id name from the suffix: "password_confirm" resolves
            // R.id.register_password_confirm, where "pw2" no longer matches "pw1".
            int f = register.getResources().getIdentifier("register_" + b[0], "id", register.getPackageName());
            ((EditText) register.findViewById(f)).setText(b[1]);
            register.findViewById(R.id.register_submit).performClick();
            assertEquals(b[2], ShadowToast.getTextOfLatestToast());
        }
        for (int i = 0; i < fields.length; i++)
            ((EditText) register.findViewById(fields[i])).setText(good[i]);
        ((EditText) register.findViewById(R.id.register_username)).setText("demo");
        // Gives pending work time to run before the current captcha is read.
        AppTestSupport.settle(300);
        ((EditText) register.findViewById(R.id.register_vericode_text)).setText(server.lastCaptcha());
        register.findViewById(R.id.register_submit).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "用户名已存在".equals(ShadowToast.getTextOfLatestToast())));

        AppTestSupport.settle(300);
        for (int i = 0; i < fields.length; i++)
            ((EditText) register.findViewById(fields[i])).setText(good[i]);
        ((EditText) register.findViewById(R.id.register_vericode_text)).setText(server.lastCaptcha());
        register.findViewById(R.id.register_submit).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), AppTestSupport.waitFor(() -> register.isFinishing()));
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertTrue(new PhpcmsLogin("http://127.0.0.1:18080/", "").IsLoginIn());
    }

    @Test
    public void aNewerVersionOnTheSiteIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        // Set before home() so the check made when the home screen opens sees version 1.1 on the
        // site.
        AppTestSupport.startServer().apkversion = "1.1";
        Activity home = home();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本 1.1，是否更新？", shadowOf(offer).getMessage().toString());
        assertTrue(new UpdateManager(home).isUpdate());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppTestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null));
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The saved file must have the full 4096-byte length before it is handed to the installer.
        assertEquals(4096, new java.io.File(install.getData().getPath()).length());
    }
}
