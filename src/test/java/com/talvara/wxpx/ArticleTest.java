/*
 * Drives the article screen end to end against the ContentServer: opening an article from the news
 * list, swiping the pager to fetch the next one, viewing pictures, changing text size, comments,
 * bookmarks, sharing, and the vote screen. Each test starts from firstArticle or launch, acts by
 * clicking real views, and uses waitFor until the fetched page is in the pager before asserting.
 * Pages are found by author and title, because the pager also holds neighbouring pages that may
 * not be filled yet.
 */
package com.talvara.wxpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    /** Opens the first news row's article from the news list, as a user does. */
    static Activity firstArticle() throws Exception {
        Activity news = AppTestSupport.launch();
        RefreshListView list = (RefreshListView) news.findViewById(R.id.listView1);
        // Waits until six rows carry a title; rowTitles skips rows without one.
        AppTestSupport.waitFor(() -> AppTestSupport.rowTitles(list).size() == 6);
        // Builds the row at adapter position 2 fresh from the adapter and taps its left button,
        // which opens its article.
        View row = list.getAdapter().getView(2, null, list);
        row.findViewById(R.id.imageViewLeftBtn).performClick();
        // After the tap the row's title turns grey; masking with 0xFFFFFF drops the alpha byte, so
        // 0xFF777777 compares as 0x777777.
        assertEquals(0x777777, ((TextView) row.findViewById(R.id.textViewListItemTitle)).getCurrentTextColor() & 0xFFFFFF);
        Activity article = AppTestSupport.next(news);
        assertTrue(article instanceof NewsDetails);
        return article;
    }

    /** The pager's page that shows the fetched article of this title, or null. */
    static View page(Activity article, String title) {
        ViewPager pager = (ViewPager) article.findViewById(R.id.descriptionViewpager);
        // The author text and the title must both match, so a page that is not yet filled in is
        // passed over.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (text(pager.getChildAt(i), R.id.textViewAuthor).equals("来源：本台记者")
                    && text(pager.getChildAt(i), R.id.textViewTitle).equals(title))
                return pager.getChildAt(i);
        return null;
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    static View waitForArticle(Activity article, String title) {
        // Asserts the page appears within 10 s, then looks it up again because the lambda keeps no
        // result.
        assertTrue(AppTestSupport.waitFor(() -> page(article, title) != null));
        return page(article, title);
    }

    @Test
    public void articleShowsItsDetailsAndPicturesAndSwipingFetchesTheNext() throws Exception {
        Activity article = firstArticle();
        View page = waitForArticle(article, "市政府召开常务会议");
        assertEquals("标签：时政,会议", text(page, R.id.textViewTag));
        // Expects a four-digit year, with month and day each two characters; a one-digit month or
        // day is padded with a space, as in " 3月".
        assertTrue(text(page, R.id.textViewTime).matches("\\d{4}年[ \\d]\\d月[ \\d]\\d日"));
        Spanned body = (Spanned) ((TextView) page.findViewById(R.id.textViewDescription)).getText();
        assertTrue(body.toString().contains("本台记者报道"));
        // All three pictures in the body become image spans, while only two of them carry links
        // (see the next test).
        assertEquals(3, body.getSpans(0, body.length(), ImageSpan.class).length);
        // Passes only if ReadNewsManager.find gives a positive value for the article's address
        // after the article has been opened; the ternary turns that into 1.
        assertEquals(1, new ReadNewsManager(article).find("http://127.0.0.1:18080/index.php?m=mobile&a=show&catid=1&id=100&typeid=1&siteid=1") > 0 ? 1 : 0);

        ((ViewPager) article.findViewById(R.id.descriptionViewpager)).setCurrentItem(1);
        // Moving the pager to item 1 makes the app fetch the next article into that page.
        assertEquals("标签：民生,交通", text(waitForArticle(article, "地铁新线今日开通"), R.id.textViewTag));
    }

    @Test
    public void bigPictureLinksOpenTheViewerAtTheTappedPicture() throws Exception {
        Activity article = firstArticle();
        View page = waitForArticle(article, "市政府召开常务会议");
        Spanned body = (Spanned) ((TextView) page.findViewById(R.id.textViewDescription)).getText();
        ClickableSpan[] links = body.getSpans(0, body.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // Taps the second link; the viewer intent must carry the picture list and the tapped
        // picture's index.
        links[1].onClick(page);
        Intent open = shadowOf(article).getNextStartedActivity();
        ArrayList<String> pics = open.getStringArrayListExtra("picarray");
        assertEquals("http://127.0.0.1:18080/images/big100_1.png", pics.get(1));
        assertEquals(1, open.getIntExtra("index", -1));
        Activity viewer = Robolectric.buildActivity(ImageDetailsActivity.class, open).setup().get();
        TextView indicator = (TextView) viewer.findViewById(R.id.page_indicator);
        // The indicator shows index + 1 over the picture count: index 1 of 2 gives 2/2, and item 0
        // gives 1/2.
        assertEquals("2/2", indicator.getText().toString());
        ((ViewPager) viewer.findViewById(R.id.zoom_image_view_gallery)).setCurrentItem(0);
        assertEquals("1/2", indicator.getText().toString());
    }

    @Test
    public void textSizeButtonsChangeTheBodyByTwo() throws Exception {
        Activity article = firstArticle();
        TextView body = (TextView) waitForArticle(article, "市政府召开常务会议").findViewById(R.id.textViewDescription);
        // Sizes are in sp, so the pixel size is sp times scaledDensity: 17 at the start, 19 after
        // one enlarge, and 15 after two reduces.
        float density = article.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(17 * density, body.getTextSize(), 0.01);
        article.findViewById(R.id.footerEnlarge).performClick();
        assertEquals(19 * density, body.getTextSize(), 0.01);
        article.findViewById(R.id.footerReduce).performClick();
        article.findViewById(R.id.footerReduce).performClick();
        assertEquals(15 * density, body.getTextSize(), 0.01);
    }

    @Test
    public void commentsArePostedCountedAndListed() throws Exception {
        Activity article = firstArticle();
        waitForArticle(article, "市政府召开常务会议");
        article.findViewById(R.id.footerComment).performClick();
        assertEquals(View.VISIBLE, article.findViewById(R.id.commentLayout).getVisibility());
        EditText text = (EditText) article.findViewById(R.id.commentText);
        shadowOf(article).setCurrentFocus(text);
        article.findViewById(R.id.commentSubmit).performClick();
        // Submitting with nothing typed only shows the empty_comment toast; once text is typed,
        // the comment posts.
        assertEquals(article.getString(R.string.empty_comment), ShadowToast.getTextOfLatestToast());
        text.setText("地铁开通真方便");
        article.findViewById(R.id.commentSubmit).performClick();
        assertEquals(article.getString(R.string.comment_success_info), ShadowToast.getTextOfLatestToast());

        article.findViewById(R.id.functionBtn).performClick();
        // The function button opens a popup window, and its view-comment entry starts the comment
        // list with the page address in the url extra.
        android.widget.PopupWindow menu = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.btn_view_comment).performClick();
        Intent list = shadowOf(article).getNextStartedActivity();
        assertEquals("http://127.0.0.1:18080/index.php?m=wap&c=index&t=mobile&a=comment_list&commentid=content_1-100-1&typeid=1",
                list.getStringExtra("url"));
        Activity comments = Robolectric.buildActivity(CommentWebviewActivity.class, list).setup().get();
        // The comment screen loads that url in its web view and can post a second comment itself.
        assertEquals(list.getStringExtra("url"), shadowOf((android.webkit.WebView) comments.findViewById(R.id.webView)).getLastLoadedUrl());
        EditText again = (EditText) comments.findViewById(R.id.commentText);
        again.setText("第二条评论");
        shadowOf(comments).setCurrentFocus(again);
        comments.findViewById(R.id.commentSubmit).performClick();
        assertEquals(article.getString(R.string.comment_success_info), ShadowToast.getTextOfLatestToast());
        // Fetches the list page directly. Scanner with the \A delimiter reads the whole stream as
        // one token, which must contain both posted comments.
        String page = new java.util.Scanner(new java.net.URL(list.getStringExtra("url")).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page, page.contains("网友：地铁开通真方便") && page.contains("网友：第二条评论"));

        ((ViewPager) article.findViewById(R.id.descriptionViewpager)).setCurrentItem(1);
        waitForArticle(article, "地铁新线今日开通");
        ((ViewPager) article.findViewById(R.id.descriptionViewpager)).setCurrentItem(0);
        // After leaving the page and coming back, its comment button is expected to show 2, the
        // number of comments posted.
        assertTrue(AppTestSupport.waitFor(() -> "2".equals(text(page(article, "市政府召开常务会议"), R.id.buttonComment))));
    }

    @Test
    public void favouriteGoesIntoTheBookmarksAndOutAgain() throws Exception {
        Activity article = firstArticle();
        waitForArticle(article, "市政府召开常务会议");
        article.findViewById(R.id.footerFavourite).performClick();
        // The first tap adds the bookmark and shows add_bookmark_ok in an alert.
        assertEquals(article.getString(R.string.add_bookmark_ok),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        Activity bookmarks = Robolectric.buildActivity(BookmarkScreenActivity.class).setup().get();
        List<String> texts = AppTestSupport.texts(bookmarks);
        assertTrue(texts.toString(), texts.contains("市政府召开常务会议"));
        // The first child of the bookmark list layout is the saved article's row; tapping it
        // starts NewsDetails.
        View row = ((ViewGroupFinder) () -> bookmarks.findViewById(R.id.linearLayoutFLV)).first();
        row.findViewById(R.id.imageViewLeftBtn).performClick();
        assertEquals(NewsDetails.class.getName(), shadowOf(bookmarks).getNextStartedActivity().getComponent().getClassName());

        // The next article is not bookmarked yet; back on the first, it still is.
        ((ViewPager) article.findViewById(R.id.descriptionViewpager)).setCurrentItem(1);
        waitForArticle(article, "地铁新线今日开通");
        article.findViewById(R.id.footerFavourite).performClick();
        assertEquals(article.getString(R.string.add_bookmark_ok),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ((ViewPager) article.findViewById(R.id.descriptionViewpager)).setCurrentItem(0);
        waitForArticle(article, "市政府召开常务会议");
        // A second tap on an article that is already bookmarked removes it, and the bookmark
        // screen no longer lists it.
        article.findViewById(R.id.footerFavourite).performClick();
        assertEquals(article.getString(R.string.cancel_bookmark_ok),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        Activity after = Robolectric.buildActivity(BookmarkScreenActivity.class).setup().get();
        assertTrue(!AppTestSupport.texts(after).contains("市政府召开常务会议"));
    }

    /**
     * A functional interface, so a lambda can supply the group and first() can return its child at
     * index 0.
     */
    interface ViewGroupFinder {
        View group();

        default View first() {
            return ((android.view.ViewGroup) group()).getChildAt(0);
        }
    }

    @Test
    public void shareHandsTheTitleAndPageAddressToAndroidsShare() throws Exception {
        Activity article = firstArticle();
        waitForArticle(article, "市政府召开常务会议");
        article.findViewById(R.id.footerShare).performClick();
        Intent chooser = shadowOf(article).getNextStartedActivity();
        // Share starts a chooser that wraps the send intent under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the title, the article's page address and the site address, joined by
        // spaces.
        assertEquals("市政府召开常务会议 http://www.tv-station.example/1/100.html http://www.tv-station.example",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void voteListsTheOptionsAndToastsTheCheckedOnesOrAsksForOne() throws Exception {
        // Launching first brings up the server and skips the guide; the vote screen is then built
        // directly from an intent carrying its title.
        AppTestSupport.launch();
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), VoteDetails.class)
                .putExtra("title", "你最喜欢的节目").putExtra("itemUrl", "");
        Activity vote = Robolectric.buildActivity(VoteDetails.class, intent).setup().get();
        assertEquals("你最喜欢的节目", ((TextView) vote.findViewById(R.id.textViewTitle)).getText().toString());
        VoteListview options = (VoteListview) vote.findViewById(R.id.votelistView1);
        assertEquals(15, options.getAdapter().getCount());
        // Submitting with no option checked shows a toast asking for one.
        vote.findViewById(R.id.button1).performClick();
        assertEquals("请选择投票项", ShadowToast.getTextOfLatestToast());
        View second = options.getAdapter().getView(1, null, options);
        // Checks the option at position 1 through a row built from the adapter, then submits.
        second.findViewById(R.id.checkBox1).performClick();
        vote.findViewById(R.id.button1).performClick();
        assertNotEquals(null, ShadowToast.getTextOfLatestToast());
        // The toast then names the checked option, whose text is expected to contain 朱.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("朱"));
    }
}
