/*
 * Shows one or more news articles in a swipeable pager and lets the reader comment on them,
 * bookmark them, share them and change the text size. The caller passes the tapped article and,
 * optionally, the whole list with a start index. Each page change rebuilds the comment id from the
 * page URL, checks the bookmark file and starts a background fetch of the article XML. A Handler
 * on the UI thread then copies the result into the shared m_data record and renders it into that
 * page's view. The font, comment and bookmark controls all act on the page at viewpager_index, so
 * that index must be set before they run.
 */
package com.talvara.wxpx;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.umeng.analytics.MobclickAgent;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

public class NewsDetails extends BaseActivity implements ViewPager.OnPageChangeListener 
{
	/**
	 * Holds one article as read from the server's "article" element. getNewsDetails names this
	 * nested class by a string when reading the XML, so the class and that string must be kept in
	 * step.
	 */
	public static class NewsInfoDetails
	{
		public String pcurl = null;
		public String commenttotal = null;
		public String allowcomment = null;
		public String description = null;
		public String imageUrl = null;
		public String tags = null;
		public String author = null;
		public String title = null;
		public String url = null;
		/**
		 * Held in the device's default time zone once it has been parsed.
		 */
		public Time date = null;
		/**
		 * Worked out again on each page change by searching the bookmark file, and flipped by
		 * addFavourite.
		 */
		public boolean isBookmarked = false;
	};
	
	/**
	 * One inflated page per list entry, indexed by pager position and filled by the adapter, so a
	 * control can find the views of the current page.
	 */
	private View[] viewpagerviews;
	private ImageLoader m_imageLoader = null;
	/**
	 * Shared by all pages: onPageSelected resets url, title and description, and the network
	 * result fills in the rest for the current page only.
	 */
	private NewsInfoDetails m_data = null;
	private PhpcmsLogin m_login = null;
	private String siteUrl = null;
	private PopupWindow commentMenu = null;
	private Button commentBtn = null;
	private Button commentCount = null;
	/**
	 * Query parameters of the current page's decoded URL; the typeid and id values go into the
	 * comment list URL and the comment post.
	 */
	private Map<String, String> querymap = null;
	/**
	 * Formed as content_<catid>-<id>-<siteid>; for example catid 6, id 42 and no siteid give
	 * content_6-42-1.
	 */
	private String commentId = null;
	LinearLayout commentlayout = null;
	/**
	 * Body text size shared across pages; it starts at 17 and moves in steps of 2.
	 */
	private int textsize = 17;
	
	private ViewPager viewpager = null;
	private TextView titletv = null;
	private TextView timetv = null;
	private TextView tagtv = null;
	private TextView authortv = null;
	private TextView descriptiontv = null;
	private ImageTagHandler imageTagHandler = null;
	private ArrayList<String> href_urlstrs = null;
	private ReadNewsManager manager = null;
	
	/**
	 * The Handler for the pending article load; it is cleared after a delivered result and in
	 * onStop.
	 */
	Handler m_simulateHandler = null;
	Thread m_netThread = null;
	private ListItemData[] newslist = null;
	/**
	 * Position of the page on screen; it starts from the "index" extra and is updated by
	 * onPageSelected.
	 */
	private int viewpager_index = 0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.create(savedInstanceState, R.layout.newsdetails);
		super.setTitle("内容");

		m_imageLoader = new ImageLoader(this);
        
        Bundle bundle = getIntent().getExtras();
        
        m_data = new NewsInfoDetails();
        m_data.url = bundle.getString("itemUrl");
        m_data.title = bundle.getString("title");
        
        /* add statistics */
        Map<String, String> eventmap = new HashMap<String, String>();
        eventmap.put("itemUrl", m_data.url);
        eventmap.put("title", m_data.title);
        MobclickAgent.onEvent(this, "newsread", eventmap);
        
        // The date extra is read as an RFC 3339 string and converted to the device's default zone;
        // with no date extra it stays null.
        String dateStr = bundle.getString("date");
        m_data.date = null;
        if (dateStr != null)
        {
        	String strTimeZone = TimeZone.getDefault().getID();
        	m_data.date = new Time();
        	m_data.date.parse3339(dateStr);
        	m_data.date.switchTimezone(strTimeZone);
        }
        
        m_data.imageUrl = bundle.getString("imageUrl");
        m_data.description = bundle.getString("description");
        m_data.tags = "";
        m_data.author = "";
        manager = new ReadNewsManager(this);
        // With a "listdata" array the reader can swipe through the whole list, starting at
        // "index".
        Parcelable[] parcels = bundle.getParcelableArray("listdata");
        if (parcels != null)
        {
        	newslist = new ListItemData[parcels.length];
        	for(int i=0;i<parcels.length;i++)
        	{
        		newslist[i] = (ListItemData) parcels[i];
        	}
        	viewpager_index = bundle.getInt("index");
        }
        else
        {
        	// With no list, a single-entry list is built from the extras so the pager and every
        	// index lookup still work.
        	ListItemData data = new ListItemData(m_data.title, m_data.description, m_data.imageUrl, 0.f,
                    false, "NEWS", m_data.url, m_data.date, 0, null);
        	newslist = new ListItemData[1];
        	newslist[0] = data;
        }
        
        // Sized to the list before the adapter is set, since instantiateItem writes into it by
        // position.
        viewpagerviews = new View[newslist.length];
        
        viewpager = (ViewPager)findViewById(R.id.descriptionViewpager);
        viewpager.setAdapter(new detailPagerAdapter(this, newslist));
        viewpager.setOnPageChangeListener(this);
        viewpager.setCurrentItem(viewpager_index);
        commentlayout = (LinearLayout)this.findViewById(R.id.commentLayout);

        LinearLayout detaillayout = (LinearLayout) this.findViewById(R.id.linearLayout2);
		// Touching the article area hides the keyboard and the comment box; returning false lets
		// the touch carry on to the views below for scrolling and links.
		detaillayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(detaillayout.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				commentlayout.setVisibility(View.GONE);
				return false;
			}
		});    
        
        commentCount = (Button)findViewById(R.id.buttonComment);
        commentCount.setOnClickListener(new View.OnClickListener()
        {
	        @Override
	        public void onClick(View v)
	        {
	        	Intent intent =  new Intent();
	    		intent.setClass(NewsDetails.this, CommentWebviewActivity.class);
	    		// The comment list is opened by commentId and the current page's typeid, so it
	    		// depends on onPageSelected having run first.
	    		intent.putExtra("url", siteUrl+"index.php?m=wap&c=index&t=mobile&a=comment_list&commentid="+commentId+"&typeid="+querymap.get("typeid"));
	
	    		intent.putExtra("backtext", newslist[viewpager_index].title);
	    		intent.putExtra("hidelogin", "1");
	    		intent.putExtra("commentid", commentId);
	    		intent.putExtra("newsurl", newslist[viewpager_index].itemUrl);
	    		startActivity(intent);
	    		overridePendingTransition(R.anim.in_from_right, R.anim.remain);
            }
        });

	    commentBtn= (Button)this.findViewById(R.id.functionBtn);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		commentBtn.setLayoutParams(params);
		commentBtn.setBackgroundColor(Color.BLACK);
		commentBtn.setText(getString(R.string.comment_text));
		commentBtn.setTextColor(Color.WHITE);
		commentBtn.setBackgroundResource(0);
		commentBtn.setTextSize(15);
		commentBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{						
				initPopupMenu();
			}
		});

    	// The domain resource must contain index.php: everything before it is kept as the site
    	// base. Without it, indexOf returns -1 and substring throws.
    	siteUrl = "http://" + getString(R.string.domain);
    	siteUrl = siteUrl.substring(0, siteUrl.indexOf("index.php"));
    	
		String userAgent = PhpcmsLogin.GetUserAgent(NewsDetails.this);
    	m_login = new PhpcmsLogin(siteUrl, userAgent);
		ImageButton submitBtn = (ImageButton)this.findViewById(R.id.commentSubmit);
		submitBtn.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				EditText textEdit = (EditText)findViewById(R.id.commentText);
				// A comment made only of whitespace is refused with a toast and nothing is posted.
				if (textEdit.getText().toString().trim().equals(""))
				{
					Toast.makeText(NewsDetails.this, NewsDetails.this.getString(R.string.empty_comment), Toast.LENGTH_SHORT).show();
				}
				else
				{       
					Map<String, String> values = new HashMap<String, String>();
					// A username read from the login cookie is sent only when a user is signed in;
					// otherwise the post carries no username field.
					if (m_login.IsLoginIn())
					{
	        			String userName = Utils.getValFromCookie(
	        	        		"http://" + NewsDetails.this.getString(R.string.domain), "###lastLoginUserName###=(.*?);");
	        	        
	        			values.put("username", userName);
					}
					
					values.put("commentid", commentId);
					values.put("msg", textEdit.getText().toString());
					values.put("typeid", querymap.get("typeid"));
					values.put("id", querymap.get("id"));
					values.put("dosumbit", "1");

					String commentUrl = "index.php?m=wap&c=index&a=comment";
					
					String response = m_login.PostFormData(commentUrl, values);
					// Success is judged only by the response containing the marker string; no
					// response is a failure.
					if (response != null && response.contains(NewsDetails.this.getString(R.string.comment_success_tag)))
			        {
						Toast.makeText(NewsDetails.this, NewsDetails.this.getString(R.string.comment_success_info), Toast.LENGTH_SHORT).show();
						textEdit.setText("");
					}
					else
					{
						Toast.makeText(NewsDetails.this, NewsDetails.this.getString(R.string.comment_fail_info), Toast.LENGTH_SHORT).show();
					}
					InputMethodManager inputManager = (InputMethodManager)NewsDetails.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(NewsDetails.this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		ImageButton reducebtn = (ImageButton)this.findViewById(R.id.footerReduce);
		reducebtn.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				// Sizes step down 17, 15 and so on to 3, then 1; at 1 the check fails and the size
				// stays put. Only the current page's body is resized right away.
				if (textsize>2)
				{
					View view = viewpagerviews[viewpager_index];
					descriptiontv = (TextView)view.findViewById(R.id.textViewDescription);
					
					textsize = textsize - 2;
					descriptiontv.setTextSize(textsize);
				}
		    }
		});
		
		ImageButton largebtn = (ImageButton)this.findViewById(R.id.footerEnlarge);
		largebtn.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				View view = viewpagerviews[viewpager_index];
				descriptiontv = (TextView)view.findViewById(R.id.textViewDescription);
				
				// Enlarging has no upper bound and, like reducing, changes only the current page;
				// other pages pick the size up when they are built or rendered.
				textsize = textsize + 2;
				descriptiontv.setTextSize(textsize);
		    }
		});
		
		ImageButton commentbtn = (ImageButton)this.findViewById(R.id.footerComment);
		commentbtn.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				showCommentLayout();
			}
		});

		ImageButton favbtn = (ImageButton)this.findViewById(R.id.footerFavourite);
		favbtn.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				addFavourite();
			}
		});
		
		ImageButton sharebtn = (ImageButton)this.findViewById(R.id.footerShare);
		sharebtn.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				OnekeyShare oks = new OnekeyShare();
				oks.setNotification(R.drawable.ic_launcher, v.getContext().getString(R.string.app_name));
				oks.setTitle(v.getContext().getString(R.string.share));
				// pcurl is set only once the article has loaded, so a share made before then
				// carries "null" after the title.
				oks.setText(m_data.title + " " + m_data.pcurl);
				oks.setUrl(v.getContext().getString(R.string.website));
				oks.setSilent(false);
				oks.setShareContentCustomizeCallback(null);
				oks.show(v.getContext());
			}
		});
		
    	TextView titletv = (TextView)this.findViewById(R.id.titleText);
    	titletv.setGravity(Gravity.CENTER);
    	ImageView back = (ImageView)this.findViewById(R.id.imageView1);
    	back.setImageResource(R.drawable.back_left);
    	back.setOnClickListener(new View.OnClickListener()
    	{
           	@Override
            public void onClick(View v)
           	{
           		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
           		inputManager.hideSoftInputFromWindow(commentlayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
           		NewsDetails.this.finish();
            }
        });

    	// Called directly once all controls are wired, because the pager does not report a change
    	// when it is set to the page it already shows, for example index 0.
    	onPageSelected(viewpager_index);
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	// Image loading is paused and resumed with the activity's visibility.
    	if (m_imageLoader != null)
    	{   		
    		m_imageLoader.resumeThread();
    	}
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	
    	if (m_imageLoader != null)
    	{
    		m_imageLoader.pauseThread();
    	}
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();

    	// Dropping the Handler here stops later loads from being handed to it once the screen is
    	// no longer visible.
    	if (m_simulateHandler != null)
    	{
    		m_simulateHandler = null;
    	}
    }

    @Override
	public void onDestroy()
    {
    	// The image cache is cleared before the base class is torn down.
    	if(null != m_imageLoader)
        {  		
    		m_imageLoader.clearCache(true);
        }   	
        super.onDestroy();
    }
    
    private void addFavourite() 
    {
    	String stAlert = null;
    	if (m_data.isBookmarked)
    	{
    		// delete the bookmark
    		ListItemData[] curBM = Utils.unserializeData(this, "newsbookmarks.xml");
    		// A missing or unreadable bookmark file counts as an empty list.
    		int curLen = (curBM == null)?0:curBM.length;    		
    		int i = 0;
    		for (i = 0; i < curLen; ++i)
    		{
    			// Stored URLs are encoded, so each one is decoded and both sides are lowercased
    			// before comparing.
    			if (URLDecoder.decode(curBM[i].itemUrl).toLowerCase().compareTo(m_data.url.toLowerCase()) == 0)
    				break;
    		}
    		
    		// If the article is not in the file, nothing is written, but the user is still told
    		// that the bookmark was removed.
    		if (i < curLen)
    		{   			
    			ListItemData[] res = null;
    			// Removing the last entry stores null rather than an empty array.
    			if (curLen == 1)
    				res = null;
    			else
    				res = new ListItemData[curLen - 1];
    			
    			// Copies the entries around the match; for example with 3 entries and a match at
    			// 1, res becomes entry 0 then entry 2.
    			for (int j = 0; j < i; ++j)
    				res[j] = curBM[j];
    			for (int j = i; j < curLen - 1; ++j)
    				res[j] = curBM[j + 1];
    			
    			Utils.serializeData(this, "newsbookmarks.xml", res);
    		}
    		
    		stAlert = getString(R.string.cancel_bookmark_ok);
    		m_data.isBookmarked = false;
    	}
    	else
    	{
    		ListItemData[] curBM = Utils.unserializeData(this, "newsbookmarks.xml");
    		int curLen = (curBM == null)?0:curBM.length;
    		int i = 0;
    		for (i = 0; i < curLen; ++i)
    		{
    			// Stored item URLs are encoded, so they are decoded before the match.
    			if (URLDecoder.decode(curBM[i].itemUrl).toLowerCase().compareTo(m_data.url.toLowerCase()) == 0)
    				break;
    		}
    		
    		// An article already in the file is not added again, though the success message is
    		// still shown.
    		if (i >= curLen)
    		{
    			ListItemData d = new ListItemData();
    			d.title = m_data.title;
    			d.description = m_data.description;
    			d.imageUrl = m_data.imageUrl;
    			// The URL is stored encoded, which is why every lookup decodes it first.
    			d.itemUrl = URLEncoder.encode(m_data.url);
    			d.showScore = true;
    			d.type = "NEWS";
    			d.date = m_data.date;
    			d.videoUrl = "";
    			ListItemData[] res = new ListItemData[curLen + 1];
    			for (i = 0; i < curLen; ++i)
    				res[i] = curBM[i];
    			// After the copy loop i equals curLen, so the new bookmark goes at the end.
    			res[i] = d;
    			Utils.serializeData(this, "newsbookmarks.xml", res);
    		}
    		
    		stAlert = getString(R.string.add_bookmark_ok);
    		m_data.isBookmarked = true;
    	}
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(stAlert)
    		   .setTitle(R.string.alert_title)
    	       .setPositiveButton(R.string.st_ok,
    	            new DialogInterface.OnClickListener()
    	            {
    	               @Override
    	               public void onClick(DialogInterface dialog, int id)
    	               {
    	                    dialog.cancel();
    	               }
    	            }
    	        );
    	AlertDialog dlg = builder.create();
    	dlg.show();
    }
    
    private void setDisplayInfo()
    {
    	// The text views are looked up again from the current page, because the shared fields may
    	// point at whichever neighbour page the adapter built last.
    	View view = viewpagerviews[viewpager_index];
    	titletv = (TextView)view.findViewById(R.id.textViewTitle);
    	authortv = (TextView)view.findViewById(R.id.textViewAuthor);
		tagtv = (TextView)view.findViewById(R.id.textViewTag);
		timetv = (TextView)view.findViewById(R.id.textViewTime);
		descriptiontv = (TextView)view.findViewById(R.id.textViewDescription);

		commentCount = (Button)view.findViewById(R.id.buttonComment);
		
		titletv.setText(m_data.title);
		commentCount.setText(m_data.commenttotal);
		String str = String.format("来源：%s", m_data.author);
		authortv.setText(str);
		str = String.format("标签：%s", m_data.tags);
		tagtv.setText(str);
		// Time.month counts from 0, so 1 is added; January (0) shows as 1.
		str = String.format("%4d年%2d月%2d日", m_data.date.year, m_data.date.month + 1, m_data.date.monthDay);
		timetv.setText(str);
		
		Spanned sp = Html.fromHtml(m_data.description);
		int end = sp.length();
		sp.getSpans(0, end, URLSpan.class);
		href_urlstrs = new ArrayList<String>();
		imageTagHandler = new ImageTagHandler(this);
		// Image tags are rewritten and their link targets collected into href_urlstrs before the
		// HTML is parsed, so the tag handler can use them.
		m_data.description = imageTagHandler.replaceTag(m_data.description, href_urlstrs);
		imageTagHandler.setHref_urlstrs(href_urlstrs);
		// Runs of punctuation are padded with spaces before parsing; images load through the URL
		// image getter and links are made clickable by the movement method.
		descriptiontv.setText(Html.fromHtml("  " + StringFilter(m_data.description), new URLImageGetter(this, descriptiontv), imageTagHandler));
    	descriptiontv.setTextSize(textsize);
		descriptiontv.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    protected void getNewsDetails()
    {
    	// Each page change opens its own blocking dialog, which is closed by the Handler or by the
    	// thread on a failed fetch.
    	final ProgressDialog dialog = ProgressDialog.show(this, "", "正在载入..", true);  	
    	// Runs on the UI thread, so the views can be updated here.
    	m_simulateHandler = new Handler()
    	{
    		@Override
    		public void handleMessage(Message msg)
    		{
    			// A null article leaves the page as it is and only closes the dialog.
    			if (msg.obj != null)
    			{
    				m_data.title = ((NewsInfoDetails) msg.obj).title;
    				m_data.tags = ((NewsInfoDetails) msg.obj).tags;
    				m_data.date = ((NewsInfoDetails) msg.obj).date;
    				m_data.author = ((NewsInfoDetails) msg.obj).author;
    				m_data.description = ((NewsInfoDetails) msg.obj).description;
    				m_data.allowcomment = ((NewsInfoDetails) msg.obj).allowcomment;

    				m_data.pcurl = ((NewsInfoDetails) msg.obj).url;
    				NewsInfoDetails data = (NewsInfoDetails) msg.obj;
    				// A null count keeps the earlier value, and an empty one is shown as 0.
    				if (data.commenttotal != null)
    				m_data.commenttotal = data.commenttotal.equals("")?"0":data.commenttotal;

    				// Renders into the view of whatever page is current when the result arrives.
    				setDisplayInfo();
    				dialog.dismiss();
    				m_simulateHandler = null;
    			}
    			else
    				dialog.dismiss();
    		}
    	};

    	m_netThread = new Thread()
    	{
    		@Override
    		public void run()
    		{
    			// The Handler is read once, when the thread starts; if it is null then, the result
    			// is dropped.
    			Handler tempHandler = m_simulateHandler;
    			String url = newslist[viewpager_index].itemUrl;
    			String urlTemp = URLDecoder.decode(url);
    			Document document = Utils.getNetXml(urlTemp, false, null, null);
    			// On a failed fetch the dialog is closed, and the article is neither recorded as
    			// read nor rendered.
    			if (document == null)
    			{
    				dialog.dismiss();
    				return;
    			}
    			// The decoded URL is recorded as read only after the XML has been fetched.
    			manager.insert(urlTemp);
    			NewsInfoDetails nd = (NewsInfoDetails)
    					Utils.getSingleObjectFromXml(document, "com.talvara.wxpx.NewsDetails::NewsInfoDetails", "article");

    			if (tempHandler != null)
    			{
    				Message msg = tempHandler.obtainMessage();
    				msg.obj = nd;
    				tempHandler.sendMessage(msg);
    			}
    		}
    	};
    	m_netThread.start();
    }
    
    private void initPopupMenu()
    {
    	// The popup and its two buttons are built once and reused on later taps.
    	if (commentMenu == null)
    	{
    		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		final View v = layoutInflater.inflate(R.layout.comment_menu, null);

    		Button addBtn = (Button)v.findViewById(R.id.btn_add_comment);
    		addBtn.setOnClickListener(new View.OnClickListener() 
    		{

    			@Override
    			public void onClick(View view)
    			{
    				commentMenu.dismiss();
    				showCommentLayout();
    			}
    		});
    		
    		Button viewBtn = (Button)v.findViewById(R.id.btn_view_comment);
    		viewBtn.setOnClickListener(new View.OnClickListener()
    		{
    			@Override
    			public void onClick(View view)
    			{
    				commentMenu.dismiss();
    				Intent intent =  new Intent();
    				intent.setClass(NewsDetails.this, CommentWebviewActivity.class);
    				intent.putExtra("url", siteUrl+"index.php?m=wap&c=index&t=mobile&a=comment_list&commentid="+commentId+"&typeid="+querymap.get("typeid"));

    				intent.putExtra("backtext", newslist[viewpager_index].title);
    				intent.putExtra("hidelogin", "1");
    				intent.putExtra("commentid", commentId);
    				intent.putExtra("newsurl", newslist[viewpager_index].itemUrl);
    				startActivity(intent);
    				overridePendingTransition(R.anim.in_from_right, R.anim.remain);
    			}
    		});
    		commentMenu = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    	}

    	// A background drawable is set so that touches outside the popup and the back key can
    	// close it.
    	commentMenu.setBackgroundDrawable(new BitmapDrawable());
    	commentMenu.setFocusable(true);
    	commentMenu.setOutsideTouchable(true);
    	commentMenu.update();
    	commentMenu.showAsDropDown(commentBtn);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean result = false;
    	// Back with no repeat closes an open comment box first and consumes the key; any other
    	// case goes to the default handling, which closes the screen.
    	if(keyCode == KeyEvent.KEYCODE_BACK&&event.getRepeatCount() == 0)
    	{
    		if (commentlayout.getVisibility() == View.VISIBLE)
    		{
    			commentlayout.setVisibility(View.GONE);
    			result = true;
    		}
        }
    	if (!result)
    	{
    		result = super.onKeyDown(keyCode, event);
    	}
    	
    	return result;
    }
    
    public void showCommentLayout()
    {
    	// Toggles the box: showing it focuses the text field and brings up the keyboard, and
    	// hiding it also hides the keyboard.
    	if (commentlayout.getVisibility() == View.GONE)//隐藏
		{
    		commentlayout.setVisibility(View.VISIBLE);
    		final EditText commentText = (EditText)findViewById(R.id.commentText);
    		commentText.requestFocus();
	        InputMethodManager mgr = (InputMethodManager) commentText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	        mgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
		else
		{
			commentlayout.setVisibility(View.GONE);
       		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
       		inputManager.hideSoftInputFromWindow(commentlayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
    }
    
    @Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int pageSelected) 
	{
		// Everything below depends on this index, so it is set first.
		viewpager_index = pageSelected;
        querymap = Utils.getQueryMap(URLDecoder.decode(newslist[viewpager_index].itemUrl));
        // A missing siteid falls back to 1; a missing catid or id is written as "null".
        commentId = "content_" + querymap.get("catid") + '-' + querymap.get("id") + "-" + (querymap.get("siteid") != null?querymap.get("siteid"):1);
		
        // Uses the comment flag and count still held in m_data, which belong to the last article
        // loaded; the count is refreshed only through setDisplayInfo once the new fetch ends.
        if (m_data.allowcomment != null && m_data.allowcomment.equals("1"))
    	{
	        commentBtn.setText("评论("+ m_data.commenttotal + ")");
	        commentCount.setText(m_data.commenttotal);
    	}
		// The bookmark flag is worked out again for the new page, so the favourite button adds or
		// removes the right entry.
		ListItemData[] curBM = Utils.unserializeData(this, "newsbookmarks.xml");
		int curLen = (curBM == null)?0:curBM.length;
		int i = 0;
		m_data.isBookmarked = false;
		for (i = 0; i < curLen; ++i)
		{
			if (URLDecoder.decode(curBM[i].itemUrl).toLowerCase().compareTo(URLDecoder.decode(newslist[viewpager_index].itemUrl).toLowerCase()) == 0)
			{
				m_data.isBookmarked = true;
				break;
			}
		}
		// The URL is kept decoded here, while the list and the bookmark file keep it encoded.
		m_data.url = URLDecoder.decode(newslist[viewpager_index].itemUrl);
		m_data.title = newslist[viewpager_index].title;
		m_data.description = newslist[viewpager_index].description;

        // Starts a load for this page; pages that are swiped past each start their own load.
        getNewsDetails();
	}     
    
    /**
     * Each page shows the list's title, date and plain description straight away, until the full
     * article arrives.
     */
    public class detailPagerAdapter extends PagerAdapter
	{
    	private ListItemData[] dataArray;
    	
    	public detailPagerAdapter(Context context, ListItemData[] datalist)
    	{
    		dataArray = datalist;
    	}
    	
		@Override
		public void destroyItem(View container, int position, Object object)
		{
			((ViewGroup)container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container)
		{
			
		}

		@Override
		public int getCount()
		{
			return dataArray.length;
		}

		@Override
		public Object instantiateItem(View container, int position)
		{  
			// The inflated page is also the key object returned to the pager.
			View view = getLayoutInflater().inflate(R.layout.detailpage, null);  
	        ((ViewPager)container).addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	        // Registered by position so that setDisplayInfo and the font buttons can reach this
	        // page later.
	        viewpagerviews[position] = view;	        
	        
	        // These shared fields end up pointing at the page built most recently, which may be a
	        // neighbour rather than the page on screen.
	        titletv = (TextView)view.findViewById(R.id.textViewTitle);
			commentCount = (Button)view.findViewById(R.id.buttonComment);
			commentCount.setOnClickListener(new View.OnClickListener()
			{
		        @Override
		        public void onClick(View v)
		        {
		        	Intent intent =  new Intent();
		    		intent.setClass(NewsDetails.this, CommentWebviewActivity.class);
		    		intent.putExtra("url", siteUrl+"index.php?m=wap&c=index&t=mobile&a=comment_list&commentid="+commentId+"&typeid="+querymap.get("typeid"));

		    		intent.putExtra("hidelogin", "1");
		    		intent.putExtra("commentid", commentId);
		    		intent.putExtra("newsurl", newslist[viewpager_index].itemUrl);
		    		startActivity(intent);
		    		overridePendingTransition(R.anim.in_from_right, R.anim.remain);
	            }
	        });
			authortv = (TextView)view.findViewById(R.id.textViewAuthor);
			tagtv = (TextView)view.findViewById(R.id.textViewTag);
			timetv = (TextView)view.findViewById(R.id.textViewTime);
			descriptiontv = (TextView)view.findViewById(R.id.textViewDescription);
			titletv.setText(newslist[position].title);
			// An item without a date leaves the time empty.
			if (newslist[position].date != null) {
				String str = String.format("%4d年%2d月%2d日", newslist[position].date.year, newslist[position].date.month + 1, newslist[position].date.monthDay);
				timetv.setText(str);
			}
			descriptiontv.setText(newslist[position].description);
			descriptiontv.setTextSize(textsize);
	    	return view;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1)
		{
			// The page object is the view itself, so the two are compared by identity.
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1)
		{
			
		}

		@Override
		public Parcelable saveState()
		{
			// No pager state is saved, so nothing is restored after the activity is recreated.
			return null;
		}

		@Override
		public void startUpdate(View container)
		{
			
		}
	}
    
	/**
	 * 全角转半角
	 * 
	 * @param input
	 *            String.
	 * @return 半角字符串
	 */
	public static String ToDBC(String input)
	{
		// Maps each full-width character to its half-width form: U+3000 becomes a plain space, and
		// 65281 to 65374 move down by 65248, so 65313 becomes 65, which is 'A'.
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++)
		{
			if (c[i] == 12288)
			{
				c[i] = (char) 32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375)
			{
				c[i] = (char) (c[i] - 65248);
			}
		}
		return new String(c);
	}

	public static String  StringFilter(String   str)
	{
        // Each run of these Chinese or ASCII commas, full stops and brackets is wrapped in one
        // space on each side; for example "a，b" becomes "a ， b".
        String   regEx="[、。，,（）()]+";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            // $0 puts the whole matched run back in place, between the two spaces.
            m.appendReplacement(sb, " $0 ");
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
