/*
 * Builds a paged launcher grid from the application's appItems array. setupView runs from both
 * constructors: it merges and sorts the items by order, splits them into screens of twelve, and
 * adds each screen to a ViewFlipper as a four-column grid. It then builds a row of page dots.
 * initScreen must run before initPoints, because each dot's index is used as a flipper child
 * index. nextPage, prePage and the dot listeners move mCurrentPage and the flipper together, then
 * repaint the dots through changeSelectedPoint. A GestureDetector has to be supplied through
 * setGestureDetector before the first touch arrives, since both touch overrides call it.
 */
package com.talvara.wxpx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import java.util.Arrays;
import java.util.Comparator;

public class AppsComponent extends LinearLayout
{
	/**
	 * Index of the flipper child on show, kept in step with the highlighted dot; nextPage and
	 * prePage clamp it to the range 0 to pages minus one.
	 */
	private int mCurrentPage = 0;
	private LayoutInflater mInflater;
	private WSLHApplication m_app;
	private ViewFlipper viewFlipper;
	/**
	 * Client items first, then server items, sorted ascending by order; its length drives every
	 * page count computed in this class.
	 */
	private AppItem appItems[];
	/**
	 * Set to 12 in setupView; with four grid columns a full page is three rows.
	 */
	private int ITEMS_COUNT_PER_SCREEN = 0;

	private LinearLayout pointsBox;
	/**
	 * One dot per page, created only when there are two or more pages.
	 */
	private ImageView points[];

	public AppsComponent(Context context)
	{
		super(context);
		setupView(context, null);
	}

	public AppsComponent(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupView(context, attrs);
	}

	/**
	 * Inflates the apps layout directly into this view and casts the context, so the context must
	 * be an Activity whose application is a WSLHApplication.
	 */
	private void setupView(Context context, AttributeSet attrs)
	{
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View appsView = inflater.inflate(R.layout.apps, this);

		viewFlipper = (ViewFlipper) appsView.findViewById(R.id.viewFlipper);
		pointsBox = (LinearLayout) appsView.findViewById(R.id.scrollPoints);

		Activity act = (Activity) context;
		mInflater = LayoutInflater.from(act);
		m_app = (WSLHApplication) act.getApplication();

		DisplayMetrics metric = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Fixed page size: 30 items give ceil(30 / 12) = 3 pages holding 12, 12 and 6 items.
		ITEMS_COUNT_PER_SCREEN = 12;

		AppItem appItemsOnServer[] = m_app.appItems;
		AppItem appItemsOnClient[] = {};

		// With no server array the merged array takes the client length, zero here, so no pages
		// are built.
		appItems = new AppItem[(appItemsOnServer == null ? appItemsOnClient.length
				: (appItemsOnServer.length + appItemsOnClient.length))];

		System.arraycopy(appItemsOnClient, 0, appItems, 0,
				appItemsOnClient.length);
		if (appItemsOnServer != null)
		{
			System.arraycopy(appItemsOnServer, 0, appItems,
					appItemsOnClient.length, appItemsOnServer.length);
		}

		// Arrays.sort on objects is stable, so items sharing an order value keep their merged
		// position.
		Arrays.sort(appItems, new Comparator<AppItem>()
		{
			public int compare(AppItem a, AppItem b)
			{
				return a.order > b.order ? 1 : a.order < b.order ? -1 : 0;
			}
		});

		initScreen(act, mInflater);
		initPoints(mCurrentPage);
	}

	@SuppressLint("FloatMath")
	private void initScreen(Activity activity, LayoutInflater inflater)
	{
		if (appItems == null)
		{
			return;
		}

		// Float division before ceil rounds up: 25 items give ceil(2.08) = 3 screens.
		int totalScreenNum = (int) Math.ceil((float) appItems.length
				/ ITEMS_COUNT_PER_SCREEN);
		int currentScreen = 0;
		AppItem oneScreenAppItems[] = null;

		for (int j = 0; j < appItems.length; j++)
		{
			// At every multiple of the page size a new buffer starts, and the previous full buffer
			// is flushed to the flipper first.
			if (j % ITEMS_COUNT_PER_SCREEN == 0)
			{
				currentScreen++;
				if (oneScreenAppItems != null)
				{
					addGridViewToFlipper(activity, oneScreenAppItems);
				}

				// The last screen gets only the leftover slots, for example 25 - 24 = 1, so its
				// adapter holds no empty cells.
				if (currentScreen == totalScreenNum)
				{
					oneScreenAppItems = new AppItem[appItems.length - j];
				} else
				{
					oneScreenAppItems = new AppItem[ITEMS_COUNT_PER_SCREEN];
				}
			}
			oneScreenAppItems[j%ITEMS_COUNT_PER_SCREEN] = appItems[j];
			// The final item flushes the last buffer, because no later multiple of the page size
			// would trigger it.
			if (j == appItems.length - 1)
			{
				addGridViewToFlipper(activity, oneScreenAppItems);
			}
		}
	}

	@SuppressLint("FloatMath")
	private void initPoints(int selected)
	{
		int count = (int) Math.ceil((float) appItems.length
				/ ITEMS_COUNT_PER_SCREEN);

		points = new ImageView[count];

		// With a single page no dots are added to pointsBox.
		if (count > 1)
		{
			for (int i = 0; i < count; i++)
			{
				ImageView slidePot = new ImageView(getContext());
				// The tag carries the page index so both listeners can tell which dot was hit.
				slidePot.setTag(Integer.valueOf(i));
				if (i == selected)
				{
					slidePot.setBackgroundResource(R.drawable.main_point_on);
				} else
				{
					slidePot.setBackgroundResource(R.drawable.main_point);
				}

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				layoutParams.setMargins(3, 0, 3, 0);

				slidePot.setLayoutParams(layoutParams);
				slidePot.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						int ind = ((Integer) v.getTag()).intValue();

						mCurrentPage = ind;
						viewFlipper.setDisplayedChild(ind);
						changeSelectedPoint(ind);
					}

				});

				// Switches page on every touch event and returns false, so the click listener
				// still runs on release and repeats the same switch.
				slidePot.setOnTouchListener(new OnTouchListener()
				{

					public boolean onTouch(View v, MotionEvent event)
					{
						int ind = ((Integer) v.getTag()).intValue();

						changeSelectedPoint(ind);

						mCurrentPage = ind;
						viewFlipper.setDisplayedChild(ind);
						return false;
					}
				});

				points[i] = slidePot;
				pointsBox.addView(slidePot);
			}
		}
	}

	/**
	 * Repaints every dot with only the one at position highlighted; a position outside the range
	 * leaves every dot off.
	 */
	private void changeSelectedPoint(int position)
	{
		for (int i = 0; i < points.length; i++)
		{
			ImageView point = points[i];
			if (i == position)
			{
				point.setBackgroundResource(R.drawable.main_point_on);
			} else
			{
				point.setBackgroundResource(R.drawable.main_point);
			}
		}
	}

	/**
	 * Each page gets its own MyGridView and an AppsAdapter over that page's slice. Children are
	 * added in page order, so the child index equals the page index.
	 */
	private void addGridViewToFlipper(Activity activity, AppItem[] oneScreenAppItems)
	{
		MyGridView child = new MyGridView(super.getContext());
		child.setNumColumns(4);
		child.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		child.setAdapter(new AppsAdapter(activity, oneScreenAppItems));
		child.setSelector(R.drawable.hidden_yellow);
		viewFlipper.addView(child);
	}

	/**
	 * Increments first, then checks. With 3 pages and mCurrentPage at 2 it becomes 3, fails 3 < 3
	 * and is clamped back to 2, so no animation runs.
	 */
	@SuppressLint("FloatMath")
	public void nextPage()
	{
		int count = (int) Math.ceil((float) appItems.length
				/ ITEMS_COUNT_PER_SCREEN);

		mCurrentPage++;

		if (mCurrentPage < count)
		{
			Animation rInAnim = AnimationUtils.loadAnimation(super.getContext(),
					R.anim.slide_in_right);
			Animation rOutAnim = AnimationUtils.loadAnimation(
					super.getContext(), R.anim.slide_out_left);

			viewFlipper.setInAnimation(rInAnim);
			viewFlipper.setOutAnimation(rOutAnim);

			viewFlipper.showNext();
			changeSelectedPoint(mCurrentPage);
		} else if (mCurrentPage >= count)
		{
			mCurrentPage = count - 1;
		}
	}

	/**
	 * Mirror of nextPage using left-in and right-out animations; from page 0 it dips to -1 and
	 * resets to 0 without moving the flipper.
	 */
	public void prePage()
	{

		mCurrentPage--;

		if (mCurrentPage >= 0)
		{
			Animation rInAnim = AnimationUtils.loadAnimation(super.getContext(),
					R.anim.slide_in_left);
			Animation rOutAnim = AnimationUtils.loadAnimation(
					super.getContext(), R.anim.slide_out_right);

			viewFlipper.setInAnimation(rInAnim);
			viewFlipper.setOutAnimation(rOutAnim);

			viewFlipper.showPrevious();
			changeSelectedPoint(mCurrentPage);
		} else
		{
			mCurrentPage = 0;
		}
	}
	
	GestureDetector gestureDetector;
	
	public void setGestureDetector(GestureDetector gestureDetector)
	{
		this.gestureDetector = gestureDetector;
	}	
	
    /**
     * LinearLayout handles the event first; the result reported is whether the gesture detector
     * consumed it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	super.onTouchEvent(event);
    	return gestureDetector.onTouchEvent(event);
    }    
    
    /**
     * Every event reaches the gesture detector before the children, so swipes are seen even over
     * the grids. Returning true keeps this view receiving the rest of the gesture, whatever the
     * children return.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
    	gestureDetector.onTouchEvent(ev);
    	super.dispatchTouchEvent(ev);
    	
    	return true;
    }	

	/**
	 * Data record for one launcher entry; order is the sort key used by setupView.
	 */
	public static class AppItem
	{
		public int typeid;
		public int order;
		public int backgroundRes;
		public String itemimage;
		public String headgallery;

		public String appitemtype;
		public String extLink;
		public String icoPress;
		public String moduleRoot;
		public String ico;
		public String appDirName;
		public String appName;
		public Class<?> activity;

		/**
		 * String fields start empty rather than null.
		 */
		public AppItem()
		{
			itemimage = "";
			headgallery = "";
			appitemtype = "";
			extLink = "";
			icoPress = "";
			moduleRoot = "";
			ico = "";
			appDirName = "";
			appName = "";
			activity = null;
			typeid = 0;
			order = 0;
			backgroundRes = 0;
		}

		/**
		 * The string fields not passed here stay null, unlike with the no-argument constructor.
		 */
		public AppItem(int resId, Class<?> cls, String appName, String type,
				int _order)
		{
			backgroundRes = resId;
			activity = cls;
			appitemtype = type;
			this.appName = appName;
			order = _order;
		}
	}
}
