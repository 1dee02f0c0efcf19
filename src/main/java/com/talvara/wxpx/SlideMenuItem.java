/*
 * Data holder for one slide-menu entry. It stores normal and pressed backgrounds as both resource
 * ids and urls, a display name, the activity class it opens, optional subitems and extra params.
 * subitem_selected_index starts at -1, meaning no subitem is selected.
 */
package com.talvara.wxpx;

import android.content.Intent;

import java.util.HashMap;

public class SlideMenuItem {
	/**
	 * Inner, non-static class, so each Subitem must be created through an enclosing SlideMenuItem
	 * instance. The constructor leaves sub_activity and intent null for callers to set.
	 */
	public class Subitem {
		
		public Subitem(String name, HashMap<String, String> params) {
			subitem_name = name;
			this.params = params;
			sub_activity = null;
			intent = null;
		}
		
		public String subitem_name;
		public Class<?> sub_activity;
		public Intent intent;
		public HashMap<String, String> params;
	}
	
	public SlideMenuItem(int background_src, int background_press_src, String background_url, String background_press_url, String name, Class<?> cls, Subitem[] subitems, HashMap<String, String> params) {
		this.background_src = background_src;
		this.background_press_src = background_press_src;
		this.background_url = background_url;
		this.background_press_url = background_press_url;
		response_activity = cls;
		item_name = name;
		this.subitems = subitems;
		this.params = params;
		subitem_selected_index = -1;
	}
	
	public String item_name;
	public int background_src, background_press_src;
	public String background_url, background_press_url;
	public Class<?> response_activity;
	
	public Subitem[] subitems;
	public int subitem_selected_index;
	
	public HashMap<String, String> params;
}
