/*
 * Builds and drives a two-pane sliding side menu: the left list shows main entries and the right
 * list shows the sub entries of the chosen main entry. ShowMenuButton must run first, since it
 * fetches the shared menu array, attaches the SlidingMenu and wires both adapters. Clicks in
 * either list go back through selectMenuItem, which updates both adapters' highlight and then
 * either starts the target activity with merged parameters or hands them to the current screen.
 * The selected pair and the main index whose sub entries are on show are kept here, and right-list
 * clicks depend on that index.
 */
package com.talvara.wxpx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MenuButton
{

	/**
	 * Last selected main and sub positions, with -1 meaning none, so a first call with real
	 * positions passes the change check.
	 */
	private int m_selected_sub_item = -1;
	private int m_selected_main_item = -1;
	/**
	 * Main position whose sub entries the right list shows. It changes only when a main entry with
	 * sub entries is selected, so it can lag behind m_selected_main_item.
	 */
	private int m_current_subitem_mainindex;

	/**
	 * These match the positions where MenuItemsGenerator places the news and VOD entries.
	 */
	public static final int NEWS_INDEX = 1;
	public static final int VOD_INDEX = 3;

	public  ImageLoader m_imageLoader;
	public ListView leftList;
	public ListView rightList;
	public SlideMenuItem[] menudata;
	public Activity m_activity;

	public WSLHApplication m_app;
	public SlidingMenu menu;

	public void ShowMenuButton(final Activity activity, LinearLayout titlebarlayout, int mainItem, int SubItem)
	{
		m_activity = activity;
		m_app = (WSLHApplication) m_activity.getApplication();
		m_imageLoader = new ImageLoader(activity);
		
		// The generator caches its array, so every screen shares the same SlideMenuItem objects
		// and the sub selection stored in them.
		SetMenuData(m_app.menuItemGenerator.GetAppMenuData(m_activity));

		ImageView logobtn = (ImageView) titlebarlayout.findViewById(R.id.imageView1);
		logobtn.setVisibility(View.GONE);
		Button menubtn = (Button) titlebarlayout.findViewById(R.id.buttonMenu);
		menubtn.setVisibility(View.VISIBLE);

		menu = new SlidingMenu(activity);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setBehindOffset(100);
		menu.attachToActivity(activity, SlidingMenu.SLIDING_WINDOW);

		menu.setFadeDegree(0.35f);
		menu.setMenu(R.layout.menu);

		menubtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.showSecondaryMenu();
				Log.v("", "button clicked");

			}
		});

		// The lists are looked up after the menu layout is set and attached. The right adapter
		// stays empty until a main entry with sub entries is selected.
		leftList = (ListView)activity.findViewById(R.id.leftList);
		leftList.setAdapter(new LeftAdapter(activity));
		((LeftAdapter)leftList.getAdapter()).updateData(menudata);

		rightList = (ListView)activity.findViewById(R.id.rightList);
		rightList.setAdapter(new RightAdapter(activity));

		selectMenuItem(activity,mainItem,SubItem);

	}

	public void selectMenuItem(Activity activity, int mainItem, int SubItem)
	{
		
		// Repeating the current pair does nothing, so tapping the already selected row neither
		// restarts nor refreshes the screen.
		if ((mainItem!=m_selected_main_item) || (SubItem!=m_selected_sub_item))
		{
			m_selected_sub_item = SubItem;
			
			if (mainItem!=m_selected_main_item)
			{
				m_selected_main_item = mainItem;				
				((LeftAdapter)leftList.getAdapter()).m_selected_slide_index = mainItem;
				((LeftAdapter)leftList.getAdapter()).updateData(menudata);
				
				// Only entries with sub entries replace the right list, and an entry without them
				// leaves the old list in place. The highlight comes from subitem_selected_index on
				// the entry, so the sub entry picked last time reappears.
				if (menudata[mainItem].subitems!=null)
				{
					((RightAdapter)rightList.getAdapter()).m_selected_slide_index = menudata[mainItem].subitem_selected_index;				
					((RightAdapter)rightList.getAdapter()).updateData(menudata[mainItem].subitems);
					m_current_subitem_mainindex = mainItem;
				}
				
			
			}

			Class<?> actionActivity = null;
			Intent actionIntent = null;
			HashMap<String,String> actionParams = new HashMap<String,String>();



			// Main entries without sub entries navigate at once. A main entry with sub entries
			// comes from the left list with SubItem -1 and fails both branches, so it only swaps
			// the right list.
			if ((mainItem>=0) && (mainItem<=leftList.getAdapter().getCount()) && (menudata[mainItem].subitems == null)) // from main menu items
			{
				actionActivity = menudata[mainItem].response_activity;

				if (menudata[mainItem].params!=null)
				{
					actionParams.putAll(menudata[mainItem].params);
				}

			}
			else if ((mainItem>=0) && (mainItem<=leftList.getAdapter().getCount()) && (SubItem >=0) && (SubItem<=rightList.getAdapter().getCount())) // from sub menu items
			{
				((RightAdapter)rightList.getAdapter()).m_selected_slide_index = SubItem;
				((RightAdapter)rightList.getAdapter()).updateData(((RightAdapter)rightList.getAdapter()).data);
				menudata[m_current_subitem_mainindex].subitem_selected_index = SubItem;
				
				if ( (((RightAdapter)rightList.getAdapter()).data[SubItem].sub_activity) == null) // fall back to the main menu item's activity
					actionActivity = menudata[m_current_subitem_mainindex].response_activity;
				else 
					actionActivity = ((RightAdapter)rightList.getAdapter()).data[SubItem].sub_activity; // from sub mennu items
				
				if (((RightAdapter)rightList.getAdapter()).data[SubItem].intent!=null)
				{
					actionIntent = ((RightAdapter)rightList.getAdapter()).data[SubItem].intent;
				}

				
				// Main parameters go in first and sub parameters second, so the sub entry wins on
				// a shared key such as typeid.
				if (menudata[m_current_subitem_mainindex].params!=null)
				{
					actionParams.putAll(menudata[m_current_subitem_mainindex].params);
				}
				
				if (menudata[m_current_subitem_mainindex].subitems[SubItem].params!=null)
				{
					actionParams.putAll(menudata[m_current_subitem_mainindex].subitems[SubItem].params);
				}
				
				// When the target is the screen already shown and there is no explicit intent,
				// that screen must be a BaseActivity. It is refreshed in place with only the sub
				// entry's own parameters, not the merged map.
				if ((activity.getClass().equals(actionActivity)) && (actionIntent==null))
				{
					((BaseActivity) activity).updateData(menudata[m_current_subitem_mainindex].subitems[SubItem].params);
					menu.showContent();
					
					return;
				}
			}
		
			if ((actionActivity != null) || (actionIntent != null))
			{
				Intent intent = new Intent();

				// An explicit sub entry intent is used as is, and the parameters are added to that
				// same Intent object.
				if (actionIntent == null){
					intent.setClass(activity, actionActivity);
				} else {
					intent = actionIntent;
				}

				Iterator<Map.Entry<String, String>> iter = actionParams.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					// typeid is sent as an int extra, so its value must be a decimal integer
					// string or parseInt throws.
					if (entry.getKey().equals("typeid")){
						intent.putExtra(entry.getKey(),Integer.parseInt(entry.getValue()));
					} else {
						intent.putExtra(entry.getKey(),entry.getValue());
					}
				}
				
				activity.startActivity(intent);
				menu.showContent();
			}
			
		}
		
	}


	public void SetMenuData(SlideMenuItem[] data)
	{
		
		this.menudata = data;
		
	}



	/**
	 * A new row is inflated for each position and convertView is ignored, so every redraw decodes
	 * or loads each icon again.
	 */
	public class LeftAdapter extends BaseAdapter {

		public ImageView m_selected_slide_btn = null;
		public int m_selected_slide_index = 0;
		public ListView rightList;
		public SlideMenuItem[] menudata = null;



		private LayoutInflater inflater;
		private View myView;
		public Activity activity;


		public LeftAdapter(Context c) {

			this.inflater = LayoutInflater.from(c);
			this.activity = (Activity) c;


		}

		@Override
		public int getCount() {
			return menudata!=null ?menudata.length:0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void updateData(SlideMenuItem[] d)
		{
			this.menudata = d;
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			myView = inflater.inflate(R.layout.slidingmenu_left, null);

			TextView buttontv = (TextView) myView.findViewById(R.id.menubuttontext);
			buttontv.setText(menudata[position].item_name);

			ImageView btn = (ImageView) myView.findViewById(R.id.menubutton);
			ImageLoader imageLoader  = new ImageLoader(activity);
			// Set up selectors
			if (position!=this.m_selected_slide_index)
			{
				// A positive background_src means a bundled drawable. Anything else loads
				// background_url through ImageLoader. The selected row is tinted and all other
				// rows are tinted and grayed.
				if (menudata[position].background_src>0)
				{
					Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), menudata[position].background_src );
					bitmap = Bitmap.createScaledBitmap(bitmap, 104, 104, true);
					bitmap = ImageTransformer.Bitmap_Transform(bitmap,ImageTransformer.TRANS_TYPE_NULL_GRAY | ImageTransformer.TRANS_TYPE_TINT);
					btn.setImageBitmap(bitmap);
				}				
				else
				{
					imageLoader.DisplayImage(menudata[position].background_url, activity, btn,R.drawable.app_wait, ImageTransformer.TRANS_TYPE_NULL_GRAY | ImageTransformer.TRANS_TYPE_TINT);
				}
				
			} else
			{
				
				if (menudata[position].background_src>0)
				{
					Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), menudata[position].background_src );
					bitmap = Bitmap.createScaledBitmap(bitmap, 104, 104, true);
					bitmap = ImageTransformer.Bitmap_Transform(bitmap, ImageTransformer.TRANS_TYPE_TINT);
					btn.setImageBitmap(bitmap);
				}
				else
				{
					imageLoader.DisplayImage(menudata[position].background_url, activity, btn,R.drawable.app_wait, ImageTransformer.TRANS_TYPE_TINT);
				}
			}	
			


			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Icon taps pass SubItem -1, which clears the stored sub selection, so a later
					// tap on the same sub entry counts as a change.
					selectMenuItem(activity, position, -1);

				}
			});


			return myView;
		}





	}


	/**
	 * The selected row gets a black background and a visible marker. Other rows are dark gray with
	 * the marker INVISIBLE, so its space is kept.
	 */
	public class RightAdapter extends BaseAdapter
	{


		public LinearLayout m_selected_slide_item = null;
		public int m_selected_slide_index = -1;
		public SlideMenuItem.Subitem[] data = null;


		private LayoutInflater inflater;
		private View myView;


		public RightAdapter(Context c) {
			this.inflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return data!=null?data.length:0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		public void updateData(SlideMenuItem.Subitem[] d)
		{
			// notifyDataSetChanged runs even for the same array, which is how a changed highlight
			// index gets redrawn.
			if (data!=d) data = d;

			notifyDataSetChanged();
		}


		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

				myView = inflater.inflate(R.layout.slidingmenu_right, null);

				TextView tv = (TextView) myView.findViewById(R.id.itemText);
				tv.setText(data[position].subitem_name);
				
				ImageView is_selected = (ImageView) myView.findViewById(R.id.itemSelected);
		
				if (position==this.m_selected_slide_index)
				{				
					myView.setBackgroundColor(Color.BLACK);
					is_selected.setVisibility(View.VISIBLE);

					
					
				} else
				{
					myView.setBackgroundColor(Color.rgb(57, 57, 57));
					
					is_selected.setVisibility(View.INVISIBLE);

				}	

			myView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					

					// The main index comes from the outer class, so the pick belongs to the main
					// entry whose list is shown, even after a main entry without sub entries was
					// selected.
					selectMenuItem(m_activity, m_current_subitem_mainindex, position);

					
				}
			});

			return myView;

		}

		

	}
	

	

}
