/*
 * Shows a filterable, sortable list of video or news articles fetched as XML from the site named
 * in the application info. The screen also has category tags, a slide-down category panel, a
 * search box, an optional ad image and a gallery header. onCreate builds these views from
 * getScreenData and the other hook methods. The list controls (tag buttons, sort buttons, search,
 * load-more footer, pull-to-refresh and sub-type panel) only change fields such as m_selLanMu,
 * m_selection, m_selDate, m_searchText or m_curCount and then call updateDataWithNewParams. That
 * method builds a query from those fields on a background thread, parses "article" elements into
 * ListItemData, and posts the array through a Handler that refreshes the adapters and re-marks the
 * selected category; only one request runs at a time.
 */
package com.talvara.wxpx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.w3c.dom.Document;

public class VodNewsScreenActivity extends BaseActivity implements Animation.AnimationListener,
		OnSubTypeSelectListener, TextView.OnEditorActionListener{

	private RelativeLayout ivback;
	private TextView tvname;
	private WSLHApplication m_app;
	private String m_baseUrl;
	/**
	 * Number of items added to the requested count by each load-more click; read from m_app.m_info
	 * in onCreate.
	 */
	private int m_moreCount;
	private int m_firstCount;
	/**
	 * Item count currently requested; it starts at m_firstCount and is reset to it by the worker
	 * thread whenever the selected category differs from m_curLanMu.
	 */
	private int m_curCount;
	private boolean isloadmore;
	private ImageLoader m_imageLoader = null;
	protected VodNewsListAdapter m_adapter = null;
	private GalleryComponent m_gallery ;
	
	private VodGridAdapter m_gridadapter = null;
	/**
	 * Array of the most recent result fetched with the LATEST order; it is first seeded from the
	 * screen data and handed to the adapter in onCreate.
	 */
	private ListItemData[] m_latest = null;
	private boolean m_showTypes = false;
	private View m_animatee = null;
	private TranslateAnimation m_inAnimation = null;
	private TranslateAnimation m_outAnimation = null;
	/**
	 * Sort codes held in m_selection; the query maps LATEST to order=t, HOT to order=v, and any
	 * other value, including TOP and NOSELECTION, to order=s.
	 */
	public final int NOSELECTION=-1,LATEST=0,HOT=1,TOP=2;
	protected int m_selection=NOSELECTION;
	private Handler m_simulateHandler = null;
	private Thread m_netThread = null;
	public int m_selLanMu = 0;
	/**
	 * Category used by the previous request, compared with m_selLanMu so that switching category
	 * drops any extra items loaded with load-more.
	 */
	private int m_curLanMu = 0;
	private int m_selDate = 0;
	/**
	 * Chooses the time prefix: true sends "time=1-N", false sends "time=0-N"; it is set together
	 * with m_selDate in onSubTypeSelect.
	 */
	private boolean m_selDateEqual=false;
	private String m_selLeiXing = null;
	private String m_selLanMuText = null;
	private String m_searchText = null;
	/**
	 * Only while this is true is m_searchText sent as the kw parameter; doSearch sets it and the
	 * three sort buttons clear it.
	 */
	private boolean ifSearch = false;
	private RelativeLayout footback ;
	private RefreshListView lv = null;
	private PullToRefreshGridView gv = null;
	private MenuButton menubutton = null;
	public ClassificationData typeData ;
	public int appID = 0;
	public String appname = "";
	public boolean noGallery = false;
	public boolean no_displayThumbnail = false;
	/**
	 * Starts one fetch for the current filter fields. If m_netThread is still set from an earlier
	 * call, nothing new is started, so a call made while a request is in flight is dropped rather
	 * than queued. The Handler is created here on the calling thread, so its handleMessage runs
	 * there and may touch views.
	 */
	protected void updateDataWithNewParams() {
		if (m_simulateHandler == null) {
			m_simulateHandler = new Handler() {
				public void handleMessage(Message msg) {
					ListItemData[] d2 = (ListItemData[]) msg.obj;
					// Clearing both fields first lets the next updateDataWithNewParams call create
					// a fresh handler and thread.
					m_simulateHandler = null;
					m_netThread = null;
					// On a failed fetch the adapter still gets null and the pull-to-refresh
					// spinner is stopped, but m_latest and the grid adapter keep their old data.
					if (d2 == null) {
						lv.onRefreshComplete();
						setTypeSelected();
						m_adapter.updateData(d2);
						return;
					}
					
					if (m_selection == LATEST) {
						m_latest = d2;
					}
					m_adapter.updateData(d2);
					// The grid adapter is never assigned in this class, so this branch runs only
					// when m_gridadapter has been set elsewhere.
					if(m_gridadapter!=null){
						m_gridadapter.updateData(d2,m_selLanMuText);
						gv.onRefreshComplete();
					}
					
					
					setTypeSelected();
					lv.onRefreshComplete();
					
					
				}
			};
		}
		if (m_netThread == null) {
			m_netThread = new Thread() {
				public void run() {
					// The handler is captured before the slow network call, so the reply goes to
					// the handler that existed when this thread began.
					Handler tempHandler = m_simulateHandler;
					// Example with m_selLanMu 5, m_selDate 7 and m_selDateEqual false, the LATEST
					// order, no keyword, no search and m_curCount equal to m_firstCount, on a
					// video screen: the suffix becomes
					// "&a=lists&type=v&typeid=5&time=0-7&order=t".
					String url = "http://"+m_baseUrl+"&a=lists&type=";
					url += isVideo()?"v":"n";
					if (m_selLanMu != 0)
						url += "&typeid=" + m_selLanMu;
					if (m_selLanMu != m_curLanMu) {
						m_curCount = m_firstCount;
					}
					m_curLanMu = m_selLanMu;
					// search date
					if (m_selDate != 0) {
						if (m_selDateEqual) {
							url += "&time=1-" + m_selDate;
						} else 
							url += "&time=0-" + m_selDate;
					}
					// search word
					try {
						url += (m_selLeiXing == null) ? "" : "&keyword="
								+ URLEncoder.encode(m_selLeiXing, "utf-8");
					} catch (UnsupportedEncodingException e) {
					}
					// sort type
					if (m_selection == LATEST)
						url += "&order=t";
					else if(m_selection == HOT)
						url += "&order=v";
					else
						url += "&order=s";
					
					// After one load-more with firstCount 10 and moreCount 10, m_curCount is 20
					// and "&s=0&l=20" is added, so the whole list from item 0 is fetched again
					// rather than only the new page.
					if (m_firstCount != m_curCount) {
						
						url += "&s=0&l="+m_curCount;
					}
					// search keyword
					if (m_searchText != null && m_searchText.length() > 0&&ifSearch) {
						try {
							url += "&kw="+URLEncoder.encode(m_searchText, "utf-8");
						} catch (UnsupportedEncodingException e) {
						}
					} 

					ListItemData[] d2 = null;
					System.out.println("*****url*******"+url);
					Document doc = Utils.getNetXml(url,false,null,null);
					if(doc==null)System.out.println("*doc=null**");	
					// A null document leaves d2 null, and that null is still posted so the UI
					// thread can stop the refresh indicator.
					if (doc != null) {
						d2 = (ListItemData[]) Utils.getObjectsFromXml(doc,"com.talvara.wxpx.ListItemData", "article");
					}
					if(d2==null)System.out.println("**d2=null**");

					if (tempHandler != null) {
						Message msg = tempHandler.obtainMessage();
						msg.obj = d2;
						tempHandler.sendMessage(msg);
					}
				}
			};
			m_netThread.start();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Layout, title and screen data all come from the hook methods below, which return -1 or
		// null in this class.
		super.create(savedInstanceState, getLayoutId());
		setTitle(getTitleResourceId());
		m_imageLoader = new ImageLoader(this);
		m_app = (WSLHApplication) getApplication();
		Bundle bundle=this.getIntent().getExtras();
		if(bundle != null){
			appname = bundle.getString("appName");
			System.out.println("--***--"+appname);
			appID = getAppID(appname);
			System.out.println("--------"+appID);
			String headgallery = bundle.getString("headgallery");
			// The "headgallery" and "itemimage" extras turn the gallery and the thumbnails on only
			// when they equal "1"; a missing extra or any other value sets the no-flag to true.
			if(headgallery!=null&&headgallery!=""&&headgallery.equals("1"))noGallery=false;else noGallery=true;
			String itemimage = bundle.getString("itemimage");
			if(itemimage!=null&&itemimage!=""&&itemimage.equals("1"))no_displayThumbnail=false;else no_displayThumbnail=true;
		}
		if(isAppJump()){
			footback = (RelativeLayout)findViewById(R.id.footback);
			footback.setVisibility(View.VISIBLE);
			ivback = (RelativeLayout)findViewById(R.id.footback2);
			ivback.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),HomeScreenActivity.class);
					getActivity().startActivity(intent);
				}
				
			});
			tvname = (TextView)findViewById(R.id.tvname);
			tvname.setText(appname);
		}

		VodNewsScreenData screenData = getScreenData();
		String adImageUrl = screenData.adImageUrl;
		String adLink = screenData.adTargetLink;
		m_latest = screenData.latest;
		
		// All list, tag, search and panel setup depends on m_info. When m_info is null, lv,
		// m_adapter and the animations stay unset.
		if (m_app.m_info != null) {
			m_baseUrl = m_app.m_info.siteUrl;
			m_moreCount = m_app.m_info.moreCount;
			m_firstCount = m_app.m_info.firstCount;
			m_curCount = m_firstCount;
			m_gallery = new GalleryComponent(this);
			if(isAppJump()){
				m_gallery.setupView(this, m_app.m_mrotation2, m_app.m_picture2);
			}else
				m_gallery.setupView(this, m_app.m_mrotation, m_app.m_picture);
			typeData = screenData.classification;
			System.out.println("******"+typeData.categories[1].types);
			RadioGroup taggroup = (RadioGroup) findViewById(R.id.group1);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// Tag buttons come from the second category's types. Id 0 is skipped, positive ids are
			// appended with their label, and a negative id becomes the checked "all" button
			// inserted first. The tag keeps the signed id, and clicks use its absolute value.
			for(ClassificationData.ClassificationDataItem item: typeData.categories[1].types){
				System.out.println("*****"+item.id+item.label);	
				if(item.id!=0){
					SegmentedControlButton sort = new SegmentedControlButton(this);
					sort.setText((item.id>0)?item.label:getString(R.string.alltag));
					sort.setTag(item.id);
					sort.setGravity(Gravity.CENTER);
					sort.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							int id = (Integer)v.getTag();
							m_selLanMu = Math.abs(id);
							System.out.println("***m_selLanMu**"+m_selLanMu);
							hideTypes();
							updateDataWithNewParams();
						}
					});
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
					sort.setLayoutParams(params);
					if(item.id>0){
						taggroup.addView(sort,params);
					}else{
						taggroup.addView(sort,0,params);
				   		sort.setChecked(true);
					}
				}
				
			}
			final BorderHorizontalScrollView tagscrollview = (BorderHorizontalScrollView) findViewById(R.id.TagScrollView);
			final TextView right_intro = (TextView)findViewById(R.id.right_intro);
			// The hint on the right is hidden when the tag strip is scrolled to its right edge and
			// shown again in the middle.
			tagscrollview.setOnBorderListener(new BorderHorizontalScrollView.OnBorderListener() {

				@Override
				public void onRight() {
					right_intro.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onLeft() {
					
				}

				@Override
				public void onMiddle() {
					right_intro.setVisibility(View.VISIBLE);
					
				}
				
			});
			lv = (RefreshListView) findViewById(R.id.listView1);
			Button foot = (Button) inflater.inflate(R.layout.moreitems, null);
			lv.addFooterView(foot);
			foot.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					loadmoredata();
				}
			});
			EditText searchEdit = (EditText) findViewById(R.id.editText1);
			searchEdit.setOnEditorActionListener(this);
			Button search = (Button)findViewById(R.id.button1);
			search.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					doSearch();
				
				}
			});
			if(isAppJump()){
				if(getIsGallery())
					m_adapter = getAdapter(this,m_imageLoader,m_latest,true,m_gallery,no_displayThumbnail);
				else m_adapter = getAdapter(this,m_imageLoader,m_latest,true,null,no_displayThumbnail);
			}
			m_adapter = getAdapter(this,m_imageLoader,m_latest,true,m_gallery);
			lv.setAdapter(m_adapter);
			// A pull-to-refresh reuses the current filter fields unchanged.
			lv.setonRefreshListener(new RefreshListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					updateDataWithNewParams();
				}
			});
			// The default category is the id of the first type in the second category. A "typeid"
			// int extra in the launch intent overrides it before the first fetch.
			m_selLanMu = typeData.categories[1].types[0].id;
			if (bundle != null && bundle.containsKey("typeid"))
				m_selLanMu = bundle.getInt("typeid");
			m_selection = LATEST;
			updateDataWithNewParams();
			String[] texts = getButtonTexts();
			Button btn = (Button) findViewById(R.id.buttonNew);
			btn.setSelected(true);
			btn.setText(texts[0]);
			// Each sort button clears the search box and the search flag, sets its order, fetches,
			// and then marks only itself as selected.
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((Button) findViewById(R.id.buttonNew)).setSelected(true);
					EditText tv = (EditText) findViewById(R.id.editText1);
					tv.setText(null);
					m_searchText = tv.getText().toString();
					ifSearch = false;
					m_selection = LATEST;
					updateDataWithNewParams();
					((Button) findViewById(R.id.buttonHot)).setSelected(false);
					((Button) findViewById(R.id.buttonTop)).setSelected(false);
					
				}
			});

			btn = (Button) findViewById(R.id.buttonHot);
			btn.setText(texts[1]);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Button btn = ((Button) findViewById(R.id.buttonHot));
					btn.setSelected(true);
					EditText tv = (EditText) findViewById(R.id.editText1);
					tv.setText(null);
					m_searchText = tv.getText().toString();
					ifSearch = false;
					m_selection =HOT;
					updateDataWithNewParams();
					((Button) findViewById(R.id.buttonNew)).setSelected(false);
					((Button) findViewById(R.id.buttonTop)).setSelected(false);
					
				}
			});

			btn = (Button) findViewById(R.id.buttonTop);
			btn.setText(texts[2]);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((Button) findViewById(R.id.buttonTop)).setSelected(true);
					EditText tv = (EditText) findViewById(R.id.editText1);
					tv.setText(null);
					m_searchText = tv.getText().toString();
					ifSearch = false;
					m_selection =TOP;
					updateDataWithNewParams();
					((Button) findViewById(R.id.buttonNew)).setSelected(false);
					((Button) findViewById(R.id.buttonHot)).setSelected(false);
					
				}
			});

			ImageView iv = (ImageView) findViewById(R.id.imageViewAD);
			// The ad is shown only when both the image URL and the link are non-empty. The link is
			// kept in the view tag and opened with ACTION_VIEW; errors such as no app handling the
			// link are only printed.
			if (adImageUrl != null && adImageUrl.length() > 0 && adLink != null
					&& adLink.length() > 0) {
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				m_imageLoader.DisplayImage(adImageUrl, this, iv, R.drawable.ad_wait);
				iv.setTag(adLink);
				iv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
									.parse((String) v.getTag())); 
							startActivity(browserIntent);
						} catch (Exception e) {
							e.printStackTrace();
								}

							}
						});
			} else {
				iv.setVisibility(View.GONE);
			}

			LinearLayout llc = (LinearLayout) findViewById(R.id.linearLayoutCategoryContainer);
			// One SubTypeComponent per category is added to the panel container, in the same order
			// as typeData.categories. setGridViewTypeSelected depends on this order because it
			// reads child 1.
			for (ClassificationData.ClassificationSubTypeData sub : typeData.categories) {
				SubTypeComponent stc = new SubTypeComponent();
				View v = stc.setupView(this, sub);
				stc.setOnSubTypeSelectListener(this);
				if (v != null)
					llc.addView(v);
			}

			m_animatee = findViewById(R.id.relativeLayoutAnimate);
			m_animatee.setVisibility(View.INVISIBLE);
			m_showTypes = false;
			// The panel slides in from one full own height above (-1) to its place over 1000 ms,
			// and m_outAnimation plays the reverse. onAnimationEnd does the visibility toggling
			// for both.
			m_inAnimation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, -1,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
			m_inAnimation.setDuration(1000);
			m_inAnimation.setInterpolator(AnimationUtils.loadInterpolator(this,
					android.R.anim.accelerate_decelerate_interpolator));
			m_inAnimation.setAnimationListener(this);
			m_outAnimation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, -1);
			m_outAnimation.setDuration(1000);
			m_outAnimation.setInterpolator(AnimationUtils.loadInterpolator(this,
					android.R.anim.accelerate_decelerate_interpolator));
			m_outAnimation.setAnimationListener(this);

			Button showBtn = (Button) findViewById(R.id.buttonShowTypes);
			showBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Clicks are ignored while the panel is already shown.
					if (!m_showTypes)
						m_animatee.startAnimation(m_inAnimation);
				}
			});

			if (!isAppJump()) {
				menubutton = new MenuButton();
				menubutton.ShowMenuButton(this, (LinearLayout) findViewById(R.id.titlebarLayout), getMainItemIndex(), -1);
			}

			Button hideBtn = (Button) findViewById(R.id.buttonHideTypes);
			hideBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (m_showTypes)
						m_animatee.startAnimation(m_outAnimation);
				}
			});
		}

	}
	
	/**
	 * Only the "typeid" entry is used. Its value must parse as an int, or parseInt throws before
	 * any fetch starts.
	 */
	public void updateData(HashMap<String, String> params){
		
		if(params.get("typeid")!=null){
			m_selLanMu = Integer.parseInt(params.get("typeid"));
			updateDataWithNewParams();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(isAppJump()){
			((FooterComponent) findViewById(R.id.footerVod)).setVisibility(View.GONE);
		}
		((FooterComponent) findViewById(R.id.footerVod)).setCurrentActivity(getFooterSelection());
		m_imageLoader.resumeThread();
		if(m_gallery!=null)
			m_gallery.startAnimation();
		// On first start the fetch begun in onCreate usually still holds m_netThread, so this call
		// then does nothing. Later resumes refetch with the current filters.
		updateDataWithNewParams();
	}

	@Override
	public void onPause() {
		super.onPause();
		m_imageLoader.pauseThread();
		if(m_gallery!=null)
			m_gallery.stopAnimation();
	}

	@Override
	public void onAnimationEnd(Animation arg0) {
		// The view's visibility is set from the old flag before the flag is flipped. The
		// in-animation (flag false) leaves the panel VISIBLE and sets the flag true; the
		// out-animation hides it again.
		m_animatee.setVisibility(m_showTypes ? View.INVISIBLE : View.VISIBLE);
		m_showTypes = !m_showTypes;
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}

	@Override
	public void onAnimationStart(Animation arg0) {
	}

	@Override
	public void onSubTypeSelect(int category, int type, String label) {
		// Selections count only while the panel is shown. Each one slides the panel out and
		// refetches.
		if (m_showTypes) {
			if (category == 0) {
				// Category 0 sets the date filter. A type of -7 gives "time=0-7" and a type of 7
				// gives "time=1-7". A type of 0 or -10000 leaves m_selDate at 0, so no time
				// parameter is sent.
				if (type < 0 && type != -10000) {
					m_selDate = Math.abs(type);
					m_selDateEqual = false;
				} else {
					if (type >= 0){
						m_selDate = type;
						m_selDateEqual = true;
					}
					else{
						m_selDate = 0;
						m_selDateEqual = false;
					}	
				}
			} else if (category == 1) {
				m_selLanMu = Math.abs(type);
			} else {
				// Any other category sets the keyword filter from the label, and the one label
				// matched by this literal clears it.
				if (!label.equals("取消")) {
					m_selLeiXing = label;
				}else 
					m_selLeiXing = null;
			}
			m_animatee.startAnimation(m_outAnimation);
			updateDataWithNewParams();
		}
	}
	/**
	 * This raises the requested count by m_moreCount; the worker thread turns it into the "l"
	 * limit.
	 */
	public void loadmoredata() {
		m_curCount+=m_moreCount;
		isloadmore = true;
		updateDataWithNewParams();
	}
	
	public int getTitleResourceId() {
		return -1;
	}
	public int getFooterSelection() {
		return -1;
	}
	public int getLayoutId() {
		return -1;
	}
	public int getMainItemIndex() {
		return -1;
	}

	public Activity getActivity() {
		return null;
	}

	public boolean getIsGallery() {
		return true;
	}

	public boolean isAppJump(){
		return false;
	}
	public String[] getButtonTexts() {
		return null;
	}
	/**
	 * The match is made against the labels in m_appLanMu; the last matching index wins, and when
	 * nothing matches the id at index 0 is returned.
	 */
	public int getAppID(String appname){
		int position = 0;
		for(int i = 0;i<m_app.m_appLanMu.length;i++){
			if(appname!=null&&appname!=""&&appname.equals(m_app.m_appLanMu[i].label)){
				position = i;
			}
		}
		return m_app.m_appLanMu[position].id;
	}

	public VodNewsScreenData getScreenData() {
		return null;
	}

	public VodNewsListAdapter getAdapter(Activity a, ImageLoader il,
			ListItemData[] d,boolean isdisplay,View headview) {
		return null;
	}
	public NewsListAdapter getAdapter(Activity a, ImageLoader il,
			ListItemData[] d,boolean isdisplay,View headview,boolean noDisplayThumbnail) {
		return null;
	}
	public boolean isVideo() {
		return true;
	}

	public ListItemData[] getMoreData(int type, ListItemData[] oldData) {
		return null;
	}

	public static class VodNewsScreenData {
		String adImageUrl;
		String adTargetLink;
		ClassificationData classification;
		ListItemData[] latest;
		ListItemData[] hot;
		ListItemData[] top;
	}

	@Override
	public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
		// Only the IME search action starts a search, but true is returned for every action, so
		// the editor never handles any action itself.
		switch (arg1) {
		case EditorInfo.IME_ACTION_SEARCH:
			doSearch();
			break;
		}
		return true;
	}

	public void doSearch() {
		EditText searchEdit = (EditText) findViewById(R.id.editText1);
		// The search uses the current sort order and filters. ifSearch makes the query add the kw
		// parameter until a sort button clears it.
		m_searchText = searchEdit.getText().toString();
		ifSearch = true;
		hideTypes();
		updateDataWithNewParams();
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

	}



	public void hideTypes() {
		if (m_showTypes) {
			m_animatee.startAnimation(m_outAnimation);
		}
	}
	/**
	 * Called after each fetch so that the tag strip, the panel grid and the menu all show
	 * m_selLanMu. The grid runs after the tag strip, so its button text wins for m_selLanMuText
	 * when both match.
	 */
	public void setTypeSelected() {
		setSegmentTagSelected();
		setGridViewTypeSelected();
		if (menubutton != null) {
			menubutton.selectMenuItem(this, getMainItemIndex(),
					m_app.menuItemGenerator.GetSubMenuItemIndex(getMainItemIndex(),
							m_selLanMu));
		}
	}
	public void setSegmentTagSelected(){
		RadioGroup taggroup = (RadioGroup) findViewById(R.id.group1);
		for(int i=0;i<taggroup.getChildCount();i++){
			
			SegmentedControlButton button = (SegmentedControlButton) taggroup.getChildAt(i);
			// The value is compared with the tag as stored, including its sign. The first matching
			// button is checked, and the strip scrolls to its left edge.
			if(m_selLanMu == (Integer)button.getTag()){
				button.setChecked(true);
				m_selLanMuText = (String)button.getText();
				((HorizontalScrollView)taggroup.getParent()).scrollTo(button.getLeft(), button.getBottom());
				break;
			}
		}
	}
	public void setGridViewTypeSelected() {
		// Child 1 of the category container is the panel for the second category, the same one
		// used for the tag buttons.
		TableLayout grid = (TableLayout) ((LinearLayout) ((LinearLayout) findViewById(R.id.linearLayoutCategoryContainer))
				.getChildAt(1)).findViewById(R.id.tableLayout1);
		for(int i=0;i<grid.getChildCount();i++){
			TableRow row = (TableRow)grid.getChildAt(i);
			for(int j=0;j<row.getChildCount();j++){
				Button catbtn = (Button) row.getChildAt(j);
				SubTypeComponent.GridViewButtonInfo gvbi = (SubTypeComponent.GridViewButtonInfo) catbtn.getTag();
				// Every grid button gets either the pressed or the normal background, so any
				// earlier highlight is cleared on each pass.
				if (m_selLanMu == Math.abs(gvbi.subType)) {
					catbtn.setBackgroundResource(R.drawable.list_ipc_leaf_bg_press);
					m_selLanMuText = (String)catbtn.getText();
				} else {
					catbtn.setBackgroundResource(R.drawable.list_ipc_leaf_bg);
				}
			}
		}
	}
	public void setListViewHeightBasedOnChildren(ListView listView) {   
        
        // 获取ListView对应的Adapter   
        ListAdapter listAdapter = listView.getAdapter();   
        if (listAdapter == null) {   
            // pre-condition   
            return;   
        }   
   
        int totalHeight = 0;   
        // Each row is measured with an unspecified size (0, 0), so the heights are the items'
        // natural heights.
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目   
            View listItem = listAdapter.getView(i, null, listView);   
            listItem.measure(0, 0); // 计算子项View 的宽高   
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度   
        }   
   
        ViewGroup.LayoutParams params = listView.getLayoutParams();   
        // Example: 3 rows of 100 px with a 2 px divider give 300 + 2 × 2 = 304 px.
        params.height = totalHeight+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));   
        // listView.getDividerHeight()获取子项间分隔符占用的高度   
        // params.height最后得到整个ListView完整显示需要的高度   
        listView.setLayoutParams(params);   
    }   
}
