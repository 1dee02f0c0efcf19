/*
 * Covers video details, in-place and full-screen playback, downloads and video bookmarks, mostly
 * starting from videoDetails, which reaches a details screen by tapping a row of the video list.
 * The download tests run the queued service through AppTestSupport.runStartedService and then read
 * the task lists that Utils keeps in downloading.xml and downloaded.xml. Each service run must
 * therefore come after the click that queues or pauses a task. File contents are checked against
 * ContentServer.videoSize and videoByte for the same path.
 */
package com.talvara.wxpx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /** Opens the video list's row (0 = newest) as a user does, on Wi-Fi. */
    static Activity videoDetails(int row) throws Exception {
        // The network type is set to Wi-Fi before launch, and the list must show six rows before
        // any row is clicked.
        AppTestSupport.network(ConnectivityManager.TYPE_WIFI);
        Activity news = AppTestSupport.launch();
        news.findViewById(R.id.buttonVod).performClick();
        Activity vod = AppTestSupport.next(news);
        RefreshListView list = (RefreshListView) vod.findViewById(R.id.listView1);
        AppTestSupport.waitFor(() -> AppTestSupport.rowTitles(list).size() == 6);
        // The adapter position is 2 + row, so row 0 reads position 2 and row 4 reads position 6;
        // the click goes to that row's left image.
        list.getAdapter().getView(2 + row, null, list).findViewById(R.id.imageViewLeftBtn).performClick();
        Activity details = AppTestSupport.next(vod);
        assertTrue(details instanceof VideoDetails);
        return details;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowTheRowThenTheFetchedArticle() throws Exception {
        // Title and length show from the clicked row at once, while the author line arrives with
        // the fetched article, which is why only that check waits.
        Activity details = videoDetails(0);
        assertEquals("晚间新闻", text(details, R.id.textViewTitle));
        assertEquals("时长：00:13:20", text(details, R.id.textViewLength));
        assertTrue(AppTestSupport.waitFor(() -> text(details, R.id.textViewAuthor).equals("来源：本台编导")));
        assertEquals("标签：新闻", text(details, R.id.textViewTag));
        assertEquals("6.0分", text(details, R.id.textViewScore));
        assertTrue(text(details, R.id.textViewDescription).contains("晚间新闻节目简介"));
        assertEquals("0", text(details, R.id.buttonComment));
    }

    @Test
    public void playsInPlaceFillsTheScreenInLandscapeAndKeepsPlayingAfterAPause() throws Exception {
        Activity details = videoDetails(0);
        // The play button first offers rates. Choosing item 0 makes the player load the path
        // ending in _500.mp4 and start it, with the play overlay hidden.
        details.findViewById(R.id.imageButtonPlay).performClick();
        AlertDialog rates = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(rates).clickOnItem(0);
        VideoView video = (VideoView) details.findViewById(R.id.videoView1);
        ShadowVideoView player = shadowOf(video);
        assertEquals("http://127.0.0.1:18080/videos/video200_500.mp4", player.getVideoPath());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals(View.GONE, details.findViewById(R.id.play_btn).getVisibility());

        // onConfigurationChanged is called directly with a copy of the current configuration.
        // Landscape hides the title bar and footer, and portrait shows the title bar again.
        Configuration landscape = new Configuration(details.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        details.onConfigurationChanged(landscape);
        assertEquals(View.GONE, details.findViewById(R.id.titlebarLayout).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.detailsfooter).getVisibility());
        Configuration portrait = new Configuration(landscape);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        details.onConfigurationChanged(portrait);
        assertEquals(View.VISIBLE, details.findViewById(R.id.titlebarLayout).getVisibility());

        ((VideoDetails) details).onPause();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        ((VideoDetails) details).onResume();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }

    @Test
    public void fullScreenPlayerPlaysTheUrlAndShowsTheVolumeBarForThreeSeconds() throws Exception {
        AppTestSupport.launch();
        // The full-screen player takes its file URL from the url extra and starts playing at once.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), VideoScreenActivity.class)
                .putExtra("url", "http://127.0.0.1:18080/videos/video201_1000.mp4");
        Activity player = Robolectric.buildActivity(VideoScreenActivity.class, intent).setup().get();
        VideoView video = (VideoView) player.findViewById(R.id.videoView1);
        assertEquals("http://127.0.0.1:18080/videos/video201_1000.mp4", shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        View volume = player.findViewById(R.id.audioBarBg);
        long t = SystemClock.uptimeMillis();
        // A touch on the video shows the volume bar, and setting the seek bar to 3 sets the music
        // stream volume to 3.
        video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, volume.getVisibility());
        ((SeekBar) player.findViewById(R.id.seekBar1)).setProgress(3);
        assertEquals(3, ((AudioManager) player.getSystemService(Activity.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        // The bar is still visible 2900 ms later and gone after 200 ms more, so it hides between
        // 2900 and 3100 ms.
        AppTestSupport.settle(2900);
        assertEquals(View.VISIBLE, volume.getVisibility());
        AppTestSupport.settle(200);
        assertEquals(View.GONE, volume.getVisibility());
    }

    @Test
    public void aDownloadRunsToTheEndAndPlaysFromTheLocalFile() throws Exception {
        Activity details = videoDetails(3);
        // The first click queues the task and shows add_download_ok, and the task status for the
        // article URL becomes 1. The second click still leaves a single entry in downloading.xml.
        details.findViewById(R.id.imageButtonDownload).performClick();
        assertEquals(details.getString(R.string.add_download_ok),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(1, Utils.getTaskDownloadStatus(details, "http://127.0.0.1:18080/index.php?m=mobile&a=show&catid=11&id=203&typeid=11&siteid=1"));
        details.findViewById(R.id.imageButtonDownload).performClick();
        assertEquals(1, Utils.getDownloadTaskList(details, "downloading.xml").length);

        // One service run performs the whole download, moving the task to downloaded.xml with
        // totalSize equal to the server's size for the path.
        AppTestSupport.runStartedService();
        assertEquals(null, Utils.getDownloadTaskList(details, "downloading.xml").length == 0 ? null : "left");
        Utils.DownloadTaskInfo done = Utils.getDownloadTaskList(details, "downloaded.xml")[0];
        String path = "/videos/video203.mp4";
        assertEquals(ContentServer.videoSize(path), done.totalSize);
        // The local file is found through the video URL. Its length and its bytes at the last
        // index and at 1048576 (1024 × 1024) must match what the server produces for that path, so
        // a wrong offset or a cut-off file fails.
        String local = Utils.getVideoPathWithDownload(details, "http://127.0.0.1:18080" + path);
        byte[] bytes = Files.readAllBytes(new File(local).toPath());
        assertEquals(ContentServer.videoSize(path), bytes.length);
        assertEquals(ContentServer.videoByte(path, bytes.length - 1), bytes[bytes.length - 1]);
        assertEquals(ContentServer.videoByte(path, 1048576), bytes[1048576]);

        // The downloaded list's first row is this video, and its play button starts a player whose
        // url extra is the local file path.
        Activity downloaded = Robolectric.buildActivity(DownloadedScreenActivity.class).setup().get();
        ViewGroup row = (ViewGroup) ((ViewGroup) downloaded.findViewById(R.id.linearLayoutFLV)).getChildAt(0);
        assertEquals("早间新闻", ((TextView) row.findViewById(R.id.textViewListItemTitle)).getText().toString());
        row.findViewById(R.id.imageButtonPauseResume).performClick();
        assertEquals(local, shadowOf(downloaded).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void pauseStopsADownloadResumeFinishesItAndDeleteRemovesIt() throws Exception {
        // Row 4 is queued and then paused from the downloading screen before the service runs, so
        // that run leaves it paused with 0 bytes downloaded.
        Activity details = videoDetails(4);
        details.findViewById(R.id.imageButtonDownload).performClick();
        Activity downloads = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        Activity downloading = Robolectric.buildActivity(DownloadingScreenActivity.class).setup().get();
        ViewGroup row = (ViewGroup) ((ViewGroup) downloading.findViewById(R.id.linearLayoutFLV)).getChildAt(0);
        assertEquals("歌手之夜", ((TextView) row.findViewById(R.id.textViewListItemTitle)).getText().toString());
        row.findViewById(R.id.imageButtonPauseResume).performClick();
        AppTestSupport.runStartedService();
        Utils.DownloadTaskInfo paused = Utils.getDownloadTaskList(details, "downloading.xml")[0];
        assertTrue(paused.ifPause);
        assertEquals(0, paused.downloadedSize);
        // The downloading screen is rebuilt so the row reads the saved state, and its info text
        // then contains the paused label.
        downloading = Robolectric.buildActivity(DownloadingScreenActivity.class).setup().get();
        row = (ViewGroup) ((ViewGroup) downloading.findViewById(R.id.linearLayoutFLV)).getChildAt(0);
        assertTrue(((TextView) row.findViewById(R.id.textViewListItemInfo)).getText().toString().contains("暂停"));

        // Resuming and running the service again completes the task: downloading.xml is empty and
        // the local file exists.
        row.findViewById(R.id.imageButtonPauseResume).performClick();
        AppTestSupport.runStartedService();
        assertEquals(0, Utils.getDownloadTaskList(details, "downloading.xml").length);
        String local = Utils.getVideoPathWithDownload(details, "http://127.0.0.1:18080/videos/video204.mp4");
        assertTrue(new File(local).exists());

        Activity downloaded = Robolectric.buildActivity(DownloadedScreenActivity.class).setup().get();
        ViewGroup done = (ViewGroup) ((ViewGroup) downloaded.findViewById(R.id.linearLayoutFLV)).getChildAt(0);
        // Delete asks for confirmation. After the positive button and 100 ms of settling, the row
        // is gone, the file is removed and the task status for the article URL is back to 0.
        done.findViewById(R.id.imageButtonDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle(100);
        assertEquals(0, ((ViewGroup) downloaded.findViewById(R.id.linearLayoutFLV)).getChildCount());
        assertTrue(!new File(local).exists());
        assertEquals(0, Utils.getTaskDownloadStatus(details, "http://127.0.0.1:18080/index.php?m=mobile&a=show&catid=12&id=204&typeid=12&siteid=1"));
        assertTrue(downloads != null);
    }

    @Test
    public void aVideoGoesIntoTheVideoBookmarksAndIsShared() throws Exception {
        Activity details = videoDetails(0);
        // The bookmark is added only after the fetched author line appears, so the article details
        // have loaded first.
        AppTestSupport.waitFor(() -> text(details, R.id.textViewAuthor).equals("来源：本台编导"));
        details.findViewById(R.id.imageButtonBookmark).performClick();
        assertEquals(details.getString(R.string.add_bookmark_ok),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The bookmark list is opened with type VOD, the same extra the More screen's bookmark row
        // sends, and its first row reopens VideoDetails.
        Intent vodBookmarks = new Intent(details, BookmarkScreenActivity.class).putExtra("type", "VOD");
        Activity bookmarks = Robolectric.buildActivity(BookmarkScreenActivity.class, vodBookmarks).setup().get();
        ViewGroup row = (ViewGroup) ((ViewGroup) bookmarks.findViewById(R.id.linearLayoutFLV)).getChildAt(0);
        assertEquals("晚间新闻", ((TextView) row.findViewById(R.id.textViewListItemTitle)).getText().toString());
        row.findViewById(R.id.imageViewLeftBtn).performClick();
        assertEquals(VideoDetails.class.getName(), shadowOf(bookmarks).getNextStartedActivity().getComponent().getClassName());

        // Share starts an intent that wraps the send intent in EXTRA_INTENT. Its text joins the
        // title, the article page link and the site link with spaces.
        details.findViewById(R.id.footerShare).performClick();
        Intent send = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("晚间新闻 http://www.tv-station.example/11/200.html http://www.tv-station.example",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
