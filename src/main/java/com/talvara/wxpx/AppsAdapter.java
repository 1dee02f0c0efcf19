/*
 * Feeds a grid of app icons and launches whatever each icon stands for. Items of type ACT show a
 * local background resource. All other types load a remote icon through ImageLoader and switch to
 * the pressed icon while touched. Every click goes to the static onAppActivity, which compares
 * appitemtype case-insensitively and starts the matching activity or a view intent; an unmatched
 * type does nothing.
 */
package com.talvara.wxpx;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class AppsAdapter extends BaseAdapter {
	private Activity activity;
	private AppsComponent.AppItem[] appItems;

	private LayoutInflater inflater;
	FileCache fileCache;
	private ImageLoader m_imageLoader = null;

	public AppsAdapter(Activity activity, AppsComponent.AppItem[] appItems) {
		this.inflater = LayoutInflater.from(activity);
		this.activity = activity;
		this.appItems = appItems;
		fileCache = new FileCache(activity);
		m_imageLoader = new ImageLoader(activity);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// position indexes appItems directly, so it must lie within 0 to getCount() - 1.
		final AppsComponent.AppItem appItem = appItems[position];
		View view = convertView;

		// A recycled convertView is kept only when it is already bound to this item; any other
		// position gets a freshly inflated and bound view, so no old name, icon or listener stays.
		if (convertView == null || convertView.getTag() != appItem) {
			view = inflater.inflate(R.layout.appicon, null);
			view.setTag(appItem);
			TextView tv = (TextView) view.findViewById(R.id.appItemName);
			final ImageView imgBtn = (ImageView) view
					.findViewById(R.id.appItemIco);

			if (appItem.appitemtype.equalsIgnoreCase("ACT")) {
				imgBtn.setBackgroundResource(appItem.backgroundRes);
				tv.setText(appItem.appName);
				// An ACT item without an activity class gets no click listener, so tapping its
				// icon does nothing.
				if (appItem.activity != null) {
					imgBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onAppActivity(appItem, AppsAdapter.this.activity);
						}
					});
				}
			} else {

				// Remote icon names are rewritten before loading, e.g. "icons/news.png" becomes
				// "icons/news_3_new.png". replace changes every ".png" in the string, not just the
				// last one.
				m_imageLoader.DisplayImage(appItem.ico.replace(".png", "_3_new.png"),
						activity, imgBtn, R.drawable.app_wait);
				tv.setText(appItem.appName);
				// show the pressed icon while touched
				imgBtn.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {

						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							m_imageLoader.DisplayImage(appItem.icoPress.replace(".png", "_3_new.png"), activity,
									imgBtn, R.drawable.app_wait);
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							m_imageLoader.DisplayImage(appItem.ico.replace(".png", "_3_new.png"), activity,
									imgBtn, R.drawable.app_wait);
						} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
							m_imageLoader.DisplayImage(appItem.ico.replace(".png", "_3_new.png"), activity,
									imgBtn, R.drawable.app_wait);
						}

						// Returning false leaves the event unconsumed, so the click listener below
						// still fires after ACTION_UP.
						return false;
					}
				});

				// Any focus change, whether gained or lost, restores the normal icon.
				imgBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						m_imageLoader.DisplayImage(appItem.ico.replace(".png", "_3_new.png"),
								activity, imgBtn, R.drawable.app_wait);
					}
				});

				imgBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onAppActivity(appItem, AppsAdapter.this.activity);
					}
				});

			}

		}

		// This listener consumes nothing, so touches reach the view's own handling unchanged.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return false;
			}

		});
		return view;
	}

	@Override
	public int getCount() {
		// The count is the array length, so appItems must not be null.
		return appItems.length;
	}

	@Override
	public Object getItem(int position) {
		return appItems[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Being static, this method needs only the item and the activity that starts the target.
	 */
	public static void onAppActivity(AppsComponent.AppItem appItem,
			Activity activity) {
		if (appItem.appitemtype.equalsIgnoreCase("ACT")) {
			if (appItem.activity != null) {
				Intent intent = new Intent();
				intent.setClass(activity, appItem.activity);
				activity.startActivity(intent);
			}
		} else if (appItem.appitemtype.equalsIgnoreCase("WEBVIEW")) {
			// WEBVIEW passes the app folder name, name, link and module root to WebViewActivity as
			// extras.
			Intent intent = new Intent();
			intent.setClass(activity, WebViewActivity.class);
			intent.putExtra("appDirName", appItem.appDirName);
			intent.putExtra("appName", appItem.appName);
			intent.putExtra("url", appItem.extLink);
			intent.putExtra("moduleRoot", appItem.moduleRoot);
			activity.startActivity(intent);
		} else if (appItem.appitemtype.equalsIgnoreCase("vod_list")) {
			// vod_list and news_list both pass only typeid, to the video list screen and the news
			// list screen respectively.
			Intent intent = new Intent();
			intent.setClass(activity, VodScreenActivity.class);
			intent.putExtra("typeid", appItem.typeid);
			activity.startActivity(intent);
		} else if (appItem.appitemtype.equalsIgnoreCase("news_list")) {
			Intent intent = new Intent();
			intent.setClass(activity, NewsScreenActivity.class);
			intent.putExtra("typeid", appItem.typeid);
			activity.startActivity(intent);
		} else if (appItem.appitemtype.equalsIgnoreCase("PLAYVIDEO")) {
			Intent inte = new Intent(activity, VideoScreenActivity.class);
			
			Bundle bundle = new Bundle();
			bundle.putString("url", appItem.extLink);

			inte.putExtras(bundle);
			activity.startActivity(inte);
			
		} else if (appItem.appitemtype.equalsIgnoreCase("JUMPLINK")) {

			// JUMPLINK hands extLink to any app that handles ACTION_VIEW. If no such app exists,
			// startActivity throws ActivityNotFoundException.
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);		
			Uri content_url = Uri.parse(appItem.extLink);   
			intent.setData(content_url);						
			activity.startActivity(intent);

		} else if (appItem.appitemtype.equalsIgnoreCase("list")) {
			// list opens the news-style AppJumpScreenActivity with the item's head gallery, item
			// image and name in a Bundle.
			Intent inte = new Intent(activity, AppJumpScreenActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("headgallery", appItem.headgallery);
			bundle.putString("itemimage", appItem.itemimage);
			bundle.putString("appName", appItem.appName); 
			inte.putExtras(bundle);
			activity.startActivity(inte);

		} else if (appItem.appitemtype.equalsIgnoreCase("share")) {
			Intent inte = new Intent(activity, ViewShareActivity2.class);
			activity.startActivity(inte);
		}
	}

}
