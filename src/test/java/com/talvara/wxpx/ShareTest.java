/*
 * Exercises the tip-off screen, the shared-content lists and a web module hosted in a WebView, all
 * against the ContentServer started through AppTestSupport. photo writes a zero-filled file into
 * the activity's files directory, and pickPhoto hands it back as the result of the album pick, so
 * each upload has a known name and size. The tests then poll with waitFor for toasts, server
 * uploads and list rows, because posting and loading complete asynchronously.
 */
package com.talvara.wxpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Writes 2048 zero bytes to a file of that name in the activity's files directory, replacing
     * any earlier content; a caller may then overwrite it with another size, as the forum test
     * does with 1500 bytes.
     */
    static File photo(Activity a, String name) throws Exception {
        File f = new File(a.getFilesDir(), name);
        Files.write(f.toPath(), new byte[2048]);
        return f;
    }

    /** Picks f as the tip's photo from the album; returns the album request. */
    static ShadowActivity.IntentForResult pickPhoto(Activity share, File f) {
        // The picture button opens a chooser dialog, and its item 1 starts the pick. The result
        // sent back carries a file URI for f, which the share screen reads as the chosen photo.
        share.findViewById(R.id.selectpicture).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(share).getNextStartedActivityForResult();
        shadowOf(share).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        return pick;
    }

    @Test
    public void aLoggedInTipOffWithAPhotoUploadsPostsAndShowsInTheSharedList() throws Exception {
        ContentServer server = AppTestSupport.startServer();
        Activity news = AppTestSupport.launch();
        Activity share = Robolectric.buildActivity(ShareActivity.class, new Intent(news, ShareActivity.class)).setup().get();
        // Submitting while logged out brings up the login dialog first. logInOnTheDialog completes
        // it, and a fresh PhpcmsLogin then reports the session as logged in.
        share.findViewById(R.id.sharesubmit).performClick();
        AppTestSupport.logInOnTheDialog();
        assertTrue(new PhpcmsLogin("http://127.0.0.1:18080/", "").IsLoginIn());

        // The album request uses ACTION_PICK. After the result, the button reads as selected and
        // the size line shows 2048 bytes as 2.05 kB, that is 2048 / 1000 = 2.048 rounded to two
        // places.
        assertEquals(Intent.ACTION_PICK, pickPhoto(share, photo(share, "tip.jpg")).intent.getAction());
        assertEquals("已选择", ((TextView) share.findViewById(R.id.btn_text)).getText().toString());
        assertEquals("大小：2.05 kB", ((TextView) share.findViewById(R.id.txtimgdesc)).getText().toString());

        ((EditText) share.findViewById(R.id.share_title)).setText("路口红绿灯坏了");
        // With a title but no content, the submit stops with a toast asking for the content.
        // Filling the content lets the same click post the tip.
        share.findViewById(R.id.sharesubmit).performClick();
        assertEquals("请输入爆料的内容", ShadowToast.getTextOfLatestToast());
        ((EditText) share.findViewById(R.id.share_content)).setText("东门路口的红绿灯一直不亮");
        share.findViewById(R.id.sharesubmit).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "爆料成功".equals(ShadowToast.getTextOfLatestToast())));
        // A successful post clears the content field, and the server's uploads map then holds a
        // key ending in the picked file's name.
        assertEquals("", ((EditText) share.findViewById(R.id.share_content)).getText().toString());
        assertTrue(server.uploads.keySet().stream().anyMatch(k -> k.endsWith("/tip.jpg")));

        // A second tip posts its own photo only; a photo that can no longer be read fails the tip.
        pickPhoto(share, photo(share, "tip2.jpg"));
        ((EditText) share.findViewById(R.id.share_content)).setText("路口又堵了");
        // The posted article is found by the content its body ends with, and the body is passed as
        // the assertion message so a failed photo check shows it.
        share.findViewById(R.id.sharesubmit).performClick();
        assertTrue(AppTestSupport.waitFor(() -> server.articles.stream().anyMatch(a -> a.body.endsWith("路口又堵了"))));
        String body = server.articles.stream().filter(a -> a.body.endsWith("路口又堵了")).findFirst().get().body;
        assertTrue(body, body.contains("tip2.jpg") && !body.contains("tip.jpg"));
        // The file is deleted after the pick but before the submit, so the screen still holds a
        // URI to a file that no longer exists when it posts.
        File gone = photo(share, "gone.jpg");
        pickPhoto(share, gone);
        gone.delete();
        ((EditText) share.findViewById(R.id.share_content)).setText("照片没了");
        share.findViewById(R.id.sharesubmit).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "爆料失败".equals(ShadowToast.getTextOfLatestToast())));

        // The view-shared button fills shareListView in the same activity. Clicking the last
        // adapter row ends in the all-data toast once no more rows are available.
        share.findViewById(R.id.buttonViewShare).performClick();
        RefreshListView list = (RefreshListView) share.findViewById(R.id.shareListView);
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.rowTitles(list).contains("路口红绿灯坏了")));
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "已经是全部数据".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void sharedListsSwitchColumnsRefreshAndSayWhenAllIsShown() throws Exception {
        Activity news = AppTestSupport.launch();
        Activity shared = Robolectric.buildActivity(ViewShareActivity.class, new Intent(news, ViewShareActivity.class)).setup().get();
        RefreshListView list = (RefreshListView) shared.findViewById(R.id.shareListView);
        // The default column loads three rows with a fixed first title.
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.rowTitles(list).size() == 3));
        assertEquals("街角的晚霞", AppTestSupport.rowTitles(list).get(0));
        // A fetch that fails ends its refresh, so the next switch loads.
        AppTestSupport.stopServer();
        // Settling for 1500 ms lets the failed fetch end its refresh before the server is started
        // again and the same button is clicked.
        shared.findViewById(R.id.buttonViewSbs).performClick();
        AppTestSupport.settle(1500);
        AppTestSupport.startServer();
        shared.findViewById(R.id.buttonViewSbs).performClick();
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.rowTitles(list).equals(Arrays.asList("小区门口的积水", "夜市人气旺"))));

        // openApp opens the named app entry from the news screen. The list shows two rows, and
        // clicking the last adapter row leaves the count one lower.
        Activity activities = AppTestSupport.openApp(news, "随手拍");
        RefreshListView list2 = (RefreshListView) activities.findViewById(R.id.shareListView);
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.rowTitles(list2).equals(Arrays.asList("冬季长跑活动报名", "少儿绘画比赛"))));
        int rows = list2.getAdapter().getCount();
        list2.getAdapter().getView(rows - 1, null, list2).performClick();
        assertTrue(AppTestSupport.waitFor(() -> list2.getAdapter().getCount() == rows - 1));
    }

    @Test
    public void webModuleStoresValuesLogsInAndUploadsAPhotoToTheForum() throws Exception {
        ContentServer server = AppTestSupport.startServer();
        Activity news = AppTestSupport.launch();
        Activity module = AppTestSupport.openApp(news, "社区论坛");
        // The module screen shows the app name and loads index.html under the module root on the
        // server.
        assertEquals("社区论坛", ((TextView) module.findViewById(R.id.webviewAppName)).getText().toString());
        WebView web = (WebView) module.findViewById(R.id.webView);
        String root = "http://127.0.0.1:18080/modules/bbs/";
        assertEquals(root + "index.html", shadowOf(web).getLastLoadedUrl());

        // Module commands arrive as URLs through shouldOverrideUrlLoading, with ca, l and v query
        // parameters. After the four calls (ca codes a, a, e and d, the last with a bare v),
        // reading the module config for profile.html gives city=west and for index.html gives an
        // empty string.
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, root + "index.html?ca=a&l=nick&v=%E5%B0%8F%E7%8E%8B");
        client.shouldOverrideUrlLoading(web, root + "index.html?ca=a&l=city&v=east");
        client.shouldOverrideUrlLoading(web, root + "index.html?ca=e&l=city&v=west");
        client.shouldOverrideUrlLoading(web, root + "index.html?ca=d&l=nick&v");
        assertEquals("city=west", Utils.readMobileModuleConfig(module, "bbs", root + "config.xml", "profile.html"));
        assertEquals("", Utils.readMobileModuleConfig(module, "bbs", root + "config.xml", "index.html"));

        // A login command carries the page to show after login in l. Once the dialog login
        // completes, the WebView loads that profile page.
        client.shouldOverrideUrlLoading(web, root + "index.html?ca=login&l=" + root + "profile.html");
        AppTestSupport.logInOnTheDialog();
        assertTrue(AppTestSupport.waitFor(() -> (root + "profile.html").equals(shadowOf(web).getLastLoadedUrl())));

        client.shouldOverrideUrlLoading(web, root + "index.html?ca=s&fid=7");
        ShadowActivity.IntentForResult album = shadowOf(module).getNextStartedActivityForResult();
        assertEquals("image/*", album.intent.getType());
        File picture = photo(module, "论坛.jpg");
        Files.write(picture.toPath(), new byte[1500]);
        shadowOf(module).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(AppTestSupport.waitFor(() -> "图片上传成功".equals(ShadowToast.getTextOfLatestToast())));
        String js = shadowOf(web).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:addPic('1','http://127.0.0.1:18080/bbs/attachment/photo/"));
        // The expected key joins the server's upload count with the file name, so the key built
        // from uploads.size() names this latest upload, whose stored bytes must number 1500.
        assertEquals(1500, server.uploads.get("http://127.0.0.1:18080/bbs/attachment/photo/" + server.uploads.size() + "_论坛.jpg").length);
    }
}
