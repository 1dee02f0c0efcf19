/*
 * Shows one video's detail screen. It fills a VideoInfoDetails from the launching intent's extras
 * and displays it at once, while a background thread fetches the article XML and posts the result
 * to a Handler that merges selected fields and redraws. From the same screen the user can toggle
 * the item in the local bookmarks.xml list, queue it for download through FileDownloadService,
 * post or browse comments keyed by an id built from the item URL's query string, change the
 * description text size, share, and pick a stream rate to play in the embedded VideoView. Playback
 * state is saved in onPause and restored in onResume. Landscape switches the video frame to full
 * screen, and other orientations restore the default layout.
 */
package com.talvara.wxpx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import cn.jpush.android.api.InstrumentedActivity;
import cn.sharesdk.onekeyshare.OnekeyShare;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Document;

public class VideoDetails extends InstrumentedActivity {
	/**
	 * Holds one video's details, first from the launching intent and then from the network XML.
	 * The network thread requests this class by the name
	 * "com.talvara.wxpx.VideoDetails::VideoInfoDetails", so that string must follow any rename or
	 * move.
	 */
	public static class VideoInfoDetails {
		public Time date; // article publish date
		public boolean isBookmarked; // article bookmarked or not
		public float rating; // article score
		/**
		 * Filled from the network object's url field when details arrive, and appended to the
		 * share text; it stays null until then.
		 */
		public String pcurl = null;
		public String author = null;
		/**
		 * Kept as the server's string; the handler turns an empty count into "0".
		 */
		public String commenttotal = null;
		/**
		 * Only the value "1" makes setDisplayInfo append commenttotal to the comment buttons.
		 */
		public String allowcomment = null;
		public String description = null; // article description
		public String imageUrl = null; // article image url address
		public String tags = null;
		public String title = null; // article title
		public String videoUrl = null;
		public String url = null; // article url address
		public int isDownloaded = 0; // 0: not downloaded; 2: downloading
		/**
		 * Duration in seconds, split into hours, minutes and seconds by setDisplayInfo.
		 */
		public int length = 0;
	}

	/**
	 * Created in onCreate; its worker is paused in onPause, resumed in onResume, and its cache is
	 * cleared in onDestroy.
	 */
	private ImageLoader m_imageLoader = null;
	/**
	 * Single record shared by the UI code and the loading thread, which reads its url; the network
	 * result is merged into it only on the main thread via the handler.
	 */
	private VideoInfoDetails m_data = null;
	private WSLHApplication m_app;
	/**
	 * Built from siteUrl and the user agent; used both to check login state and to post comments.
	 */
	private PhpcmsLogin m_login = null;
	/**
	 * Site root ending just before "index.php", used as the prefix for the comment list page.
	 */
	private String siteUrl = null;
	// 评论按钮菜单
	private PopupWindow commentMenu = null;
	private Button commentCount = null;
	/**
	 * Title-bar function button; the footer's comment ImageButton in onCreate is a separate local
	 * with the same name.
	 */
	private Button commentBtn = null;
	/**
	 * Comment key of the form content_catid-id-siteid, shared by posting, the comment list page
	 * and the popup menu.
	 */
	private String commentId = null;
	/**
	 * Query parameters of m_data.url, read for catid, id, siteid and typeid.
	 */
	private Map<String, String> querymap = null;
	// 字体大小
	private int textsize = 17;

	/**
	 * Comment input panel, toggled by showCommentLayout and hidden by touches on the detail area.
	 */
	LinearLayout commentlayout = null;
	private VideoView mVideoView;
	/**
	 * Labels offered in the rate dialog; parallel to rateUrls, so index i of each describes the
	 * same stream. Both stay null when no videoUrl was passed.
	 */
	private String[] rateStrs;
	private String[] rateUrls;
	private Button stream_play;
	private View mVideoViewLayout;
	private LinearLayout detaillayout;
	/**
	 * Portrait size of the video frame; toFullScreen overwrites both with the frame's size just
	 * before enlarging it so toDefaultScreen can restore it.
	 */
	private int mVideoViewDefaultWidth;
	private int mVideoViewDefaultHeight;
	private LinearLayout titlebarLayout;
	private RelativeLayout videotoolbar;
	private View videofooter;
	private TextView tvDescription;

	/**
	 * Receives the one message posted by the loading thread; the handler sets this field to null
	 * after processing it, and onStop also clears it.
	 */
	Handler m_simulateHandler = null;
	Thread m_netThread = null;
	/**
	 * Rewrites custom tags in the description and also serves as the Html tag handler for it.
	 */
	private ImageTagHandler imageTagHandler;

	/**
	 * Builds the screen from the intent extras, which must include itemUrl because its lowercase
	 * form and query map are used unconditionally. Wires all buttons, shows the local data, then
	 * starts the network load.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView or the platform rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.videodetails);
		String customerName = getString(R.string.customer_name);
		// 标题
		TextView title = (TextView) findViewById(R.id.titleText);
		title.setText(new StringBuilder(customerName).append(" - ").append("视频详情").toString());

		m_app = (WSLHApplication) getApplication();
		m_imageLoader = new ImageLoader(this);
		Bundle bundle = this.getIntent().getExtras();

		m_data = new VideoInfoDetails();

		m_data.url = bundle.getString("itemUrl");
		m_data.videoUrl = bundle.getString("videoUrl");
		m_data.title = bundle.getString("title");
		// A missing score extra reads as 0.
		m_data.rating = bundle.getFloat("score");
		String dateStr = bundle.getString("date");
		m_data.date = null;
		// The date extra is RFC 3339 text; after parsing it is moved to the device's default time
		// zone so the displayed day is local. Without it, date stays null and the time field stays
		// empty.
		if (dateStr != null) {
			m_data.date = new Time();
			m_data.date.parse3339(dateStr);
			m_data.date.switchTimezone(TimeZone.getDefault().getID());
		}

		m_data.imageUrl = bundle.getString("imageUrl");
		m_data.description = bundle.getString("description");
		m_data.length = bundle.getInt("length");

		String videoUrl = m_data.videoUrl;
		String vodRate = m_app.m_info.vodrate;
		// getVodRateItems returns two parallel arrays: row 0 holds labels and row 1 holds URLs.
		if (videoUrl != null) {
			String[][] items = Utils.getVodRateItems(videoUrl, vodRate);
			rateStrs = items[0];
			rateUrls = items[1];
		}

		m_data.isBookmarked = false;
		ListItemData[] curBM;
		// get local bookmarks
		curBM = Utils.unserializeData(this, "bookmarks.xml");
		int curLen = 0;
		if (curBM != null)
			curLen = curBM.length;

		// Bookmarks store URL-encoded item URLs, so each one is decoded and compared
		// case-insensitively; the first match marks the item bookmarked.
		for (int i = 0; i < curLen; i++) {
			String curUrl = URLDecoder.decode(curBM[i].itemUrl);
			if (curUrl.toLowerCase().compareTo(m_data.url.toLowerCase()) == 0) {
				m_data.isBookmarked = true;
				break;
			}
		}

		titlebarLayout = (LinearLayout) findViewById(R.id.titlebarLayout);
		detaillayout = (LinearLayout) findViewById(R.id.linearLayout2);
		tvDescription = (TextView) findViewById(R.id.textViewDescription);
		Display display = this.getWindowManager().getDefaultDisplay();
		mVideoViewDefaultWidth = display.getWidth();
		// A 4:3 frame across the screen width; integer math gives, for example, a 720-wide display
		// a 540-high frame.
		mVideoViewDefaultHeight = mVideoViewDefaultWidth * 3 / 4;
		LayoutParams relativeparams = new LayoutParams(mVideoViewDefaultWidth,
				mVideoViewDefaultHeight);
		// get local downloads
		m_data.isDownloaded = isDownloaded(m_data.url);
		mVideoViewLayout = findViewById(R.id.videoViewFramelayout);
		mVideoViewLayout.setLayoutParams(relativeparams);
		commentlayout = (LinearLayout) findViewById(R.id.commentLayout);
		videotoolbar = (RelativeLayout) findViewById(R.id.relativeLayout2);
		videofooter = findViewById(R.id.detailsfooter);
		// Any touch on the details hides the keyboard and comment panel; returning false lets the
		// touch continue to the views below.
		detaillayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(detaillayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				commentlayout.setVisibility(View.GONE);
				return false;
			}
		});

		querymap = Utils.getQueryMap(m_data.url);
		// A missing siteid defaults to 1, so catid 5 and id 12 give "content_5-12-1". A missing
		// catid or id becomes the text "null" in the key.
		commentId = "content_" + querymap.get("catid") + '-' + querymap.get("id")
				+ "-" + (querymap.get("siteid") != null ? querymap.get("siteid") : 1);
		commentBtn = (Button) findViewById(R.id.functionBtn);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		commentBtn.setLayoutParams(params);
		commentBtn.setBackgroundColor(Color.BLACK);
		commentBtn.setText(getString(R.string.comment_text));
		commentBtn.setTextColor(Color.WHITE);
		commentBtn.setBackgroundResource(0);
		commentBtn.setTextSize(15);
		commentBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initPopupMenu();
			}

		});
		// Opens the comment list in CommentWebviewActivity. siteUrl is assigned further down, but
		// it is only read when the button is clicked, by which time onCreate has finished.
		commentCount = (Button) findViewById(R.id.buttonComment);
		commentCount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(VideoDetails.this,
						CommentWebviewActivity.class);
				intent.putExtra("url", siteUrl
						+ "index.php?m=wap&c=index&t=mobile&a=comment_list&commentid="
						+ commentId + "&typeid=" + querymap.get("typeid"));
				intent.putExtra("backtext", m_data.title);
				intent.putExtra("hidelogin", "1");
				intent.putExtra("commentid", commentId);
				intent.putExtra("newsurl", m_data.url);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.remain);
			}

		});
		// The domain string resource must contain "index.php"; the substring keeps everything
		// before it, and indexOf returning -1 would make substring throw.
		siteUrl = "http://" + this.getString(R.string.domain);
		siteUrl = siteUrl.substring(0, siteUrl.indexOf("index.php"));
		String userAgent = PhpcmsLogin.GetUserAgent(this);
		m_login = new PhpcmsLogin(siteUrl, userAgent);
		ImageButton submitBtn = (ImageButton) findViewById(R.id.commentSubmit);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				EditText commentEdit = (EditText) findViewById(R.id.commentText);
				// Whitespace-only input counts as empty and only shows a toast; nothing is posted.
				if (commentEdit.getText().toString().trim().equals("")) {
					Toast.makeText(VideoDetails.this,
							getString(R.string.empty_comment),
							Toast.LENGTH_SHORT).show();
				} else {
					Map<String, String> postData = new HashMap<String, String>();
					// The username is sent only when logged in, taken from the cookie for the
					// domain using the regex's captured group.
					if (m_login.IsLoginIn()) {
						String loginUserName = Utils.getValFromCookie("http://"
								+ getString(R.string.domain),
								"###lastLoginUserName###=(.*?);");
						postData.put("username", loginUserName);
					}
					postData.put("commentid", commentId);
					postData.put("msg", commentEdit.getText().toString());
					postData.put("typeid", querymap.get("typeid"));
					postData.put("id", querymap.get("id"));
					postData.put("dosumbit", "1");
					String posturl = "index.php?m=wap&c=index&a=comment";
					// The post runs synchronously inside the click handler, and its reply is
					// scanned for the success marker string.
					String result = m_login
							.PostFormData(posturl, postData);
					if (result.contains(getString(R.string.comment_success_tag))) {
						Toast.makeText(VideoDetails.this,
								getString(R.string.comment_success_info),
								Toast.LENGTH_SHORT).show();
						// The input is cleared only on success, so a failed comment can be resent.
						commentEdit.setText("");
					} else {
						Toast.makeText(VideoDetails.this,
								getString(R.string.comment_fail_info),
								Toast.LENGTH_SHORT).show();
					}
					// 隐藏输入框和键盘
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden after either outcome.
					inputManager.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});

		// Empty strings keep the first display from printing "null" through the %s formats until
		// the network fills them.
		m_data.tags = "";
		m_data.author = "";

		ImageButton reduceBtn = (ImageButton) findViewById(R.id.footerReduce);
		reduceBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView tv = (TextView) findViewById(R.id.textViewDescription);
				// Steps of 2 from 17 go 15, 13, … 3, 1 and then stop, because 1 is not above 2;
				// enlarging has no upper limit.
				if (textsize > 2) {
					textsize = textsize - 2;
					tv.setTextSize(textsize);
				}
			}
		});
		ImageButton enlargeBtn = (ImageButton) findViewById(R.id.footerEnlarge);
		enlargeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView tv = (TextView) findViewById(R.id.textViewDescription);
				textsize = textsize + 2;
				tv.setTextSize(textsize);
			}
		});
		// This local ImageButton shadows the commentBtn field inside onCreate; the field still
		// refers to the title-bar button.
		ImageButton commentBtn = (ImageButton) findViewById(R.id.footerComment);
		commentBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCommentLayout();
			}
		});
		ImageButton favouriteBtn = (ImageButton) findViewById(R.id.footerFavourite);
		favouriteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addFavourite();
			}
		});
		ImageButton shareButton = (ImageButton) findViewById(R.id.footerShare);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The share text is the title plus pcurl, which is filled only after the network
				// details arrive; the url is the website string resource.
				OnekeyShare oks = new OnekeyShare();
				// 通知栏标题
				oks.setNotification(R.drawable.ic_launcher, v.getContext().getString(R.string.app_name));
				// 标题
				oks.setTitle(v.getContext().getString(R.string.share));
				// text是分享文本
				oks.setText(new StringBuilder(String.valueOf(m_data.title)).append(" ").append(m_data.pcurl).toString());
				// url仅在微信（包括好友和朋友圈）中使用
				oks.setUrl(v.getContext().getString(R.string.website));
				oks.setSilent(false);
				// 启动分享GUI
				oks.setShareContentCustomizeCallback(null);
				oks.show(v.getContext()); 
			}
		});
		// 标题设置为居中
		TextView titletv = (TextView) findViewById(R.id.titleText);
		titletv.setGravity(Gravity.CENTER);
		ImageView back = (ImageView) findViewById(R.id.imageView1);
		back.setImageResource(R.drawable.back_left);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 隐藏输入框和键盘
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(commentlayout.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				finish();
			}
		});
		// Overlay play button; it does nothing when there were no rate items, and playvideo hides
		// it once a stream starts.
		stream_play = (Button) findViewById(R.id.play_btn);
		stream_play.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (rateStrs != null)
					selectVideoRate();

			}
		});

		// Local data is shown first, the buttons are then wired from the bookmark and download
		// flags set above, and the network refresh starts last.
		setDisplayInfo();
		setupListening();

		getVideoDetails(); // get detail info from network

	}

	/**
	 * Download status from Utils: 0 means not downloaded and any other value means the item is
	 * queued or finished.
	 */
	private int isDownloaded(String itemUrl) {
		return Utils.getTaskDownloadStatus(this, itemUrl);
	}

	/**
	 * Refreshes the download status and resumes playback from the position saved in onPause,
	 * restarting only if it was playing then.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (m_imageLoader != null) {
			m_imageLoader.resumeThread();
		}
		m_data.isDownloaded = isDownloaded(m_data.url);

		if (mVideoView != null) {
			mVideoView.seekTo(currentPlayPosition);
			if (currentPlayState == true) {
				mVideoView.start();
			}
		}
	}

	/**
	 * isPlaying is read before pause, and the position after it, so onResume knows whether to
	 * restart and from where.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (m_imageLoader != null) {
			m_imageLoader.pauseThread();
		}

		if (mVideoView != null) {
			currentPlayState = mVideoView.isPlaying();
			mVideoView.pause();
			currentPlayPosition = mVideoView.getCurrentPosition();
		}
	}

	/**
	 * Clears the image cache before the activity is torn down.
	 */
	@Override
	public void onDestroy() {
		if (m_imageLoader != null) {
			m_imageLoader.clearCache(true);
		}
		super.onDestroy();
	}

	/**
	 * Sets the bookmark and download icons from the current flags and wires the bookmark, download
	 * and play buttons.
	 */
	public void setupListening() {
		// "Bookmark" button event
		ImageButton bookmarkBtn = (ImageButton) findViewById(R.id.imageButtonBookmark);
		bookmarkBtn.setBackgroundDrawable(getResources().getDrawable(
				m_data.isBookmarked ? R.drawable.bookmark_done_bg
						: R.drawable.bookmark_bg));
		bookmarkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addFavourite();
			}
		});

		// "Download" button event
		ImageButton downloadBtn = (ImageButton) findViewById(R.id.imageButtonDownload);
		downloadBtn.setBackgroundDrawable(getResources().getDrawable(
				m_data.isDownloaded != 0 ? R.drawable.download_finish_bg
						: R.drawable.download_bg));
		downloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The status is re-read at click time, so a task added elsewhere is not queued
				// twice; clicks on items with a nonzero status do nothing.
				if (isDownloaded(m_data.url) == 0) { // not downloaded
					// On a mobile network, BlockedDialog lets the user cancel before anything is
					// queued.
					if (Utils.isMobileNetworkUsed(VideoDetails.this)) {
						BlockedDialog dialog = new BlockedDialog(
								VideoDetails.this);
						if (dialog.showDialog() == BlockedDialog.CANCEL) {
							return;
						}
					}
					ListItemData d = new ListItemData();
					d.title = m_data.title;
					d.description = m_data.description;
					d.imageUrl = m_data.imageUrl;
					d.itemUrl = m_data.url;
					d.length = m_data.length;
					d.score = m_data.rating;
					d.videoUrl = m_data.videoUrl;
					d.showScore = true;
					d.type = "VOD";
					d.date = m_data.date;
					// The task is recorded first and then FileDownloadService is started to pick
					// up unfinished tasks.
					Utils.addTaskToDownloading(VideoDetails.this, d);

					// submit unfinished download task to FileDownloadService
					// for download
					Intent intent = new Intent(VideoDetails.this,
							FileDownloadService.class);
					startService(intent);

					String stAlert = getString(R.string.add_download_ok);
					// Marked as downloading so the icon below switches to the finished look right
					// away.
					m_data.isDownloaded = 2; // set to be downloading
					AlertDialog.Builder builder = new AlertDialog.Builder(
							VideoDetails.this);
					builder.setMessage(stAlert)
							.setTitle(R.string.alert_title)
							.setPositiveButton(R.string.st_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog dlg = builder.create();
					dlg.show();

					((ImageButton) v)
							.setBackgroundDrawable(getResources()
									.getDrawable(
											m_data.isDownloaded != 0 ? R.drawable.download_finish_bg
													: R.drawable.download_bg));
				}
			}
		});

		// "Play" button event
		ImageButton playBtn = (ImageButton) findViewById(R.id.imageButtonPlay);
		// Unlike the overlay button, this one calls selectVideoRate without checking rateStrs.
		playBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectVideoRate();
			}
		});
	}

	/**
	 * Toggles the bookmark for m_data.url in bookmarks.xml, then alerts the user and updates the
	 * bookmark icon. The flag flips even when the stored list did not contain the item.
	 */
	private void addFavourite() {
		String stAlert = ""; // used for alert dialog text
		if (m_data.isBookmarked == true) { // cancel bookmark
			ListItemData[] res = null;
			// cancel bookmark
			ListItemData[] curBM;
			// get local bookmarks
			curBM = Utils.unserializeData(VideoDetails.this, "bookmarks.xml");
			int curLen = 0;
			if (curBM != null)
				curLen = curBM.length;
			int i = 0;
			// Finds the first entry whose decoded URL matches case-insensitively; i ends equal to
			// curLen when none matches.
			for (i = 0; i < curLen; i++) {
				String curUrl = URLDecoder.decode(curBM[i].itemUrl);
				if (curUrl.toLowerCase().compareTo(m_data.url.toLowerCase()) == 0) {
					break;
				}
			}
			// Copies around index i: with 3 entries and i = 1, res[0] = curBM[0] and res[1] =
			// curBM[2]. Removing the last entry writes a null list.
			if (i < curLen) {
				if (curLen == 1)
					res = null;
				else
					res = new ListItemData[curLen - 1];
				int j = 0;
				for (j = 0; j < i; j++)
					res[j] = curBM[j];
				for (j = i; j < curLen - 1; j++)
					res[j] = curBM[j + 1];
				Utils.serializeData(VideoDetails.this, "bookmarks.xml", res);
			}
			stAlert = getString(R.string.cancel_bookmark_ok);
			m_data.isBookmarked = false;
		} else { // add bookmark
			ListItemData[] curBM;
			// get local bookmarks
			curBM = Utils.unserializeData(VideoDetails.this, "bookmarks.xml");
			int curLen = 0;
			if (curBM != null)
				curLen = curBM.length;
			int i = 0;
			// Adds only when no stored entry matches, so repeated adds never create duplicates.
			for (i = 0; i < curLen; i++) { // check the uniqueness
				String curUrl = URLDecoder.decode(curBM[i].itemUrl);
				if (curUrl.toLowerCase().compareTo(m_data.url.toLowerCase()) == 0) {
					break;
				}
			}
			if (i >= curLen) // unique, add
			{
				ListItemData d = new ListItemData();
				d.title = m_data.title;
				d.description = m_data.description;
				d.imageUrl = m_data.imageUrl;
				// Stored URL-encoded, which is why every lookup decodes before comparing.
				d.itemUrl = URLEncoder.encode(m_data.url);
				d.videoUrl = m_data.videoUrl;
				d.length = m_data.length;
				d.score = m_data.rating;
				d.showScore = true;
				d.type = "VOD";
				d.date = m_data.date;
				// Appends the new entry after the existing ones, so the list keeps insertion
				// order.
				ListItemData[] res = new ListItemData[curLen + 1];
				for (i = 0; i < curLen; i++)
					res[i] = curBM[i];
				res[i] = d;
				Utils.serializeData(VideoDetails.this, "bookmarks.xml", res);
			}
			stAlert = getString(R.string.add_bookmark_ok);
			m_data.isBookmarked = true;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(VideoDetails.this);
		builder.setMessage(stAlert)
				.setTitle(R.string.alert_title)
				.setPositiveButton(R.string.st_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog dlg = builder.create();
		dlg.show();
		// change bookmark image
		ImageButton bookmarkBtn = (ImageButton) findViewById(R.id.imageButtonBookmark);
		bookmarkBtn.setBackgroundDrawable(getResources().getDrawable(
				m_data.isBookmarked ? R.drawable.bookmark_done_bg
						: R.drawable.bookmark_bg));
	}

	/**
	 * Writes m_data into the views; it runs once in onCreate and again from the handler after the
	 * network merge.
	 */
	private void setDisplayInfo() {
		TextView titletv = (TextView) findViewById(R.id.textViewTitle);
		titletv.setText(m_data.title);

		TextView authortv = (TextView) findViewById(R.id.textViewAuthor);
		String str = String.format("来源：%s", m_data.author);
		authortv.setText(str);

		TextView scoretv = (TextView) findViewById(R.id.textViewScore);
		str = String.format("%.1f分", m_data.rating);
		scoretv.setText(str);
		RatingBar rb = (RatingBar) findViewById(R.id.ratingBar1);
		rb.setRating(m_data.rating);

		TextView lengthtv = (TextView) findViewById(R.id.textViewLength);
		// Seconds become hh:mm:ss, for example 3725 gives 1, 125/60 = 2 and 5, shown as
		// "01:02:05".
		str = String.format("时长：%02d:%02d:%02d", m_data.length / 3600,
				m_data.length % 3600 / 60, m_data.length % 60);
		lengthtv.setText(str);

		TextView tagtv = (TextView) findViewById(R.id.textViewTag);
		str = String.format("标签：%s", m_data.tags);
		tagtv.setText(str);

		TextView timetv = (TextView) findViewById(R.id.textViewTime);
		// Time.month is zero-based, hence the +1; %2d pads single digits with a space. Without a
		// date the field stays empty.
		if (m_data.date != null) {
			str = String.format("%4d年%2d月%2d日", m_data.date.year, m_data.date.month + 1,
					m_data.date.monthDay);
			timetv.setText(str);
		}

		TextView descriptiontv = (TextView) findViewById(R.id.textViewDescription);
		descriptiontv.setTextSize(textsize);
		// The count is appended to the button's current text. The first call happens while
		// allowcomment is still null, so the suffix is added only by the later call from the
		// handler.
		if (m_data.allowcomment != null && m_data.allowcomment.equals("1")) {
			commentBtn.setText(commentBtn.getText().toString() + "("
					+ m_data.commenttotal + ")");
			commentCount.setText(m_data.commenttotal);
		}
		// Html.fromHtml calls this getter synchronously for each img source, so images are fetched
		// on the calling thread. On an exception it returns whatever drawable was built so far,
		// and bounds are set to the intrinsic size.
		Html.ImageGetter imgGetter = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				Drawable drawable = null;
				try {
					URL url = new URL(source);
					InputStream is = url.openStream();
					drawable = Drawable.createFromStream(is, "");
					is.close();
				} catch (Exception e) {
					return drawable;
				}
				if (drawable == null)
					return null;
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				return drawable;
			}
		};
		Spanned sp = Html.fromHtml(m_data.description);
		int end = sp.length();
		sp.getSpans(0, end, URLSpan.class);
		ArrayList<String> href_urlstrs = new ArrayList<String>();
		// replaceTag rewrites m_data.description in place and collects link targets into
		// href_urlstrs, which the handler then uses while the text is parsed.
		imageTagHandler = new ImageTagHandler(this);
		m_data.description = imageTagHandler.replaceTag(m_data.description,
				href_urlstrs);
		imageTagHandler.setHref_urlstrs(href_urlstrs);
		descriptiontv.setText(Html.fromHtml(m_data.description, imgGetter,
				imageTagHandler));
		// 响应链接事件
		descriptiontv.setMovementMethod(LinkMovementMethod.getInstance());
		// Loads the thumbnail through ImageLoader, with video_logo as the placeholder image.
		ImageView iv = (ImageView) findViewById(R.id.imageViewThumb);
		m_imageLoader.DisplayImage(m_data.imageUrl, this, iv, R.drawable.video_logo);
	}

	// get detail info from network
	protected void getVideoDetails() {

		// handle the messages sent from the loading thread
		m_simulateHandler = new Handler() {
			// Copies only the network-supplied fields into m_data; the title, rating, length,
			// videoUrl and image keep their intent values.
			public void handleMessage(Message msg) {
				if (msg.obj != null) {
					m_data.date = ((VideoInfoDetails) msg.obj).date;
					m_data.tags = ((VideoInfoDetails) msg.obj).tags;
					m_data.author = ((VideoInfoDetails) msg.obj).author;
					m_data.description = ((VideoInfoDetails) msg.obj).description;
					m_data.allowcomment = ((VideoInfoDetails) msg.obj).allowcomment;
					// The network record's url becomes pcurl and leaves m_data.url unchanged.
					m_data.pcurl = ((VideoInfoDetails) msg.obj).url;
					// A null count leaves the previous value; an empty count becomes "0".
					if (((VideoInfoDetails) msg.obj).commenttotal != null) {
						m_data.commenttotal = ((VideoInfoDetails) msg.obj).commenttotal
								.equals("") ? "0"
								: ((VideoInfoDetails) msg.obj).commenttotal;
					}
					// Redraw with the merged data, then drop the field so the handler is treated
					// as spent.
					setDisplayInfo();
					m_simulateHandler = null;
				}
			}
		};

		// Start network loading thread
		m_netThread = new Thread() {
			@Override
			public void run() {
				// The handler is read once when run starts; later changes to the field do not
				// affect this message.
				Handler tempHandler = m_simulateHandler;
				VideoInfoDetails d = m_data;
				Document doc;
				VideoInfoDetails nid = null;
				// Reads from m_data.url, which onCreate set and the handler does not change.
				doc = Utils.getNetXml(d.url, false, null, null);
				if (doc != null) {
					// Asks Utils for one object of the named nested class from the document's
					// "article" data; the name string must match this class's package and names.
					nid = (VideoInfoDetails) Utils
							.getSingleObjectFromXml(
									doc,
									"com.talvara.wxpx.VideoDetails::VideoInfoDetails",
									"article");
				}

				// A message is sent only when parsing produced an object and a handler existed at
				// start, so a failed load leaves the local data on screen.
				if (nid != null && tempHandler != null) {
					Message msg = tempHandler.obtainMessage();
					msg.obj = nid;
					tempHandler.sendMessage(msg);
				}
			}
		};
		m_netThread.start();
	}

	/**
	 * Clearing the field only affects code that reads it later; a thread already running keeps its
	 * own reference.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (m_simulateHandler != null)
			m_simulateHandler = null;
	}

	// 显示评论按钮菜单
	private void initPopupMenu() {
		// The popup is built once and reused; each call reapplies the window settings and shows it
		// below the title-bar comment button.
		if (commentMenu == null) {
			LayoutInflater mLayoutInflater = (LayoutInflater) this
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View v = mLayoutInflater.inflate(R.layout.comment_menu, null);
			Button button = (Button) v.findViewById(R.id.btn_add_comment);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Each menu action dismisses the popup before opening the input panel or the
					// comment list.
					commentMenu.dismiss();
					showCommentLayout();
				}
			});
			button = (Button) v.findViewById(R.id.btn_view_comment);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					commentMenu.dismiss();
					Intent intent = new Intent();
					intent.setClass(VideoDetails.this,
							CommentWebviewActivity.class);
					intent.putExtra("url", siteUrl
							+ "index.php?m=wap&c=index&t=mobile&a=comment_list&commentid="
							+ commentId + "&typeid=" + querymap.get("typeid"));
					intent.putExtra("backtext", m_data.title);
					intent.putExtra("hidelogin", "1");
					intent.putExtra("commentid", commentId);
					intent.putExtra("newsurl", m_data.url);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.remain);
				}

			});
			commentMenu = new PopupWindow(v, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					true);

		}
		// An empty background together with outside-touchable lets taps outside the popup dismiss
		// it.
		commentMenu.setBackgroundDrawable(new BitmapDrawable());
		commentMenu.setFocusable(true);
		commentMenu.setOutsideTouchable(true);
		commentMenu.update();
		commentMenu.showAsDropDown(commentBtn);
	}

	/**
	 * Toggles the comment panel: showing it focuses the input and toggles the keyboard, and hiding
	 * it hides the keyboard.
	 */
	public void showCommentLayout() {
		if (commentlayout.getVisibility() == View.GONE) {
			commentlayout.setVisibility(View.VISIBLE);
			EditText commentEdit = (EditText) findViewById(R.id.commentText);
			commentEdit.requestFocus();
			InputMethodManager m = (InputMethodManager) commentEdit.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			commentlayout.setVisibility(View.GONE);
			// 隐藏输入框和键盘
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(commentlayout.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Landscape enlarges the video to full screen; every other orientation restores the portrait
	 * layout.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.v("--Main--", "onConfigurationChanged");
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 当前为横屏
			Log.v("--Main--", "当前屏幕为横屏");
			toFullScreen();
		} else {
			Log.v("--Main--", "当前屏幕为竖屏");
			toDefaultScreen();
		}
	}

	/**
	 * On a mobile network the user can cancel first; otherwise a list of rate labels is shown, and
	 * the chosen index selects the matching URL in rateUrls.
	 */
	public void selectVideoRate() {
		if (Utils.isMobileNetworkUsed(VideoDetails.this)) {
			BlockedDialog dialog = new BlockedDialog(VideoDetails.this);
			if (dialog.showDialog() == BlockedDialog.CANCEL) {
				return;
			}
		}
		new AlertDialog.Builder(this).setTitle("请选择码流")
				.setItems(rateStrs, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						playvideo(rateUrls[which]);
						// The overlay play button is hidden once a stream has been chosen.
						stream_play.setVisibility(View.GONE);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Points the VideoView at the chosen stream, fills the frame, attaches a MediaController and
	 * starts playback; a new controller is attached on every call.
	 */
	public void playvideo(String url) {

		mVideoView = (VideoView) findViewById(R.id.videoView1);
		android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		mVideoView.setLayoutParams(params);
		mVideoView.setVideoPath(url);
		MediaController controller = new MediaController(this);
		controller.setAnchorView(mVideoView);
		controller.setMediaPlayer(mVideoView);
		mVideoView.setMediaController(controller);
		mVideoView.requestFocus();
		mVideoView.start();
	}

	/**
	 * The frame's current size is saved before any resizing so toDefaultScreen can put it back.
	 * The other views are hidden, the frame is sized to the display and the window goes full
	 * screen.
	 */
	public void toFullScreen() {

		this.mVideoViewDefaultWidth = mVideoViewLayout.getWidth();
		this.mVideoViewDefaultHeight = mVideoViewLayout.getHeight();
		videofooter.setVisibility(View.GONE);
		videotoolbar.setVisibility(View.GONE);
		titlebarLayout.setVisibility(View.GONE);
		detaillayout.setVisibility(View.GONE);
		tvDescription.setVisibility(View.GONE);
		detaillayout.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		WindowManager manage = this.getWindowManager();
		Display display = manage.getDefaultDisplay();
		// The display's width and height are taken at this moment, after the orientation change.
		mVideoViewLayout.setLayoutParams(new LayoutParams(
				display.getWidth(), display.getHeight()));
		android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		if (mVideoView != null) {
			mVideoView.setLayoutParams(params);
		}
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Shows the hidden views again, restores the saved frame size for both the frame and the
	 * VideoView, and leaves full-screen mode.
	 */
	public void toDefaultScreen() {
		videofooter.setVisibility(View.VISIBLE);
		videotoolbar.setVisibility(View.VISIBLE);
		titlebarLayout.setVisibility(View.VISIBLE);
		detaillayout.setVisibility(View.VISIBLE);
		tvDescription.setVisibility(View.VISIBLE);
		detaillayout.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		LayoutParams relativeparams = new LayoutParams(
				mVideoViewDefaultWidth, mVideoViewDefaultHeight);
		mVideoViewLayout.setLayoutParams(relativeparams);
		android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(
				mVideoViewDefaultWidth, mVideoViewDefaultHeight);
		params.gravity = Gravity.CENTER;
		if (mVideoView != null) {
			mVideoView.setLayoutParams(params);
		}
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Whether the video was playing at the last onPause; onResume restarts playback only when this
	 * is true.
	 */
	private boolean currentPlayState = false;
	/**
	 * Playback position in milliseconds saved in onPause and sought to in onResume.
	 */
	private int currentPlayPosition = 0;
}
